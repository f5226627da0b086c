/*
 * Provides editor help for a rule expression language: a single autocompletion at the caret, a
 * reflow that breaks lines at parentheses and commas, and the indentation to use after a newline.
 * inline and format scan the text the same way. Outside "${...}" regions only "${" matters, unless
 * dollarOptional makes the whole text raw. Inside a region, quoted strings with backslash escapes
 * are skipped, and square or curly brackets mark embedded JSON where separators are ignored.
 * inline and format decline sources over 4096 characters, and no result may exceed that length;
 * such cases give null or the unchanged source.
 */
package com.daltedex.client.screen;

import java.util.List;
import java.util.Locale;

public final class StructuredRuleSuggestions {
    /**
     * These are the completion candidates. Among the prefix matches the shortest wins, and on
     * equal length the one earlier in this list is kept. For example, "s" gives "sum" rather than
     * "sub" or "size".
     */
    private static final List<String> FUNCTIONS = List.of("number", "if", "text", "boolean", "strength", "default",
            "exists", "type", "size", "unit_number", "json", "game_time", "sum", "avg", "min", "max", "round", "clamp",
            "join", "substr", "contains", "starts_with", "ends_with", "replace", "split", "trim", "lower", "upper",
            "switch", "add", "sub", "mul", "div");

    private StructuredRuleSuggestions() {
    }

    /**
     * label and insertion carry the same text. from..to is the range of the source that is
     * replaced, and caret is the caret offset counted from the start of the inserted text.
     */
    public record Suggestion(String label, String insertion, int from, int to, int caret) {
    }

    /**
     * Without channel names, a "$." prefix never completes.
     */
    public static Suggestion inline(String source, int cursor, boolean dollarOptional) {
        return inline(source, cursor, dollarOptional, List.of());
    }

    public static Suggestion inline(String source, int cursor, boolean dollarOptional, List<String> channelNames) {
        if (source.length() > 4096) return null;
        // A cursor past either end is pulled back inside the text.
        cursor = Math.clamp(cursor, 0, source.length());
        boolean raw = dollarOptional;
        boolean wrapped = false;
        boolean quote = false;
        boolean escape = false;
        int square = 0;
        int curly = 0;
        int start = 0;
        // Only the text before the caret is scanned. The scan tracks raw mode, quoting and bracket
        // depth, and moves start to just after each separator, so source[start, cursor) ends up as
        // the token being typed.
        for (int i = 0; i < cursor; i++) {
            char ch = source.charAt(i);
            // In plain text only a complete "${" before the caret enters raw mode, and the token
            // then begins after the brace.
            if (!raw) {
                if (ch == '$' && i + 1 < cursor && source.charAt(i + 1) == '{') {
                    wrapped = true;
                    raw = true;
                    start = i + 2;
                    i++;
                }
                continue;
            }
            if (quote) {
                if (escape) {
                    escape = false;
                } else if (ch == '\\') {
                    escape = true;
                } else if (ch == '"') {
                    quote = false;
                }
                continue;
            }
            if (ch == '"') {
                quote = true;
            } else if (ch == '$' && i + 1 < cursor && source.charAt(i + 1) == '{' && curly == 0) {
                wrapped = true;
                start = i + 2;
                i++;
            } else if (ch == '[') {
                square++;
            } else if (ch == ']') {
                // Stray closing brackets are clamped so the depth never drops below zero.
                square = Math.max(0, square - 1);
            } else if (ch == '{') {
                curly++;
            } else if (ch == '}' && curly > 0) {
                curly--;
            } else if (square == 0 && curly == 0 && ch == '}' && wrapped) {
                raw = dollarOptional;
                wrapped = false;
                start = i + 1;
            } else if (square != 0 || curly != 0) {
                // Inside JSON brackets, separators do not start a new token.
            } else if (Character.isWhitespace(ch) || "()（），,=<>≤≥!&|".indexOf(ch) >= 0) {
                start = i + 1;
            }
        }

        // In plain text the only offer is to open a region after a typed "$". For example, "a$"
        // with the caret at the end gives "{}" with the caret between the braces. Nothing is
        // offered when a "{" already follows.
        if (!raw) {
            if (cursor == 0 || source.charAt(cursor - 1) != '$') return null;
            if (cursor < source.length() && source.charAt(cursor) == '{') return null;
            // Insert only the opening brace when a closing one already follows.
            String text = cursor < source.length() && source.charAt(cursor) == '}' ? "{" : "{}";
            return suggestion(source, text, cursor, cursor, 1);
        }
        // Nothing is completed inside a string or inside JSON brackets.
        if (quote || curly > 0 || square > 0) return null;
        String token = source.substring(start, cursor);
        // A caret directly before a letter, digit, '_' or '-' gives no suggestion.
        if (cursor < source.length() && (Character.isLetterOrDigit(source.codePointAt(cursor))
                || source.charAt(cursor) == '_' || source.charAt(cursor) == '-')) return null;
        // A lone "$" is offered "." to continue into a channel path, unless "." or "[" already
        // follows.
        if (token.equals("$")) {
            if (cursor < source.length() && (source.charAt(cursor) == '.' || source.charAt(cursor) == '[')) return null;
            return suggestion(source, ".", cursor, cursor, 1);
        }
        // "$.prefix" completes to the shortest matching channel name, with ties broken
        // alphabetically, and replaces the whole token. For example, with names "temp_out" and
        // "temp", the token "$.te" becomes "$.temp" with the caret at 6.
        if (token.startsWith("$.")) {
            String prefix = token.substring(2);
            if (!identifier(prefix)) return null;
            String found = null;
            int checked = 0;
            for (String name : channelNames) {
                // At most 256 entries are examined, and null or skipped entries count toward that
                // limit.
                if (checked++ >= 256) break;
                if (name == null || name.length() > 4096) continue;
                if (!name.startsWith(prefix) || !identifier(name)) continue;
                // Exact match means no completion rather than inserting the same text again.
                if (name.equals(prefix)) return null;
                if (found == null || name.length() < found.length()
                        || name.length() == found.length() && name.compareTo(found) < 0) found = name;
            }
            if (found == null) return null;
            return suggestion(source, "$." + found, start, cursor, found.length() + 2);
        }
        // Function completion accepts only ASCII letters and underscores. Matching ignores case,
        // but the typed prefix keeps its case: "Ro" becomes "Round()" with the caret at 6, between
        // the parentheses.
        if (token.isEmpty() || !token.chars().allMatch(ch ->
                ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '_')) return null;
        String lower = token.toLowerCase(Locale.ROOT);
        String match = null;
        for (String function : FUNCTIONS) {
            if (!function.startsWith(lower)) continue;
            if (match == null || function.length() < match.length()) match = function;
        }
        if (match == null) return null;
        // The scan skips whitespace after the caret to find an ASCII or full-width opener.
        int open = cursor;
        while (open < source.length() && Character.isWhitespace(source.charAt(open))) open++;
        boolean autoPaired = open < source.length() && "(（".indexOf(source.charAt(open)) >= 0;
        // Nothing to complete when the full name is already followed by an opener.
        if (match.equals(lower) && autoPaired) return null;
        // For example, in "ro (" with the caret after "ro", the text "round (" replaces everything
        // from start through the opener, and the caret lands after "(".
        String name = token + match.substring(token.length());
        if (autoPaired) {
            // An opener already follows: complete the name and place the caret after that opener.
            String text = name + source.substring(cursor, open + 1);
            return suggestion(source, text, start, open + 1, text.length());
        }
        return suggestion(source, name + "()", start, cursor, name.length() + 1);
    }

    /**
     * Any edit that would push the text past 4096 characters is refused. For example, inserting
     * "{}" into a 4095-character source would give 4097 characters, so the result is null.
     */
    private static Suggestion suggestion(String source, String text, int start, int end, int caret) {
        int resultingLength = source.length() - (end - start) + text.length();
        return resultingLength <= 4096
                ? new Suggestion(text, text, start, end, caret) : null;
    }

    /**
     * A valid channel name starts with a letter or '_' and continues with letters, digits, '_' or
     * '-'. Unicode letters are accepted.
     */
    private static boolean identifier(String value) {
        if (value.isEmpty()) return false;
        int first = value.codePointAt(0);
        return (Character.isLetter(first) || first == '_') && value.codePoints().allMatch(ch ->
                Character.isLetterOrDigit(ch) || ch == '_' || ch == '-');
    }

    /**
     * In regions, each "(" starts a new line two spaces deeper, ")" goes on its own line one level
     * out, "," ends a line at the current depth, and whitespace runs collapse to one space. Text
     * outside regions, quoted strings and JSON brackets is copied as it is. For example, "sum(a,
     * b)" becomes "sum(\n  a,\n  b\n)".
     */
    public static String format(String source, boolean dollarOptional) {
        if (source.length() > 4096) return source;
        StringBuilder output = new StringBuilder();
        boolean raw = dollarOptional;
        boolean wrapped = false;
        boolean quote = false;
        boolean escape = false;
        int jsonDepth = 0;
        int depth = 0;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (!raw) {
                output.append(ch);
                if (ch == '$' && i + 1 < source.length() && source.charAt(i + 1) == '{') {
                    output.append('{');
                    i++;
                    raw = true;
                    wrapped = true;
                    // Each region's indentation starts again from zero.
                    depth = 0;
                }
                continue;
            }
            if (quote) {
                output.append(ch);
                if (escape) escape = false;
                else if (ch == '\\') escape = true;
                else if (ch == '"') quote = false;
                continue;
            }
            if (ch == '"') {
                quote = true;
                output.append(ch);
            } else if (jsonDepth > 0) {
                output.append(ch);
                if (ch == '[' || ch == '{') jsonDepth++;
                else if (ch == ']' || ch == '}') jsonDepth--;
            } else if (ch == '$' && i + 1 < source.length() && source.charAt(i + 1) == '{') {
                output.append("${");
                i++;
                wrapped = true;
            } else if (ch == '[' || ch == '{') {
                output.append(ch);
                jsonDepth++;
            } else if (ch == '(' || ch == '（') {
                output.append(ch);
                depth++;
                newline(output, depth);
            } else if (ch == ')' || ch == '）') {
                depth = Math.max(0, depth - 1);
                newline(output, depth);
                output.append(ch);
            } else if (ch == ',' || ch == '，') {
                // Trailing spaces are dropped before a comma, so "a ,b" becomes "a," followed by a
                // new line.
                trimWhitespace(output);
                output.append(ch);
                newline(output, depth);
            } else if (ch == '}' && wrapped) {
                trimWhitespace(output);
                output.append(ch);
                raw = dollarOptional;
                wrapped = false;
            } else if (Character.isWhitespace(ch)) {
                if (!output.isEmpty() && !Character.isWhitespace(output.charAt(output.length() - 1))) {
                    output.append(' ');
                }
            } else {
                output.append(ch);
            }
        }
        // If reflowing grows the text past 4096 characters, the original is returned instead.
        return output.length() > 4096 ? source : output.toString();
    }

    /** Returns a newline followed by the indentation for the line that starts at the cursor. */
    public static String newlineIndent(String source, int cursor) {
        cursor = Math.clamp(cursor, 0, source.length());
        // When no earlier newline exists, or the cursor is 0, lastIndexOf returns -1, so the line
        // starts at 0.
        int lineStart = source.lastIndexOf('\n', cursor - 1) + 1;
        int indent = 0;
        while (lineStart + indent < cursor && source.charAt(lineStart + indent) == ' ') indent++;
        String beforeCursor = source.substring(lineStart, cursor).stripTrailing();
        if (beforeCursor.endsWith("(") || beforeCursor.endsWith("（")) {
            indent += 2;
        } else if (beforeCursor.endsWith(",") || beforeCursor.endsWith("，")) {
            // After a comma the indent is at least two spaces per parenthesis still open before
            // the caret, counted across all lines and capped at 24 levels. For example,
            // "f(a,\ng(b," gives at least 4 spaces.
            int depth = 0;
            boolean quote = false;
            boolean escape = false;
            for (int i = 0; i < cursor; i++) {
                char ch = source.charAt(i);
                if (quote) {
                    if (escape) escape = false;
                    else if (ch == '\\') escape = true;
                    else if (ch == '"') quote = false;
                } else if (ch == '"') quote = true;
                else if (ch == '(' || ch == '（') depth++;
                else if (ch == ')' || ch == '）') depth = Math.max(0, depth - 1);
            }
            indent = Math.max(indent, Math.min(24, depth) * 2);
        }
        // The result is capped at 48 spaces.
        return "\n" + " ".repeat(Math.min(48, indent));
    }

    /**
     * Trailing whitespace is removed first so that no line ends in spaces. Indentation is capped
     * at 24 levels.
     */
    private static void newline(StringBuilder output, int depth) {
        trimWhitespace(output);
        output.append('\n').append("  ".repeat(Math.min(24, depth)));
    }

    private static void trimWhitespace(StringBuilder output) {
        while (!output.isEmpty() && Character.isWhitespace(output.charAt(output.length() - 1))) {
            output.setLength(output.length() - 1);
        }
    }
}
