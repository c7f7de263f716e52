package com.mivorio.dev842139.app993026;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Without FLAG_UPDATE_CURRENT, PendingIntent.getService hands back an existing
 * PendingIntent of the same request code and ignores new extras, so each one gets its own code.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
