/*
 * Packs per-segment NBT packets for a straight chain of belt positions into one tag, and unpacks
 * them back to world positions. A chain is a start position plus a unit step repeated length
 * times. position() turns a segment index into a block, and encode and decode both check the chain
 * with validChain first. Only packets whose entry block is "create:belt" are kept. A budget breach
 * makes encode return null, and any bad record makes decode return an empty map, never a partial
 * result.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.blueprint.BlueprintConfig;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class BlueprintBeltPlacements {

    public static final String TAG = "_AFNBlueprintBeltPlacements";
    private static final int MAX_LENGTH = 1001;

    private BlueprintBeltPlacements() {}

    /**
     * Accepts a step only if each axis is in -1..1, the step is not zero, and it does not move
     * along both X and Z. For example, (1,1,0) climbs diagonally and passes, while (1,0,1) fails.
     * Length must be 2..MAX_LENGTH.
     */
    public static boolean validChain(BlockPos step, int length) {
        return step != null && length >= 2 && length <= MAX_LENGTH
                && step.getX() >= -1 && step.getX() <= 1
                && step.getY() >= -1 && step.getY() <= 1
                && step.getZ() >= -1 && step.getZ() <= 1
                && (step.getX() == 0 || step.getZ() == 0)
                && !step.equals(BlockPos.ZERO);
    }

    public static CompoundTag encode(Map<BlockPos, CompoundTag> packets, BlockPos start,
            BlockPos step, int length) {
        if (packets.isEmpty() || !validChain(step, length)) {
            return null;
        }
        ListTag records = new ListTag();
        // Running size estimate that starts at 128. Each record adds its own size plus 32, so the
        // limit trips before the real tag is built.
        long bytes = 128;
        for (int segment = 0; segment < length; segment++) {
            CompoundTag packet = packets.get(position(start, step, segment));
            // Segments with no packet or a non-belt packet are skipped, so records may have gaps
            // in their segment numbers.
            if (packet == null || !isBeltPacket(packet)) {
                continue;
            }
            CompoundTag record = new CompoundTag();
            record.putInt("segment", segment);
            record.put("packet", packet.copy());
            bytes += record.sizeInBytes() + 32;
            // Checked before adding, so at most maxDevices records are ever stored.
            if (records.size() >= BlueprintConfig.maxDevices()
                    || bytes > BlueprintConfig.maxUncompressedBytes()) {
                return null;
            }
            records.add(record);
        }
        if (records.isEmpty() || records.size() > BlueprintConfig.maxDevices()) {
            return null;
        }
        CompoundTag data = new CompoundTag();
        data.put(TAG, records);
        // The estimate can differ from the real serialized size, so the finished tag is measured
        // again.
        return data.sizeInBytes() <= BlueprintConfig.maxUncompressedBytes() ? data : null;
    }

    public static Map<BlockPos, CompoundTag> decode(CompoundTag data, BlockPos start,
            BlockPos step, int length) {
        // NBT type ids: 9 is a list, 10 a compound and 3 an int.
        if (data == null || !validChain(step, length) || !data.contains(TAG, 9)
                || data.sizeInBytes() > BlueprintConfig.maxUncompressedBytes()) {
            return Map.of();
        }
        ListTag records = data.getList(TAG, 10);
        // A valid tag can never hold more records than there are segments.
        if (records.size() > length || records.size() > BlueprintConfig.maxDevices()) {
            return Map.of();
        }
        Map<BlockPos, CompoundTag> packets = new LinkedHashMap<>();
        Set<Integer> segments = new HashSet<>();
        for (int index = 0; index < records.size(); index++) {
            CompoundTag record = records.getCompound(index);
            if (!record.contains("segment", 3) || !record.contains("packet", 10)) {
                return Map.of();
            }
            int segment = record.getInt("segment");
            CompoundTag packet = record.getCompound("packet");
            // segments.add returns false for a repeated index, so a duplicate segment rejects the
            // whole tag.
            if (segment < 0 || segment >= length || !segments.add(segment) || !isBeltPacket(packet)) {
                return Map.of();
            }
            packets.put(position(start, step, segment), packet.copy());
        }
        return packets;
    }

    public static BlockPos position(BlockPos start, BlockPos step, int segment) {
        // For example, start (10,64,5) with step (0,1,1) puts segment 3 at (10,67,8).
        return start.offset(step.getX() * segment, step.getY() * segment, step.getZ() * segment);
    }

    private static boolean isBeltPacket(CompoundTag packet) {
        return packet.contains("entry", 10)
                && packet.getCompound("entry").getString("block").equals("create:belt");
    }
}
