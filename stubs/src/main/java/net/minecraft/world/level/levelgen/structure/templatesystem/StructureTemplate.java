// Stand-in for Minecraft: a saved block structure (its size, blocks and entities) and the placement transform.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    public List<StructureBlockInfo> blocks() {
        return blocks;
    }

    public List<StructureEntityInfo> entities() {
        return entities;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** Mirrors pos across the origin plane, then turns it about the pivot's vertical axis. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        int dx = x - px, dz = z - pz;
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px - dz, y, pz + dx);
            case CLOCKWISE_180 -> new BlockPos(px - dx, y, pz - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px + dz, y, pz - dx);
            default -> new BlockPos(x, y, z);
        };
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag sizeTag = new ListTag();
        sizeTag.add(IntTag.valueOf(size.getX()));
        sizeTag.add(IntTag.valueOf(size.getY()));
        sizeTag.add(IntTag.valueOf(size.getZ()));
        tag.put("size", sizeTag);
        return tag;
    }

    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getList("size", 3);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }
}
