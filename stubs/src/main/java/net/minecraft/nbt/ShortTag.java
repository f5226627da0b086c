// Stand-in for Minecraft: an NBT short number.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    public static final ShortTag ZERO = new ShortTag((short) 0);
    private final short data;
    ShortTag(short data) { this.data = data; }
    /**
     * Each call builds a new tag here; Minecraft instead returns shared cached instances for small
     * values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    public byte getId() { return TAG_SHORT; }
    public ShortTag copy() { return this; }
    public void write(DataOutput output) throws IOException { output.writeShort(data); }
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ShortTag t && t.data == data; }
    @Override public int hashCode() { return Short.hashCode(data); }
    @Override public String toString() { return data + "s"; }
}
