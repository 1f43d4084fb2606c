/*
 * A callback that takes a cache item's URI and its new state.
 */
package com.GalreNia;

/**
 * Told of every state change of a cache item.
 */
public interface ItemStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
