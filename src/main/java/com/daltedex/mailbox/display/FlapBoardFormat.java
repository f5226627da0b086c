/*
 * Turns raw board text into immutable line specs that say how each flap display line should look.
 * Leading bracket tags on a line set colour, glow, manual or automatic mode, or a colour reset. A
 * body wrapped in braces is split on '|' into sections, and each section can carry bracket options
 * for width, cycle, wide flaps, right alignment, gap and single. A line with no valid decoration
 * keeps its raw text and reports itself as undecorated, which lets callers tell plain text from
 * markup.
 */
package com.daltedex.mailbox.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

public final class FlapBoardFormat {

    /**
     * Cycle names a section may use, given either as "cycle=name" or as a bare token among a
     * section's options; any other name rejects the whole brace body.
     */
    public static final Set<String> CYCLES = Set.of(
        "alphabet", "arrival_time", "fluid_units", "instant", "numeric", "pixel", "shortened_numbers");

    /**
     * Lookup runs after the tag has been lowercased with Locale.ROOT, so the English keys match
     * any letter case. Several alias keys map to the same dye.
     */
    private static final Map<String, DyeColor> COLOURS = Map.ofEntries(
        Map.entry("white", DyeColor.WHITE), Map.entry("orange", DyeColor.ORANGE),
        Map.entry("magenta", DyeColor.MAGENTA), Map.entry("light_blue", DyeColor.LIGHT_BLUE),
        Map.entry("yellow", DyeColor.YELLOW), Map.entry("lime", DyeColor.LIME),
        Map.entry("pink", DyeColor.PINK), Map.entry("gray", DyeColor.GRAY),
        Map.entry("light_gray", DyeColor.LIGHT_GRAY), Map.entry("cyan", DyeColor.CYAN),
        Map.entry("purple", DyeColor.PURPLE), Map.entry("blue", DyeColor.BLUE),
        Map.entry("brown", DyeColor.BROWN), Map.entry("green", DyeColor.GREEN),
        Map.entry("red", DyeColor.RED), Map.entry("black", DyeColor.BLACK),
        Map.entry("白", DyeColor.WHITE), Map.entry("白色", DyeColor.WHITE),
        Map.entry("橙", DyeColor.ORANGE), Map.entry("橙色", DyeColor.ORANGE),
        Map.entry("品红", DyeColor.MAGENTA), Map.entry("洋红", DyeColor.MAGENTA),
        Map.entry("淡蓝", DyeColor.LIGHT_BLUE), Map.entry("浅蓝", DyeColor.LIGHT_BLUE),
        Map.entry("黄", DyeColor.YELLOW), Map.entry("黄色", DyeColor.YELLOW),
        Map.entry("黄绿", DyeColor.LIME), Map.entry("青柠", DyeColor.LIME),
        Map.entry("粉", DyeColor.PINK), Map.entry("粉色", DyeColor.PINK),
        Map.entry("灰", DyeColor.GRAY), Map.entry("灰色", DyeColor.GRAY),
        Map.entry("淡灰", DyeColor.LIGHT_GRAY), Map.entry("浅灰", DyeColor.LIGHT_GRAY),
        Map.entry("青", DyeColor.CYAN), Map.entry("青色", DyeColor.CYAN),
        Map.entry("紫", DyeColor.PURPLE), Map.entry("紫色", DyeColor.PURPLE),
        Map.entry("蓝", DyeColor.BLUE), Map.entry("蓝色", DyeColor.BLUE),
        Map.entry("棕", DyeColor.BROWN), Map.entry("棕色", DyeColor.BROWN),
        Map.entry("褐", DyeColor.BROWN), Map.entry("绿", DyeColor.GREEN),
        Map.entry("绿色", DyeColor.GREEN), Map.entry("红", DyeColor.RED),
        Map.entry("红色", DyeColor.RED), Map.entry("黑", DyeColor.BLACK),
        Map.entry("黑色", DyeColor.BLACK));

    /**
     * Layout of one brace section. chars is always at least 1, and at most 128 when it comes from
     * w=; text is the section's text with its option brackets removed.
     */
    public record SectionSpec(int chars, boolean wide, boolean right, boolean gap, boolean single,
                              String cycle, String text) {
        /**
         * Each normal flap is 7 pixels wide and each wide flap 9, so 5 wide characters give 45.
         */
        public float pixelWidth() { return chars * (wide ? 9f : 7f); }

        /**
         * Encodes every layout field except text, so specs that differ only in text share a
         * fragment; 4 chars, numeric, wide and right give "4:numeric:1100".
         */
        public String layoutFragment() {
            return chars + ":" + cycle + ":" + (wide ? '1' : '0') + (right ? '1' : '0')
                + (gap ? '1' : '0') + (single ? '1' : '0');
        }
    }

    /**
     * A null colour, glow, manual or sections value means the line leaves that board setting
     * alone. sections is non-null only when the brace body parsed without errors.
     */
    public record LineSpec(String text, @Nullable DyeColor colour, boolean clearColour,
                           @Nullable Boolean glow, @Nullable Boolean manual,
                           @Nullable List<SectionSpec> sections) {
        /**
         * The line counts as decorated when any field other than text carries an instruction.
         */
        public boolean decorated() {
            return colour != null || clearColour || glow != null || manual != null || sections != null;
        }
    }

    private FlapBoardFormat() {}

    /**
     * Null entries count as empty lines. The result keeps the input's size and order and cannot be
     * modified.
     */
    public static List<LineSpec> parse(List<String> rawLines) {
        List<LineSpec> result = new ArrayList<>(rawLines.size());
        for (String raw : rawLines) result.add(parseLine(raw == null ? "" : raw));
        return List.copyOf(result);
    }

    /**
     * One decorated line is enough to treat the whole batch as markup.
     */
    public static boolean decorated(List<LineSpec> specs) {
        for (LineSpec spec : specs) if (spec.decorated()) return true;
        return false;
    }

    /**
     * A line that is currently manual is kept only when the new spec is plain text; any tag or
     * valid brace layout overrides it.
     */
    public static boolean preserveManualLine(LineSpec spec, boolean currentlyManual) {
        return currentlyManual && !spec.decorated();
    }

    private static LineSpec parseLine(String raw) {
        String s = raw.stripLeading();
        DyeColor colour = null;
        boolean clearColour = false;
        Boolean glow = null;
        Boolean manual = null;
        boolean decorated = false;
        // Leading [tag] prefixes; an unknown tag leaves the whole line as plain text
        while (s.startsWith("[")) {
            int close = s.indexOf(']');
            // With an unclosed bracket, tag scanning stops and the rest, including the '[',
            // becomes the body.
            if (close < 0) break;
            String tag = s.substring(1, close).strip().toLowerCase(Locale.ROOT);
            // "[]" or a bracket holding only spaces also ends tag scanning.
            if (tag.isEmpty()) break;
            // A later tag of the same kind replaces an earlier one, so "[glow][noglow]" leaves
            // glow FALSE.
            if (tag.equals("glow") || tag.equals("发光")) glow = Boolean.TRUE;
            else if (tag.equals("noglow") || tag.equals("不发光")) glow = Boolean.FALSE;
            else if (tag.equals("manual") || tag.equals("手动")) manual = Boolean.TRUE;
            else if (tag.equals("auto") || tag.equals("自动")) manual = Boolean.FALSE;
            else if (tag.equals("default") || tag.equals("默认")) clearColour = true;
            else {
                DyeColor dye = COLOURS.get(tag);
                // The untouched raw line is returned, earlier valid tags included, so "[red][foo]
                // hi" stays plain text with no colour.
                if (dye == null) return new LineSpec(raw, null, false, null, null, null);
                colour = dye;
            }
            decorated = true;
            // Whitespace between tags is skipped, so "[red] [glow] hi" reads both tags.
            s = s.substring(close + 1).stripLeading();
        }

        String body = s.strip();
        boolean braceForm = body.startsWith("{") && body.endsWith("}") && body.length() > 1;
        // Plain lines keep the raw string, leading whitespace included.
        if (!decorated && !braceForm) return new LineSpec(raw, null, false, null, null, null);

        List<SectionSpec> sections = null;
        // Tagged lines drop their tags and surrounding whitespace; untagged brace lines start from
        // the raw string.
        String text = decorated ? body : raw;
        if (braceForm) {
            sections = parseSections(body.substring(1, body.length() - 1));
            // If the sections fail to parse, sections stays null and the text is kept as is; an
            // untagged brace line then comes back undecorated.
            if (sections != null) text = "";
        }
        return new LineSpec(text, colour, clearColour, glow, manual, sections);
    }

    /**
     * Returns null on any malformed option so that parseLine falls back to plain text; "{}" yields
     * one empty section of width 1.
     */
    private static @Nullable List<SectionSpec> parseSections(String body) {
        // The -1 limit keeps trailing empty parts, so "a|" gives two sections, the second empty.
        String[] parts = body.split("\\|", -1);
        List<SectionSpec> sections = new ArrayList<>(parts.length);
        for (String part : parts) {
            String segment = part.strip();
            int chars = 0;
            boolean wide = false, right = false, gap = false, single = false;
            String cycle = "alphabet";
            // A section may begin with several bracket groups, each holding several options.
            while (segment.startsWith("[")) {
                int close = segment.indexOf(']');
                // One unclosed bracket in any section invalidates the whole brace body.
                if (close < 0) return null;
                String inner = segment.substring(1, close);
                // Options are separated by commas or whitespace; empty tokens left by leading
                // separators are skipped below.
                for (String part2 : inner.split("[,\\s]+")) {
                    String t = part2.strip().toLowerCase(Locale.ROOT);
                    if (t.isEmpty()) continue;
                    if (t.startsWith("w=")) {
                        try {
                            // A non-numeric width such as "w=x" rejects the body.
                            chars = Integer.parseInt(t.substring(2));
                        } catch (NumberFormatException ignored) {
                            return null;
                        }
                        // A width outside 1 to 128 rejects the body, so chars is never 0 after an
                        // explicit w=.
                        if (chars < 1 || chars > 128) return null;
                    }
                    else if (t.startsWith("cycle=")) {
                        String c = t.substring(6);
                        if (!CYCLES.contains(c)) return null;
                        cycle = c;
                    }
                    else if (t.equals("wide") || t.equals("宽")) wide = true;
                    else if (t.equals("right") || t.equals("右") || t.equals("靠右")) right = true;
                    else if (t.equals("gap") || t.equals("空")) gap = true;
                    else if (t.equals("single") || t.equals("单")) single = true;
                    else if (CYCLES.contains(t)) cycle = t;
                    else return null;
                }
                segment = segment.substring(close + 1).strip();
            }
            // Counting code points makes a surrogate pair one character.
            int codePoints = segment.codePointCount(0, segment.length());
            // chars is still 0 only when no w= was given; the width then follows the text, so
            // "ABC" gives 3 and "" gives 1.
            if (chars <= 0) chars = Math.max(1, codePoints);
            sections.add(new SectionSpec(chars, wide, right, gap, single, cycle, segment));
        }
        return List.copyOf(sections);
    }
}
