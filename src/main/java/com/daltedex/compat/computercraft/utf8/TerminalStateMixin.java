/*
 * Lets the terminal snapshot type carry code points above 0xFF alongside its fixed-size byte
 * contents. When a snapshot is built from a network buffer, bytes past the expected base length
 * are parsed as a trailer of (cell index, code point) pairs and then cut off, so contents ends at
 * its base size. dalteDex$setUtf8Data works the other way: it trims contents to the base length,
 * validates the pairs and appends a freshly encoded trailer. Reader and writer apply the same
 * rules to each pair.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8TerminalStateAccess;

import dan200.computercraft.shared.computer.terminal.TerminalState;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TerminalState.class, remap = false)
public class TerminalStateMixin implements CcUtf8TerminalStateAccess {
    /**
     * Expected first four trailer bytes, compared as a big-endian int; the writer emits the same
     * four bytes one at a time.
     */
    @Unique private static final int dalteDex$MARKER = 0x54464755;
    @Unique private static final int dalteDex$VERSION = 1;
    /**
     * Cap on the pair count and on any index; the reader bounds each index varint at 16383, which
     * is this value minus one.
     */
    @Unique private static final int dalteDex$MAX_CELLS = 16 * 1024;
    @Unique private static final int dalteDex$MAX_PAYLOAD = 128 * 1024;
    /**
     * Bytes before the first varint: four marker bytes plus one version byte.
     */
    @Unique private static final int dalteDex$TRAILER_HEADER = 5;

    @Shadow @Final private int width;
    @Shadow @Final private int height;
    @Shadow @Final @Mutable private byte[] contents;
    /**
     * Parallel arrays of equal length, set only once a whole trailer or input validates; null
     * means no extended characters are held.
     */
    @Unique private int[] dalteDex$indices;
    @Unique private int[] dalteDex$codePoints;

    @Inject(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("RETURN"), remap = false)
    private void dalteDex$read(FriendlyByteBuf buf, CallbackInfo ci) {
        // Runs after the original constructor has read contents, so any bytes past the base length
        // are treated as the trailer.
        byte[] raw = this.contents;
        int base = this.dalteDex$baseLength();
        // A null array, an invalid grid size or an array shorter than the base leaves everything
        // as read.
        if (raw == null || base < 0 || raw.length < base) return;
        if (raw.length > base) {
            this.dalteDex$readTrailer(raw, base);
            // Trimming happens even when the trailer was rejected, so later code sees only the
            // base-sized array.
            this.contents = Arrays.copyOf(raw, base);
        }
    }

    // Trailer layout: 4-byte marker, version byte, varint payload length, varint count,
    // then (index, code point) varint pairs with strictly increasing indices.
    @Unique
    private void dalteDex$readTrailer(byte[] raw, int base) {
        // Cleared first so every early return below leaves no stale pairs.
        this.dalteDex$indices = null;
        this.dalteDex$codePoints = null;
        int length = raw.length;
        if (length - base < dalteDex$TRAILER_HEADER) return;
        int pos = base;
        int marker = (raw[pos] & 0xFF) << 24 | (raw[pos + 1] & 0xFF) << 16
            | (raw[pos + 2] & 0xFF) << 8 | (raw[pos + 3] & 0xFF);
        pos += 4;
        if (marker != dalteDex$MARKER || (raw[pos++] & 0xFF) != dalteDex$VERSION) return;
        // One-element array used as a mutable position; readVarInt advances it only on success.
        int[] cursor = new int[] { pos };
        int payloadLength = dalteDex$readVarInt(raw, cursor, length, dalteDex$MAX_PAYLOAD);
        if (payloadLength < 0) return;
        pos = cursor[0];
        if (payloadLength > length - pos) return;
        int end = pos + payloadLength;
        // The payload must end exactly at the array end, so trailing or missing bytes reject the
        // trailer.
        if (end != length) return;
        int cells = this.dalteDex$cellCount();
        if (cells <= 0) return;
        cursor[0] = pos;
        int count = dalteDex$readVarInt(raw, cursor, end, dalteDex$MAX_CELLS);
        // Zero pairs are rejected, so a published trailer holds at least one pair.
        if (count <= 0 || count > dalteDex$MAX_CELLS) return;
        pos = cursor[0];
        int[] indices = new int[count];
        int[] codePoints = new int[count];
        int previous = -1;
        for (int i = 0; i < count; i++) {
            cursor[0] = pos;
            int index = dalteDex$readVarInt(raw, cursor, end, 16383);
            if (index < 0) return;
            pos = cursor[0];
            cursor[0] = pos;
            int codePoint = dalteDex$readVarInt(raw, cursor, end, Character.MAX_CODE_POINT);
            if (codePoint < 0) return;
            pos = cursor[0];
            // Indices must rise strictly and stay inside the grid; code points must be valid,
            // non-surrogate and above 0xFF.
            if (index <= previous || index >= cells || !Character.isValidCodePoint(codePoint)
                || (codePoint >= 0xD800 && codePoint <= 0xDFFF) || codePoint <= 0xFF) return;
            indices[i] = index;
            codePoints[i] = codePoint;
            previous = index;
        }
        // The pairs must use up the payload exactly before the arrays are published.
        if (pos != end) return;
        this.dalteDex$indices = indices;
        this.dalteDex$codePoints = codePoints;
    }

    /**
     * Decodes an unsigned base-128 varint, low seven bits first, of at most five bytes; returns -1
     * on truncation, a value above maximum or overflow. On the fifth byte only the low four bits
     * may be set. Example: bytes 0xE4 0x01 give 100 + (1 << 7) = 228.
     */
    @Unique
    private static int dalteDex$readVarInt(byte[] data, int[] position, int end, int maximum) {
        int pos = position[0];
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (pos >= end || shift == 28 && (data[pos] & 0xF0) != 0) return -1;
            int next = data[pos++] & 0xFF;
            result |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                if (result < 0 || result > maximum) return -1;
                position[0] = pos;
                return result;
            }
        }
        return -1;
    }

    /**
     * Grid cell count for bounds checks: 0 when either dimension is non-positive, clamped to
     * Integer.MAX_VALUE instead of overflowing.
     */
    @Unique
    private int dalteDex$cellCount() {
        if (this.width <= 0 || this.height <= 0) return 0;
        long product = (long) this.width * (long) this.height;
        return product > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) product;
    }

    /**
     * Size of contents without a trailer: two bytes per cell plus 48, or -1 for a negative
     * dimension or an int overflow. Example: a 51 by 19 grid gives 969 * 2 + 48 = 1986.
     */
    @Unique
    private int dalteDex$baseLength() {
        long cells = (long) this.width * (long) this.height;
        if (this.width < 0 || this.height < 0 || cells > (Integer.MAX_VALUE - 48) / 2) return -1;
        return (int) (cells * 2 + 48);
    }

    /**
     * Trims any trailer off contents; returns false, changing nothing, when contents is null or
     * shorter than the base.
     */
    @Unique
    private boolean dalteDex$restoreBaseContents() {
        int base = this.dalteDex$baseLength();
        if (base < 0 || this.contents == null || this.contents.length < base) return false;
        if (this.contents.length == base) return true;
        this.contents = Arrays.copyOf(this.contents, base);
        return true;
    }

    /**
     * Clearing state and trimming first mean any rejected input leaves a plain base-sized snapshot
     * with no pairs. The payload size is summed from varint sizes before allocation, so the writer
     * fills an array of exactly the right length.
     */
    @Override
    public void dalteDex$setUtf8Data(int[] indices, int[] codePoints) {
        this.dalteDex$indices = null;
        this.dalteDex$codePoints = null;
        if (!this.dalteDex$restoreBaseContents()) return;
        int base = this.dalteDex$baseLength();
        int cells = this.dalteDex$cellCount();
        if (base < 0 || this.contents == null || this.contents.length != base || indices == null
            || codePoints == null || indices.length == 0 || indices.length != codePoints.length
            || indices.length > dalteDex$MAX_CELLS || cells <= 0) return;
        int previous = -1;
        // The payload starts with the count varint, then grows by the two varint sizes of each
        // pair.
        int payloadLength = dalteDex$varIntSize(indices.length);
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            int codePoint = codePoints[i];
            if (index < 0 || index >= cells || index >= dalteDex$MAX_CELLS || index <= previous
                || !Character.isValidCodePoint(codePoint) || codePoint >= 0xD800 && codePoint <= 0xDFFF
                || codePoint <= 0xFF) return;
            previous = index;
            payloadLength = dalteDex$safeAdd(payloadLength, dalteDex$varIntSize(index));
            payloadLength = dalteDex$safeAdd(payloadLength, dalteDex$varIntSize(codePoint));
            if (payloadLength < 0 || payloadLength > dalteDex$MAX_PAYLOAD) return;
        }
        // Example: one pair (10, 0x4E2D) gives a payload of 1 + 1 + 3 = 5 and a size of 5 + 1 + 5
        // = 11.
        int size = dalteDex$TRAILER_HEADER + dalteDex$varIntSize(payloadLength) + payloadLength;
        if (size < 0 || base > Integer.MAX_VALUE - size) return;
        byte[] updated = Arrays.copyOf(this.contents, base + size);
        int pos = base;
        updated[pos++] = 0x54;
        updated[pos++] = 0x46;
        updated[pos++] = 0x47;
        updated[pos++] = 0x55;
        updated[pos++] = dalteDex$VERSION;
        pos = dalteDex$writeVarInt(updated, pos, payloadLength);
        pos = dalteDex$writeVarInt(updated, pos, indices.length);
        for (int i = 0; i < indices.length; i++) {
            pos = dalteDex$writeVarInt(updated, pos, indices[i]);
            pos = dalteDex$writeVarInt(updated, pos, codePoints[i]);
        }
        // Confirms the precomputed size matched the bytes written before anything is published.
        if (pos != updated.length) return;
        this.contents = updated;
        // Copies, so later changes to the caller's arrays do not alter this state.
        this.dalteDex$indices = Arrays.copyOf(indices, indices.length);
        this.dalteDex$codePoints = Arrays.copyOf(codePoints, codePoints.length);
    }

    /**
     * Returns -1 when either operand is negative or the sum would overflow; callers treat -1 as a
     * rejection.
     */
    @Unique
    private static int dalteDex$safeAdd(int left, int right) {
        if (left < 0 || right < 0 || left > Integer.MAX_VALUE - right) return -1;
        return left + right;
    }

    /**
     * Emits seven bits per byte, low bits first, with 0x80 marking continuation; returns the next
     * free position. Example: 228 becomes 0xE4 0x01.
     */
    @Unique
    private static int dalteDex$writeVarInt(byte[] target, int position, int value) {
        int pos = position;
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            target[pos++] = (byte) ((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        target[pos++] = (byte) remaining;
        return pos;
    }

    /**
     * Byte count writeVarInt would emit: 1 for 0 to 127, 2 up to 16383, 3 up to 2097151.
     */
    @Unique
    private static int dalteDex$varIntSize(int value) {
        int size = 1;
        int remaining = value;
        while ((remaining >>>= 7) != 0) size++;
        return size;
    }

    /**
     * Returns the internal arrays themselves, or null when no valid pairs are held.
     */
    @Override public int[] dalteDex$getUtf8Indices() { return this.dalteDex$indices; }
    @Override public int[] dalteDex$getUtf8CodePoints() { return this.dalteDex$codePoints; }
}
