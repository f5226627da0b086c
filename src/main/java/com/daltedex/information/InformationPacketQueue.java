/*
 * Splits encoded payload buffers into ordered fragments of at most CHUNK_BYTES and reassembles
 * them on the receiving side. The sender adds whole buffers, each numbered from an increasing
 * sequence, and drain hands out fragments under a byte allowance. The receiver feeds each Part to
 * one Assembly, which accepts fragments of only one transfer, in strict offset order. The queue
 * owns every added buffer and releases it once it is fully sent, replaced or closed.
 */
package com.daltedex.information;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;

public final class InformationPacketQueue implements AutoCloseable {
    public static final int CHUNK_BYTES = 64 * 1024;
    private final ArrayDeque<Transfer> pending = new ArrayDeque<>();
    private long sequence;

    public boolean empty() {
        return this.pending.isEmpty();
    }

    public boolean contains(Object topic) {
        return topic != null && this.pending.stream().anyMatch(transfer -> topic.equals(transfer.topic));
    }

    /**
     * Takes ownership of bytes, and a null key replaces nothing. Ids are pre-incremented from
     * zero, so the first is 1, which meets Part's positive-id rule and Assembly's requirement that
     * a new transfer exceed the last one.
     */
    public void add(ResourceLocation type, Object key, Object topic, ByteBuf bytes) {
        // Drop queued transfers with the same key that have not started sending yet.
        if (key != null) this.pending.removeIf(transfer -> {
            if (transfer.offset != 0 || !key.equals(transfer.key)) return false;
            transfer.bytes.release(); return true;
        });
        this.pending.addLast(new Transfer(++sequence, type, key, topic, bytes));
    }

    /**
     * Sends from the head transfer only, so transfers go out whole and in order. For example, with
     * an allowance of 100000 and a 150000-byte head, the first part is 65536 bytes and the second
     * 34464, then the loop stops; the next call resumes at offset 100000.
     */
    public long drain(long allowance, Consumer<Part> send) {
        long sent = 0;
        while (!this.pending.isEmpty() && sent < allowance) {
            Transfer transfer = this.pending.peekFirst();
            int count = (int) Math.min(Math.min(allowance - sent, CHUNK_BYTES),
                transfer.bytes.readableBytes() - transfer.offset);
            byte[] bytes = new byte[count];
            transfer.bytes.getBytes(transfer.offset, bytes);
            send.accept(new Part(transfer.id, transfer.type, transfer.bytes.readableBytes(), transfer.offset, bytes));
            transfer.offset += count;
            sent += count;
            // Parts carry copied arrays, so they stay valid after the buffer is released here.
            if (transfer.offset == transfer.bytes.readableBytes()) { this.pending.removeFirst(); transfer.bytes.release(); }
        }
        return sent;
    }

    @Override
    public void close() {
        for (Transfer transfer : this.pending) transfer.bytes.release();
        this.pending.clear();
    }

    public record Part(long transfer, ResourceLocation type, int total, int offset, byte[] bytes) {
        public Part {
            Objects.requireNonNull(type); Objects.requireNonNull(bytes);
            if (transfer <= 0 || total < 1 || offset < 0 || bytes.length < 1
                || bytes.length > CHUNK_BYTES || (long) offset + bytes.length > total)
                throw new IllegalArgumentException("Invalid AFN information fragment");
        }
    }

    public static final class Assembly {
        private long transfer, lastTick;
        private ResourceLocation type;
        private int total, received;
        private final List<byte[]> chunks = new ArrayList<>();

        public ByteBuf accept(Part part, PacketFlow flow, long now, long maximum) {
            // Bad fragments throw rather than return null, and the type and declared total are
            // checked before any state changes.
            if (InformationPacketCodecs.codec(part.type(), flow) == null || part.total() > maximum)
                throw new IllegalArgumentException("Invalid AFN information envelope");
            if (part.offset() == 0) {
                // A new transfer must have a higher id than the last one started, so a repeated or
                // older first fragment is rejected; later fragments must continue the current
                // transfer exactly at the received count.
                if (part.transfer() <= this.transfer) throw new IllegalArgumentException("Replayed AFN information fragment");
                this.chunks.clear(); this.received = 0; this.transfer = part.transfer();
                this.type = part.type(); this.total = part.total();
            } else if (part.transfer() != this.transfer || !part.type().equals(this.type)
                || part.total() != this.total || part.offset() != this.received)
                throw new IllegalArgumentException("Out-of-order AFN information fragment");
            this.lastTick = now; this.chunks.add(part.bytes()); this.received += part.bytes().length;
            // Returns null until every byte has arrived, then wraps the chunks into one buffer and
            // resets all state except the transfer id, so that id cannot start again.
            if (this.received != this.total) return null;
            ByteBuf result = Unpooled.wrappedBuffer(this.chunks.toArray(byte[][]::new));
            this.chunks.clear(); this.received = 0; this.type = null; this.total = 0;
            return result;
        }

        // Discards a partial assembly that has stalled or whose clock went backwards.
        public void expire(long now) {
            if (!this.chunks.isEmpty() && (now < this.lastTick || now - this.lastTick > 6_000L)) {
                this.chunks.clear(); this.received = 0; this.type = null; this.total = 0;
            }
        }

        /**
         * Unlike completion and expire, this also resets the transfer id, so the next first
         * fragment may use any positive id.
         */
        public void clear() { this.chunks.clear(); this.received = 0; this.transfer = 0; this.type = null; this.total = 0; }
    }

    private static final class Transfer {
        final long id; final ResourceLocation type; final Object key, topic; final ByteBuf bytes; int offset;
        Transfer(long id, ResourceLocation type, Object key, Object topic, ByteBuf bytes) {
            this.id = id; this.type = type; this.key = key; this.topic = topic; this.bytes = bytes;
        }
    }
}
