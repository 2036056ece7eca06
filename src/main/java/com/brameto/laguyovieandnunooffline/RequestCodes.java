package com.brameto.laguyovieandnunooffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes so PendingIntents do not replace each other.
 */
public final class RequestCodes {

    /**
     * Starts at 1000 on each process start, so codes are distinct only within one process.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
