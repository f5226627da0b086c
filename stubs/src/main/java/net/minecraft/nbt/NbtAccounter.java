// Stand-in for Minecraft: counts the bytes and depth of NBT being read, failing past a quota.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;
    private final int maxDepth;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, Tag.MAX_DEPTH); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH); }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (usage + bytes) + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    public void accountBytes(long count, long each) { accountBytes(count * each); }

    public void pushDepth() {
        if (depth >= maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    /**
     * Nothing is checked here, so the depth can drop below zero; Minecraft throws when popping at
     * depth zero.
     */
    public void popDepth() { depth--; }
    public long getUsage() { return usage; }
    public int getDepth() { return depth; }
}
