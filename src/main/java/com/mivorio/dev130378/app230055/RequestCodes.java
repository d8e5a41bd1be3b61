package com.mivorio.dev130378.app230055;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. With flags 0 a PendingIntent that matches an existing
 * one by intent and request code keeps the old extras, so each PendingIntent takes a fresh code.
 */
public final class RequestCodes {

    /**
     * Seeded from the clock, so codes handed out by an earlier run of the process, whose
     * PendingIntents may still be held by a notification, are not handed out again at once.
     */
    private static final AtomicInteger nextCode =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x0fffffff));

    private RequestCodes() {
    }

    /**
     * A request code that differs from every code this process handed out before.
     */
    public static int next() {
        return nextCode.getAndIncrement();
    }
}
