// Stand-in for Minecraft: an NBT long number.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    public static final LongTag ZERO = new LongTag(0L);
    private final long data;
    LongTag(long data) { this.data = data; }
    /**
     * Each call builds a new tag here; Minecraft instead returns shared cached instances for small
     * values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }
    public byte getId() { return TAG_LONG; }
    public LongTag copy() { return this; }
    public void write(DataOutput output) throws IOException { output.writeLong(data); }
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongTag t && t.data == data; }
    @Override public int hashCode() { return Long.hashCode(data); }
    @Override public String toString() { return data + "L"; }
}
