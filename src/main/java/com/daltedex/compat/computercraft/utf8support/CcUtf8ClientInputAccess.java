package com.daltedex.compat.computercraft.utf8support;

/**
 * Implemented by the client-side computer input through its mixin: sends a whole code point to the
 * server as one character event.
 */
public interface CcUtf8ClientInputAccess {
    /**
     * Takes an int so that code points above 0xFFFF go out whole, never as two separate surrogate
     * chars.
     */
    void dalteDex$sendCodePoint(int codePoint);
}
