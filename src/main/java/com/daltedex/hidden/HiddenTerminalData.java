/*
 * Per-level saved state for hidden terminals: the face configuration of each host block, indexed
 * both by position and by chunk, plus piston landings, pending contraption restores, displaced
 * face removals and raw stored host tags. The mutators keep the two block indexes in step and call
 * setDirty so the level writes the state out; remove, removeDisplaced, removePistonLanding and
 * removePendingContraptionRestore do so only when something was actually removed. load decodes
 * each NBT list and drops entries with a missing or sentinel id, an out-of-range face index or an
 * unknown block, then clears the dirty flag that its own puts set. saveSnapshot and loadSnapshot
 * reuse the same format for contraption snapshots by going through a temporary instance.
 */
package com.daltedex.hidden;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.SavedData;

public final class HiddenTerminalData extends SavedData {
    /**
     * Sentinel id: any device or channel id equal to it is rejected on load.
     */
    private static final UUID NIL = new UUID(0L, 0L);

    /**
     * Keyed by immutable position; insertion order is kept, so save writes blocks in the order
     * they were added.
     */
    final Map<BlockPos, BlockFaces> blocks = new LinkedHashMap<>();
    /**
     * The same BlockFaces objects grouped by packed chunk position; put and remove keep it matched
     * to blocks, and a chunk's map is dropped once empty.
     */
    final Map<Long, Map<BlockPos, BlockFaces>> chunks = new HashMap<>();
    /**
     * Position to the block expected to land there; load fills it directly, without
     * markPistonLanding.
     */
    final Map<BlockPos, Block> pistonLandings = new LinkedHashMap<>();
    final Map<UUID, PendingContraptionRestore> pendingContraptionRestores = new LinkedHashMap<>();
    /**
     * One entry per channel identity; adding a face with the same identity replaces the earlier
     * one.
     */
    final Map<ChannelIdentity, DisplacedFace> displacedRemovals = new LinkedHashMap<>();
    /**
     * Raw host tags keyed by their Transfer UUID; save writes copies of them.
     */
    final Map<UUID, CompoundTag> storedHosts = new HashMap<>();

    /**
     * Loads the state from the level's data storage under this name, or creates an empty one if
     * none is stored.
     */
    static HiddenTerminalData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        HiddenTerminalData::new,
                        HiddenTerminalData::load
                ),
                "create_afn_hidden_terminals"
        );
    }

    /**
     * Keys are immutable copies, so a mutable position passed in cannot change them later; both
     * indexes share the same faces object, and an existing entry is replaced.
     */
    void put(BlockPos pos, BlockFaces faces) {
        BlockPos immutable = pos.immutable();
        this.blocks.put(immutable, faces);
        this.chunks.computeIfAbsent(ChunkPos.asLong(immutable), ignored -> new LinkedHashMap<>())
                .put(immutable, faces);
        this.setDirty();
    }

    /**
     * Cleans the chunk index even when the position was not in blocks, but marks dirty only if a
     * block was removed.
     */
    BlockFaces remove(BlockPos pos) {
        BlockFaces removed = this.blocks.remove(pos);
        long chunk = ChunkPos.asLong(pos);
        Map<BlockPos, BlockFaces> index = this.chunks.get(chunk);
        if (index != null) {
            index.remove(pos);
            if (index.isEmpty()) {
                this.chunks.remove(chunk);
            }
        }
        if (removed != null) {
            this.setDirty();
        }
        return removed;
    }

    void addDisplaced(DisplacedFace face) {
        this.displacedRemovals.put(face.identity(), face);
        this.setDirty();
    }

    void removeDisplaced(ChannelIdentity identity) {
        if (this.displacedRemovals.remove(identity) != null) {
            this.setDirty();
        }
    }

    void markPistonLanding(BlockPos pos, Block expectedBlock) {
        this.pistonLandings.put(pos.immutable(), expectedBlock);
        this.setDirty();
    }

    Block removePistonLanding(BlockPos pos) {
        Block removed = this.pistonLandings.remove(pos);
        if (removed != null) {
            this.setDirty();
        }
        return removed;
    }

    void addPendingContraptionRestore(PendingContraptionRestore pending) {
        this.pendingContraptionRestores.put(pending.id(), pending);
        this.setDirty();
    }

    void removePendingContraptionRestore(UUID id) {
        if (this.pendingContraptionRestores.remove(id) != null) {
            this.setDirty();
        }
    }

    static HiddenTerminalData load(CompoundTag tag, HolderLookup.Provider registries) {
        HiddenTerminalData data = new HiddenTerminalData();
        ListTag blocks = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
            BlockEntry entry = decodeBlock(blocks.getCompound(blockIndex), registries);
            if (entry != null) {
                data.put(entry.pos(), entry.block());
            }
        }
        ListTag displaced = tag.getList("DisplacedRemovals", Tag.TAG_COMPOUND);
        for (int index = 0; index < displaced.size(); index++) {
            CompoundTag nbt = displaced.getCompound(index);
            // Any index outside the six directions, or a missing or sentinel device or channel id,
            // drops the entry.
            int directionIndex = nbt.getByte("Face");
            if (directionIndex < 0 || directionIndex >= Direction.values().length
                    || !nbt.hasUUID("Device") || nbt.getUUID("Device").equals(NIL)
                    || !nbt.hasUUID("Channel") || nbt.getUUID("Channel").equals(NIL)) {
                continue;
            }
            // A stack that is not a board becomes empty, so only boards end up in a frequency
            // pair.
            ItemStack first = ItemStack.parseOptional(registries, nbt.getCompound("First"));
            ItemStack second = ItemStack.parseOptional(registries, nbt.getCompound("Second"));
            data.addDisplaced(new DisplacedFace(
                    BlockPos.of(nbt.getLong("Pos")),
                    Direction.values()[directionIndex],
                    new ChannelIdentity(nbt.getUUID("Device"), nbt.getUUID("Channel")),
                    ChannelFrequencyPair.of(
                            AFNItems.isBoard(first) ? first : ItemStack.EMPTY,
                            AFNItems.isBoard(second) ? second : ItemStack.EMPTY
                    )
            ));
        }
        ListTag landings = tag.getList("PistonLandings", Tag.TAG_COMPOUND);
        for (int index = 0; index < landings.size(); index++) {
            CompoundTag nbt = landings.getCompound(index);
            // An unparsable or unregistered block id drops the landing.
            ResourceLocation id = ResourceLocation.tryParse(nbt.getString("Block"));
            if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                data.pistonLandings.put(BlockPos.of(nbt.getLong("Pos")), BuiltInRegistries.BLOCK.get(id));
            }
        }
        ListTag pending = tag.getList("ContraptionRestores", Tag.TAG_COMPOUND);
        for (int index = 0; index < pending.size(); index++) {
            CompoundTag nbt = pending.getCompound(index);
            if (!nbt.hasUUID("Id")) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(nbt.getString("ExpectedBlock"));
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                continue;
            }
            // decodeBlock returns null for a missing or sentinel device id or for no valid faces;
            // the restore is then dropped.
            BlockEntry assembled = decodeBlock(nbt.getCompound("Config"), registries);
            if (assembled != null) {
                data.addPendingContraptionRestore(new PendingContraptionRestore(
                        nbt.getUUID("Id"),
                        assembled.pos(),
                        BuiltInRegistries.BLOCK.get(id),
                        assembled.block()
                ));
            }
        }
        ListTag stored = tag.getList("StoredHosts", Tag.TAG_COMPOUND);
        for (int index = 0; index < stored.size(); index++) {
            CompoundTag host = stored.getCompound(index);
            // A host without a Transfer UUID is dropped, since it has no key.
            if (host.hasUUID("Transfer")) {
                data.storedHosts.put(host.getUUID("Transfer"), host);
            }
        }
        // The puts above set the dirty flag, so it is cleared to keep a freshly loaded state from
        // counting as changed.
        data.setDirty(false);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        this.blocks.forEach((pos, block) -> entries.add(encodeBlock(pos, block, registries)));
        ListTag displaced = new ListTag();
        this.displacedRemovals.values().forEach(face -> {
            CompoundTag nbt = new CompoundTag();
            nbt.putLong("Pos", face.pos().asLong());
            nbt.putByte("Face", (byte) face.direction().ordinal());
            nbt.putUUID("Device", face.identity().deviceId());
            nbt.putUUID("Channel", face.identity().channelId());
            nbt.put("First", face.frequencies().first().saveOptional(registries));
            nbt.put("Second", face.frequencies().second().saveOptional(registries));
            displaced.add(nbt);
        });
        ListTag landings = new ListTag();
        this.pistonLandings.forEach((pos, block) -> {
            CompoundTag nbt = new CompoundTag();
            nbt.putLong("Pos", pos.asLong());
            nbt.putString("Block", BuiltInRegistries.BLOCK.getKey(block).toString());
            landings.add(nbt);
        });
        ListTag pending = new ListTag();
        this.pendingContraptionRestores.values().forEach(restore -> {
            CompoundTag nbt = new CompoundTag();
            nbt.putUUID("Id", restore.id());
            nbt.putString("ExpectedBlock", BuiltInRegistries.BLOCK.getKey(restore.expectedBlock()).toString());
            nbt.put("Config", encodeBlock(restore.pos(), restore.block(), registries));
            pending.add(nbt);
        });
        if (!this.storedHosts.isEmpty()) {
            ListTag hosts = new ListTag();
            this.storedHosts.values().forEach(host -> hosts.add(host.copy()));
            tag.put("StoredHosts", hosts);
        }
        tag.putInt("Version", 5);
        tag.put("Blocks", entries);
        tag.put("DisplacedRemovals", displaced);
        tag.put("PistonLandings", landings);
        tag.put("ContraptionRestores", pending);
        return tag;
    }

    /**
     * Uses a throwaway instance so a snapshot has the same Blocks list as the saved data; its
     * other lists come out empty.
     */
    static CompoundTag saveSnapshot(
            Map<BlockPos, BlockFaces> blocks,
            HolderLookup.Provider registries
    ) {
        HiddenTerminalData data = new HiddenTerminalData();
        blocks.forEach(data::put);
        CompoundTag tag = data.save(new CompoundTag(), registries);
        data.setDirty(false);
        return tag;
    }

    static Map<BlockPos, BlockFaces> loadSnapshot(
            CompoundTag tag,
            HolderLookup.Provider registries
    ) {
        // Only the block entries are kept; the rest of the decoded state is discarded.
        return new LinkedHashMap<>(load(tag, registries).blocks);
    }

    static CompoundTag encodeBlock(
            BlockPos pos,
            BlockFaces block,
            HolderLookup.Provider registries
    ) {
        CompoundTag blockTag = new CompoundTag();
        blockTag.putLong("Pos", pos.asLong());
        blockTag.putUUID("Device", block.deviceId);
        // An empty blueprint token and an empty fingerprint are left out, and a null write
        // direction is not written.
        if (!block.blueprintToken.isEmpty()) {
            blockTag.putString("BlueprintToken", block.blueprintToken);
        }
        ListTag faces = new ListTag();
        block.faces.forEach((direction, face) -> {
            CompoundTag faceTag = new CompoundTag();
            // Stored as the direction's ordinal; decodeBlock maps it back through
            // Direction.values().
            faceTag.putByte("Face", (byte) direction.ordinal());
            faceTag.putUUID("Channel", face.channelId);
            faceTag.putString("OutputSyntax", face.outputSyntax);
            faceTag.putString("OutputSignalStrength", face.outputSignalStrength);
            faceTag.putBoolean("AutomaticOutput", face.automaticOutput);
            faceTag.put("First", face.frequencies.first().saveOptional(registries));
            faceTag.put("Second", face.frequencies.second().saveOptional(registries));
            faceTag.putBoolean("LongSignal", face.longSignal);
            faceTag.putBoolean("RemovalPending", face.removalPending);
            faceTag.putLong("Revision", face.revision);
            if (face.writeDirection != null) {
                faceTag.putString("WriteDirection", face.writeDirection.getSerializedName());
            }
            if (!face.writeFingerprint.isEmpty()) {
                faceTag.putString("WriteFingerprint", face.writeFingerprint);
            }
            faces.add(faceTag);
        });
        blockTag.put("Faces", faces);
        return blockTag;
    }

    static BlockEntry decodeBlock(
            CompoundTag blockTag,
            HolderLookup.Provider registries
    ) {
        if (!blockTag.hasUUID("Device")) {
            return null;
        }
        UUID deviceId = blockTag.getUUID("Device");
        if (deviceId.equals(NIL)) {
            return null;
        }
        BlockFaces block = new BlockFaces(deviceId);
        block.blueprintToken = blockTag.getString("BlueprintToken");
        ListTag faces = blockTag.getList("Faces", Tag.TAG_COMPOUND);
        // At most the first six list entries are read; an invalid entry still uses one of the six
        // slots, and a repeated direction overwrites the earlier face in the EnumMap.
        for (int faceIndex = 0; faceIndex < Math.min(6, faces.size()); faceIndex++) {
            CompoundTag faceTag = faces.getCompound(faceIndex);
            int direction = faceTag.getByte("Face");
            if (direction < 0 || direction >= Direction.values().length
                    || !faceTag.hasUUID("Channel") || faceTag.getUUID("Channel").equals(NIL)) {
                continue;
            }
            ItemStack first = ItemStack.parseOptional(registries, faceTag.getCompound("First"));
            ItemStack second = ItemStack.parseOptional(registries, faceTag.getCompound("Second"));
            Face face = new Face(faceTag.getUUID("Channel"));
            face.frequencies = ChannelFrequencyPair.of(
                    AFNItems.isBoard(first) ? first : ItemStack.EMPTY,
                    AFNItems.isBoard(second) ? second : ItemStack.EMPTY
            );
            // Both strings pass through the same strip-and-limit cleaning.
            face.outputSyntax = cleanOutputSyntax(faceTag.getString("OutputSyntax"));
            face.outputSignalStrength = cleanOutputSyntax(faceTag.getString("OutputSignalStrength"));
            // A missing AutomaticOutput reads as true, matching the Face default; only a stored
            // false turns it off.
            face.automaticOutput = !faceTag.contains("AutomaticOutput", Tag.TAG_BYTE)
                    || faceTag.getBoolean("AutomaticOutput");
            face.longSignal = faceTag.getBoolean("LongSignal");
            face.removalPending = faceTag.getBoolean("RemovalPending");
            // A negative stored revision is clamped to 0.
            face.revision = Math.max(0L, faceTag.getLong("Revision"));
            face.writeDirection = Direction.byName(faceTag.getString("WriteDirection"));
            face.writeFingerprint = faceTag.getString("WriteFingerprint");
            block.faces.put(Direction.values()[direction], face);
        }
        // A block with no valid faces gives null, so callers drop it.
        return block.faces.isEmpty() ? null : new BlockEntry(BlockPos.of(blockTag.getLong("Pos")), block);
    }

    /**
     * Null becomes empty; the rest is stripped, then cut to at most 1024 chars. If the cut would
     * end on a high surrogate, one more char goes, so a pair is never split. For example, 1030
     * chars whose 1024th is a high surrogate come back as 1023.
     */
    static String cleanOutputSyntax(String value) {
        String clean = value == null ? "" : value.strip();
        int end = Math.min(1024, clean.length());
        // end > 0 keeps the decrement from running on an empty cut.
        if (end < clean.length() && end > 0 && Character.isHighSurrogate(clean.charAt(end - 1))) {
            end--;
        }
        return clean.substring(0, end);
    }

    /**
     * One host block: its device id, an optional blueprint token and at most one Face per
     * direction.
     */
    static final class BlockFaces {
        final UUID deviceId;
        String blueprintToken = "";
        final EnumMap<Direction, Face> faces = new EnumMap<>(Direction.class);

        BlockFaces(UUID deviceId) {
            this.deviceId = deviceId;
        }
    }

    /**
     * Settings of a single face; automaticOutput starts true, and writeDirection may be null.
     */
    static final class Face {
        final UUID channelId;
        ChannelFrequencyPair frequencies = ChannelFrequencyPair.empty();
        String outputSyntax = "";
        String outputSignalStrength = "";
        boolean automaticOutput = true;
        boolean longSignal;
        boolean removalPending;
        long revision;
        Direction writeDirection;
        String writeFingerprint = "";

        Face(UUID channelId) {
            this.channelId = channelId;
        }
    }

    record BlockEntry(BlockPos pos, BlockFaces block) {
    }

    record DisplacedFace(
            BlockPos pos,
            Direction direction,
            ChannelIdentity identity,
            ChannelFrequencyPair frequencies
    ) {
        /**
         * The position is made immutable so a later change to the caller's object cannot change
         * the record.
         */
        DisplacedFace {
            pos = pos.immutable();
        }
    }

    record PendingContraptionRestore(
            UUID id,
            BlockPos pos,
            Block expectedBlock,
            BlockFaces block
    ) {
        /**
         * The position is made immutable, as in DisplacedFace.
         */
        PendingContraptionRestore {
            pos = pos.immutable();
        }
    }
}
