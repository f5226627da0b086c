/*
 * Rebuilds a cluster of adaptive bridge blocks onto a new rectangle partition and carries each old
 * controller's exported state to the origin of a new rectangle. Points map to world positions from
 * a seed block: x counts blocks along the screen-right direction and y counts blocks downward.
 * applyTopology checks every member, resolves each distinct state holder, picks a destination
 * rectangle for each and builds one merged tag per rectangle through merge. Only after every
 * lookup and merge has succeeded does it pause, discard, restructure, import and resume.
 * rescueRemovedController separately hands a removed controller's state to one surviving member of
 * its old footprint.
 */
package com.daltedex.bridge;

import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.remote.AFNRemoteConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/**
 * Moves adaptive bridge state onto a new rectangle partition of a bridge cluster. All participants
 * are resolved by position and verified before any state is changed.
 */
public final class BridgeAdaptiveMigration {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private BridgeAdaptiveMigration() {
    }

    /**
     * Returns false with nothing changed if any check or merge fails before the pause phase. The
     * map keys are partition points and the values are the member block positions. Once pausing
     * starts, no later step returns false.
     */
    static boolean applyTopology(
            Level level,
            BlockPos seed,
            Direction right,
            Map<BridgeRectanglePartition.Point, BlockPos> members,
            BridgeRectanglePartition.Result partition) {
        // Runs only on the server. Exact coverage guarantees that rectangleAt finds a rectangle
        // for every member key, which the loops at 50 and 153 rely on.
        if (level == null || level.isClientSide || members == null || partition == null
                || !partition.coversExactly(members.keySet())) {
            return false;
        }

        boolean structuralChange = false;
        for (var entry : members.entrySet()) {
            if (!(level.getBlockEntity(entry.getValue()) instanceof AdaptiveBridgeBlockEntity member)) {
                return false;
            }
            var rectangle = partition.rectangleAt(entry.getKey());
            // Structure coordinates are relative to the rectangle origin. For example, a member at
            // point (3,1) in a rectangle at (2,0) of size 3x2 must already store x 1, y 1, width 3
            // and height 2. A non-origin member that still holds state also forces a migration, so
            // that its state gets merged.
            if (member.structureX() != entry.getKey().x() - rectangle.x()
                    || member.structureY() != entry.getKey().y() - rectangle.y()
                    || member.structureWidth() != rectangle.width()
                    || member.structureHeight() != rectangle.height()
                    || !member.isOrigin() && member.hasAdaptiveBusinessState()) {
                structuralChange = true;
            }
        }
        // If the layout already matches, nothing moves and only the origins are resumed.
        if (!structuralChange) {
            for (var entry : members.entrySet()) {
                // The first loop returned false for any non-adaptive member, so this cast relies
                // on the world not changing between the two loops.
                AdaptiveBridgeBlockEntity member =
                        (AdaptiveBridgeBlockEntity) level.getBlockEntity(entry.getValue());
                if (member.isOrigin()) {
                    member.resumeAdaptiveRuntime();
                }
            }
            return true;
        }

        // Collect each distinct state holder once, visiting members in point order. A member without
        // state of its own contributes its loaded controller.
        Map<BlockPos, Source> sources = new LinkedHashMap<>();
        // Sorting by the key's natural ordering fixes the source insertion order, and that order
        // decides which source becomes the primary tag in merge.
        var orderedMembers = members.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        for (var entry : orderedMembers) {
            if (!(level.getBlockEntity(entry.getValue()) instanceof AdaptiveBridgeBlockEntity member)) {
                return false;
            }
            // A stateless member contributes its controller, which may sit outside members. The
            // source's old origin comes from the controller position converted back to a point.
            AdaptiveBridgeBlockEntity resolved =
                    member.hasAdaptiveBusinessState() ? member : member.loadedController();
            // Sources are deduplicated by block position, so a controller shared by many members
            // is exported only once.
            if (resolved != null && resolved.hasAdaptiveBusinessState()
                    && !sources.containsKey(resolved.getBlockPos())) {
                sources.put(
                        resolved.getBlockPos(),
                        new Source(resolved, resolved.exportAdaptiveState(),
                                pointFor(seed, resolved.controllerPos(), right),
                                resolved.structureWidth(), resolved.structureHeight()));
            }
        }

        // Several sources can land in one rectangle. sourceDestinations remembers each source's
        // rectangle by its block position for the discard step.
        Map<BridgeRectanglePartition.Rectangle, List<Source>> assignments = new HashMap<>();
        Map<BlockPos, BridgeRectanglePartition.Rectangle> sourceDestinations = new HashMap<>();
        for (Source source : sources.values()) {
            // If the old origin point still lies inside the partition, the rectangle containing it
            // inherits the state.
            BridgeRectanglePartition.Rectangle rectangle = partition.rectangleAt(source.origin());
            if (rectangle == null) {
                // The old origin is outside the partition: use the rectangle that overlaps the old
                // structure most, preferring the lowest y and then the lowest x on ties.
                rectangle = partition.rectangles().stream()
                        .filter(candidate -> overlap(source, candidate) > 0)
                        .max(Comparator
                                .comparingInt((BridgeRectanglePartition.Rectangle candidate) ->
                                        overlap(source, candidate))
                                .thenComparingInt(candidate -> -candidate.y())
                                .thenComparingInt(candidate -> -candidate.x()))
                        .orElse(null);
            }
            // When no rectangle overlaps the old structure, the state has nowhere to go, so the
            // method aborts before any change.
            if (rectangle == null) {
                return false;
            }
            assignments.computeIfAbsent(rectangle, ignored -> new ArrayList<>()).add(source);
            sourceDestinations.put(source.entity().getBlockPos(), rectangle);
        }

        Map<BridgeRectanglePartition.Rectangle, CompoundTag> merged = new HashMap<>();
        Map<BridgeRectanglePartition.Rectangle, AdaptiveBridgeBlockEntity> targets = new HashMap<>();
        // Every rectangle needs an adaptive block entity at its origin, even one that receives no
        // state, because every target is paused and resumed.
        for (BridgeRectanglePartition.Rectangle rectangle : partition.rectangles()) {
            BlockPos origin = positionFor(seed, rectangle.x(), rectangle.y(), right);
            if (!(level.getBlockEntity(origin) instanceof AdaptiveBridgeBlockEntity target)) {
                return false;
            }
            targets.put(rectangle, target);
            List<Source> owners = assignments.getOrDefault(rectangle, List.of());
            if (!owners.isEmpty()) {
                // merge returns null when the sources cannot be combined, which aborts the whole
                // migration.
                CompoundTag envelope = merge(owners, rectangle);
                if (envelope == null) {
                    return false;
                }
                merged.put(rectangle, envelope);
            }
        }

        // Pause every participant before any state moves. A source keeps its remote identity only
        // when it stays the origin of its destination and the merged state carries the same device id.
        for (Source source : sources.values()) {
            source.entity().pauseAdaptiveRuntime();
        }
        for (AdaptiveBridgeBlockEntity target : targets.values()) {
            target.pauseAdaptiveRuntime();
        }
        // A source keeps its instance only when it sits at its destination's origin and the merged
        // tag, which is a copy of the first source in that list, has the same RemoteDeviceId. So a
        // second source at the origin keeps its identity only if both sources share the id.
        for (Source source : sources.values()) {
            BridgeRectanglePartition.Rectangle destination =
                    sourceDestinations.get(source.entity().getBlockPos());
            BlockPos inheritedOrigin = destination == null
                    ? null
                    : positionFor(seed, destination.x(), destination.y(), right);
            CompoundTag inherited = destination == null ? null : merged.get(destination);
            boolean inheritsInstance = inheritedOrigin != null
                    && inheritedOrigin.equals(source.entity().getBlockPos())
                    && sameRemoteIdentity(source.tag(), inherited);
            source.entity().discardMigratedState(inheritsInstance);
        }

        // Structures are rewritten only after every source has discarded its state, using the same
        // relative coordinates the first loop checked.
        for (var entry : orderedMembers) {
            BridgeRectanglePartition.Rectangle rectangle = partition.rectangleAt(entry.getKey());
            AdaptiveBridgeBlockEntity member =
                    (AdaptiveBridgeBlockEntity) level.getBlockEntity(entry.getValue());
            member.setStructure(
                    entry.getKey().x() - rectangle.x(), entry.getKey().y() - rectangle.y(),
                    rectangle.width(), rectangle.height());
        }
        // Only rectangles that received sources get imported state; the other targets are just
        // resumed below.
        for (var entry : merged.entrySet()) {
            targets.get(entry.getKey()).importAdaptiveState(entry.getValue());
        }
        for (AdaptiveBridgeBlockEntity target : targets.values()) {
            target.resumeAdaptiveRuntime();
        }
        return true;
    }

    /**
     * Does nothing on the client or when the removed block holds no state. The scan assumes the
     * removed block is the top-left origin of its footprint and walks rows top-down, left to right
     * along screen-right. If no member matches, the state stays on the removed block.
     */
    static void rescueRemovedController(AdaptiveBridgeBlockEntity removed) {
        Level level = removed.getLevel();
        if (level == null || level.isClientSide || !removed.hasAdaptiveBusinessState()) {
            return;
        }
        Direction facing = removed.getBlockState().getValue(AdaptiveBridgeBlock.FACING);
        Direction right = AdaptiveBridgeBlock.screenRightFor(facing);
        CompoundTag envelope = removed.exportAdaptiveState();
        for (int y = 0; y < removed.structureHeight(); y++) {
            for (int x = 0; x < removed.structureWidth(); x++) {
                BlockPos pos = removed.getBlockPos()
                        .relative(right, x)
                        .relative(Direction.DOWN, y);
                // A candidate must be loaded, face the same way, point at the removed controller,
                // have the same dimensions and hold no state of its own. The loaded-chunk check
                // runs before the block entity lookup.
                if (pos.equals(removed.getBlockPos()) || !level.hasChunkAt(pos)
                        || !(level.getBlockEntity(pos) instanceof AdaptiveBridgeBlockEntity survivor)
                        || survivor.getBlockState().getValue(AdaptiveBridgeBlock.FACING) != facing
                        || !survivor.controllerPos().equals(removed.getBlockPos())
                        || survivor.structureWidth() != removed.structureWidth()
                        || survivor.structureHeight() != removed.structureHeight()
                        || survivor.hasAdaptiveBusinessState()) {
                    continue;
                }
                // Hand the removed controller's state to the first matching stateless member.
                removed.pauseAdaptiveRuntime();
                survivor.pauseAdaptiveRuntime();
                survivor.importAdaptiveState(envelope);
                // false means the removed block does not keep its instance identity, since the
                // survivor now owns the state.
                removed.discardMigratedState(false);
                // The refresh targets the survivor's position, because that block now carries the
                // state.
                AdaptiveBridgeBlock.requestRefresh(level, pos);
                return;
            }
        }
    }

    /**
     * The first source's tag is copied as the base, so the sources' own tags are not altered.
     * Returns null on conflicting owner generations, differing policy or screen flag, a later
     * source with open synaxis ports, a channel id whose tags differ, a rejected add, or too many
     * infinite-range channels.
     */
    private static CompoundTag merge(List<Source> sources, BridgeRectanglePartition.Rectangle rectangle) {
        CompoundTag primary = sources.get(0).tag().copy();
        if (!mergeRemoteOwnerGenerations(primary, sources.stream().map(Source::tag).toList())) {
            return null;
        }
        BridgeState state = BridgeState.fromTag(primary.getCompound("BridgeState"));
        // The revision base is the maximum over all sources. For example, revisions 5 and 9 pass 9
        // to advanceRevisionFrom.
        long merged = state.configurationRevision();
        for (int i = 1; i < sources.size(); i++) {
            CompoundTag tag = sources.get(i).tag();
            if (!samePolicy(primary, tag)) {
                return null;
            }
            BridgeState next = BridgeState.fromTag(tag.getCompound("BridgeState"));
            if (state.screenEnabled() != next.screenEnabled()) {
                return null;
            }
            // Only sources after the first are checked for open ports; the primary's ports are not
            // tested.
            if (next.openSynaxisPortCount() > 0) {
                return null;
            }
            merged = Math.max(merged, next.configurationRevision());
            for (BridgeChannel channel : next.channels()) {
                BridgeChannel existing = state.find(channel.id()).orElse(null);
                if (existing != null) {
                    // A channel that appears in several sources is accepted only if its serialized
                    // tags are identical; it is then kept once.
                    if (!existing.toTag().equals(channel.toTag())) {
                        return null;
                    }
                } else if (state.add(channel) != BridgeState.MutationResult.OK) {
                    return null;
                }
            }
        }
        // The infinite-range channel cap applies to the merged channel set.
        if (state.channels().stream().filter(BridgeChannel::infiniteRange).count()
                > AFNRemoteConfig.maxChannelsPerDevice()) {
            return null;
        }
        state.advanceRevisionFrom(merged);
        primary.put("BridgeState", state.toTag());

        ListTag placements = new ListTag();
        // The occupancy grid is indexed [row][column] over the destination rectangle.
        boolean[][] occupied = new boolean[rectangle.height()][rectangle.width()];
        Set<UUID> seen = new HashSet<>();
        for (Source source : sources) {
            ListTag sourcePlacements = source.tag().getList("ScreenPlacements", Tag.TAG_COMPOUND);
            // A source with no ScreenPlacements list at all gets one 1x1 placement for its
            // selected display. With no X or Y keys, getInt yields 0, so it sits at the source
            // origin.
            if (sourcePlacements.isEmpty() && !source.tag().contains("ScreenPlacements", Tag.TAG_LIST)) {
                BridgeState sourceState = BridgeState.fromTag(source.tag().getCompound("BridgeState"));
                sourceState.selectedDisplayId().ifPresent(channelId -> {
                    CompoundTag migrated = new CompoundTag();
                    migrated.putUUID("Channel", channelId);
                    migrated.putInt("Width", 1);
                    migrated.putInt("Height", 1);
                    sourcePlacements.add(migrated);
                });
            }
            for (int i = 0; i < sourcePlacements.size(); i++) {
                CompoundTag placement = sourcePlacements.getCompound(i);
                // Entries without a channel are dropped, and so is a channel already placed by an
                // earlier source.
                if (!placement.hasUUID("Channel") || !seen.add(placement.getUUID("Channel"))) {
                    continue;
                }
                // Translates from the source's frame to the rectangle's frame. For example, a
                // source origin at x 2, a rectangle at x 1 and a placement X of 1 give localX 2.
                int localX = source.origin().x() - rectangle.x() + placement.getInt("X");
                int localY = source.origin().y() - rectangle.y() + placement.getInt("Y");
                int width = placement.getInt("Width");
                int height = placement.getInt("Height");
                // A placement that overlaps or leaves the rectangle shrinks to 1x1 in the first
                // free cell, scanning rows top-down and each row left to right. If the grid is
                // full, localX stays -1 and the placement is dropped.
                if (!fits(occupied, localX, localY, width, height)) {
                    localX = -1; localY = -1; width = 1; height = 1;
                    for (int y = 0; y < rectangle.height() && localX < 0; y++) {
                        for (int x = 0; x < rectangle.width(); x++) {
                            if (!occupied[y][x]) { localX = x; localY = y; break; }
                        }
                    }
                }
                if (localX < 0) {
                    continue;
                }
                CompoundTag normalized = placement.copy();
                normalized.putInt("X", localX);
                normalized.putInt("Y", localY);
                normalized.putInt("Width", width);
                normalized.putInt("Height", height);
                placements.add(normalized);
                // The marked area is always in bounds, since it either passed fits or is a single
                // free cell.
                for (int y = localY; y < localY + height; y++) {
                    for (int x = localX; x < localX + width; x++) {
                        occupied[y][x] = true;
                    }
                }
            }
        }
        primary.put("ScreenPlacements", placements);

        // Keep the first structured result per channel, at most 64.
        ListTag structuredOutputs = new ListTag();
        Set<UUID> structuredSeen = new HashSet<>();
        for (Source source : sources) {
            ListTag sourceResults = source.tag().getList("StructuredRuleResults", Tag.TAG_COMPOUND);
            // The cap of 64 counts across all sources, so earlier sources take precedence.
            for (int i = 0; i < sourceResults.size() && structuredOutputs.size() < 64; i++) {
                CompoundTag result = sourceResults.getCompound(i);
                if (result.hasUUID("Channel") && structuredSeen.add(result.getUUID("Channel"))) {
                    structuredOutputs.add(result.copy());
                }
            }
        }
        // When nothing qualifies, the key is left as it was copied from the first source.
        if (!structuredOutputs.isEmpty()) {
            primary.put("StructuredRuleResults", structuredOutputs);
        }

        // Keep map viewports only for channels that still use a map interaction mode, at most 64.
        ListTag mapCache = new ListTag();
        Set<UUID> mapSeen = new HashSet<>();
        for (Source source : sources) {
            ListTag records = source.tag().getList("MapViewports", Tag.TAG_COMPOUND);
            for (int i = 0; i < records.size() && mapCache.size() < 64; i++) {
                CompoundTag record = records.getCompound(i);
                // Viewports are checked against the merged channel set, so a record whose channel
                // is missing or not in a map mode is dropped.
                if (record.hasUUID("Channel") && state.find(record.getUUID("Channel"))
                        .filter(channel -> BridgeChannel.isMapInteraction(channel.interactionMode()))
                        .isPresent() && mapSeen.add(record.getUUID("Channel"))) {
                    mapCache.add(record.copy());
                }
            }
        }
        // Unlike structured results, an empty cache removes the key.
        if (mapCache.isEmpty()) {
            primary.remove("MapViewports");
        } else {
            primary.put("MapViewports", mapCache);
        }
        return primary;
    }

    /**
     * Compares the raw tags for each key; a key missing on both sides counts as equal.
     */
    private static boolean samePolicy(CompoundTag left, CompoundTag right) {
        String[] keys = {"AuthBoard", "ComputerRead", "ComputerActivate", "ComputerConfigure",
                "ComputerWhitelist", "ScreenInteractionLocked"};
        for (String key : keys) {
            if (!Objects.equals(left.get(key), right.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the union of remote owner generations from all sources into the destination. Fails on
     * malformed rows, conflicting generations for one owner, or more than 64 owners. The scalar
     * generation field is read only when the list is empty and is always removed.
     */
    static boolean mergeRemoteOwnerGenerations(CompoundTag destination, List<CompoundTag> sources) {
        // Owners equal to the all-zero UUID are skipped. That same value is written as the
        // generation for infinite-range owners that have no recorded row.
        final UUID empty = new UUID(0L, 0L);
        Map<UUID, UUID> merged = new LinkedHashMap<>();
        for (CompoundTag source : sources) {
            Map<UUID, UUID> sourceGenerations = new LinkedHashMap<>();
            // 10 is the compound tag type id, the same as Tag.TAG_COMPOUND.
            ListTag table = source.getList("RemoteOwnerGenerations", 10);
            // Each source's table is size-checked before its rows are parsed.
            if (table.size() > 64) {
                return false;
            }
            for (int i = 0; i < table.size(); i++) {
                CompoundTag row = table.getCompound(i);
                if (!row.hasUUID("Owner") || !row.hasUUID("Generation")) {
                    return false;
                }
                UUID owner = row.getUUID("Owner");
                UUID generation = row.getUUID("Generation");
                if (empty.equals(owner)) {
                    continue;
                }
                // Within one source, repeated rows for an owner must agree on the generation.
                UUID previous = sourceGenerations.putIfAbsent(owner, generation);
                if (previous != null && !previous.equals(generation)) {
                    return false;
                }
            }
            // The legacy scalar is used only when the table is empty and the AuthBoard names an
            // owner.
            if (table.isEmpty() && source.hasUUID("RemoteOwnerGeneration")) {
                UUID legacyOwner = authenticationOwner(source.getCompound("AuthBoard"));
                if (legacyOwner != null) {
                    sourceGenerations.put(legacyOwner, source.getUUID("RemoteOwnerGeneration"));
                }
            }
            // Owners of infinite-range channels without a recorded generation get the nil generation.
            ListTag channels = source.getCompound("BridgeState").getList("channels", 10);
            for (int i = 0; i < channels.size(); i++) {
                CompoundTag channel = channels.getCompound(i);
                if (!channel.getBoolean("infinite_range")) {
                    continue;
                }
                CompoundTag boards = channel.getCompound("frequency_boards");
                UUID owner = authenticationOwner(boards.getCompound("primary"));
                // Owner lookup falls back from the primary board to the secondary board in manual
                // mode, or to the device AuthBoard in auth mode.
                if (owner == null && "manual".equals(channel.getString("secondary_mode"))) {
                    owner = authenticationOwner(boards.getCompound("secondary"));
                }
                if (owner == null && "auth".equals(channel.getString("secondary_mode"))) {
                    owner = authenticationOwner(source.getCompound("AuthBoard"));
                }
                if (owner != null) {
                    // putIfAbsent lets a recorded generation win over the placeholder within the
                    // same source.
                    sourceGenerations.putIfAbsent(owner, empty);
                }
            }
            for (var entry : sourceGenerations.entrySet()) {
                // A placeholder in one source conflicts with a real generation for the same owner
                // in another source. For example, owner O with placeholder in source B and
                // generation G1 in source A fails.
                UUID previous = merged.putIfAbsent(entry.getKey(), entry.getValue());
                if (previous != null && !previous.equals(entry.getValue())) {
                    return false; // conflicting generations for the same owner
                }
            }
            // The 64-owner cap is checked after each source's rows are folded in.
            if (merged.size() > 64) {
                return false;
            }
        }

        ListTag output = new ListTag();
        merged.forEach((owner, generation) -> {
            CompoundTag row = new CompoundTag();
            row.putUUID("Owner", owner);
            row.putUUID("Generation", generation);
            output.add(row);
        });
        if (output.isEmpty()) {
            destination.remove("RemoteOwnerGenerations");
        } else {
            destination.put("RemoteOwnerGenerations", output);
        }
        // The scalar field is removed whether or not any rows were written.
        destination.remove("RemoteOwnerGeneration");
        return true;
    }

    /**
     * Only an auth frequency board tag yields an owner, and an all-zero owner is treated as none.
     */
    private static UUID authenticationOwner(CompoundTag table) {
        if (!"create_afn:auth_frequency_board".equals(table.getString("id"))) {
            return null;
        }
        CompoundTag components = table.getCompound("components");
        if (!components.hasUUID("create_afn:owner")) {
            return null;
        }
        UUID owner = components.getUUID("create_afn:owner");
        return owner.equals(new UUID(0L, 0L)) ? null : owner;
    }

    /**
     * Both tags must carry a RemoteDeviceId; a missing tag or id means no shared identity.
     */
    private static boolean sameRemoteIdentity(CompoundTag left, CompoundTag right) {
        return left != null && right != null && left.hasUUID("RemoteDeviceId")
                && right.hasUUID("RemoteDeviceId")
                && left.getUUID("RemoteDeviceId").equals(right.getUUID("RemoteDeviceId"));
    }

    /**
     * The bounds are summed as long so that a large x or y plus the size cannot wrap past the int
     * range. The grid width is taken from row 0, so every row is assumed to be that long.
     */
    static boolean fits(boolean[][] occupied, int x, int y, int width, int height) {
        if (occupied == null || occupied.length == 0 || occupied[0] == null || occupied[0].length == 0
                || x < 0 || y < 0 || width < 1 || height < 1
                || (long) y + height > occupied.length || (long) x + width > occupied[0].length) {
            return false;
        }
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                if (occupied[row][column]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the area shared by the source's old footprint and the rectangle. For example, a
     * source at (0,0) of size 4x2 and a rectangle at (2,1) of size 3x3 give width
     * min(4,5)-max(0,2)=2 and height min(2,4)-max(0,1)=1, so the area is 2.
     */
    private static int overlap(Source source, BridgeRectanglePartition.Rectangle rectangle) {
        int width = Math.max(0, Math.min(
                source.origin().x() + source.width(), rectangle.x() + rectangle.width())
                - Math.max(source.origin().x(), rectangle.x()));
        int height = Math.max(0, Math.min(
                source.origin().y() + source.height(), rectangle.y() + rectangle.height())
                - Math.max(source.origin().y(), rectangle.y()));
        return width * height;
    }

    /**
     * x projects the horizontal offset onto screen-right through its step values, and y counts
     * blocks below the seed. With right east, a block 3 east and 2 below the seed gives (3,2).
     * positionFor maps that point back to the block.
     */
    private static BridgeRectanglePartition.Point pointFor(BlockPos seed, BlockPos pos, Direction right) {
        return new BridgeRectanglePartition.Point(
                (pos.getX() - seed.getX()) * right.getStepX()
                        + (pos.getZ() - seed.getZ()) * right.getStepZ(),
                seed.getY() - pos.getY());
    }

    private static BlockPos positionFor(BlockPos seed, int pointX, int pointY, Direction right) {
        return seed.relative(right, pointX).relative(Direction.DOWN, pointY);
    }

    /**
     * origin, width and height describe the old structure in point coordinates, and tag is the
     * state exported before any change.
     */
    private record Source(
            AdaptiveBridgeBlockEntity entity,
            CompoundTag tag,
            BridgeRectanglePartition.Point origin,
            int width,
            int height) {}
}
