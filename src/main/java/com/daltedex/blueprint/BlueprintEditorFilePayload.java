/*
 * Carries one chunk of an editor file transfer between client and server. The menu id and token
 * tie the chunk to one open editor menu, and the transfer UUID, total and offset place its bytes
 * within the whole file. The codec writes the fields in a fixed order, and decode reads them back
 * in that same order.
 */
package com.daltedex.blueprint;

import com.daltedex.DalteDex;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BlueprintEditorFilePayload(
		int menuId,
		long token,
		UUID transfer,
		String filename,
		int total,
		int offset,
		byte[] data) implements CustomPacketPayload {

	/**
	 * Largest data array a chunk may carry, 24576 bytes. Decode refuses a longer array, so senders
	 * must split files into pieces of at most this size.
	 */
	public static final int CHUNK = 24 * 1024;

	public static final Type<BlueprintEditorFilePayload> TYPE = new Type<>(DalteDex.id("blueprint_editor_file"));

	public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintEditorFilePayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override
				public BlueprintEditorFilePayload decode(RegistryFriendlyByteBuf buffer) {
					// Reads must keep the exact order of encode below: menu id, token, transfer,
					// filename of up to 192 chars, total, offset, then the data.
					return new BlueprintEditorFilePayload(buffer.readVarInt(), buffer.readLong(), buffer.readUUID(),
							buffer.readUtf(192), buffer.readVarInt(), buffer.readVarInt(),
							buffer.readByteArray(CHUNK));
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, BlueprintEditorFilePayload payload) {
					buffer.writeVarInt(payload.menuId);
					buffer.writeLong(payload.token);
					buffer.writeUUID(payload.transfer);
					buffer.writeUtf(payload.filename, 192);
					buffer.writeVarInt(payload.total);
					buffer.writeVarInt(payload.offset);
					buffer.writeByteArray(payload.data);
				}
			};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
