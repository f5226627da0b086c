/*
 * Rewrites typographic and fullwidth punctuation to plain ASCII one character at a time. It
 * returns the input itself when nothing changes and an empty string for null.
 */
package com.daltedex.data;

public final class InputSymbols {
    private InputSymbols() {}

    public static String toAscii(String text) {
        if (text == null || text.isEmpty()) return text == null ? "" : text;
        StringBuilder result = null;
        for (int i = 0; i < text.length(); i++) {
            // For example, fullwidth 'Ａ' (0xFF21) minus 0xFEE0 gives 0x41, which is 'A'.
            char c = text.charAt(i), replacement = switch (c) {
                case '’', '‘' -> '\'';
                case '“', '”', '「', '」', '『', '』', '〝', '〞' -> '"';
                case '〈', '《' -> '<';
                case '〉', '》' -> '>';
                case '–', '—', '−' -> '-';
                case '\u3010', '〔', '〖' -> '[';
                case '\u3011', '〕', '〗' -> ']';
                case '\u3001' -> ',';
                case '。' -> '.';
                case '\u3000' -> ' ';
                case '\uffe5', '¥' -> '$';
                // Fullwidth ASCII forms map onto their ASCII counterparts.
                default -> c >= '！' && c <= '～' ? (char) (c - 0xFEE0) : c;
            };
            // The builder is created only at the first replaced character and seeded with the
            // unchanged prefix; until then, unchanged characters are skipped without copying.
            if (result == null) {
                if (replacement == c) continue;
                result = new StringBuilder(text.length());
                result.append(text, 0, i);
            }
            result.append(replacement);
        }
        return result == null ? text : result.toString();
    }
}
