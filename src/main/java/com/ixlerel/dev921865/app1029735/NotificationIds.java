/*
 * Each call returns the next number from 1 upward; the atomic increment keeps concurrent callers
 * from getting the same number.
 */
package com.ixlerel.dev921865.app1029735;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents that differ only in their extras do not replace each
 * other.
 */
final class NotificationIds {

    private static final AtomicInteger LAST = new AtomicInteger();

    private NotificationIds() {
    }

    static int nextId() {
        return LAST.incrementAndGet();
    }
}
