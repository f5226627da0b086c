/*
 * Collects device-configuration placements while a Sable blueprint is placed and schedules them
 * only after placement succeeds. enter pushes a new context onto a per-thread stack, and finish
 * pops it and restores the one below. In between, each collect call resolves an extension tag and
 * indexes its "devices" list once, keyed by sub-level and position. It then queues one packet for
 * each placed block that matches an entry and passes allowed. finish(true) hands every queued
 * packet to BlueprintRuntime.schedule. In survival mode, indexing also pairs each entry with its
 * blueprint block so allowed can consult that block's NBT load decision.
 */
package com.daltedex.compat.blueprint.sable;

import com.daltedex.blueprint.BlueprintConfig;
import com.daltedex.blueprint.BlueprintDocument;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.blueprint.compat.create.CreatePrinterClaims;
import com.daltedex.blueprint.compat.create.CreatePrinterIdentity;
import com.daltedex.mixin.compat.blueprint.sable.SableBlueprintNbtPolicyAccessor;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlacedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintNbtLoadMode;
import dev.rew1nd.sableschematicapi.api.blueprint.survival.BlueprintNbtPolicyTags;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.survival.BlueprintBuildPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SableBlueprintPlacementContext {
    /**
     * Top of a per-thread stack; each context links to the one below through previous, so nested
     * enter/finish pairs must unwind in reverse order.
     */
    private static final ThreadLocal<SableBlueprintPlacementContext> CURRENT = new ThreadLocal<>();
    private final SableBlueprint blueprint;
    private final boolean survival;
    /**
     * Device entries keyed by sub-level id plus local position; filled once by index and never
     * cleared.
     */
    private final Map<BlueprintBlockRef, CompoundTag> entries = new HashMap<>();
    /**
     * Filled only in survival mode, and only for refs that also have a device entry.
     */
    private final Map<BlueprintBlockRef, SourceBlock> sourceBlocks = new HashMap<>();
    /**
     * Queued by collect across all sessions in this context and scheduled only by finish(true).
     */
    private final List<Pending> pending = new ArrayList<>();
    private final SableBlueprintPlacementContext previous;
    /**
     * Set on the first index call, so later collect calls reuse the first extension's device list
     * even if they resolve a different one.
     */
    private boolean indexed;

    private SableBlueprintPlacementContext(SableBlueprint blueprint, boolean survival) {
        this.blueprint = blueprint;
        this.survival = survival;
        // Captured before enter overwrites CURRENT, so finish can put it back.
        this.previous = CURRENT.get();
    }

    public static SableBlueprintPlacementContext enter(SableBlueprint blueprint, boolean survival) {
        SableBlueprintPlacementContext context = new SableBlueprintPlacementContext(blueprint, survival);
        CURRENT.set(context);
        return context;
    }

    /**
     * The previous context is restored before the completed check, so an aborted placement still
     * unwinds the stack, but its queued placements are never scheduled.
     */
    public void finish(boolean completed) {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
        if (!completed) {
            return;
        }
        for (Pending placement : pending) {
            BlueprintRuntime.schedule(placement.level, placement.pos, placement.packet);
        }
        pending.clear();
    }

    public static void collect(BlueprintPlaceSession session) {
        collect(session, null);
    }

    /**
     * Does nothing outside an enter/finish pair. A non-empty "devices" list in eventData takes
     * precedence over the session's global extension data.
     */
    public static void collect(BlueprintPlaceSession session, CompoundTag eventData) {
        SableBlueprintPlacementContext context = CURRENT.get();
        if (context == null) {
            return;
        }
        CompoundTag source = eventData != null && !eventData.getList("devices", Tag.TAG_COMPOUND).isEmpty()
                ? eventData
                : BlueprintDocument.sableGlobalExtension(session.globalExtraData());
        CompoundTag extension = BlueprintRuntime.placementExtension(session.level(), source);
        if (extension == null) {
            return;
        }
        // One task UUID per call, mapped through the session from the extension's task key and
        // shared by every packet built below.
        UUID task = session.allocateMappedUuid(BlueprintRuntime.placementTaskKey(extension));
        context.index(extension);
        for (BlueprintPlacedBlock block : session.placedBlocks().blocks()) {
            CompoundTag entry = context.entries.get(block.ref());
            // Skips blocks with no entry, blocks whose registry id differs from the entry's
            // "block" string, and blocks that allowed rejects.
            if (entry == null
                    || !entry.getString("block").equals(BuiltInRegistries.BLOCK.getKey(block.state().getBlock()).toString())
                    || !context.allowed(block, entry)) {
                continue;
            }
            // The limit counts placements queued across all collect calls; with a limit of 64, the
            // 65th accepted block throws.
            if (context.pending.size() >= BlueprintConfig.maxDevices()) {
                throw new IllegalArgumentException("AFN 蓝图安装数量超过服务器限制");
            }
            CompoundTag packet = BlueprintRuntime.placementPacket(extension, entry, task);
            ServerPlayer printer = SableBlueprintCaptureContext.actor();
            // Claims are attached only when the extension carries a "proof" UUID. Outside
            // survival, the actor is the captured player, who must be on the same server; in
            // survival, it is the current printer identity, if any.
            if (extension.hasUUID("proof") && !context.survival && printer != null
                    && printer.getServer() == session.level().getServer()) {
                CreatePrinterClaims.attach(session.level(), block.storagePos(), packet,
                        new CreatePrinterIdentity.Actor(printer.getUUID(), printer.getGameProfile().getName()));
            } else if (extension.hasUUID("proof") && context.survival) {
                CreatePrinterIdentity.current().ifPresent(actor ->
                        CreatePrinterClaims.attach(session.level(), block.storagePos(), packet, actor));
            }
            // immutable() fixes the position so the queued entry cannot change before finish.
            context.pending.add(new Pending(session.level(), block.storagePos().immutable(), packet));
        }
    }

    private void index(CompoundTag extension) {
        if (indexed) {
            return;
        }
        indexed = true;
        ListTag devices = extension.getList("devices", Tag.TAG_COMPOUND);
        // The size check runs before malformed entries are filtered, so skipped entries still
        // count toward the limit.
        if (devices.size() > BlueprintConfig.maxDevices()) {
            throw new IllegalArgumentException("AFN 蓝图设备数量超过服务器限制");
        }
        for (int i = 0; i < devices.size(); i++) {
            CompoundTag entry = devices.getCompound(i);
            int[] pos = entry.getIntArray("pos");
            // Entries without a three-int "pos" or a non-negative int "subLevel" are ignored
            // silently.
            if (pos.length != 3 || !entry.contains("subLevel", Tag.TAG_INT) || entry.getInt("subLevel") < 0) {
                continue;
            }
            BlueprintBlockRef ref = new BlueprintBlockRef(entry.getInt("subLevel"), new BlockPos(pos[0], pos[1], pos[2]));
            // Two entries at the same sub-level and position abort the whole placement.
            if (entries.putIfAbsent(ref, entry) != null) {
                throw new IllegalArgumentException("AFN 蓝图包含重复的设备位置");
            }
        }
        if (!survival) {
            return;
        }
        // Pairs each indexed ref with its blueprint block by scanning every block of every
        // sub-level.
        for (SableBlueprint.SubLevelData subLevel : blueprint.subLevels()) {
            for (SableBlueprint.BlockData block : subLevel.blocks()) {
                BlueprintBlockRef ref = new BlueprintBlockRef(subLevel.id(), block.localPos());
                if (entries.containsKey(ref)) {
                    sourceBlocks.put(ref, new SourceBlock(subLevel, block));
                }
            }
        }
    }

    /**
     * Requires a non-empty "config" or, when hidden copying is enabled, a non-empty "hidden" list.
     * In survival mode the block must also not be build-denied, and its load mode must not be NONE
     * or DENY. A config entry additionally needs the blueprint block's resolved decision to load
     * NBT, while a hidden-only entry passes without it.
     */
    private boolean allowed(BlueprintPlacedBlock block, CompoundTag entry) {
        boolean hasConfig = !entry.getCompound("config").isEmpty();
        boolean hasHidden = BlueprintConfig.copyHidden() && !entry.getList("hidden", Tag.TAG_COMPOUND).isEmpty();
        if (!hasConfig && !hasHidden) {
            return false;
        }
        if (!survival) {
            return true;
        }
        if (block.state().is(BlueprintNbtPolicyTags.BUILD_DENIED)) {
            return false;
        }
        BlueprintNbtLoadMode mode = SableBlueprintNbtPolicyAccessor.dalteDex$modeFor(block.state());
        if (mode == BlueprintNbtLoadMode.NONE || mode == BlueprintNbtLoadMode.DENY) {
            return false;
        }
        if (!hasConfig) {
            return true;
        }
        SourceBlock source = sourceBlocks.get(block.ref());
        return source != null && BlueprintBuildPayloads.resolve(blueprint, source.subLevel, source.block).nbtDecision().loadsNbt();
    }

    private record SourceBlock(SableBlueprint.SubLevelData subLevel, SableBlueprint.BlockData block) {
    }

    private record Pending(ServerLevel level, BlockPos pos, CompoundTag packet) {
    }
}
