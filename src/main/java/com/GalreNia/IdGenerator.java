/*
 * Gives out increasing ints from one process-wide atomic counter, so concurrent calls get distinct
 * values.
 */
package com.GalreNia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in their extras stay
 * apart.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // The first call returns 1.
        return lastId.incrementAndGet();
    }
}
