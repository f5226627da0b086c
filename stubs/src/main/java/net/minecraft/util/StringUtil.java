// Stand-in for Minecraft: small string helpers.
package net.minecraft.util;

import java.util.regex.Pattern;

public final class StringUtil {
    private static final Pattern FORMATTING = Pattern.compile("(?i)\\u00A7[0-9A-FK-OR]");
    private static final Pattern LINE_END = Pattern.compile("\\r\\n|\\v");

    private StringUtil() {}

    public static String formatTickDuration(int ticks, float tickRate) {
        int seconds = Mth.floor(ticks / tickRate);
        int minutes = seconds / 60;
        seconds %= 60;
        int hours = minutes / 60;
        minutes %= 60;
        return hours > 0 ? String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(java.util.Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    public static String stripColor(String s) { return FORMATTING.matcher(s).replaceAll(""); }
    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isBlank(String s) { return s == null || s.isBlank(); }

    public static String truncateStringIfNecessary(String s, int max, boolean ellipsis) {
        if (s.length() <= max) return s;
        return ellipsis && max > 3 ? s.substring(0, max - 3) + "..." : s.substring(0, max);
    }

    public static int lineCount(String s) {
        if (s.isEmpty()) return 0;
        java.util.regex.Matcher m = LINE_END.matcher(s);
        int n = 1;
        while (m.find()) n++;
        return n;
    }

    /**
     * Checks only a final \n or \r; Minecraft matches any vertical whitespace at the end, such as
     * a form feed or U+2028.
     */
    public static boolean endsWithNewLine(String s) { return s.endsWith("\n") || s.endsWith("\r"); }
    public static String trimChatMessage(String s) { return truncateStringIfNecessary(s, 256, false); }
    public static boolean isAllowedChatCharacter(char c) { return c != 167 && c >= ' ' && c != 127; }

    public static String filterText(String s) { return filterText(s, false); }

    public static String filterText(String s, boolean multiline) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (isAllowedChatCharacter(c)) sb.append(c);
            else if (multiline && c == '\n') sb.append(c);
        }
        return sb.toString();
    }

    public static boolean isValidPlayerName(String name) {
        return name.length() <= 16 && name.chars().filter(c -> c <= 32 || c >= 127).findAny().isEmpty();
    }
}
