// Stand-in for Minecraft: a 16x16x16 chunk section position, with block/section coordinate conversion.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    public static final int SECTION_BITS = 4;
    public static final int SECTION_SIZE = 16;
    public static final int SECTION_MASK = 15;

    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static SectionPos of(Position pos) { return of(BlockPos.containing(pos)); }
    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }
    public static SectionPos of(ChunkPos pos, int y) { return new SectionPos(pos.x, y, pos.z); }

    public static int posToSectionCoord(double v) { return blockToSectionCoord((int) Math.floor(v)); }
    public static int blockToSectionCoord(int v) { return v >> SECTION_BITS; }
    public static int blockToSectionCoord(double v) { return (int) Math.floor(v) >> SECTION_BITS; }
    public static int sectionRelative(int v) { return v & SECTION_MASK; }
    public static int sectionToBlockCoord(int v) { return v << SECTION_BITS; }
    public static int sectionToBlockCoord(int v, int offset) { return sectionToBlockCoord(v) + offset; }
    public static long blockToSection(long packedBlock) {
        return asLong(blockToSectionCoord(BlockPos.getX(packedBlock)), blockToSectionCoord(BlockPos.getY(packedBlock)), blockToSectionCoord(BlockPos.getZ(packedBlock)));
    }

    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public static long asLong(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & 4194303L) << 42;
        l |= ((long) y & 1048575L);
        return l | ((long) z & 4194303L) << 20;
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return sectionToBlockCoord(getX()); }
    public int minBlockY() { return sectionToBlockCoord(getY()); }
    public int minBlockZ() { return sectionToBlockCoord(getZ()); }
    public int maxBlockX() { return sectionToBlockCoord(getX(), 15); }
    public int maxBlockY() { return sectionToBlockCoord(getY(), 15); }
    public int maxBlockZ() { return sectionToBlockCoord(getZ(), 15); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public BlockPos center() { return origin().offset(8, 8, 8); }
    public ChunkPos chunk() { return new ChunkPos(getX(), getZ()); }
    @Override public SectionPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new SectionPos(getX() + dx, getY() + dy, getZ() + dz); }
}
