package com.daltedex.compat.computercraft.utf8support;

import java.nio.ByteBuffer;

/**
 * Implemented by UserComputerInput through its mixin: typing and pasting text beyond Latin-1.
 */
public interface CcUtf8UserInputAccess {
    /** Sends one typed code point if it can be inserted into a terminal. */
    void dalteDex$codePointTyped(int codePoint);

    /** Pastes UTF-8 bytes; text that is only Latin-1 keeps the vanilla byte paste. */
    void dalteDex$paste(ByteBuffer contents);
}
