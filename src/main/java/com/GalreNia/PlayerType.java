/*
 * A single-value enum that the podcast preferences store by name.
 */
package com.GalreNia;

/**
 * How a podcast track is played: STREAM plays it straight from its URI.
 */
public enum PlayerType {
    STREAM
}
