package com.daltedex.compat.computercraft.utf8support;

/**
 * Implemented by TextBuffer through its mixin: one code point per terminal cell, kept beside the
 * Latin-1 chars that vanilla readers see.
 */
public interface CcUtf8TextBufferAccess {
    /** The code point of the cell, or its Latin-1 char while the line holds no wide cell. */
    int dalteDex$getCodePoint(int index);

    /** Stores one code point in the cell; invalid values and surrogates become '?'. */
    void dalteDex$setCodePoint(int index, int codePoint);

    /** True while at least one cell holds a code point above 0xFF. */
    boolean dalteDex$hasUnicode();
}
