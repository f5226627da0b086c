// Stand-in for Minecraft: an NBT float number.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    public static final FloatTag ZERO = new FloatTag(0f);
    private final float data;
    FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    public byte getId() { return TAG_FLOAT; }
    public FloatTag copy() { return this; }
    public void write(DataOutput output) throws IOException { output.writeFloat(data); }
    public long getAsLong() { return (long) data; }
    /**
     * The cast truncates here, so -1.5f gives -1, while Minecraft floors it to -2.
     */
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof FloatTag t && t.data == data; }
    @Override public int hashCode() { return Float.hashCode(data); }
    @Override public String toString() { return data + "f"; }
}
