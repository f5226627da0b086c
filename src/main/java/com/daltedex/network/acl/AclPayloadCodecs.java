/*
 * Shared codec helpers for the ACL payloads: board targets go through BoardTarget, and enums are
 * read from one-byte ordinals.
 */
package com.daltedex.network.acl;

import com.daltedex.network.BoardTarget;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class AclPayloadCodecs {
	private AclPayloadCodecs() {}

	static BoardTarget readTarget(RegistryFriendlyByteBuf buffer) {
		return BoardTarget.read(buffer);
	}

	static void writeTarget(RegistryFriendlyByteBuf buffer, BoardTarget target) {
		BoardTarget.write(buffer, target);
	}

	static <E extends Enum<E>> E readEnum(RegistryFriendlyByteBuf buffer, E[] values,
										  String description) {
		// Read as unsigned, the value lies in 0 to 255, so only the upper bound needs checking.
		int ordinal = buffer.readUnsignedByte();
		if (ordinal >= values.length) {
			throw new IllegalArgumentException("Unknown " + description + ": " + ordinal);
		}
		return values[ordinal];
	}
}
