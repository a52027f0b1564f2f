package com.mivorio.dev657132.app837305;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are unique within the process, so PendingIntents do not replace each other. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        // Ids start at 1. incrementAndGet gives each caller its own id, even across threads.
        return lastId.incrementAndGet();
    }
}
