/*
 * Intercepts the terminal write and blit methods so that text holding multi-byte UTF-8 fills one
 * cell per code point. write decodes the Lua string with CcUtf8.decodeLua, stores each code point
 * with the current colours, and moves the cursor by the code-point count. blit decodes the text
 * bytes and accepts colour strings whose length matches either the byte count or the code-point
 * count, picking each cell's colour byte accordingly. Both hold the terminal's monitor while
 * updating and then cancel the original. Input needing no decoding falls through to the original
 * method.
 */
package com.daltedex.compat.computercraft.utf8;

import com.daltedex.compat.computercraft.utf8support.CcUtf8;
import com.daltedex.compat.computercraft.utf8support.CcUtf8TextBufferAccess;

import dan200.computercraft.api.lua.Coerced;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.core.apis.TermMethods;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.core.terminal.TextBuffer;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TermMethods.class, remap = false)
public abstract class TermMethodsMixin {
    @Shadow
    public abstract Terminal getTerminal() throws LuaException;

    @Inject(method = "write", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$write(Coerced<String> text, CallbackInfo ci) throws LuaException {
        // Null text is treated as empty, which then falls through below.
        String raw = text == null ? "" : text.value();
        String decoded = CcUtf8.decodeLua(raw);
        // The original write runs only when decoding changed nothing and no code point needs
        // special handling, as with "abc".
        if (!CcUtf8.hasUnicode(decoded) && decoded.equals(raw)) return;

        Terminal terminal = this.getTerminal();
        // Cells, colours and cursor are updated under one lock on the terminal, so code that locks
        // the same object sees them change together.
        synchronized (terminal) {
            int x = terminal.getCursorX();
            int y = terminal.getCursorY();
            if (y >= 0 && y < terminal.getHeight()) {
                TextBuffer value = terminal.getLine(y);
                TextBuffer textColour = terminal.getTextColourLine(y);
                TextBuffer backgroundColour = terminal.getBackgroundColourLine(y);
                // The colour is masked to 0 to 15 and mapped to its hex digit. For example, 14
                // becomes 'e'.
                char foreground = "0123456789abcdef".charAt(terminal.getTextColour() & 15);
                char background = "0123456789abcdef".charAt(terminal.getBackgroundColour() & 15);
                int advance = 0;
                // offset moves by chars while advance moves by code points, so a surrogate pair
                // fills one cell.
                for (int offset = 0; offset < decoded.length(); ) {
                    int codePoint = decoded.codePointAt(offset);
                    offset += Character.charCount(codePoint);
                    int drawX = x + advance++;
                    // Code points left or right of the line are not stored but still advance the
                    // cursor.
                    if (drawX >= 0 && drawX < terminal.getWidth()) {
                        CcUtf8TextBufferAccess buffer = (CcUtf8TextBufferAccess) value;
                        buffer.dalteDex$setCodePoint(drawX, codePoint);
                        textColour.setChar(drawX, foreground);
                        backgroundColour.setChar(drawX, background);
                    }
                }

                terminal.setChanged();
                terminal.setCursorPos(x + advance, y);
            } else {
                // When the cursor row is off screen, nothing is drawn and only the cursor moves,
                // by the code-point count.
                terminal.setCursorPos(x + decoded.codePointCount(0, decoded.length()), y);
            }
        }

        // Cancelling keeps the original write from writing the same text again.
        ci.cancel();
    }

    @Inject(method = "blit", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$blit(ByteBuffer text, ByteBuffer textColour, ByteBuffer backgroundColour, CallbackInfo ci) throws LuaException {
        // All bytes below 0x80 means plain ASCII, which the original blit handles.
        if (!dalteDex$hasHighByte(text)) return;

        String decoded = CcUtf8.decode(text);
        // When CcUtf8.decode returns null, the original blit receives the bytes unchanged.
        if (decoded == null) return;

        int[] codePoints = CcUtf8.codePoints(decoded);
        int rawLength = text.remaining();
        // Equal counts mean each byte was one code point, so the original per-byte handling
        // already matches.
        if (codePoints.length == rawLength) return;

        int textColourLength = textColour.remaining();
        int backgroundColourLength = backgroundColour.remaining();
        // For example, "é!" is 3 bytes and 2 code points, so colour strings of length 2 or 3 are
        // accepted and any other length raises the error.
        if ((textColourLength != rawLength && textColourLength != codePoints.length) ||
            (backgroundColourLength != rawLength && backgroundColourLength != codePoints.length)) {
            throw new LuaException("Arguments must be the same length");
        }

        // Byte offset of each code point, for colour strings given per byte
        int[] textColourOffsets = new int[codePoints.length];
        int byteOffset = 0;
        // For "é!" the offsets are [0, 2]: the colour of each character is taken at its first
        // byte.
        for (int i = 0; i < codePoints.length; i++) {
            textColourOffsets[i] = byteOffset;
            byteOffset += CcUtf8.utf8Length(codePoints[i]);
        }

        Terminal terminal = this.getTerminal();
        synchronized (terminal) {
            int x = terminal.getCursorX();
            int y = terminal.getCursorY();
            if (y >= 0 && y < terminal.getHeight()) {
                TextBuffer value = terminal.getLine(y);
                TextBuffer textColourTerminalLine = terminal.getTextColourLine(y);
                TextBuffer backgroundColourTerminalLine = terminal.getBackgroundColourLine(y);
                CcUtf8TextBufferAccess buffer = (CcUtf8TextBufferAccess) value;
                // Reads use absolute indexes from each buffer's current position, so the buffers'
                // positions are not moved.
                int foregroundStart = textColour.position();
                int backgroundStart = backgroundColour.position();
                for (int i = 0; i < codePoints.length; i++) {
                    int drawX = x + i;
                    if (drawX >= 0 && drawX < terminal.getWidth()) {
                        // A colour string matching the code-point count is indexed per cell.
                        // Otherwise it is indexed at the code point's byte offset. Both cannot
                        // match at once, because equal counts returned earlier.
                        int colourIndex = textColourLength == codePoints.length ? i : textColourOffsets[i];
                        int backgroundIndex = backgroundColourLength == codePoints.length ? i : textColourOffsets[i];
                        buffer.dalteDex$setCodePoint(drawX, codePoints[i]);
                        // Masking with 0xFF turns the signed byte into a char from 0 to 255.
                        textColourTerminalLine.setChar(drawX, (char) (textColour.get(foregroundStart + colourIndex) & 0xFF));
                        backgroundColourTerminalLine.setChar(drawX, (char) (backgroundColour.get(backgroundStart + backgroundIndex) & 0xFF));
                    }
                }
            }

            // The cursor advances by code points even when the row is off screen.
            terminal.setCursorPos(x + codePoints.length, y);
            terminal.setChanged();
        }

        ci.cancel();
    }

    /**
     * Checks the bytes from position to limit with absolute gets, leaving the position unchanged.
     * A null buffer counts as having no high byte.
     */
    private static @Unique boolean dalteDex$hasHighByte(ByteBuffer text) {
        if (text == null) return false;
        for (int i = text.position(); i < text.limit(); i++) {
            if ((text.get(i) & 0x80) != 0) return true;
        }
        return false;
    }
}
