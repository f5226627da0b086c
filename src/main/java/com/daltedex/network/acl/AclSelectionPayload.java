/*
 * Carries a permission choice for one handle on a board target, along with its own request id and
 * a directory request id. The codec writes the two ids, the target, the handle and a one-byte
 * permission ordinal, and the decoder reads them back in that same order.
 */
package com.daltedex.network.acl;

import com.daltedex.DalteDex;
import com.daltedex.network.BoardTarget;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AclSelectionPayload(long requestId, long directoryRequestId, BoardTarget target,
								  long handle, AclPermission permission) implements CustomPacketPayload {
	public static final Type<AclSelectionPayload> TYPE =
			new Type<>(DalteDex.id("acl_selection"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AclSelectionPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override public AclSelectionPayload decode(RegistryFriendlyByteBuf buffer) {
					// Java evaluates constructor arguments left to right, so these reads consume
					// the buffer in the same order encode wrote it.
					return new AclSelectionPayload(buffer.readLong(), buffer.readLong(),
							AclPayloadCodecs.readTarget(buffer), buffer.readLong(),
							AclPayloadCodecs.readEnum(buffer, AclPermission.values(),
									"ACL permission"));
				}

				@Override public void encode(RegistryFriendlyByteBuf buffer,
											 AclSelectionPayload payload) {
					buffer.writeLong(payload.requestId());
					buffer.writeLong(payload.directoryRequestId());
					AclPayloadCodecs.writeTarget(buffer, payload.target());
					buffer.writeLong(payload.handle());
					buffer.writeByte(payload.permission().ordinal());
				}
			};

	public AclSelectionPayload {
		Objects.requireNonNull(target, "target");
		Objects.requireNonNull(permission, "permission");
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
