/*
 * Names where a Board lives: in a player inventory slot, at a block position with a link side and
 * a slot flag, or in a menu slot tied to an editing session. One record shape serves all three
 * kinds. Fields a kind does not use hold defaults, mostly -1, BlockPos.ZERO or 0L. read and write
 * always send all seven fields in the same order whatever the kind.
 */
package com.daltedex.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record BoardTarget(Kind kind, int inventorySlot, BlockPos blockPos, boolean firstSlot,
                          int containerId, int menuSlot, long sessionToken) {
    public enum Kind { INVENTORY, BLOCK, MENU }

    public enum BlockLink {
        CREATE(-1), WEST(0), EAST(1), DOWN(2), UP(3);

        private static final BlockLink[] LINKS = values();
        private final int id;

        BlockLink(int id) {
            this.id = id;
        }

        private static BlockLink byId(int id) {
            // Maps a link id to the constant at position id + 1, which works because the constants
            // are declared in id order from -1. For example, id 2 gives LINKS[3], DOWN, while 4 or
            // -2 give null.
            return id >= -1 && id < LINKS.length - 1 ? LINKS[id + 1] : null;
        }
    }

    public BoardTarget(Kind kind, int inventorySlot, BlockPos blockPos, boolean firstSlot) {
        this(kind, inventorySlot, blockPos, firstSlot, -1, -1, 0L);
    }

    public static BoardTarget inventory(int slot) {
        return new BoardTarget(Kind.INVENTORY, slot, BlockPos.ZERO, true, -1, -1, 0L);
    }

    public static BoardTarget block(BlockPos pos, boolean firstSlot) {
        return block(pos, firstSlot, BlockLink.CREATE);
    }

    public static BoardTarget block(BlockPos pos, boolean firstSlot, BlockLink link) {
        // BLOCK targets store the link id in inventorySlot, which blockLink reads back.
        // immutable() keeps a mutable position from changing under the record.
        return new BoardTarget(Kind.BLOCK, link.id, pos.immutable(), firstSlot, -1, -1, 0L);
    }

    public BlockLink blockLink() {
        return kind == Kind.BLOCK ? BlockLink.byId(inventorySlot) : null;
    }

    public static BoardTarget menu(int containerId, int menuSlot, long sessionToken) {
        return new BoardTarget(Kind.MENU, -1, BlockPos.ZERO, false, containerId, menuSlot, sessionToken);
    }

    public static BoardTarget read(RegistryFriendlyByteBuf buffer) {
        int kindId = buffer.readUnsignedByte();
        if (kindId >= Kind.values().length) {
            throw new IllegalArgumentException("Unknown AFN board target kind: " + kindId);
        }
        Kind kind = Kind.values()[kindId];
        int inventorySlot = buffer.readVarInt();
        BlockPos blockPos = buffer.readBlockPos();
        boolean firstSlot = buffer.readBoolean();
        int containerId = buffer.readVarInt();
        int menuSlot = buffer.readVarInt();
        long sessionToken = buffer.readLong();
        return new BoardTarget(kind, inventorySlot, blockPos, firstSlot,
                containerId, menuSlot, sessionToken);
    }

    public static void write(RegistryFriendlyByteBuf buffer, BoardTarget target) {
        buffer.writeByte(target.kind.ordinal());
        buffer.writeVarInt(target.inventorySlot);
        buffer.writeBlockPos(target.blockPos);
        buffer.writeBoolean(target.firstSlot);
        buffer.writeVarInt(target.containerId);
        buffer.writeVarInt(target.menuSlot);
        buffer.writeLong(target.sessionToken);
    }
}
