/*
 * Carries a remote clear request for a board target, tagged with a request id, and writes the id
 * followed by the target through the shared ACL codec helpers.
 */
package com.daltedex.network.acl;

import com.daltedex.DalteDex;
import com.daltedex.network.BoardTarget;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RemoteClearPayload(long requestId, BoardTarget target) implements CustomPacketPayload {
	public static final Type<RemoteClearPayload> TYPE =
			new Type<>(DalteDex.id("acl_remote_clear"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RemoteClearPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override public RemoteClearPayload decode(RegistryFriendlyByteBuf buffer) {
					// Arguments are read left to right, which matches encode: the long id first,
					// then the target.
					return new RemoteClearPayload(buffer.readLong(), AclPayloadCodecs.readTarget(buffer));
				}

				@Override public void encode(RegistryFriendlyByteBuf buffer,
											 RemoteClearPayload payload) {
					buffer.writeLong(payload.requestId());
					AclPayloadCodecs.writeTarget(buffer, payload.target());
				}
			};

	/**
	 * A null target is rejected at construction, so encode never has to write one.
	 */
	public RemoteClearPayload {
		Objects.requireNonNull(target, "target");
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
