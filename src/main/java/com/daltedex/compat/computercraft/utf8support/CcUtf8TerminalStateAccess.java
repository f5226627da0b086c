package com.daltedex.compat.computercraft.utf8support;

/**
 * Implemented by the networked TerminalState through its mixin: the cells above 0xFF travel as two
 * parallel arrays, a row-major cell index (strictly rising) and the code point of that cell.
 */
public interface CcUtf8TerminalStateAccess {
    /** Records the pairs; invalid data (unequal lengths, falling indices, code points up to 0xFF) clears them. */
    void dalteDex$setUtf8Data(int[] indices, int[] codePoints);

    /** The cell indices, or null when the state carries no UTF-8 data. */
    int[] dalteDex$getUtf8Indices();

    /** The code points paired with the indices, or null when the state carries no UTF-8 data. */
    int[] dalteDex$getUtf8CodePoints();
}
