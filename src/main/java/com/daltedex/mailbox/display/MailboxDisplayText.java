/*
 * Sanitizes, bounds and reshapes text for the mailbox display. normalize is the base step: it
 * unifies line endings, drops unsafe code points and truncates at the channel limits. splitLines,
 * cropColumns, joinLines and visibleText all pass their input through it. splitLines and joinLines
 * convert between text and mutable row lists, and cropColumns bounds a row by code points. The
 * progress helpers rewrite block-character bars into short ASCII bars when the link's active
 * source is a percent or progress-bar source.
 */
package com.daltedex.mailbox.display;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.text.ReadoutText;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.source.PercentOrProgressBarDisplaySource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Pure text safety rules required to expose a fixed Mailbox as a bounded multi-row Create display source. */
final class MailboxDisplayText {
    static final int MAX_CODE_POINTS = 1024;
    static final int MAX_UTF8_BYTES = 4096;
    static final int DISPLAY_ROWS = 16;
    static final int DISPLAY_COLUMNS = 64;

    private MailboxDisplayText() {}

    static String normalize(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // CRLF is replaced before lone CR, so a Windows line ending becomes one newline rather
        // than two.
        var source = raw.replace("\r\n", "\n").replace('\r', '\n');
        var out = new StringBuilder(Math.min(source.length(), ChannelTextLimits.maximumCodePoints()));
        int codePoints = 0;
        int utf8Bytes = 0;
        for (int offset = 0; offset < source.length(); ) {
            int codePoint = source.codePointAt(offset);
            offset += Character.charCount(codePoint);
            // Unsafe code points are dropped silently and count toward neither limit.
            if (!isSafe(codePoint)) {
                continue;
            }
            int widened = utf8Length(codePoint);
            // Stop at the channel's code point and UTF-8 byte limits.
            if (codePoints >= ChannelTextLimits.maximumCodePoints()
                    || (long) utf8Bytes + widened > ChannelTextLimits.maximumUtf8Bytes()) {
                // Truncation is final: once a limit would be exceeded, later code points are
                // dropped even if they would still fit.
                break;
            }
            out.appendCodePoint(codePoint);
            codePoints++;
            utf8Bytes += widened;
        }
        return out.toString();
    }

    static String visibleText(Component component) {
        return normalize(ReadoutText.getString(component));
    }

    /**
     * For progress-bar sources, each trailing bar is replaced by a compact 20-cell ASCII bar with a percentage.
     */
    static String visibleSourceText(Component component, DisplayLinkContext context) {
        var raw = visibleText(component);
        if (!isProgressSource(context)) {
            return raw;
        }
        var rows = splitLines(raw);
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, compactProgressBar(rows.get(i)));
        }
        return String.join("\n", rows);
    }

    static int sourceColumns(DisplayLinkContext context) {
        if (!isProgressSource(context)) {
            return MailboxDisplayText.DISPLAY_COLUMNS;
        }
        var label = context.sourceConfig().getString("Label");
        // A label adds its length plus one, so label "Fuel" gives 100 + 5 = 105 columns; without a
        // label the width is 100.
        int reserved = label.isEmpty() ? 0 : label.length() + 1;
        return 30 + 6 + 64 + reserved;
    }

    private static boolean isProgressSource(DisplayLinkContext context) {
        return context != null && context.blockEntity() != null
                && context.blockEntity().activeSource instanceof PercentOrProgressBarDisplaySource;
    }

    /**
     * Counts the trailing run of U+2588 and U+2592 cells, only U+2588 counting as filled. A row
     * with no such run, or whose run directly follows a non-space character, is returned
     * unchanged, which also avoids dividing by zero.
     */
    private static String compactProgressBar(String raw) {
        int end = raw.length();
        int start = end;
        int filled = 0;
        while (start > 0) {
            char c = raw.charAt(start - 1);
            if (c != '\u2588' && c != '\u2592') {
                break;
            }
            if (c == '\u2588') {
                filled++;
            }
            start--;
        }
        int length = end - start;
        if (start == end || (start > 0 && !Character.isWhitespace(raw.charAt(start - 1)))) {
            return raw;
        }
        // Both values round to nearest: 7 filled of 10 cells gives (140 + 5) / 10 = 14 hashes and
        // (700 + 5) / 10 = 70, so "[##############------] 70%".
        int filledSegments = (filled * 20 + length / 2) / length;
        int percent = (filled * 100 + length / 2) / length;
        return raw.substring(0, start) + "[" + "#".repeat(filledSegments)
                + "-".repeat(20 - filledSegments) + "] " + percent + "%";
    }

    static List<String> splitLines(String raw) {
        // The -1 limit keeps trailing empty rows, so "a\n" gives two rows and empty input gives
        // one empty row; the copy is mutable so callers can set and add.
        return new ArrayList<>(List.of(normalize(raw).split("\n", -1)));
    }

    static List<String> splitLines(String raw, int maximumRows) {
        var lines = splitLines(raw);
        if (lines.size() <= maximumRows) {
            return lines;
        }
        return new ArrayList<>(lines.subList(0, Math.max(0, maximumRows)));
    }

    static String cropColumns(String raw, int maximumColumns) {
        var line = normalize(raw);
        if (maximumColumns <= 0) {
            return "";
        }
        // Counting code points keeps a surrogate pair from being split at the crop point.
        int columns = line.codePointCount(0, line.length());
        if (columns <= maximumColumns) {
            return line;
        }
        return line.substring(0, line.offsetByCodePoints(0, maximumColumns));
    }

    static String joinLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        int last = lines.size() - 1;
        // Only rows that are empty after sanitizing are trimmed from the end; whitespace-only rows
        // are kept.
        while (last >= 0 && normalize(lines.get(last)).isEmpty()) {
            last--;
        }
        if (last < 0) {
            return "";
        }
        var out = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(normalize(lines.get(i)));
        }
        // The final normalize reapplies the channel limits to the joined text as a whole.
        return normalize(out.toString());
    }

    /**
     * Returns whether any line still has a non-blank character after sanitizing.
     */
    static boolean hasVisibleContent(List<String> lines) {
        if (lines == null) {
            return false;
        }
        for (var line : lines) {
            if (!normalize(line).isBlank()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSafe(int codePoint) {
        if (codePoint == '§') {
            return false; // Section sign starts Minecraft formatting codes.
        }
        var type = Character.getType(codePoint);
        // Newline is the only control character kept; tabs and other controls, format characters
        // such as zero-width joiners, and lone surrogates returned by codePointAt are rejected.
        return (!Character.isISOControl(codePoint) || codePoint == '\n')
                && type != Character.FORMAT
                && type != Character.SURROGATE;
    }

    private static int utf8Length(int codePoint) {
        return new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
    }
}
