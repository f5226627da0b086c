/*
 * Holds up to sixteen pending pager messages in arrival order, each tagged with a recipient
 * sequence number; offer appends at the tail, first peeks at the head and take removes it, so
 * entries leave first-in first-out.
 */
package com.daltedex.pager;

import java.util.ArrayDeque;

final class PagerOutgoingQueue {
    static final int MAX_PENDING = 16;
    private final ArrayDeque<Entry> pending = new ArrayDeque<>();

    boolean offer(long recipientSequence, PagerMessage message) {
        // A null message or a full queue returns false rather than growing past MAX_PENDING.
        if (message == null || pending.size() >= MAX_PENDING) return false;
        pending.addLast(new Entry(recipientSequence, message));
        return true;
    }

    Entry first() {
        return pending.peekFirst();
    }

    Entry take() {
        return pending.pollFirst();
    }

    int size() {
        return pending.size();
    }

    boolean empty() {
        return pending.isEmpty();
    }

    void clear() {
        pending.clear();
    }

    record Entry(long sequence, PagerMessage message) {
    }
}
