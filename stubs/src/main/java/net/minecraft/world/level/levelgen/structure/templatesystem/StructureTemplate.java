// Stand-in for Minecraft: a saved block structure (its size, blocks and entities) and the placement transform.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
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

    /** Records the blocks (with their states and block entity data) of the box at pos, and its entities if asked. */
    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1)
            return;
        this.size = size;
        blocks.clear();
        entities.clear();
        BlockPos end = pos.offset(size).offset(-1, -1, -1);
        // Blocks stay in box scan order here, while Minecraft groups full blocks, other blocks and
        // block entities and sorts each group by y, x, z.
        for (BlockPos world : BlockPos.betweenClosed(pos, end)) {
            BlockState state = level.getBlockState(world);
            if (toIgnore != null && state.is(toIgnore))
                continue;
            BlockEntity be = level.getBlockEntity(world);
            CompoundTag nbt = null;
            if (be != null) {
                nbt = be.saveWithId(level.registryAccess());
                nbt.remove("x");
                nbt.remove("y");
                nbt.remove("z");
            }
            blocks.add(new StructureBlockInfo(world.subtract(pos).immutable(), state, nbt));
        }
        if (withEntities)
            fillEntityList(level, pos, end.offset(1, 1, 1));
    }

    private void fillEntityList(Level level, BlockPos start, BlockPos end) {
        List<Entity> found = level.getEntitiesOfClass(Entity.class, new AABB(Vec3.atLowerCornerOf(start), Vec3.atLowerCornerOf(end)),
            entity -> !(entity instanceof Player));
        for (Entity entity : found) {
            Vec3 local = entity.position().subtract(Vec3.atLowerCornerOf(start));
            CompoundTag nbt = entity.saveWithoutId(new CompoundTag());
            // Paintings also get BlockPos.containing here, while Minecraft stores a painting's own
            // block position relative to the start.
            entities.add(new StructureEntityInfo(local, BlockPos.containing(local), nbt));
        }
    }

    /** The template as a structure file: size, block palette, blocks with their palette index and data, entities. */
    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = palette.indexOf(info.state());
            if (index < 0) {
                index = palette.size();
                palette.add(info.state());
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", intList(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", index);
            if (info.nbt() != null)
                block.put("nbt", info.nbt().copy());
            blockList.add(block);
        }
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette)
            paletteTag.add(writeState(state));
        ListTag entityList = new ListTag();
        for (StructureEntityInfo info : entities) {
            CompoundTag entity = new CompoundTag();
            ListTag posTag = new ListTag();
            posTag.add(DoubleTag.valueOf(info.pos.x));
            posTag.add(DoubleTag.valueOf(info.pos.y));
            posTag.add(DoubleTag.valueOf(info.pos.z));
            entity.put("pos", posTag);
            entity.put("blockPos", intList(info.blockPos.getX(), info.blockPos.getY(), info.blockPos.getZ()));
            if (info.nbt != null)
                entity.put("nbt", info.nbt.copy());
            entityList.add(entity);
        }
        // No DataVersion is written, unlike Minecraft's save, which stamps the current data
        // version.
        tag.put("blocks", blockList);
        tag.put("entities", entityList);
        tag.put("palette", paletteTag);
        tag.put("size", intList(size.getX(), size.getY(), size.getZ()));
        return tag;
    }

    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        // Only the first of several palettes is read here, while Minecraft loads every palette.
        if (paletteTag.isEmpty() && tag.getList("palettes", Tag.TAG_LIST).get(0) instanceof ListTag first)
            paletteTag = first;
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++)
            palette.add(readState(blockLookup, paletteTag.getCompound(i)));
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            int index = block.getInt("state");
            BlockState state = index >= 0 && index < palette.size() ? palette.get(index) : Blocks.AIR.defaultBlockState();
            CompoundTag nbt = block.contains("nbt", Tag.TAG_COMPOUND) ? block.getCompound("nbt").copy() : null;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), state, nbt));
        }
        ListTag entityList = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entityList.size(); i++) {
            CompoundTag entity = entityList.getCompound(i);
            ListTag pos = entity.getList("pos", Tag.TAG_DOUBLE);
            ListTag blockPos = entity.getList("blockPos", Tag.TAG_INT);
            // Entities without an nbt compound are kept with null data here, while Minecraft skips
            // them.
            entities.add(new StructureEntityInfo(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)),
                new BlockPos(blockPos.getInt(0), blockPos.getInt(1), blockPos.getInt(2)),
                entity.contains("nbt", Tag.TAG_COMPOUND) ? entity.getCompound("nbt").copy() : null));
        }
    }

    private static ListTag intList(int x, int y, int z) {
        ListTag list = new ListTag();
        list.add(IntTag.valueOf(x));
        list.add(IntTag.valueOf(y));
        list.add(IntTag.valueOf(z));
        return list;
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet())
                properties.putString(entry.getKey().getName(), valueName(entry.getKey(), entry.getValue()));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static BlockState readState(HolderGetter<Block> blockLookup, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null)
            return Blocks.AIR.defaultBlockState();
        Block block = blockLookup.get(ResourceKey.create(Registries.BLOCK, id)).map(Holder::value).orElse(null);
        if (block == null)
            return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null)
                state = withValue(state, property, properties.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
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
