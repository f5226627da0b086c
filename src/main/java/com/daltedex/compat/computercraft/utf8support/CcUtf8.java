package com.daltedex.compat.computercraft.utf8support;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 rules shared by the ComputerCraft terminal mixins and the bridge peripheral. Lua strings
 * reach Java one char per byte (0..255); text whose bytes form valid UTF-8 is read as Unicode,
 * anything else stays the Latin-1 text it already is. "Unicode" here means beyond Latin-1: a char
 * above 0xFF, which the terminal's 256-glyph font cannot show.
 */
public final class CcUtf8 {
    /** Upper bound on the bytes one paste carries; a code point is never split at the cut. */
    static final int MAX_PASTE_BYTES = 512;

    private CcUtf8() {
    }

    /** True when the text holds a char above 0xFF; null and Latin-1 text are false. */
    public static boolean hasUnicode(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            // The test is above 0xFF, not 0x80. Chars 0x80 to 0xFF are bytes the terminal font can
            // draw.
            if (text.charAt(i) > 0xFF) return true;
        }
        return false;
    }

    /**
     * Reads a Lua byte string (one char per byte) as the UTF-8 it encodes. Returns the input
     * unchanged when it is plain ASCII, when it is not a byte string (a char above 0xFF), or when
     * its bytes are not valid UTF-8, so Latin-1 text keeps working. Null reads as "".
     */
    public static String decodeLua(String raw) {
        if (raw == null) return "";
        boolean high = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A char above 0xFF cannot stand for a byte, so the text is already decoded.
            if (c > 0xFF) return raw;
            if (c >= 0x80) high = true;
        }
        // Pure ASCII decodes to itself, so the decoder is skipped.
        if (!high) return raw;
        // ISO_8859_1 turns each char 0..255 back into the byte it stands for, rebuilding the Lua
        // bytes exactly. Example: 0xC3 0xA9 becomes "é".
        String decoded = decode(ByteBuffer.wrap(raw.getBytes(StandardCharsets.ISO_8859_1)));
        return decoded == null ? raw : decoded;
    }

    /**
     * Decodes the buffer's remaining bytes as strict UTF-8 (no overlong forms, no encoded
     * surrogates, nothing above U+10FFFF, no truncated sequence). Returns null for a null buffer
     * or invalid bytes. The buffer's position is left where it was.
     */
    public static String decode(ByteBuffer bytes) {
        if (bytes == null) return null;
        try {
            // A new decoder is made per call because a CharsetDecoder keeps state. REPORT makes a
            // bad byte give null, not U+FFFD.
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(bytes.duplicate());
            return chars.toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** The code points of the text, a surrogate pair counting once; null gives none. */
    public static int[] codePoints(String text) {
        return text == null ? new int[0] : text.codePoints().toArray();
    }

    /** Bytes the code point takes in UTF-8 (1 to 4). */
    public static int utf8Length(int codePoint) {
        if (!Character.isValidCodePoint(codePoint)) {
            throw new IllegalArgumentException("Not a code point: " + codePoint);
        }
        // Example: 0x7FF takes 2 bytes, 0x800 and 0xFFFF take 3, and 0x10000 takes 4.
        if (codePoint < 0x80) return 1;
        if (codePoint < 0x800) return 2;
        if (codePoint < 0x10000) return 3;
        return 4;
    }

    /**
     * Whether a code point may go into a terminal cell from the keyboard or a paste: a valid,
     * non-surrogate code point that is not a control char (C0, DEL, C1); above Latin-1 also not an
     * invisible format char nor a Unicode noncharacter.
     */
    public static boolean isInsertable(int codePoint) {
        // isISOControl covers C0, DEL and C1, including CR and LF.
        if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) return false;
        // Latin-1 skips the further checks, so U+00AD, a format char, is still allowed.
        if (codePoint <= 0xFF) return true;
        if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) return false;
        if (Character.getType(codePoint) == Character.FORMAT) return false;
        // Noncharacters: U+FDD0..U+FDEF and the last two code points of every plane.
        return !(codePoint >= 0xFDD0 && codePoint <= 0xFDEF) && (codePoint & 0xFFFE) != 0xFFFE;
    }

    /**
     * What a paste carries: the first line of the text (up to CR or LF), without the code points
     * that are not insertable, as UTF-8 bytes, at most MAX_PASTE_BYTES of them. The result may be
     * empty; it is never null.
     */
    public static ByteBuffer encodePaste(String text) {
        if (text == null) return ByteBuffer.allocate(0);
        // This is only the initial capacity. The stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(text.length(), MAX_PASTE_BYTES));
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            // Everything after the first CR or LF is dropped.
            if (codePoint == '\r' || codePoint == '\n') break;
            // Skipped code points use none of the byte budget.
            if (!isInsertable(codePoint)) continue;
            // The paste stops rather than skipping, so a shorter char later never fills the gap.
            // With 511 bytes used, a 3-byte char ends the paste at 511.
            if (out.size() + utf8Length(codePoint) > MAX_PASTE_BYTES) break;
            // isInsertable rejects surrogates, so getBytes gives exactly utf8Length bytes here.
            byte[] bytes = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }
}
