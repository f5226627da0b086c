/*
 * Adds a "create_afn" extension to a captured structure tag, with one record per block for which
 * BlueprintRuntime.capture returns data. attach takes the selection's minimum corner as origin and
 * lets CreateBlueprintNativeCapture.sanitize filter the structure. It then walks the "blocks" list
 * and builds each entry with record(). The acting player lives in a thread-local set by withActor.
 * Only calls made inside withActor capture with that player and deliver error messages to them.
 * Budget or data errors drop the extension rather than keep part of it.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.blueprint.BlueprintConfig;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.blueprint.BlueprintText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Capture orchestration for Create device configuration.
 */
public final class CreateBlueprintCapture {

    /**
     * Held per thread, so a capture running on one thread never sees the player set on another.
     */
    private static final ThreadLocal<ServerPlayer> ACTOR = new ThreadLocal<>();

    private CreateBlueprintCapture() {}

    public static void withActor(ServerPlayer player, Runnable runnable) {
        ServerPlayer previous = ACTOR.get();
        ACTOR.set(player);
        try {
            runnable.run();
        } finally {
            // Restores the outer player for nested calls, and removes the value only when there
            // was none before.
            if (previous == null) {
                ACTOR.remove();
            } else {
                ACTOR.set(previous);
            }
        }
    }

    public static CompoundTag record(ServerPlayer player, ServerLevel level, BlockPos absolute, BlockPos origin) {
        // With no player, the capture overload that takes no player is used.
        CompoundTag data = player == null ? BlueprintRuntime.capture(level, absolute)
                : BlueprintRuntime.capture(player, level, absolute);
        if (data == null || data.isEmpty()) {
            return null;
        }
        // Positions are stored relative to the origin. For example, absolute (105,70,203) with
        // origin (100,64,200) gives pos [5,6,3] and key "create:5,6,3".
        BlockPos relative = absolute.subtract(origin);
        // Works on a copy, so the tag returned by capture is not changed.
        CompoundTag record = data.copy();
        record.putString("key", "create:" + relative.getX() + "," + relative.getY() + "," + relative.getZ());
        record.putIntArray("pos", new int[] {relative.getX(), relative.getY(), relative.getZ()});
        return record;
    }

    public static CompoundTag attach(CompoundTag structure, Level level, BlockPos pos1, BlockPos pos2) {
        // Non-server levels return the structure untouched.
        if (!(level instanceof ServerLevel server)) {
            return structure;
        }
        BlockPos origin = new BlockPos(
                Math.min(pos1.getX(), pos2.getX()),
                Math.min(pos1.getY(), pos2.getY()),
                Math.min(pos1.getZ(), pos2.getZ()));
        ListTag blocks = structure.getList("blocks", 10);
        ServerPlayer actor = ACTOR.get();
        // The flag passes true only when an actor is set and the block count is within budget. The
        // predicate accepts a position only if its chunk is loaded, the block id there still
        // matches, and the actor may read it.
        CreateBlueprintNativeCapture.sanitize(structure,
                actor != null && blocks.size() <= BlueprintConfig.maxCaptureBlocks(),
                (pos, id) -> {
                    BlockPos absolute = origin.offset(pos);
                    return server.hasChunkAt(absolute)
                            && BuiltInRegistries.BLOCK.getKey(server.getBlockState(absolute).getBlock())
                                .toString().equals(id)
                            && BlueprintRuntime.canReadSource(actor, server, absolute);
                });
        // Over the block budget, any extension is dropped and the actor is told.
        if (blocks.size() > BlueprintConfig.maxCaptureBlocks()) {
            return withoutExtension(structure,
                    BlueprintText.message("error.selection_exceeds_the_server_capture_budget_hidden"));
        }
        List<CompoundTag> records = new ArrayList<>();
        long bytes = 0;
        for (int index = 0; index < blocks.size(); index++) {
            // Entries without a three-int pos are skipped.
            ListTag pos = blocks.getCompound(index).getList("pos", 3);
            if (pos.size() != 3) {
                continue;
            }
            BlockPos absolute = origin.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2));
            // Blocks in unloaded chunks are skipped here, not treated as errors.
            if (!server.hasChunkAt(absolute)) {
                continue;
            }
            CompoundTag record;
            try {
                record = record(actor, server, absolute, origin);
            } catch (IllegalArgumentException exception) {
                return withoutExtension(structure,
                        BlueprintText.message("error.invalid_device_configuration_afn_data_omitted"));
            }
            if (record != null) {
                bytes += record.sizeInBytes();
                // Checked before adding, which caps the list at maxDevices records and bounds the
                // summed record sizes.
                if (records.size() >= BlueprintConfig.maxDevices()
                        || bytes > BlueprintConfig.maxUncompressedBytes()) {
                    return withoutExtension(structure,
                            BlueprintText.message("error.device_configuration_exceeds_the_capture_budget_hidden"));
                }
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            structure.put("create_afn", extension(records));
        }
        return structure;
    }

    private static CompoundTag withoutExtension(CompoundTag structure, String message) {
        // Removes any extension already on the structure, so no partial device data survives an
        // error.
        structure.remove("create_afn");
        ServerPlayer player = ACTOR.get();
        if (player != null) {
            player.displayClientMessage(Component.literal(message), false);
        }
        return structure;
    }

    /**
     * Wraps copies of the records as a version-1 "devices" list. The paged capture also uses this
     * wrapper for every page it sends.
     */
    public static CompoundTag extension(List<CompoundTag> records) {
        CompoundTag extension = new CompoundTag();
        extension.putInt("version", 1);
        ListTag devices = new ListTag();
        records.forEach(record -> devices.add(record.copy()));
        extension.put("devices", devices);
        return extension;
    }
}
