/*
 * Links device configuration into the blueprint API. A block mapper cleans block-entity data for
 * selected blocks on save and before load, and a blueprint event gathers device captures once
 * blocks are saved and hands placement data on once blocks are placed. Read permission is checked
 * against the thread's capture actor, if there is one. init registers everything only on its first
 * call and must run after the block registry is filled.
 */
package com.daltedex.compat.blueprint.sable;

import com.daltedex.blueprint.BlueprintConfig;
import com.daltedex.blueprint.BlueprintConfiguration;
import com.daltedex.blueprint.BlueprintRuntime;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSavedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class SableBlueprintCompat {
    private static boolean initialized;
    private SableBlueprintCompat() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        SableBlueprintBlockMapper mapper = new ConfigurationMapper();
        // Every registered block is checked; because && binds tighter than ||, the last condition
        // requires both the simulated namespace and the navigation_table path.
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (id.getNamespace().equals("create_afn")
                    || id.equals(ResourceLocation.fromNamespaceAndPath("create", "redstone_link"))
                    || id.getNamespace().equals("simulated") && id.getPath().equals("navigation_table")) {
                SableBlueprintMapperRegistry.register(block, mapper);
            }
        }
        SableBlueprintEventRegistry.register(new ConfigurationEvent());
    }

    @Nullable
    public static CompoundTag capture(ServerLevel level, BlockPos pos) {
        ServerPlayer actor = SableBlueprintCaptureContext.actor();
        // Without a capture actor, the actor-less capture overload is used.
        return actor == null ? BlueprintRuntime.capture(level, pos) : BlueprintRuntime.capture(actor, level, pos);
    }
    /**
     * Starts from the cleaned native tag, or an empty one if cleaning returns null, then copies id
     * and x, y, z back from the raw tag so the result still names the block entity and its
     * position.
     */
    public static CompoundTag sanitize(BlockState state, CompoundTag raw) {
        CompoundTag safe = BlueprintConfiguration.cleanNative(state, raw);
        if (safe == null) safe = new CompoundTag();
        for (String field : new String[]{"id", "x", "y", "z"})
            if (raw.contains(field)) safe.put(field, raw.get(field).copy());
        return safe;
    }

    @Nullable
    public static CompoundTag sanitizeSource(BlueprintBlockSaveContext context, @Nullable CompoundTag captured) {
        // Null captures and unsupported configurations pass through untouched, as do non-AFN
        // blocks whose tags hold no AFN data.
        if (captured == null || !BlueprintConfiguration.supported(context.state(), captured)) return captured;
        String id = BuiltInRegistries.BLOCK.getKey(context.state().getBlock()).toString();
        if (!id.startsWith("create_afn:") && !BlueprintConfiguration.containsAfn(captured)) return captured;
        ServerPlayer actor = SableBlueprintCaptureContext.actor();
        // Permission is judged on the live block entity's full save when one exists, otherwise on
        // the captured tag itself.
        CompoundTag source = context.blockEntity() == null ? captured : context.blockEntity().saveWithFullMetadata(context.level().registryAccess());
        if (!BlueprintConfiguration.mayRead(source, actor == null ? null : actor.getUUID(), context.level().registryAccess()))
            return BlueprintConfiguration.sanitizeDeniedNative(id, captured);
        return sanitize(context.state(), captured);
    }

    private static final class ConfigurationMapper implements SableBlueprintBlockMapper {
        @Nullable
        @Override
        public CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag tag) {
            // A null tag passes through, and a denied read drops the block-entity data by
            // returning null.
            if (tag == null) return null;
            ServerPlayer actor = SableBlueprintCaptureContext.actor();
            if (!BlueprintConfiguration.mayRead(tag, actor == null ? null : actor.getUUID(), context.level().registryAccess())) return null;
            return sanitize(context.state(), tag);
        }

        @Override
        public void beforeLoadBlockEntity(BlueprintBlockPlaceContext context, CompoundTag tag) {
            CompoundTag safe = sanitize(context.state(), tag);
            // The API hands over the tag to edit in place, so its keys are removed over a copied
            // key set, which avoids modifying the set while iterating it, and the sanitized
            // content is then merged in.
            for (String key : List.copyOf(tag.getAllKeys())) tag.remove(key);
            tag.merge(safe);
        }
    }

    private static final class ConfigurationEvent implements SableBlueprintEvent {
        @Override public ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("create_afn", "blueprint"); }

        @Override
        public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag eventData) {
            var devices = new ListTag();
            // Each saved block is captured at its storage position; null or empty captures are
            // skipped and do not count toward the limit.
            for (BlueprintSavedBlock block : session.savedBlocks().blocks()) {
                CompoundTag capture = SableBlueprintCompat.capture(session.level(), block.storagePos());
                if (capture == null || capture.isEmpty()) continue;
                // The limit is checked before adding, so with a maximum of 2 the third non-empty
                // capture throws and aborts the save.
                if (devices.size() >= BlueprintConfig.maxDevices()) throw new IllegalArgumentException("AFN 蓝图设备数量超过服务器限制");
                BlockPos local = block.localPos();
                CompoundTag row = capture.copy();
                // For example, sub-level 3 and local position (1,-2,5) give the key
                // sable:3:1,-2,5.
                row.putString("key", "sable:" + block.blueprintSubLevelId() + ":" + local.getX() + "," + local.getY() + "," + local.getZ());
                row.putIntArray("pos", new int[]{local.getX(), local.getY(), local.getZ()});
                row.putInt("subLevel", block.blueprintSubLevelId());
                row.putString("block", BuiltInRegistries.BLOCK.getKey(block.state().getBlock()).toString());
                devices.add(row);
            }
            // When no devices are found, eventData and the global extra data are left untouched.
            if (devices.isEmpty()) return;
            CompoundTag extension = new CompoundTag();
            extension.putInt("version", 1);
            extension.put("devices", devices);
            // eventData is replaced wholesale by the extension, and separate copies go to
            // eventData and the global extra data so the two never share tag instances.
            for (String key : List.copyOf(eventData.getAllKeys())) eventData.remove(key);
            eventData.merge(extension.copy());
            session.globalExtraData().put("create_afn", extension.copy());
        }

        @Override
        public void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag eventData) {
            SableBlueprintPlacementContext.collect(session, eventData);
        }
    }
}
