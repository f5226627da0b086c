// Stand-in for Minecraft: an NBT byte (also used for booleans).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);
    private final byte data;
    ByteTag(byte data) { this.data = data; }
    /**
     * A new tag is made on each call. Minecraft returns a cached instance for each byte value, so
     * here == can be false between two equal tags.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }
    public static ByteTag valueOf(boolean data) { return data ? ONE : ZERO; }
    public byte getId() { return TAG_BYTE; }
    public ByteTag copy() { return this; }
    public void write(DataOutput output) throws IOException { output.writeByte(data); }
    public long getAsLong() { return data; }
    public int getAsInt() { return data; }
    public short getAsShort() { return data; }
    public byte getAsByte() { return data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return data; }
    public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return data + "b"; }
}
