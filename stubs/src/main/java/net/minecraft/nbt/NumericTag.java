// Stand-in for Minecraft: an NBT number of any width.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {}
    public abstract long getAsLong();
    public abstract int getAsInt();
    public abstract short getAsShort();
    public abstract byte getAsByte();
    public abstract double getAsDouble();
    public abstract float getAsFloat();
    public abstract Number getAsNumber();
    /**
     * Gives the bare number; Minecraft's getAsString keeps the SNBT suffix, as "1.5d".
     */
    @Override public String getAsString() { return String.valueOf(getAsNumber()); }
    @Override public String toString() { return getAsString(); }
}
