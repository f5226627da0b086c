/*
 * Carries the per-face hidden terminal data of blocks along when a Create contraption lifts them
 * out of the world and sets them back down. removeBlocks finds the source positions that carry
 * faces and pushes them on a per-thread stack, which isMoving reads, while the supplied removal
 * runs. It then pulls faces off positions whose block actually changed and stores them, keyed by
 * contraption-local position, in a snapshot map with weakly held contraption keys. addBlocks runs
 * the placement and, only when that call turns the contraption disassembled, rotates the stored
 * faces and restores them at the transformed world positions, dropping each restored entry. write
 * and read carry the snapshot through contraption NBT on the server side only.
 */
package com.daltedex.hidden;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.StructureTransform;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class HiddenTerminalContraptionCompat {
    /**
     * One in-progress removal: the server level and the world positions whose faces are moving, as
     * checked by isMoving.
     */
    private record Removal(ServerLevel level, List<BlockPos> sources) {
    }

    /**
     * Contraption keys are held weakly, so an entry goes away with its contraption once nothing
     * else references it; inner keys are contraption-local positions. Every access synchronizes on
     * this map.
     */
    private static final Map<Contraption, Map<BlockPos, HiddenTerminalData.BlockFaces>> SNAPSHOTS = new WeakHashMap<>();
    /**
     * Stack per thread, so nested removeBlocks calls each push and pop their own Removal; the
     * thread-local is cleared once the stack empties.
     */
    private static final ThreadLocal<Deque<Removal>> REMOVALS = new ThreadLocal<>();
    private static final String NBT_KEY = "AFNHiddenTerminals";
    private HiddenTerminalContraptionCompat() {
    }

    public static void removeBlocks(
            Contraption contraption,
            Level level,
            BlockPos offset,
            Runnable removal
    ) {
        // Non-server levels, and levels with no faces at all, skip all tracking and only run the
        // removal.
        if (!(level instanceof ServerLevel serverLevel)
                || !HiddenTerminalService.hasAnyFaces(serverLevel)) {
            removal.run();
            return;
        }
        Map<BlockPos, SourceBlock> positions = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : contraption.getBlocks().entrySet()) {
            StructureTemplate.StructureBlockInfo info = entry.getValue();
            // World position of the block before removal: the local position shifted by the
            // anchor, then by offset. For example, local (1,0,0) with anchor (10,64,10) and a zero
            // offset gives (11,64,10).
            BlockPos source = info.pos()
                    .offset(contraption.anchor)
                    .offset(offset)
                    .immutable();
            if (HiddenTerminalService.hasFaces(serverLevel, source)) {
                // The key stays contraption-local so addBlocks can look up the block info after
                // the move; the block captured in the contraption is kept to tell later whether
                // the source was really vacated.
                positions.put(entry.getKey().immutable(), new SourceBlock(source, info.state().getBlock()));
            }
        }
        if (positions.isEmpty()) {
            removal.run();
            return;
        }

        Deque<Removal> removals = REMOVALS.get();
        if (removals == null) {
            removals = new ArrayDeque<>();
            REMOVALS.set(removals);
        }
        // Pushed before the removal runs, so any isMoving check made during it sees these
        // positions.
        removals.push(new Removal(serverLevel, positions.values()
                .stream()
                .map(SourceBlock::source)
                .toList()));
        try {
            removal.run();
        } finally {
            try {
                Map<BlockPos, HiddenTerminalData.BlockFaces> snapshot = new LinkedHashMap<>();
                for (Map.Entry<BlockPos, SourceBlock> entry : positions.entrySet()) {
                    SourceBlock source = entry.getValue();
                    // A source that still holds the captured block was not removed, so its faces
                    // stay in the world and are not snapshotted.
                    if (serverLevel.getBlockState(source.source()).is(source.expectedBlock())) {
                        continue;
                    }
                    HiddenTerminalData.BlockFaces faces = HiddenTerminalService.extractForContraption(
                            serverLevel,
                            source.source()
                    );
                    // A null result from the extraction is skipped, so no empty entry is stored.
                    if (faces != null) {
                        snapshot.put(entry.getKey(), faces);
                    }
                }
                if (!snapshot.isEmpty()) {
                    synchronized (SNAPSHOTS) {
                        Map<BlockPos, HiddenTerminalData.BlockFaces> pending = SNAPSHOTS.computeIfAbsent(
                                contraption,
                                ignored -> new LinkedHashMap<>()
                        );
                        // putIfAbsent keeps the first snapshot of a position if the same
                        // contraption is removed again before it is placed.
                        snapshot.forEach(pending::putIfAbsent);
                    }
                }
            } finally {
                // Inner finally: the pop happens even if extraction throws, keeping the stack
                // balanced for outer nested calls.
                removals.pop();
                if (removals.isEmpty()) {
                    REMOVALS.remove();
                }
            }
        }
    }

    public static void addBlocks(
            Contraption contraption,
            Level level,
            StructureTransform transform,
            Runnable placement
    ) {
        // Read before placement so the check below restores only when this placement is the one
        // that disassembled the contraption.
        boolean wasDisassembled = contraption.disassembled;
        placement.run();
        if (!(level instanceof ServerLevel serverLevel)
                || wasDisassembled
                || !contraption.disassembled) {
            return;
        }
        Map<BlockPos, HiddenTerminalData.BlockFaces> snapshot;
        synchronized (SNAPSHOTS) {
            Map<BlockPos, HiddenTerminalData.BlockFaces> stored = SNAPSHOTS.get(contraption);
            if (stored == null || stored.isEmpty()) {
                return;
            }
            // Copied under the lock so the restore loop below runs without holding it.
            snapshot = new LinkedHashMap<>(stored);
        }
        Map<BlockPos, HiddenTerminalData.BlockFaces> restored = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, HiddenTerminalData.BlockFaces> entry : snapshot.entrySet()) {
            BlockPos local = entry.getKey();
            StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(local);
            // Positions no longer among the contraption's blocks are skipped and remain stored.
            if (info == null) {
                continue;
            }
            BlockPos world = transform.apply(local).immutable();
            Block expected = info.state().getBlock();
            // Only a loaded chunk holding the placed block gets its faces back; any other entry
            // stays in the snapshot for a later attempt or for write.
            if (!serverLevel.hasChunkAt(world) || !serverLevel.getBlockState(world).is(expected)) {
                continue;
            }
            // Each direction is mirrored, then rotated, the same order the transform applies to
            // the block. For example, with no mirror and a 90-degree rotation, the face stored
            // under north moves to whatever rotateFacing returns for north.
            EnumMap<Direction, Direction> mapping = new EnumMap<>(Direction.class);
            for (Direction direction : Direction.values()) {
                mapping.put(direction, transform.rotateFacing(transform.mirrorFacing(direction)));
            }
            HiddenTerminalData.BlockFaces faces = rotate(entry.getValue(), mapping);
            if (HiddenTerminalService.restoreFromContraption(serverLevel, world, expected, faces)) {
                // Only the keys of this map are used below; the value is the unrotated entry.
                restored.put(local, entry.getValue());
            }
        }
        if (!restored.isEmpty()) {
            synchronized (SNAPSHOTS) {
                Map<BlockPos, HiddenTerminalData.BlockFaces> stored = SNAPSHOTS.get(contraption);
                if (stored != null) {
                    // Removes only what was restored; failed entries stay pending.
                    restored.keySet().forEach(stored::remove);
                    if (stored.isEmpty()) {
                        SNAPSHOTS.remove(contraption);
                    }
                }
            }
        }
    }

    /**
     * True only on the current thread while a removeBlocks call has pushed this position for the
     * same level instance; every nested removal on the stack is checked.
     */
    public static boolean isMoving(Level level, BlockPos pos) {
        Deque<Removal> removals = REMOVALS.get();
        if (removals == null) {
            return false;
        }
        for (Removal removal : removals) {
            if (removal.level() == level && removal.sources().contains(pos)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasSnapshot(Contraption contraption) {
        synchronized (SNAPSHOTS) {
            Map<BlockPos, HiddenTerminalData.BlockFaces> faces = SNAPSHOTS.get(contraption);
            return faces != null && !faces.isEmpty();
        }
    }

    /**
     * Returns a copy, or an empty immutable map, so callers cannot change the stored snapshot.
     */
    public static Map<BlockPos, HiddenTerminalData.BlockFaces> snapshot(Contraption contraption) {
        synchronized (SNAPSHOTS) {
            Map<BlockPos, HiddenTerminalData.BlockFaces> faces = SNAPSHOTS.get(contraption);
            return faces == null ? Map.of() : new LinkedHashMap<>(faces);
        }
    }

    public static void tickEntity(AbstractContraptionEntity entity) {
        HiddenTerminalService.tickContraption(entity);
    }

    public static void releaseEntity(AbstractContraptionEntity entity) {
        Contraption contraption = entity.getContraption();
        // An entity may have no contraption; then there is nothing to release.
        if (contraption != null) {
            HiddenTerminalService.releaseContraption(contraption);
        }
    }

    public static void write(
            Contraption contraption,
            CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket
    ) {
        // Client packets never carry the snapshot; the key is removed so a value already in the
        // tag is not sent.
        if (clientPacket) {
            tag.remove(NBT_KEY);
            return;
        }
        synchronized (SNAPSHOTS) {
            Map<BlockPos, HiddenTerminalData.BlockFaces> snapshot = SNAPSHOTS.get(contraption);
            if (snapshot == null || snapshot.isEmpty()) {
                tag.remove(NBT_KEY);
            } else {
                tag.put(NBT_KEY, HiddenTerminalData.saveSnapshot(snapshot, registries));
            }
        }
    }

    public static void read(
            Contraption contraption,
            Level level,
            CompoundTag tag,
            HolderLookup.Provider registries,
            boolean clientPacket
    ) {
        // A read that is not on the server, or lacks a compound under the key, clears this
        // contraption's snapshot instead of keeping an earlier one.
        if (clientPacket || !(level instanceof ServerLevel) || !tag.contains(NBT_KEY, Tag.TAG_COMPOUND)) {
            synchronized (SNAPSHOTS) {
                SNAPSHOTS.remove(contraption);
            }
            return;
        }
        // Decoded with the same block format the saved data uses.
        Map<BlockPos, HiddenTerminalData.BlockFaces> snapshot = HiddenTerminalData.loadSnapshot(
                tag.getCompound(NBT_KEY),
                registries
        );
        synchronized (SNAPSHOTS) {
            if (snapshot.isEmpty()) {
                SNAPSHOTS.remove(contraption);
            } else {
                SNAPSHOTS.put(contraption, snapshot);
            }
        }
    }

    /**
     * Builds a new BlockFaces holding a copy of each face, stored under its mapped direction; a
     * direction missing from the mapping keeps its own.
     */
    private static HiddenTerminalData.BlockFaces rotate(
            HiddenTerminalData.BlockFaces source,
            Map<Direction, Direction> mapping
    ) {
        HiddenTerminalData.BlockFaces target = new HiddenTerminalData.BlockFaces(source.deviceId);
        target.blueprintToken = source.blueprintToken;
        source.faces.forEach((direction, face) -> {
            HiddenTerminalData.Face copy = new HiddenTerminalData.Face(face.channelId);
            copy.frequencies = face.frequencies;
            copy.outputSyntax = face.outputSyntax;
            copy.outputSignalStrength = face.outputSignalStrength;
            copy.automaticOutput = face.automaticOutput;
            copy.longSignal = face.longSignal;
            copy.removalPending = face.removalPending;
            copy.revision = face.revision;
            target.faces.put(mapping.getOrDefault(direction, direction), copy);
        });
        return target;
    }

    /**
     * A world position that held faces before removal, and the block that was expected there.
     */
    private record SourceBlock(BlockPos source, Block expectedBlock) {
    }
}
