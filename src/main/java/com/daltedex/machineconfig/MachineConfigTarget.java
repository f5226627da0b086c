/*
 * Locates the block a device faces and maps levels to the server level they belong to. Block reads
 * go through readOnlyLevelAtLocation. On the server side, it replaces a non-server level with the
 * root level reported by the physical-structure adapter. It keeps the given level on the client or
 * when no root level is found. resolve returns a target only for a loaded position that has a live
 * block entity or a block adapter that matches.
 */
package com.daltedex.machineconfig;

import com.daltedex.remote.AFNPhysicalStructureAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MachineConfigTarget {
    private MachineConfigTarget() {}

    public record Resolved(BlockEntity blockEntity, BlockPos pos, String blockId) {}

    public static Resolved resolve(Level level, BlockPos devicePos, Direction direction) {
        if (level == null || devicePos == null || direction == null) return null;
        Level accessLevel = readOnlyLevelAtLocation(level, devicePos);
        BlockPos targetPos = devicePos.relative(direction);
        // An unloaded target counts as no target.
        if (!accessLevel.isLoaded(targetPos)) return null;
        BlockEntity blockEntity = accessLevel.getBlockEntity(targetPos);
        // A removed block entity is treated as absent, so the block-adapter check below decides.
        if (blockEntity != null && blockEntity.isRemoved()) blockEntity = null;
        String targetBlockId = blockId(accessLevel, targetPos);
        // A position with neither a block entity nor a matching block adapter yields null.
        if (blockEntity == null && MachineConfigRegistry.findBlock(accessLevel, targetPos) == null) return null;
        // Storing an immutable position keeps the record stable even if targetPos is mutable.
        return new Resolved(blockEntity, targetPos.immutable(), targetBlockId);
    }

    /** The server level for the given level; non-server levels are resolved through the physical-structure adapter. */
    public static ServerLevel serverLevelAtLocation(Level level, BlockPos pos) {
        if (level == null) return null;
        if (level instanceof ServerLevel serverLevel) return serverLevel;
        return AFNPhysicalStructureAdapter.rootLevel(level);
    }

    public static Level readOnlyLevelAtLocation(Level level, BlockPos pos) {
        // Client and null levels pass through unchanged.
        if (level == null || level.isClientSide) return level;
        ServerLevel resolved = serverLevelAtLocation(level, pos);
        return resolved == null ? level : resolved;
    }

    public static boolean sameLevel(Level first, Level second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        // serverLevelAtLocation never reads its position, so ZERO is enough. Two distinct levels
        // that both fail to resolve compare as different.
        ServerLevel firstLevel = serverLevelAtLocation(first, BlockPos.ZERO);
        ServerLevel secondLevel = serverLevelAtLocation(second, BlockPos.ZERO);
        return firstLevel != null && firstLevel == secondLevel;
    }

    public static String blockId(Level level, BlockPos pos) {
        Level accessLevel = readOnlyLevelAtLocation(level, pos);
        // A null level reports "minecraft:air" instead of failing.
        if (accessLevel == null) return "minecraft:air";
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(accessLevel.getBlockState(pos).getBlock());
        return id == null ? "minecraft:air" : id.toString();
    }

    public static boolean isForbidden(Resolved target) {
        // Every block in the create_afn namespace is refused as a write target.
        return target.blockId().startsWith("create_afn:");
    }

    public static boolean isSameBlock(BlockPos devicePos, Resolved target) {
        // True when the device faces itself. A null target gives false.
        return target != null && devicePos.equals(target.pos());
    }
}
