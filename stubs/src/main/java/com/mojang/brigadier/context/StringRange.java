// Stand-in for Brigadier: a start-end range in the command string.
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public static StringRange at(int pos) { return new StringRange(pos, pos); }
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
    public int getStart() { return start; }
    public int getEnd() { return end; }
    public String get(String s) { return s.substring(start, end); }
    public boolean isEmpty() { return start == end; }
    public int getLength() { return end - start; }
}
