/*
 * Meters publications against two per-tick byte allowances: a short lane for payloads at or below
 * the threshold and a large lane for the rest. Both are refilled from a Budget snapshot the first
 * time the clock reports a new tick. Each source owns a Stream whose submit publishes at once when
 * nothing is queued ahead and the lane can pay; otherwise it appends a Frame. tick drains both
 * lanes round-robin, pays frames off across ticks and calls publish once a frame is fully paid.
 * Permit wraps a private Stream to give a yes or no for one payload.
 */
package com.daltedex.information;

import com.daltedex.DalteDex;
import com.daltedex.network.AFNWirelessPayload;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class InformationFlowQueue {
    /**
     * Caps stream visits per lane per tick, so one drain is bounded even when every visit makes
     * progress.
     */
    private static final int MAX_SLICES = 4096;
    // Repeated setters replace the newest undrawn frame, and this cap keeps
    // the per-source backlog bounded.
    private static final int MAX_FRAMES_PER_SOURCE = 1024;
    private final LongSupplier clock;
    private final Supplier<InformationFlowConfig.Budget> configuration;
    private final ArrayDeque<Stream> shortPending = new ArrayDeque<>();
    private final ArrayDeque<Stream> largePending = new ArrayDeque<>();
    /**
     * Identity set of the streams currently sitting in shortPending or largePending; add consults
     * it so a stream is never queued twice.
     */
    private final Set<Stream> membership = Collections.newSetFromMap(new IdentityHashMap<>());
    private InformationFlowConfig.Budget budget;
    /**
     * Starts at Long.MIN_VALUE so the first now() call loads a budget before any allowance is
     * read.
     */
    private long tick = Long.MIN_VALUE;
    private long shortRemaining;
    private long largeRemaining;

    /**
     * The clock must return the same value throughout one tick, because a change of value is what
     * refills the allowances.
     */
    public InformationFlowQueue(LongSupplier clock, Supplier<InformationFlowConfig.Budget> configuration) {
        this.clock = clock;
        this.configuration = configuration;
    }

    public Stream stream(BiConsumer<Integer, AFNWirelessPayload> publish) {
        return new Stream(publish);
    }

    public Permit permit() {
        return new Permit();
    }

    public final class Permit {
        /**
         * Publishing into this stream only records the payload, so ready can tell whether a given
         * payload has been let through.
         */
        private final Stream stream = stream((strength, payload) -> admitted = payload);
        private AFNWirelessPayload admitted;

        /**
         * Submits at strength 1. Asking again with the same payload hits submit's exact-repeat
         * return, so polling ready each tick until it turns true does not requeue. A null payload
         * needs no bandwidth and is always ready.
         */
        public boolean ready(AFNWirelessPayload payload) {
            if (payload == null) {
                return true;
            }
            stream.submit(1, payload);
            return Objects.equals(admitted, payload);
        }

        public boolean pending() {
            return stream.pending();
        }

        public void close() {
            stream.close();
            admitted = null;
        }
    }

    public boolean empty() {
        return shortPending.isEmpty() && largePending.isEmpty();
    }

    // Gives an immediate answer drawn from the current tick's budget; it is
    // refused while earlier frames are queued in the same lane.
    public boolean tryAcquire(AFNWirelessPayload payload) {
        if (payload == null) {
            return true;
        }
        now();
        long bytes = InformationPayloadSize.bytes(payload);
        if (bytes <= budget.threshold()) {
            if (!shortPending.isEmpty() || bytes > shortRemaining) {
                return false;
            }
            shortRemaining -= bytes;
            return true;
        }
        if (!largePending.isEmpty() || bytes > largeRemaining) {
            return false;
        }
        largeRemaining -= bytes;
        return true;
    }

    /**
     * Loads a fresh budget and refills both allowances once per distinct clock value, so config
     * changes apply from the next tick and unused bytes do not carry over.
     */
    private long now() {
        long current = clock.getAsLong();
        if (current != tick) {
            tick = current;
            budget = configuration.get();
            shortRemaining = budget.shortBytes();
            largeRemaining = budget.largeBytes();
        }
        return current;
    }

    /**
     * The short lane drains first, so short messages are paid before large ones each tick.
     */
    public void tick() {
        long current = now();
        drain(shortPending, current);
        drain(largePending, current);
    }

    /**
     * Each pass visits once the streams queued at its start; re-added streams go to the back and
     * wait for the next pass, which runs only if the previous pass moved bytes. A large frame
     * advances at most slice bytes per visit. With the 256 KiB default, a lone 1 MiB frame takes
     * four visits in one tick, and other sources get turns between those visits. Zero-byte frames
     * have remaining 0 and are delivered as soon as notBefore allows.
     */
    private void drain(ArrayDeque<Stream> pending, long current) {
        int attempts = 0;
        boolean progress = true;
        while (progress && !pending.isEmpty() && attempts < MAX_SLICES) {
            progress = false;
            int count = pending.size();
            for (int i = 0; i < count && !pending.isEmpty() && attempts++ < MAX_SLICES; i++) {
                Stream stream = pending.removeFirst();
                membership.remove(stream);
                Frame head = stream.frames.peekFirst();
                if (head == null || stream.closed) {
                    continue;
                }
                if (current < stream.notBefore) {
                    if (!stream.frames.isEmpty() && !stream.closed) {
                        add(stream);
                    }
                    continue;
                }
                // A frame whose payload equals the last one this stream published costs nothing,
                // since those bytes were already paid for.
                if (head.payload != null && head.payload.equals(stream.paidPayload)) {
                    head.remaining = 0;
                }
                // Small frames are not sliced, but they can still be part-paid from whatever short
                // allowance is left and finish on a later tick.
                long allowance = head.small ? shortRemaining : largeRemaining;
                long amount = Math.min(head.remaining, Math.min(allowance, head.small
                        ? head.remaining
                        : budget.slice()));
                // This lane's allowance is spent, so the stream is requeued to wait for the next
                // tick's refill.
                if (head.remaining != 0 && amount <= 0) {
                    if (!stream.frames.isEmpty() && !stream.closed) {
                        add(stream);
                    }
                    continue;
                }
                head.remaining -= amount;
                if (head.small) {
                    shortRemaining -= amount;
                } else {
                    largeRemaining -= amount;
                }
                progress = true;
                if (head.remaining == 0) {
                    try {
                        stream.deliver(current);
                    } catch (RuntimeException | LinkageError failure) {
                        // A failed delivery closes the stream and drops its remaining frames.
                        stream.close();
                        DalteDex.LOGGER.warn("Deferred AFN information publication failed", failure);
                    }
                }
                if (!stream.frames.isEmpty() && !stream.closed) {
                    add(stream);
                }
            }
        }
    }

    /**
     * Only streams still listed in membership are closed; a stream outside both deques keeps its
     * state.
     */
    public void clear() {
        for (Stream stream : membership) {
            stream.frames.clear();
            stream.closed = true;
            stream.requestedPayload = null;
            stream.paidPayload = null;
        }
        shortPending.clear();
        largePending.clear();
        membership.clear();
    }

    /**
     * The lane is chosen by the head frame, so a stream moves between lanes as its head changes.
     */
    private void add(Stream stream) {
        if (membership.add(stream)) {
            Frame first = stream.frames.peekFirst();
            (first != null && first.small ? shortPending : largePending).addLast(stream);
        }
    }

    /**
     * One source's ordered backlog. The requested fields remember the last submit so exact repeats
     * are dropped. paidPayload is the last payload published at positive strength and makes
     * resending it free. notBefore holds back the next frame to keep the timing around
     * zero-strength frames.
     */
    public final class Stream {
        private final BiConsumer<Integer, AFNWirelessPayload> publish;
        private final ArrayDeque<Frame> frames = new ArrayDeque<>();
        private AFNWirelessPayload requestedPayload;
        private AFNWirelessPayload paidPayload;
        private int requestedStrength;
        private boolean requested;
        private boolean closed;
        private long notBefore;

        private Stream(BiConsumer<Integer, AFNWirelessPayload> publish) {
            this.publish = publish;
        }

        public boolean pending() {
            return !frames.isEmpty();
        }

        public boolean submit(int strength, AFNWirelessPayload payload) {
            if (closed) {
                return false;
            }
            if (requested && requestedStrength == strength && Objects.equals(requestedPayload, payload)) {
                return true;
            }
            long current = now();
            boolean samePayload = Objects.equals(paidPayload, payload);
            // Zero strength, a null payload or a resend of paidPayload costs 0 bytes and therefore
            // counts as small.
            long bytes = strength <= 0 || payload == null || samePayload
                    ? 0
                    : InformationPayloadSize.bytes(payload);
            requested = true;
            requestedStrength = strength;
            requestedPayload = payload;
            boolean small = bytes <= budget.threshold();
            long allowance = small ? shortRemaining : largeRemaining;
            // True when nothing is queued in the target lane. A frame with a cost may bypass the
            // queue only then, while a free frame may pass regardless.
            boolean waiting = (small ? shortPending : largePending).isEmpty();
            // Preserve strict FIFO. A small frame that is currently affordable
            // is still ordered behind an older large frame for the same source.
            if (frames.isEmpty() && current >= notBefore && bytes <= allowance
                    && (bytes == 0 || waiting)) {
                if (small) {
                    shortRemaining -= bytes;
                } else {
                    largeRemaining -= bytes;
                }
                if (strength > 0 && payload != null) {
                    paidPayload = payload;
                }
                publish.accept(strength, payload);
                return true;
            }
            // Coalesce queued setters, but never replace a head frame that has
            // already been partly paid for.
            Frame tail = frames.peekLast();
            // Only positive-strength frames coalesce, so a zero-strength frame between two
            // settings survives; for example, queued strengths [5, 0] plus a new 7 become [5, 0,
            // 7].
            if (tail != null && tail.strength > 0 && strength > 0
                    && (frames.size() > 1 || tail.remaining == tail.bytes)) {
                frames.removeLast();
            }
            // At the cap the newest queued frame is dropped to make room, so the older backlog
            // keeps its order.
            if (frames.size() >= MAX_FRAMES_PER_SOURCE) {
                frames.removeLast();
            }
            frames.addLast(new Frame(strength, payload, current, bytes, small));
            // A single new frame, left after the old tail was replaced, may belong to the other
            // lane. The stream is therefore removed from both deques, and add requeues it by the
            // new head; for example, an unpaid large frame replaced by a small one moves to
            // shortPending.
            if (frames.size() == 1 && InformationFlowQueue.this.membership.remove(this)) {
                shortPending.removeIf(candidate -> candidate == this);
                largePending.removeIf(candidate -> candidate == this);
            }
            add(this);
            return true;
        }

        /**
         * Two positive-strength frames go out back to back. If either frame has zero strength, the
         * gap between their creation ticks is kept, with a minimum of 1. Example: frames created
         * at ticks 100 and 103, with the first delivered at 110, give notBefore 113. The sum
         * saturates at Long.MAX_VALUE instead of overflowing.
         */
        private void deliver(long current) {
            Frame frame = frames.removeFirst();
            Frame next = frames.peekFirst();
            if (next != null) {
                long spacing = frame.strength != 0 && next.strength != 0
                        ? 0
                        : Math.max(1, next.created - frame.created);
                notBefore = spacing > Long.MAX_VALUE - current ? Long.MAX_VALUE : current + spacing;
            } else {
                notBefore = current;
            }
            if (frame.strength > 0 && frame.payload != null) {
                paidPayload = frame.payload;
            }
            publish.accept(frame.strength, frame.payload);
        }

        /**
         * A closed stream rejects submit, and drain discards it when it reaches it.
         */
        public void close() {
            closed = true;
            frames.clear();
            requestedPayload = null;
            paidPayload = null;
            if (InformationFlowQueue.this.membership.remove(this)) {
                shortPending.removeIf(candidate -> candidate == this);
                largePending.removeIf(candidate -> candidate == this);
            }
        }
    }

    /**
     * bytes is the full cost and remaining is what is still owed; created is the clock value at
     * submit, used for spacing in deliver.
     */
    private static final class Frame {
        final int strength;
        final AFNWirelessPayload payload;
        final long created;
        final long bytes;
        final boolean small;
        long remaining;

        Frame(int strength, AFNWirelessPayload payload, long created, long bytes, boolean small) {
            this.strength = strength;
            this.payload = payload;
            this.created = created;
            this.bytes = bytes;
            this.remaining = bytes;
            this.small = small;
        }
    }
}
