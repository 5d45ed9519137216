package com.dm.alanwalkermp3fulloffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    /**
     * A new code, larger than every one given before.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
