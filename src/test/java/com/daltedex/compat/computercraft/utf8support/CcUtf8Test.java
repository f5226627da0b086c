package com.daltedex.compat.computercraft.utf8support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CcUtf8Test {
    private static ByteBuffer bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return ByteBuffer.wrap(data);
    }

    @Test
    void decodeReadsValidUtf8WithoutMovingTheBuffer() {
        ByteBuffer text = bytes(0x61, 0xC3, 0xA9, 0xE4, 0xB8, 0xAD, 0xF0, 0x9F, 0x98, 0x80);
        assertEquals("a\u00E9\u4E2D\uD83D\uDE00", CcUtf8.decode(text));
        assertEquals(0, text.position());
        assertEquals("", CcUtf8.decode(bytes()));
    }

    @Test
    void decodeRejectsInvalidUtf8() {
        assertNull(CcUtf8.decode(bytes(0xA9)), "lone continuation byte");
        assertNull(CcUtf8.decode(bytes(0xE9)), "Latin-1 byte");
        assertNull(CcUtf8.decode(bytes(0xE4, 0xB8)), "truncated sequence");
        assertNull(CcUtf8.decode(bytes(0xC0, 0x80)), "overlong form");
        assertNull(CcUtf8.decode(bytes(0xED, 0xA0, 0x80)), "encoded surrogate");
        assertNull(CcUtf8.decode(bytes(0xF4, 0x90, 0x80, 0x80)), "above U+10FFFF");
        assertNull(CcUtf8.decode(null));
    }

    @Test
    void decodeLuaReadsByteStringsAndKeepsLatin1() {
        String utf8 = new String("\u00E9\u4E2D\uD83D\uDE00".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        assertEquals("\u00E9\u4E2D\uD83D\uDE00", CcUtf8.decodeLua(utf8));
        String latin1 = "caf\u00E9";
        assertSame(latin1, CcUtf8.decodeLua(latin1), "invalid UTF-8 stays Latin-1");
        String decoded = "\u4E2D";
        assertSame(decoded, CcUtf8.decodeLua(decoded), "not a byte string");
        assertEquals("", CcUtf8.decodeLua(null));
    }

    @Test
    void unicodeMeansBeyondLatin1AndSupplementaryCountsOnce() {
        assertFalse(CcUtf8.hasUnicode("caf\u00E9\u00FF"));
        assertTrue(CcUtf8.hasUnicode("a\u0100"));
        assertTrue(CcUtf8.hasUnicode("\uD83D\uDE00"));
        assertFalse(CcUtf8.hasUnicode(null));
        assertArrayEquals(new int[] { 'a', 0x1F600, 0x4E2D }, CcUtf8.codePoints("a\uD83D\uDE00\u4E2D"));
        assertArrayEquals(new int[] { 1, 2, 2, 3, 3, 4, 4 }, new int[] {
            CcUtf8.utf8Length(0x7F), CcUtf8.utf8Length(0x80), CcUtf8.utf8Length(0x7FF), CcUtf8.utf8Length(0x800),
            CcUtf8.utf8Length(0xFFFF), CcUtf8.utf8Length(0x10000), CcUtf8.utf8Length(0x10FFFF) });
    }

    @Test
    void onlyPrintableCodePointsAreInsertable() {
        assertTrue(CcUtf8.isInsertable('a'));
        assertTrue(CcUtf8.isInsertable(0xE9));
        assertTrue(CcUtf8.isInsertable(0x4E2D));
        assertTrue(CcUtf8.isInsertable(0x1F600));
        for (int rejected : new int[] { 0, '\n', 0x7F, 0x85, 0xD800, 0x200D, 0xFDD0, 0xFFFE, 0x1FFFF, 0x110000, -1 }) {
            assertFalse(CcUtf8.isInsertable(rejected), Integer.toHexString(rejected));
        }
    }

    @Test
    void pasteCarriesTheFirstLineAsUtf8() {
        ByteBuffer paste = CcUtf8.encodePaste("a\u0001\u4E2D\uD83D\uDE00\nsecond line");
        byte[] expected = "a\u4E2D\uD83D\uDE00".getBytes(StandardCharsets.UTF_8);
        assertEquals(ByteBuffer.wrap(expected), paste);
        assertFalse(CcUtf8.encodePaste("\u0007\u200D").hasRemaining());
    }

    @Test
    void longPasteIsCutWithoutSplittingACodePoint() {
        ByteBuffer paste = CcUtf8.encodePaste("a" + "\u4E2D".repeat(200));
        assertEquals(1 + 170 * 3, paste.remaining());
        assertEquals("a" + "\u4E2D".repeat(170), CcUtf8.decode(paste));
    }
}
