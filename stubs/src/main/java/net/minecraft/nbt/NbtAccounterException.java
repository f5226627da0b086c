// Stand-in for Minecraft: thrown when NBT being read exceeds its quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) { super(message); }
}
