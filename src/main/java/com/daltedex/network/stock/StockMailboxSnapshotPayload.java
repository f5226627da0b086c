/*
 * Carries the server's view of one mailbox editor to the client: position, session token,
 * permission and attachment flags, a settings tag, two activation frequency stacks, preview text,
 * long-signal state and reason, a status word and a list of item kinds. The compact constructor
 * normalises each input by copying values, turning nulls into empties, cutting the reason and
 * status to 64 characters and trimming the item list. The codec writes fields in the same order
 * that decode reads them. openingView builds a reduced copy for the menu-open packet.
 */
package com.daltedex.network.stock;

import com.daltedex.DalteDex;
import com.daltedex.network.ChannelTextCodec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Server-authoritative mailbox editor state. Displayed item counts are already sanitized. */
public record StockMailboxSnapshotPayload(BlockPos pos, long sessionToken, boolean canWrite,
		boolean networkBound, boolean attachedInventoryAvailable, CompoundTag settings,
		ItemStack activationFrequencyFirst, ItemStack activationFrequencySecond,
		String previewPayload, boolean longSignal, boolean longSignalEffective,
		String longSignalReason, String status, List<ItemStack> availableItems)
		implements CustomPacketPayload {
	public static final int MAX_STATUS = 64;
	public static final int MAX_PREVIEW_CHARS = 4096;
	public static final int MAX_AVAILABLE_ITEMS = 512;
	public static final CustomPacketPayload.Type<StockMailboxSnapshotPayload> TYPE =
			new CustomPacketPayload.Type<>(DalteDex.id("stock_mailbox_snapshot"));
	/**
	 * Each decoded settings tag is limited to 65536 bytes of accounted NBT size.
	 */
	private static final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC = ByteBufCodecs.compoundTagCodec(
			() -> NbtAccounter.create(65536L));
	public static final StreamCodec<RegistryFriendlyByteBuf, StockMailboxSnapshotPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public StockMailboxSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
					// Java evaluates arguments left to right, so the buffer is read in the same
					// field order that encode writes.
					return new StockMailboxSnapshotPayload(buffer.readBlockPos(), buffer.readLong(),
							buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
							TAG_CODEC.decode(buffer), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
							ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
							ChannelTextCodec.read(buffer), buffer.readBoolean(), buffer.readBoolean(),
							buffer.readUtf(MAX_STATUS), buffer.readUtf(MAX_STATUS),
							readAvailable(buffer));
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, StockMailboxSnapshotPayload payload) {
					buffer.writeBlockPos(payload.pos());
					buffer.writeLong(payload.sessionToken());
					buffer.writeBoolean(payload.canWrite());
					buffer.writeBoolean(payload.networkBound());
					buffer.writeBoolean(payload.attachedInventoryAvailable());
					TAG_CODEC.encode(buffer, payload.settings());
					ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.activationFrequencyFirst());
					ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.activationFrequencySecond());
					ChannelTextCodec.write(buffer, payload.previewPayload());
					buffer.writeBoolean(payload.longSignal());
					buffer.writeBoolean(payload.longSignalEffective());
					// The constructor has already cut this string to 64 characters, so it stays
					// within the writeUtf limit.
					buffer.writeUtf(payload.longSignalReason(), MAX_STATUS);
					buffer.writeUtf(payload.status(), MAX_STATUS);
					// The list is bounded again here, so the count written always equals the
					// number of stacks that follow.
					List<ItemStack> available = boundedAvailable(payload.availableItems());
					buffer.writeVarInt(available.size());
					for (ItemStack stack : available) {
						ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
					}
				}
			};

	/** Constructor without an available-items catalogue. */
	public StockMailboxSnapshotPayload(BlockPos pos, long sessionToken, boolean canWrite,
			boolean networkBound, boolean attachedInventoryAvailable, CompoundTag settings,
			ItemStack activationFrequencyFirst, ItemStack activationFrequencySecond,
			String previewPayload, boolean longSignal, boolean longSignalEffective,
			String longSignalReason, String status) {
		// The list of available items is set to an empty list.
		this(pos, sessionToken, canWrite, networkBound, attachedInventoryAvailable, settings,
				activationFrequencyFirst, activationFrequencySecond, previewPayload, longSignal,
				longSignalEffective, longSignalReason, status, List.of());
	}

	public StockMailboxSnapshotPayload {
		// The position is the only field that cannot be null.
		Objects.requireNonNull(pos, "pos");
		settings = settings == null ? new CompoundTag() : settings.copy();
		activationFrequencyFirst = activationFrequencyFirst == null ? ItemStack.EMPTY
				: activationFrequencyFirst.copy();
		activationFrequencySecond = activationFrequencySecond == null ? ItemStack.EMPTY
				: activationFrequencySecond.copy();
		previewPayload = boundedPreview(previewPayload);
		longSignalReason = bounded(longSignalReason);
		status = bounded(status);
		// For example, a stack of 5 stone, an empty stack and a null become a single stone with
		// count 1.
		availableItems = boundedAvailable(availableItems);
	}

	/** Minimal menu-open view; full settings and catalogue follow in a separate snapshot. */
	public StockMailboxSnapshotPayload openingView() {
		// canWrite is forced to false, and settings, both stacks, the preview and the item list
		// are left empty. Token, position, attachment flags, long-signal fields and status are
		// kept.
		return new StockMailboxSnapshotPayload(pos, sessionToken, false, networkBound,
				attachedInventoryAvailable, new CompoundTag(), ItemStack.EMPTY, ItemStack.EMPTY, "",
				longSignal, longSignalEffective, longSignalReason, status, List.of());
	}

	private static String bounded(String value) {
		String safe = value == null ? "" : value;
		// A 70-character value keeps its first 64 characters.
		return safe.length() > MAX_STATUS ? safe.substring(0, MAX_STATUS) : safe;
	}

	private static String boundedPreview(String value) {
		return value == null ? "" : value;
	}

	private static List<ItemStack> boundedAvailable(List<ItemStack> values) {
		if (values == null || values.isEmpty()) {
			return List.of();
		}
		// Filtering runs before the limit, so up to 512 non-empty stacks are kept in their
		// original order.
		return values.stream().filter(stack -> stack != null && !stack.isEmpty()).limit(MAX_AVAILABLE_ITEMS)
				.map(stack -> {
					ItemStack copy = stack.copy();
					copy.setCount(1);
					return copy;
				}).toList();
	}

	private static List<ItemStack> readAvailable(RegistryFriendlyByteBuf buffer) {
		int size = buffer.readVarInt();
		// A negative or oversized count is rejected before the list is allocated.
		if (size < 0 || size > MAX_AVAILABLE_ITEMS) {
			throw new IllegalArgumentException("Stock mailbox catalogue is too large");
		}
		ArrayList<ItemStack> result = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
			// Empty stacks are skipped, so the result can be shorter than the count that was read.
			if (!stack.isEmpty()) {
				result.add(stack.copyWithCount(1));
			}
		}
		// The returned list is unmodifiable.
		return List.copyOf(result);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
