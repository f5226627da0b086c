/*
 * Keeps process-wide adapter tables, all guarded by the class lock: a scan list of block-entity
 * adapters, an exact map from block-entity type to adapter, and a scan list of block adapters.
 * Registering an adapter first removes any adapter stored under the same id, then appends the new
 * one. Block-entity lookup checks the exact type map before asking each listed adapter in order.
 * Block lookup only scans. The listing methods return immutable snapshots, so callers can iterate
 * them without holding the lock.
 */
package com.daltedex.machineconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class MachineConfigRegistry {
    /**
     * Scan order is registration order, and re-registering an id moves that adapter to the end.
     */
    private static final List<MachineConfigAdapter> ADAPTERS = new ArrayList<>();
    /**
     * A later registerForType for the same type replaces only this mapping, and the earlier
     * adapter stays in the scan list.
     */
    private static final Map<BlockEntityType<?>, MachineConfigAdapter> BY_TYPE = new LinkedHashMap<>();
    private static final List<MachineConfigBlockAdapter> BLOCK_ADAPTERS = new ArrayList<>();

    private MachineConfigRegistry() {}

    public static synchronized void register(MachineConfigAdapter adapter) {
        if (adapter == null || adapter.id() == null || adapter.id().isBlank()) return;
        // Removing first keeps one entry per id. For example, registering "a", then "b", then "a"
        // again leaves the scan order b, a.
        unregister(adapter.id());
        ADAPTERS.add(adapter);
    }

    public static synchronized void registerForType(BlockEntityType<?> type, MachineConfigAdapter adapter) {
        if (type == null || adapter == null) return;
        unregister(adapter.id());
        ADAPTERS.add(adapter);
        BY_TYPE.put(type, adapter);
    }

    /**
     * Clears the id from both the scan list and the type map, so find cannot return a stale exact
     * match.
     */
    public static synchronized void unregister(String adapterId) {
        ADAPTERS.removeIf(adapter -> adapter.id().equals(adapterId));
        BY_TYPE.values().removeIf(adapter -> adapter.id().equals(adapterId));
    }

    public static synchronized void clear() {
        ADAPTERS.clear();
        BY_TYPE.clear();
        BLOCK_ADAPTERS.clear();
    }

    /**
     * An exact type mapping wins even when an earlier adapter in the scan list would also match.
     * Without a mapping, the first adapter whose matches returns true is used.
     */
    public static synchronized MachineConfigAdapter find(BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        MachineConfigAdapter exact = BY_TYPE.get(blockEntity.getType());
        if (exact != null) return exact;
        for (MachineConfigAdapter adapter : ADAPTERS) {
            if (adapter.matches(blockEntity)) return adapter;
        }
        return null;
    }

    public static synchronized void registerBlock(MachineConfigBlockAdapter adapter) {
        if (adapter == null || adapter.id() == null || adapter.id().isBlank()) return;
        unregisterBlock(adapter.id());
        BLOCK_ADAPTERS.add(adapter);
    }

    public static synchronized void unregisterBlock(String adapterId) {
        if (adapterId == null) return;
        BLOCK_ADAPTERS.removeIf(adapter -> adapter.id().equals(adapterId));
    }

    public static synchronized List<MachineConfigBlockAdapter> allBlocks() {
        // The snapshot is unmodifiable and does not follow later registrations.
        return List.copyOf(BLOCK_ADAPTERS);
    }

    /**
     * The block state is read once and passed to every candidate. The first adapter that matches
     * wins.
     */
    public static synchronized MachineConfigBlockAdapter findBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        BlockState state = level.getBlockState(pos);
        for (MachineConfigBlockAdapter adapter : BLOCK_ADAPTERS) {
            if (adapter.matches(level, pos, state)) return adapter;
        }
        return null;
    }

    public static synchronized Optional<MachineConfigBlockAdapter> blockById(String adapterId) {
        if (adapterId == null) return Optional.empty();
        for (MachineConfigBlockAdapter adapter : BLOCK_ADAPTERS) {
            if (adapter.id().equals(adapterId)) return Optional.of(adapter);
        }
        return Optional.empty();
    }

    public static synchronized Optional<MachineConfigAdapter> byId(String adapterId) {
        if (adapterId == null) return Optional.empty();
        for (MachineConfigAdapter adapter : ADAPTERS) {
            if (adapter.id().equals(adapterId)) return Optional.of(adapter);
        }
        return Optional.empty();
    }

    public static synchronized List<MachineConfigAdapter> all() {
        return List.copyOf(ADAPTERS);
    }
}
