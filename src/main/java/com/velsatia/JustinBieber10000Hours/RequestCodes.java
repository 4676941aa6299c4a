package com.velsatia.JustinBieber10000Hours;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent outlives the process, so the counter starts
 * from the clock to keep a new code from matching one still held from an earlier run.
 */
final class RequestCodes {
    /**
     * Seconds since the epoch, masked to 30 bits, give a non-negative start.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000L & 0x3FFFFFFF));

    private RequestCodes() {
    }

    static int next() {
        // The mask keeps codes non-negative even after the counter wraps past Integer.MAX_VALUE.
        return next.getAndIncrement() & 0x3FFFFFFF;
    }
}
