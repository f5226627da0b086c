/*
 * Breaks a pager snapshot into Parts carrying at most one channel each and reassembles them on the
 * receiving side. split puts the full top-level snapshot plus channel 0 in part 0. Each later part
 * carries only the id and one channel. split checks each part against a per-part byte budget and
 * the running total against PagerData.maximumNbtBytes(). Assembly tracks one pager's transfer
 * numbers: a higher number discards any partial transfer, and older or completed numbers are
 * ignored. The merged snapshot comes back only when every index has arrived. Sizes come from
 * encoding with PagerPackets.TAG_CODEC.
 */
package com.daltedex.pager;

import com.daltedex.api.channel.ChannelTextLimits;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Splits one complete pager snapshot into independently decodable transports. */
public final class PagerSnapshotTransfer {
	public record Part(long transfer, int index, int count, CompoundTag data) {
		/**
		 * Takes its own copy, so later edits to the caller's tag do not change a built part.
		 */
		public Part { data = data.copy(); }
	}

	public static final int MAX_PART_BYTES = 589824;
	/** Conservative per-part envelope for the transfer ID, index, count, and record header. */
	private static final int ENVELOPE_BYTES = 64;
	private static long partBudget() {
		return ChannelTextLimits.nbtBudget(MAX_PART_BYTES, ENVELOPE_BYTES + 1);
	}

	private PagerSnapshotTransfer() {}

	public static List<Part> split(CompoundTag snapshot, long transfer) {
		// Requires a positive transfer number, an "id" UUID and at most 64 channels, the same
		// count limit Assembly accepts.
		ListTag channels = snapshot.getList("channels", Tag.TAG_COMPOUND);
		// Each part carries at most one channel, so the channel count bounds the part count.
		if (transfer <= 0L || !snapshot.hasUUID("id") || channels.size() > 64)
			throw new IllegalArgumentException("Invalid pager snapshot identity or channel count");
		// A snapshot with no channels still yields one part with an empty list, which Assembly
		// accepts only when the count is 1.
		int parts = Math.max(1, channels.size());
		List<Part> out = new ArrayList<>(parts);
		long aggregate = 0L;
		for (int i = 0; i < parts; i++) {
			// Example: 3 channels give parts 0, 1 and 2 with count 3; part 0 keeps every other
			// top-level field, while parts 1 and 2 hold just the id and one channel.
			CompoundTag part = i == 0 ? snapshot.copy() : new CompoundTag();
			// Every part carries the pager id because Assembly rejects any part whose id differs
			// from its own.
			part.putUUID("id", snapshot.getUUID("id"));
			ListTag one = new ListTag();
			if (i < channels.size()) one.add(channels.getCompound(i).copy());
			part.put("channels", one);
			int encoded = encodedSize(part);
			if (encoded + ENVELOPE_BYTES > partBudget())
				throw new IllegalArgumentException("Pager snapshot exceeds its transport budget");
			aggregate += encoded;
			// Uses the same encoded sizes and limit as Assembly, so a split that passes here also
			// passes Assembly's per-part and total checks.
			if (aggregate > PagerData.maximumNbtBytes())
				throw new IllegalArgumentException("Pager snapshot exceeds its transport budget");
			out.add(new Part(transfer, i, parts, part));
		}
		return List.copyOf(out);
	}

	private static int encodedSize(CompoundTag data) {
		// The temporary buffer is released in finally even when encoding throws.
		ByteBuf buffer = Unpooled.buffer();
		try {
			PagerPackets.TAG_CODEC.encode(buffer, data);
			return buffer.readableBytes();
		} finally { buffer.release(); }
	}

	/** Rejects foreign, oversized, gapped, duplicate, failed-transfer, and interleaved transfers. */
	public static final class Assembly {
		private final UUID pagerId;
		/**
		 * Highest transfer number seen so far, while completed holds the last one fully assembled.
		 */
		private long transfer;
		private long completed;
		private CompoundTag[] parts;
		private int received;
		private long bytes;
		public Assembly(UUID pagerId) { this.pagerId = pagerId; }

		/** A complete snapshot is returned only after every constituent part has arrived. */
		public CompoundTag accept(Part part) {
			// Null means either rejected or not yet complete; callers cannot tell which.
			if (part.transfer <= completed || part.transfer < transfer || part.transfer <= 0L
					|| part.count < 1 || part.count > 64 || part.index < 0
					|| part.index >= part.count || !part.data.hasUUID("id")
					|| !pagerId.equals(part.data.getUUID("id"))
					|| !part.data.contains("channels", Tag.TAG_LIST)) return null;
			ListTag chunk = part.data.getList("channels", Tag.TAG_COMPOUND);
			// A part may hold at most one channel, and may hold none only in a single-part
			// transfer.
			if (chunk.size() > 1 || (chunk.isEmpty() && part.count != 1)) return null;
			int encoded = encodedSize(part.data);
			if (encoded + ENVELOPE_BYTES > partBudget()) return null;
			// Example: transfer 5 has 2 of 3 parts when a part of transfer 6 arrives; the slots
			// restart for 6, and later parts of 5 fail the part.transfer < transfer check.
			if (part.transfer > transfer) { transfer = part.transfer; parts = new CompoundTag[part.count];
				received = 0; bytes = 0L; }
			// The count must match the transfer's first part, each index is accepted once, and the
			// running byte total must stay within the snapshot limit.
			if (parts == null || parts.length != part.count || parts[part.index] != null
					|| bytes + encoded > PagerData.maximumNbtBytes()) return null;
			parts[part.index] = part.data.copy();
			bytes += encoded;
			received++;
			if (received != parts.length) return null;
			// Top-level fields come from part 0 only; channels are rebuilt in index order,
			// skipping empty lists.
			CompoundTag result = parts[0].copy();
			ListTag all = new ListTag();
			for (CompoundTag saved : parts) {
				ListTag one = saved.getList("channels", Tag.TAG_COMPOUND);
				if (!one.isEmpty()) all.add(one.getCompound(0).copy());
			}
			result.put("channels", all);
			// Recording the finished number rejects any later part with this or a lower transfer
			// number.
			completed = transfer;
			parts = null;
			received = 0;
			bytes = 0L;
			return result;
		}
	}
}
