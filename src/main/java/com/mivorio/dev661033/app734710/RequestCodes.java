package com.mivorio.dev661033.app734710;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a code not given before in this process, so
 * a new PendingIntent with flags 0 never returns an existing one with its old extras.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
