// Stand-in for Sable Schematic API: a saved multi-sub-level blueprint, read from NBT with diagnostics.
package dev.rew1nd.sableschematicapi.blueprint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record SableBlueprint(List<SubLevelData> subLevels, CompoundTag globalExtraData) {
    public record BlockData(BlockPos localPos, int stateIndex, CompoundTag blockEntityData) {
    }

    public record SubLevelData(int id, List<BlockData> blocks) {
    }

    public record LoadResult(SableBlueprint blueprint, List<String> diagnostics) {
    }

    public static LoadResult loadWithDiagnostics(CompoundTag root) {
        if (root == null) throw new IllegalArgumentException("Blueprint tag is missing");
        List<String> diagnostics = new ArrayList<>();
        List<SubLevelData> subLevels = new ArrayList<>();
        ListTag subs = root.getList("sub_levels", Tag.TAG_COMPOUND);
        for (int i = 0; i < subs.size(); i++) {
            CompoundTag sub = subs.getCompound(i);
            List<BlockData> blocks = new ArrayList<>();
            ListTag blockTags = sub.getList("blocks", Tag.TAG_COMPOUND);
            for (int j = 0; j < blockTags.size(); j++) {
                CompoundTag block = blockTags.getCompound(j);
                int[] pos = block.getIntArray("pos");
                if (pos.length != 3) {
                    diagnostics.add("sub-level " + sub.getInt("id") + " block " + j + " has no position");
                    continue;
                }
                blocks.add(new BlockData(new BlockPos(pos[0], pos[1], pos[2]), block.getInt("state"),
                        block.getCompound("nbt")));
            }
            subLevels.add(new SubLevelData(sub.getInt("id"), List.copyOf(blocks)));
        }
        return new LoadResult(new SableBlueprint(List.copyOf(subLevels), root.getCompound("global_extra_data")),
                List.copyOf(diagnostics));
    }
}
