/*
 * Stores where a block sits as a cell (x, y) inside a rectangular multi-block screen of width by
 * height cells, saves it to NBT and copies it to clients. controllerPos steps from any cell back
 * to the origin cell (0, 0), which lies x blocks to the screen's left and y blocks up.
 * loadedController accepts the block there only if it is a loaded origin of the same size and
 * facing. On load and on client sync, the topology is read before the superclass handles the tag.
 * Removing the origin on the server hands off to BridgeAdaptiveMigration.
 */
package com.daltedex.bridge;

import com.daltedex.AFNBlockEntities;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block of an adaptively sized migrated screen.
 */
public final class AdaptiveBridgeBlockEntity extends BridgeBlockEntity {
    /**
     * The same four keys are written by saves and by update tags, so readTopology parses both.
     */
    private static final String NBT_X = "StructureX";
    private static final String NBT_Y = "StructureY";
    private static final String NBT_WIDTH = "StructureWidth";
    private static final String NBT_HEIGHT = "StructureHeight";

    private int structureX;
    private int structureY;
    /**
     * These defaults describe a one-block screen, where the block is its own origin.
     */
    private int structureWidth = 1;
    private int structureHeight = 1;

    public AdaptiveBridgeBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) AFNBlockEntities.BRIDGE.get(), pos, state);
    }

    public int structureX() { return structureX; }
    public int structureY() { return structureY; }
    public int structureWidth() { return structureWidth; }
    public int structureHeight() { return structureHeight; }
    public boolean isOrigin() { return structureX == 0 && structureY == 0; }

    public BlockPos controllerPos() {
        // With no level, the block's own position is returned as the controller position.
        if (level == null) return worldPosition;
        Direction facing = getBlockState().getValue(AdaptiveBridgeBlock.FACING);
        Direction right = AdaptiveBridgeBlock.screenRightFor(facing);
        @SuppressWarnings("deprecation") Direction left = right.getOpposite();
        // Example: a cell at x=2, y=1 reaches its origin by moving two blocks to the screen's left
        // and one block up.
        return worldPosition.relative(left, structureX).relative(Direction.UP, structureY);
    }

    public AdaptiveBridgeBlockEntity loadedController() {
        // Without a level, only an origin cell can be its own controller.
        if (level == null) return isOrigin() ? this : null;
        BlockPos controller = controllerPos();
        // Returns null rather than reading a block entity from a chunk that isn't loaded.
        if (!level.hasChunkAt(controller)) return null;
        // A mismatch in origin flag, size or facing gives null, so a stale member never binds to a
        // different screen.
        if (!(level.getBlockEntity(controller) instanceof AdaptiveBridgeBlockEntity origin)
                || !origin.isOrigin()
                || origin.structureWidth != structureWidth
                || origin.structureHeight != structureHeight
                || !origin.getBlockState().getValue(AdaptiveBridgeBlock.FACING)
                        .equals(getBlockState().getValue(AdaptiveBridgeBlock.FACING))) return null;
        return origin;
    }

    /** Delegates to {@link BridgeAdaptiveMigration}. */
    public static boolean applyTopology(Level level, BlockPos seed, Direction right,
            Map<BridgeRectanglePartition.Point, BlockPos> members,
            BridgeRectanglePartition.Result partition) {
        return BridgeAdaptiveMigration.applyTopology(level, seed, right, members, partition);
    }

    public void setStructure(int x, int y, int width, int height) {
        // Size must be from 1 to 16 on each axis, and the cell must lie inside it.
        if (width < 1 || width > 16 || height < 1 || height > 16
                || x < 0 || x >= width || y < 0 || y >= height)
            throw new IllegalArgumentException("Invalid adaptive bridge structure coordinates");
        // When nothing changes, the method returns early and setChanged is not called.
        if (this.structureX == x && this.structureY == y
                && this.structureWidth == width && this.structureHeight == height) return;
        this.structureX = x;
        this.structureY = y;
        this.structureWidth = width;
        this.structureHeight = height;
        setChanged();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(NBT_X, structureX);
        tag.putInt(NBT_Y, structureY);
        tag.putInt(NBT_WIDTH, structureWidth);
        tag.putInt(NBT_HEIGHT, structureHeight);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Topology is set before the superclass load runs, so it is already in place during that
        // load.
        readTopology(tag);
        super.loadAdditional(tag, registries);
    }

    private void readTopology(CompoundTag tag) {
        // A tag missing either size key leaves all four fields unchanged. Example: a stored width
        // of 20 is clamped to 16, and a stored x of 17 then falls back to 0.
        if (!tag.contains(NBT_WIDTH, Tag.TAG_INT) || !tag.contains(NBT_HEIGHT, Tag.TAG_INT)) return;
        int width = Math.max(1, Math.min(16, tag.getInt(NBT_WIDTH)));
        int height = Math.max(1, Math.min(16, tag.getInt(NBT_HEIGHT)));
        int x = tag.getInt(NBT_X);
        int y = tag.getInt(NBT_Y);
        structureWidth = width;
        structureHeight = height;
        // Out-of-range coordinates fall back to 0 here, where setStructure would throw instead.
        structureX = x >= 0 && x < width ? x : 0;
        structureY = y >= 0 && y < height ? y : 0;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt(NBT_X, structureX);
        tag.putInt(NBT_Y, structureY);
        tag.putInt(NBT_WIDTH, structureWidth);
        tag.putInt(NBT_HEIGHT, structureHeight);
        return tag;
    }

    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readTopology(tag);
        super.handleUpdateTag(tag, registries);
        // After new topology arrives, the block is reported as updated with flag 2, using the same
        // state as old and new.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override public void onDataPacket(Connection connection,
            ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Packet data is parsed the same way as an update tag.
        readTopology(packet.getTag());
        super.onDataPacket(connection, packet, registries);
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override public void clearForBlockRemoval() {
        // Only removal of the origin cell on the server side starts the rescue. Removing any other
        // cell skips it.
        if (isOrigin() && level != null && !level.isClientSide) {
            BridgeAdaptiveMigration.rescueRemovedController(this);
        }
        super.clearForBlockRemoval();
    }
}
