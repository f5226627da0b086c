package com.daltedex.compat.toolgun;

import com.daltedex.hidden.HiddenTerminalService;

import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Carries hidden container terminals through a plot move. While capturing, the terminal hosts of each saved
 * chunk are recorded and their transfer ids are tagged onto the matching sections of the plot data; while
 * loading, those ids are read back as landings that are released into the new plot once placement completed.
 */
public final class ContainerTerminalTransfer implements AutoCloseable {
    /**
     * Key written onto both each section tag and the plot root; the root flag lets loading skip
     * data that carries no terminal ids.
     */
    private static final String MARKER = "create_afn:hidden_terminals";

    /**
     * Innermost open transfer on this thread; the static hooks reach it here, and nested transfers
     * restore the outer one on close.
     */
    private static final ThreadLocal<ContainerTerminalTransfer> CURRENT = new ThreadLocal<>();

    private final ContainerTerminalTransfer previous;
    private final boolean capturing;
    /** Host chunks read during capture, keyed by plot and packed local chunk position. */
    private final Map<ServerLevelPlot, Map<Long, List<CompoundTag>>> snapshots = new IdentityHashMap<>();
    /** Where each terminal is expected to come back, gathered in load order. */
    private final List<Landing> landings = new ArrayList<>();
    private boolean placed;

    /**
     * Opening a transfer makes it current for this thread, so it must be closed
     * (try-with-resources) or the thread keeps seeing it.
     */
    public ContainerTerminalTransfer(boolean capturing) {
        this.capturing = capturing;
        this.previous = CURRENT.get();
        CURRENT.set(this);
    }

    /** The placement completed, so {@link #landings} may be released on close. */
    public void placed() { placed = true; }

    /**
     * Called when plot data is serialized. Captures the container hosts of every saved chunk and marks their
     * transfer ids onto the matching sections of the saved data.
     */
    public static void saved(ServerLevelPlot plot, CompoundTag saveData) {
        ContainerTerminalTransfer tx = CURRENT.get();
        // Only a capturing transfer records anything; plain saves outside a transfer leave the
        // data untouched.
        if (tx == null || !tx.capturing) return;

        ServerLevel level = plot.getSubLevel().getLevel();
        if (!HiddenTerminalService.hasAnyFaces(level)) return;

        // Snapshots are kept per plot instance, and a chunk is captured once even if the plot is
        // saved again within the same transfer.
        Map<Long, List<CompoundTag>> chunks = tx.snapshots.computeIfAbsent(plot, ignored -> new HashMap<>());
        CompoundTag trackingInfo = saveData.getCompound("chunks");
        for (String key : trackingInfo.getAllKeys()) {
            long chunkKey = Long.parseLong(key);
            ChunkPos localPos = new ChunkPos(chunkKey);

            List<CompoundTag> hosts = chunks.computeIfAbsent(chunkKey,
                ignored -> HiddenTerminalService.captureContainerChunk(level, plot.toGlobal(localPos), localPos));

            CompoundTag chunkCopy = trackingInfo.getCompound(key);
            CompoundTag sectionTags = chunkCopy.getCompound("sections");
            for (CompoundTag host : hosts) {
                // The host's block position picks the section; hosts whose section is absent from
                // the saved data get no marker.
                int y = BlockPos.of(host.getLong("Pos")).getY();
                String indexKey = Integer.toString(level.getSectionIndex(y));
                if (!sectionTags.contains(indexKey, Tag.TAG_COMPOUND)) continue;

                CompoundTag sectionTag = sectionTags.getCompound(indexKey);
                ListTag ids = sectionTag.getList(MARKER, Tag.TAG_INT_ARRAY);
                // Ids are appended, so saving the same chunk twice adds its ids again.
                ids.add(NbtUtils.createUUID(host.getUUID("Transfer")));
                sectionTag.put(MARKER, ids);
                saveData.putBoolean(MARKER, true);
            }
        }
    }

    /**
     * Called when plot data is deserialized. Collects a landing for every transfer id marked in the sections.
     */
    public static void loaded(ServerLevelPlot plot, CompoundTag saveData) {
        ContainerTerminalTransfer tx = CURRENT.get();
        // The root flag set while saving lets plots without terminals skip the section scan
        // entirely.
        if (tx == null || tx.capturing || !saveData.getBoolean(MARKER)) return;

        ServerLevel level = plot.getSubLevel().getLevel();
        CompoundTag chunks = saveData.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            ChunkPos localPos = new ChunkPos(Long.parseLong(key));
            CompoundTag sectionTags = chunks.getCompound(key).getCompound("sections");
            for (String indexKey : sectionTags.getAllKeys()) {
                ListTag ids = sectionTags.getCompound(indexKey).getList(MARKER, Tag.TAG_INT_ARRAY);
                // Section keys are storage indices; converting back gives the section Y the
                // release call expects.
                int sectionY = level.getSectionYFromSectionIndex(Integer.parseInt(indexKey));
                for (int i = 0; i < ids.size(); i++) {
                    // Only well-formed UUIDs (four ints) are taken.
                    if (ids.getIntArray(i).length != 4) continue;
                    tx.landings.add(new Landing(plot, localPos, sectionY, NbtUtils.loadUUID(ids.get(i))));
                }
            }
        }
    }

    @Override
    public void close() {
        // Restore the outer transfer first, so an exception below cannot leave this one current.
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);

        // Hosts captured from a sub-level that has since been removed are stored back into its level.
        snapshots.forEach((plot, chunks) -> {
            // Only removed sub-levels get their hosts written back; for live ones the snapshot is
            // left alone.
            if (!plot.getSubLevel().isRemoved()) return;
            ServerLevel level = plot.getSubLevel().getLevel();
            chunks.values().forEach(hosts -> hosts.forEach(host ->
                HiddenTerminalService.storeContainerHost(level, host)));
        });

        // Without a completed placement no landing is released, though removed-plot hosts above
        // are still stored.
        if (!placed) return;

        for (Landing landing : landings) {
            ServerLevelPlot plot = landing.plot;
            // A landing whose target sub-level is already gone is dropped.
            if (plot.getSubLevel().isRemoved()) continue;
            HiddenTerminalService.releaseContainerHost(
                plot.getSubLevel().getLevel(), landing.id, landing.local, plot.toGlobal(landing.local), landing.sectionY);
        }
    }

    private record Landing(ServerLevelPlot plot, ChunkPos local, int sectionY, UUID id) {}
}
