package com.daltedex.network.hidden;

import com.daltedex.DalteDex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One page of the hidden faces the server shows a player holding the configurator in one chunk.
 * All pages of a snapshot share its version; a single empty page clears the chunk on the client.
 */
public record HiddenTerminalFacesPayload(long chunk, long version, int pageIndex, int pageCount,
                                         List<FaceView> faces)
        implements CustomPacketPayload {
    /**
     * The server sends pages of 256 faces and at most 4096 faces per player, so 16 pages.
     */
    public static final int MAX_FACES_PER_PAGE = 256;
    /**
     * Checked against pageCount: 16 pages of 256 faces give the 4096-face cap.
     */
    public static final int MAX_PAGES = 16;
    /**
     * Room for two frequencies joined by " / ".
     */
    public static final int MAX_NAME_LENGTH = 256;

    /**
     * One face: where it is, the frequency label the viewer may read (empty otherwise), and
     * whether it has usable frequencies.
     */
    public record FaceView(BlockPos pos, Direction face, String name, boolean configured) {
        public FaceView {
            if (pos == null || face == null) {
                throw new IllegalArgumentException("Hidden terminal face fields cannot be null");
            }
            pos = pos.immutable();
            name = name == null ? "" : name;
            // The label is only shown, so an overlong one is cut instead of failing the snapshot;
            // a cut that would split a surrogate pair drops the high surrogate too.
            if (name.length() > MAX_NAME_LENGTH) {
                int end = MAX_NAME_LENGTH;
                // Example: with 300 chars and a high surrogate at index 255, the label keeps 255
                // chars, not 256.
                if (Character.isHighSurrogate(name.charAt(end - 1))) end--;
                name = name.substring(0, end);
            }
        }
    }

    public static final Type<HiddenTerminalFacesPayload> TYPE =
            new Type<>(DalteDex.id("hidden_terminal_faces"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HiddenTerminalFacesPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public HiddenTerminalFacesPayload decode(RegistryFriendlyByteBuf buf) {
                    long chunk = buf.readLong();
                    long version = buf.readLong();
                    int pageIndex = buf.readVarInt();
                    int pageCount = buf.readVarInt();
                    // Read as a varint and checked just below, so a negative value or more than
                    // 256 is rejected.
                    int count = buf.readVarInt();
                    // Checked before allocation so a bad count cannot size the list.
                    if (count < 0 || count > MAX_FACES_PER_PAGE) {
                        throw new IllegalArgumentException("Invalid hidden terminal face count");
                    }
                    List<FaceView> faces = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        faces.add(new FaceView(buf.readBlockPos(), readFace(buf),
                                buf.readUtf(MAX_NAME_LENGTH), buf.readBoolean()));
                    }
                    return new HiddenTerminalFacesPayload(chunk, version, pageIndex, pageCount, faces);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, HiddenTerminalFacesPayload payload) {
                    buf.writeLong(payload.chunk());
                    buf.writeLong(payload.version());
                    buf.writeVarInt(payload.pageIndex());
                    buf.writeVarInt(payload.pageCount());
                    // The count goes before the faces; decode uses it to know how many faces to
                    // read.
                    buf.writeVarInt(payload.faces().size());
                    for (FaceView face : payload.faces()) {
                        buf.writeBlockPos(face.pos());
                        buf.writeByte(face.face().ordinal());
                        buf.writeUtf(face.name(), MAX_NAME_LENGTH);
                        buf.writeBoolean(face.configured());
                    }
                }
            };

    /**
     * The client indexes its page buffer with pageIndex, so the page numbers are checked here on
     * both sides.
     */
    public HiddenTerminalFacesPayload {
        // Copied before the size check, so later changes to the caller's list cannot push a page
        // past 256. A null list counts as an empty page.
        faces = List.copyOf(faces == null ? List.of() : faces);
        // Example: with pageCount 16, pageIndex may run from 0 to 15 only.
        if (pageCount < 1 || pageCount > MAX_PAGES || pageIndex < 0 || pageIndex >= pageCount
                || faces.size() > MAX_FACES_PER_PAGE) {
            throw new IllegalArgumentException("Invalid hidden terminal faces page");
        }
    }

    /**
     * Reads a face written as its ordinal byte, rejecting an ordinal past the last direction.
     */
    static Direction readFace(FriendlyByteBuf buf) {
        // An unsigned byte is 0 to 255, so only the upper bound needs a check.
        int ordinal = buf.readUnsignedByte();
        if (ordinal >= Direction.values().length) {
            throw new IllegalArgumentException("Invalid hidden terminal face");
        }
        return Direction.values()[ordinal];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
