/*
 * Carries one page of an ACL directory listing: a request id, a result code, the window offset,
 * the total entry count and up to five rows, each with a handle, a name, a permission and an
 * online flag. The codec writes these in a fixed order and reads them back in that order. Each
 * decoded payload passes through the validating constructor, so a bad window fails on receipt as
 * well as on send.
 */
package com.daltedex.network.acl;

import com.daltedex.DalteDex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AclDirectorySnapshotPayload(long requestId, Result result, int offset, int totalEntries,
										  List<Row> rows) implements CustomPacketPayload {
	public static final int VISIBLE_ROWS = 5;
	public static final int MAX_ENTRIES = 1_000;
	public static final int MAX_NAME_LENGTH = 64;

	/**
	 * Sent as a one-byte ordinal, so reordering these constants changes what bytes already on the
	 * wire mean.
	 */
	public enum Result { OK, INVALID_TARGET, DENIED, RATE_LIMITED, STALE_HANDLE, ACL_FULL }

	public static final Type<AclDirectorySnapshotPayload> TYPE =
			new Type<>(DalteDex.id("acl_directory_snapshot"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AclDirectorySnapshotPayload> STREAM_CODEC =
			new StreamCodec<>() {
				@Override public AclDirectorySnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
					long requestId = buffer.readLong();
					Result result = AclPayloadCodecs.readEnum(buffer, Result.values(),
							"ACL directory result");
					int offset = buffer.readVarInt();
					int totalEntries = buffer.readVarInt();
					int count = buffer.readVarInt();
					// The count is checked before the list is allocated, so a bogus count from the
					// buffer never sizes the ArrayList.
					if (count < 0 || count > VISIBLE_ROWS) {
						throw new IllegalArgumentException("Invalid ACL directory row count: " + count);
					}
					List<Row> rows = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						rows.add(new Row(buffer.readLong(), buffer.readUtf(MAX_NAME_LENGTH),
								AclPayloadCodecs.readEnum(buffer, AclPermission.values(), "ACL permission"),
								buffer.readBoolean()));
					}
					return new AclDirectorySnapshotPayload(requestId, result, offset, totalEntries, rows);
				}

				@Override public void encode(RegistryFriendlyByteBuf buffer,
											 AclDirectorySnapshotPayload payload) {
					buffer.writeLong(payload.requestId());
					buffer.writeByte(payload.result().ordinal());
					buffer.writeVarInt(payload.offset());
					buffer.writeVarInt(payload.totalEntries());
					buffer.writeVarInt(payload.rows().size());
					for (Row row : payload.rows()) {
						buffer.writeLong(row.handle());
						buffer.writeUtf(row.name(), MAX_NAME_LENGTH);
						buffer.writeByte(row.permission().ordinal());
						buffer.writeBoolean(row.online());
					}
				}
			};

	public AclDirectorySnapshotPayload(long requestId, Result result, int offset, int totalEntries,
									   List<Row> rows) {
		this.result = Objects.requireNonNull(result, "result");
		// Null becomes an empty list, and the immutable copy keeps later changes to the caller's
		// list from breaking the checked window.
		rows = List.copyOf(rows == null ? List.of() : rows);
		// The window must fit the listing: with 12 entries the largest offset is 7 and min(5, 12 -
		// 7) = 5 rows are required; with 3 entries the offset is 0 and exactly 3 rows are
		// required; with 0 entries there are no rows.
		if (totalEntries < 0 || totalEntries > MAX_ENTRIES || offset < 0
				|| offset > maximumOffset(totalEntries)
				|| rows.size() != Math.min(VISIBLE_ROWS, totalEntries - offset)) {
			throw new IllegalArgumentException(
					"Invalid ACL directory window " + offset + "/" + totalEntries);
		}
		this.requestId = requestId;
		this.offset = offset;
		this.totalEntries = totalEntries;
		this.rows = rows;
	}

	/**
	 * Last offset that still fills a page, never below zero: 12 entries give 7, and 3 entries give
	 * 0.
	 */
	public static int maximumOffset(int totalEntries) {
		return Math.max(0, totalEntries - VISIBLE_ROWS);
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

	public record Row(long handle, String name, AclPermission permission, boolean online) {
		public Row {
			// A null name is stored as empty, and an over-long name is rejected here, so
			// construction never allows a name above the length bound the codec uses.
			name = name == null ? "" : name;
			Objects.requireNonNull(permission, "permission");
			if (name.length() > MAX_NAME_LENGTH) {
				throw new IllegalArgumentException("ACL directory player name is too long");
			}
		}
	}
}
