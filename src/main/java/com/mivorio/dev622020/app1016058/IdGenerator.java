package com.mivorio.dev622020.app1016058;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique so that no call gets back an older PendingIntent. */
public final class IdGenerator {

    // Seeded from the clock: PendingIntents outlive the process, so codes should not repeat
    // after a restart.
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
