/*
 * Carries one editor request from client to server: the mailbox position, the session token from
 * the latest snapshot, the action to perform, a settings tag used by SAVE, and an on/off flag used
 * by LONG_SIGNAL. The codec writes these fields in a fixed order and reads them back in the same
 * order, sending the action as its ordinal in one unsigned byte. The compact constructor replaces
 * a null settings tag with an empty one and a null action with SAVE.
 */
package com.daltedex.network.stock;

import com.daltedex.DalteDex;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-to-server request from an open editor. */
public record StockMailboxActionPayload(BlockPos pos, long sessionToken, Action action,
		CompoundTag settings, boolean enabled) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<StockMailboxActionPayload> TYPE =
			new CustomPacketPayload.Type<>(DalteDex.id("stock_mailbox_action"));
	/**
	 * Each decoded settings tag is limited to 65536 bytes of accounted NBT size, and decoding
	 * fails once that limit is passed.
	 */
	private static final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC = ByteBufCodecs.compoundTagCodec(
			() -> NbtAccounter.create(65536L));
	public static final StreamCodec<RegistryFriendlyByteBuf, StockMailboxActionPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public StockMailboxActionPayload decode(RegistryFriendlyByteBuf buffer) {
					BlockPos pos = buffer.readBlockPos();
					long token = buffer.readLong();
					int actionId = buffer.readUnsignedByte();
					// An ordinal past the enum, such as byte 2 with only two constants, is
					// rejected here instead of failing on the array index below.
					if (actionId >= Action.values().length) {
						throw new IllegalArgumentException("Invalid stock-mailbox action");
					}
					CompoundTag settings = TAG_CODEC.decode(buffer);
					boolean enabled = buffer.readBoolean();
					return new StockMailboxActionPayload(pos, token, Action.values()[actionId], settings, enabled);
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, StockMailboxActionPayload payload) {
					buffer.writeBlockPos(payload.pos());
					buffer.writeLong(payload.sessionToken());
					buffer.writeByte(payload.action().ordinal());
					TAG_CODEC.encode(buffer, payload.settings());
					buffer.writeBoolean(payload.enabled());
				}
			};

	public StockMailboxActionPayload {
		// The tag is copied, so later changes to the caller's tag do not reach the record.
		settings = settings == null ? new CompoundTag() : settings.copy();
		action = action == null ? Action.SAVE : action;
	}

	public enum Action { SAVE, LONG_SIGNAL }

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
