/*
 * Hands out int codes from one shared atomic counter.
 */
package com.obmeren.lsdthunderclouds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public final class IdGenerator {

    /**
     * Masking to 30 bits keeps the seed non-negative and at most half of Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    /**
     * Thread-safe.
     */
    public static int next() {
        return counter.incrementAndGet();
    }
}
