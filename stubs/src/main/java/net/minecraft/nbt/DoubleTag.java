// Stand-in for Minecraft: an NBT double number.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    public static final DoubleTag ZERO = new DoubleTag(0d);
    private final double data;
    DoubleTag(double data) { this.data = data; }
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }
    public byte getId() { return TAG_DOUBLE; }
    public DoubleTag copy() { return this; }
    public void write(DataOutput output) throws IOException { output.writeDouble(data); }
    /**
     * Plain casts truncate toward zero here, so -1.5 gives -1; Minecraft floors instead, giving
     * -2.
     */
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof DoubleTag t && t.data == data; }
    @Override public int hashCode() { return Double.hashCode(data); }
    @Override public String toString() { return data + "d"; }
}
