package com.GalreNia;

/**
 * A screen's pending request to the cache service. The screens only ever clear it, so it carries
 * nothing.
 */
final class CacheBinding {
}
