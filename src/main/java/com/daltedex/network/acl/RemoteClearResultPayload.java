/*
 * Reports the outcome of a remote clear request: the request id it answers, a result code and the
 * number of removed devices. It is encoded as a long, a one-byte result ordinal and a VarInt
 * count, then decoded in the same order through the validating constructor.
 */
package com.daltedex.network.acl;

import com.daltedex.DalteDex;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RemoteClearResultPayload(long requestId, Result result, int removedDevices)
		implements CustomPacketPayload {
	/**
	 * Sent as its ordinal byte, so the order of these constants is part of the wire format.
	 */
	public enum Result { OK, INVALID_TARGET, DENIED, RATE_LIMITED, FAILED }

	public static final Type<RemoteClearResultPayload> TYPE =
			new Type<>(DalteDex.id("acl_remote_clear_result"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RemoteClearResultPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override public RemoteClearResultPayload decode(RegistryFriendlyByteBuf buffer) {
					return new RemoteClearResultPayload(buffer.readLong(),
							AclPayloadCodecs.readEnum(buffer, Result.values(), "remote clear result"),
							buffer.readVarInt());
				}

				@Override public void encode(RegistryFriendlyByteBuf buffer,
											 RemoteClearResultPayload payload) {
					buffer.writeLong(payload.requestId());
					buffer.writeByte(payload.result().ordinal());
					buffer.writeVarInt(payload.removedDevices());
				}
			};

	public RemoteClearResultPayload {
		Objects.requireNonNull(result, "result");
		// Decoded values also pass through this check, so a negative VarInt count fails on
		// receipt.
		if (removedDevices < 0) {
			throw new IllegalArgumentException("removed device count cannot be negative");
		}
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
