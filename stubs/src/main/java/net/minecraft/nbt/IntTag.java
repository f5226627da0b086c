// Stand-in for Minecraft: an NBT int number.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    public static final IntTag ZERO = new IntTag(0);
    private final int data;
    IntTag(int data) { this.data = data; }
    /**
     * Each call builds a new tag here; Minecraft instead returns shared cached instances for small
     * values.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }
    public byte getId() { return TAG_INT; }
    public IntTag copy() { return this; }
    public void write(DataOutput output) throws IOException { output.writeInt(data); }
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof IntTag t && t.data == data; }
    @Override public int hashCode() { return Integer.hashCode(data); }
    @Override public String toString() { return data + ""; }
}
