/*
 * Returns increasing ints from an atomic counter that starts at 1, so concurrent calls each get a
 * different value.
 */
package com.mivorio.dev614087.app989456;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids unique in the process, e.g. request codes of PendingIntents. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
