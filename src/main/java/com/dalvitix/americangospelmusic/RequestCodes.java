/*
 * Hands out request codes 1, 2, 3 and so on, one per call; the AtomicInteger keeps them distinct
 * across threads.
 */
package com.dalvitix.americangospelmusic;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on each call. */
public class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        return counter.incrementAndGet();
    }
}
