/*
 * Parses, validates, caches and matches dot-separated frequency expressions. Text is run through
 * InputSymbols.toAscii and trimmed, checked for length, then parsed by parseExpression. That
 * method tries the local grammar first, where a "!" segment adds exclusions to the glob segment
 * before it, and falls back to the legacy grammar of detached ".!" exclusion paths. A successful
 * parse becomes a CompiledPath of CompiledSegments, each built from SegmentPattern tokens, and is
 * wrapped in a Compiled stored in a shared LRU cache keyed by the normalized text.
 * Compiled.matchesTransmitter walks a receiver's raw segments through a transmitter's path, where
 * "**" spans any number of segments, and then applies the transmitter's exclusion paths. Failures
 * are reported as short string codes, with an empty code meaning success, rather than as
 * exceptions.
 */
package com.daltedex.network;

import com.daltedex.data.InputSymbols;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/*
 * Parses dot-separated frequency expressions made of glob segments and '!' exclusions.
 */
public final class FrequencyExpression {
    /**
     * Limits positive segments only: in the local grammar, separate "!" segments are not counted,
     * while in the legacy grammar every segment of each path is counted.
     */
    public static final int MAX_SEGMENTS = 16;
    /**
     * Applied to each '!'-separated clause on its own and measured in UTF-16 chars, so a segment
     * that carries exclusions may be longer than this in total.
     */
    public static final int MAX_SEGMENT_LENGTH = 48;
    /**
     * Checked against the normalized, trimmed text, in chars.
     */
    public static final int MAX_LENGTH = 128;
    private static final int CACHE_SIZE = 4096;
    /**
     * The third constructor argument (true) puts the map in access order, so get moves an entry to
     * the end and removeEldestEntry drops the least recently used one. Because an access-ordered
     * get changes the map, every access must hold the lock. Collections.synchronizedMap locks on
     * the wrapper itself, so the explicit synchronized(CACHE) blocks share that same lock. Only
     * successful compilations are ever put here.
     */
    private static final Map<String, Compiled> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, Compiled>(256, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Compiled> eldest) {
                    // Runs after each insertion, so the map grows to 4097 for a moment and then
                    // goes back to 4096.
                    return size() > CACHE_SIZE;
                }
            });

    /**
     * Static utility; there are no instances.
     */
    private FrequencyExpression() {
    }

    /**
     * Every public entry point normalizes first, so "  a.b " and "a.b" validate, compile and cache
     * under the same key. String.trim removes leading and trailing characters at or below U+0020.
     */
    public static String normalize(String source) {
        return normalizeInputSymbols(source).trim();
    }

    /**
     * Maps input symbols to their ASCII forms.
     */
    public static String normalizeInputSymbols(String source) {
        return InputSymbols.toAscii(source);
    }

    /**
     * An empty expression counts as valid, with empty normalized text. The length is checked
     * before parsing so that overlong input is never scanned. Error codes are the ones the parser
     * produces, for example "invalid_exclusion" or "too_deep".
     */
    public static Validation validate(String source) {
        String normalized = normalize(source);
        if (normalized.isEmpty()) {
            return Validation.valid(normalized);
        }
        if (normalized.length() > MAX_LENGTH) {
            return Validation.invalid("too_long");
        }
        ParsedExpression parsed = parseExpression(normalized);
        return parsed.valid() ? Validation.valid(normalized) : Validation.invalid(parsed.error());
    }

    /**
     * Returns the positive glob path of the expression, or an empty string when it is
     * empty, too long or invalid.
     */
    public static String positivePath(String source) {
        // Example: "room.a*!ab" gives "room.a*", and the legacy form "a.**.!a.b" gives "a.**".
        // Exclusion clauses never appear in the result.
        String normalized = normalize(source);
        if (normalized.isEmpty() || normalized.length() > MAX_LENGTH) {
            return "";
        }
        ParsedExpression parsed = parseExpression(normalized);
        return parsed.valid() ? parsed.positive().source() : "";
    }

    /**
     * Empty input yields an inactive result whose error is empty, which tells "no expression"
     * apart from a real failure code. Invalid results are not cached, so every call with the same
     * bad text parses it again.
     */
    public static Compiled compile(String source) {
        String normalized = normalize(source);
        if (normalized.isEmpty()) {
            return Compiled.inactive(Validation.valid("").error());
        }
        if (normalized.length() > MAX_LENGTH) {
            return Compiled.inactive("too_long");
        }

        // Only the lookup runs under the lock and parsing runs outside it. Two threads compiling
        // the same new text may therefore both parse it, and the later put replaces the earlier,
        // equal result.
        synchronized (CACHE) {
            Compiled cached = CACHE.get(normalized);
            if (cached != null) {
                return cached;
            }
        }

        ParsedExpression parsed = parseExpression(normalized);
        if (!parsed.valid()) {
            return Compiled.inactive(parsed.error());
        }
        // Local-grammar results always carry an empty exclusion list, because their exclusions
        // live inside the segments. Only legacy results carry separate exclusion paths.
        Compiled compiled = new Compiled(
                normalized,
                parsed.positive().publicSegments(),
                true,
                "",
                parsed.positive(),
                parsed.exclusions()
        );

        synchronized (CACHE) {
            CACHE.put(normalized, compiled);
        }
        return compiled;
    }

    /**
     * True only when compile succeeds, no positive segment is a glob or "**", and the normalized
     * text equals the positive path, which rules out legacy exclusion paths. Examples: "a.b" gives
     * true, "a.*" gives false because it has a pattern, and "a.**.!a.b" gives false.
     */
    public static boolean isLiteralAddress(String source) {
        Compiled compiled = compile(source);
        return compiled.active()
                && !compiled.source().isEmpty()
                && !compiled.selectorHasPattern()
                && compiled.source().equals(compiled.primarySource());
    }

    /**
     * When the local parse fails and the legacy shape is not detected, the local error is
     * returned. When the legacy parse is tried, its result, valid or not, replaces the local one.
     */
    private static ParsedExpression parseExpression(String source) {
        // Example: in "a.**.!a.b" the local grammar rejects "!a" because it follows a "**"
        // segment, so the text goes to the legacy parser.
        ParsedExpression local = parseLocalExpression(source);
        if (local.valid()) {
            return local;
        }
        /*
         * Fall back to the legacy full-path grammar only when the local grammar fails and
         * the expression looks like a full path with detached ".!" exclusions.
         */
        return looksLikeLegacyFullPath(source) ? parseLegacyExpression(source) : local;
    }

    /**
     * Splits on dots outside brackets. Each piece is either a positive segment, which may hold
     * inline "!x" clauses, or a "!..." segment whose clauses merge into the exclusions of the
     * previous positive segment. Example: "room.a*.!ab!ac" gives the segments "room" and "a*",
     * with "a*" excluding the literals "ab" and "ac".
     */
    private static ParsedExpression parseLocalExpression(String source) {
        List<String> raw = splitPath(source);
        // splitPath always returns at least one piece, so this catches doubled, leading or
        // trailing dots. ".x" gives invalid_exclusion, while "a..b" and "a." give invalid_segment.
        if (raw.isEmpty() || raw.stream().anyMatch(String::isEmpty)) {
            return ParsedExpression.invalid(source.startsWith(".") ? "invalid_exclusion" : "invalid_segment");
        }

        ArrayList<Segment> publicSegments = new ArrayList<>();
        ArrayList<CompiledSegment> compiledSegments = new ArrayList<>();
        StringBuilder positive = new StringBuilder(source.length());
        for (String segment : raw) {
            /*
             * A segment starting with '!' adds exclusions to the preceding segment; it is
             * invalid before any positive segment.
             */
            if (segment.charAt(0) == '!') {
                // A bare "!" has no clause to parse.
                if (compiledSegments.isEmpty() || segment.length() == 1) {
                    return ParsedExpression.invalid("invalid_exclusion");
                }
                // These clauses never pass through parseSegment, so the String overload is where
                // their characters and lengths are checked.
                ParsedExclusions parsed = parseExclusionClauses(segment.substring(1));
                if (!parsed.valid()) {
                    return ParsedExpression.invalid(parsed.error());
                }
                int previous = compiledSegments.size() - 1;
                // This must be checked before the glob test below, because parseSegment also marks
                // "**" as glob and it would otherwise pass.
                if (compiledSegments.get(previous).globStar()) {
                    return ParsedExpression.invalid("invalid_exclusion");
                }
                // Exclusions only apply to a glob segment.
                if (!publicSegments.get(previous).glob()) {
                    return ParsedExpression.invalid("invalid_exclusion");
                }
                // CompiledSegment is immutable, so the list entry is replaced with a merged copy.
                // Consecutive "!" segments such as "a*.!b.!c" therefore build up on the same
                // positive segment.
                compiledSegments.set(previous, compiledSegments.get(previous)
                        .withExclusions(parsed.excludedLiterals(), parsed.excludedPatterns()));
                continue;
            }
            // The count is checked before parsing, so the seventeenth positive segment fails
            // whatever its content.
            if (publicSegments.size() >= MAX_SEGMENTS) {
                return ParsedExpression.invalid("too_deep");
            }
            ParsedSegment parsed = parseSegment(segment, true);
            if (!parsed.valid()) {
                return ParsedExpression.invalid(parsed.error());
            }
            // Only primary clauses are joined here, so the positive text never contains
            // exclusions.
            if (!positive.isEmpty()) {
                positive.append('.');
            }
            positive.append(parsed.positiveSource());
            publicSegments.add(new Segment(List.of(parsed.positiveSource()), parsed.glob()));
            compiledSegments.add(parsed.segment());
        }
        if (publicSegments.isEmpty()) {
            return ParsedExpression.invalid("invalid_exclusion");
        }
        CompiledPath path = new CompiledPath(positive.toString(), publicSegments, compiledSegments);
        return ParsedExpression.valid(path, List.of());
    }

    /**
     * Splits at each ".!" outside brackets. The first part is the positive path and may use inline
     * '!' exclusions. Each later part is a whole path to reject and may not use them. Example:
     * "a.**.!a.b.!a.c" gives the positive path "a.**" and the exclusion paths "a.b" and "a.c".
     */
    private static ParsedExpression parseLegacyExpression(String source) {
        List<String> parts = splitFullPathExclusions(source);
        // An empty part comes from a trailing ".!" or from back-to-back markers such as "a.!.!b".
        if (parts.isEmpty() || parts.stream().anyMatch(String::isEmpty)) {
            return ParsedExpression.invalid("invalid_exclusion");
        }
        ParsedPath positive = parsePath(parts.getFirst(), true);
        if (!positive.valid()) {
            return ParsedExpression.invalid(positive.error());
        }

        ArrayList<CompiledPath> exclusions = new ArrayList<>(Math.max(0, parts.size() - 1));
        for (int index = 1; index < parts.size(); index++) {
            ParsedPath parsed = parsePath(parts.get(index), false);
            if (!parsed.valid()) {
                return ParsedExpression.invalid(parsed.error());
            }
            exclusions.add(parsed.path());
        }
        return ParsedExpression.valid(positive.path(), exclusions);
    }

    /**
     * True when the segment before the first detached ".!" is "**". It is also true when that
     * segment is plain text and the first segment after the marker repeats the expression's first
     * segment, so the clause reads like a full path. Examples: "a.**.!a.b" is true because of
     * "**", "a.b.!a.c" is true because "a" equals "a", and "a.b.!c" and "a.*.!a.b" are false.
     */
    private static boolean looksLikeLegacyFullPath(String source) {
        int marker = findDetachedMarker(source, 0);
        if (marker < 0) {
            return false;
        }
        String prefix = source.substring(0, marker);
        List<String> prefixSegments = splitPath(prefix);
        // A marker at position 0 (".!x") leaves an empty prefix, which splitPath returns as [""],
        // and this check rejects it.
        if (prefixSegments.isEmpty() || prefixSegments.getLast().isEmpty()) {
            return false;
        }

        String previous = prefixSegments.getLast();
        // Skips the two marker characters ".!".
        int firstStart = marker + 2;
        int firstEnd = firstStart;
        boolean inCharacterClass = false;
        // Stops at the next '!' or '.' outside brackets, which isolates the first segment of the
        // first exclusion clause.
        while (firstEnd < source.length()) {
            char current = source.charAt(firstEnd);
            if (current == '[') {
                inCharacterClass = true;
            } else if (current == ']') {
                inCharacterClass = false;
            }
            if (!inCharacterClass && (current == '!' || current == '.')) {
                break;
            }
            firstEnd++;
        }
        String first = source.substring(firstStart, firstEnd);
        return "**".equals(previous)
                || (!isPatternSource(previous) && first.equals(prefixSegments.getFirst()));
    }

    /**
     * Looks for '*', '?' or '[' one code point at a time. Null or empty text is not a pattern.
     */
    private static boolean isPatternSource(String source) {
        if (source == null || source.isEmpty()) {
            return false;
        }
        for (int offset = 0; offset < source.length(); ) {
            int codePoint = source.codePointAt(offset);
            if (codePoint == '*' || codePoint == '?' || codePoint == '[') {
                return true;
            }
            offset += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Returns the index of the first '.' that is directly followed by '!' outside a bracket class,
     * or -1 if there is none. Bracket state is a single flag: any ']' closes it and any '['
     * reopens it, without nesting. The bound index + 1 < length means a final '.' can never be a
     * marker.
     */
    private static int findDetachedMarker(String source, int start) {
        boolean inCharacterClass = false;
        for (int index = Math.max(0, start); index + 1 < source.length(); index++) {
            char current = source.charAt(index);
            if (current == '[') {
                inCharacterClass = true;
            } else if (current == ']') {
                inCharacterClass = false;
            }
            if (!inCharacterClass && current == '.' && source.charAt(index + 1) == '!') {
                return index;
            }
        }
        return -1;
    }

    /**
     * The extra index++ together with the loop increment steps past the '!'. Example:
     * "a.b.!a.c.!a.d" gives ["a.b", "a.c", "a.d"]. At least one part is always returned.
     */
    private static List<String> splitFullPathExclusions(String source) {
        ArrayList<String> clauses = new ArrayList<>();
        int start = 0;
        boolean inCharacterClass = false;
        for (int index = 0; index < source.length(); index++) {
            char current = source.charAt(index);
            if (current == '[') {
                inCharacterClass = true;
            } else if (current == ']') {
                inCharacterClass = false;
            }
            if (!inCharacterClass && current == '.' && index + 1 < source.length() && source.charAt(index + 1) == '!') {
                clauses.add(source.substring(start, index));
                start = index + 2;
                index++;
            }
        }
        clauses.add(source.substring(start));
        return clauses;
    }

    /**
     * The depth is checked on the raw split before any segment is parsed. Unlike the local
     * grammar, a "!x" segment here goes to parseSegment and fails there, because its first clause
     * is empty.
     */
    private static ParsedPath parsePath(String source, boolean allowInternalExclusions) {
        List<String> raw = splitPath(source);
        if (raw.size() > MAX_SEGMENTS) {
            return ParsedPath.invalid("too_deep");
        }

        ArrayList<Segment> publicSegments = new ArrayList<>(raw.size());
        ArrayList<CompiledSegment> compiledSegments = new ArrayList<>(raw.size());
        StringBuilder positive = new StringBuilder(source.length());
        for (String segment : raw) {
            if (segment.isEmpty()) {
                return ParsedPath.invalid("invalid_segment");
            }
            ParsedSegment parsed = parseSegment(segment, allowInternalExclusions);
            if (!parsed.valid()) {
                return ParsedPath.invalid(parsed.error());
            }
            if (!positive.isEmpty()) {
                positive.append('.');
            }
            positive.append(parsed.positiveSource());
            publicSegments.add(new Segment(List.of(parsed.positiveSource()), parsed.glob()));
            compiledSegments.add(parsed.segment());
        }
        return ParsedPath.valid(new CompiledPath(positive.toString(), publicSegments, compiledSegments));
    }

    /**
     * A dot inside a bracket class does not split, so "x[.a].y" gives ["x[.a]", "y"]. Empty pieces
     * are kept so that callers can reject them.
     */
    private static List<String> splitPath(String source) {
        ArrayList<String> result = new ArrayList<>();
        int start = 0;
        boolean inCharacterClass = false;
        for (int index = 0; index < source.length(); index++) {
            char current = source.charAt(index);
            if (current == '[') {
                inCharacterClass = true;
            } else if (current == ']') {
                inCharacterClass = false;
            } else if (!inCharacterClass && current == '.') {
                result.add(source.substring(start, index));
                start = index + 1;
            }
        }
        result.add(source.substring(start));
        return result;
    }

    /**
     * Checks run in this order: characters of the whole segment, split on '!', empty clauses,
     * whether exclusions are allowed, per-clause length, globstar, primary pattern, whether the
     * primary is a glob, and then the exclusion clauses. Example: "a*!ab!a?" gives the primary
     * "a*", the excluded literal "ab" and the excluded pattern "a?".
     */
    private static ParsedSegment parseSegment(String source, boolean allowExclusions) {
        // Rejects '|', ISO control characters, whitespace, Unicode space separators, format
        // characters, and unpaired surrogates, which codePointAt returns as their own value.
        for (int offset = 0; offset < source.length(); ) {
            int codePoint = source.codePointAt(offset);
            int type = Character.getType(codePoint);
            if (codePoint == '|'
                    || Character.isISOControl(codePoint)
                    || Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)
                    || type == Character.FORMAT
                    || type == Character.SURROGATE) {
                return ParsedSegment.invalid("invalid_character");
            }
            offset += Character.charCount(codePoint);
        }
        List<String> clauses = splitInlineExclusions(source);
        // Empty clauses come from shapes such as "a!", "!a" and "a!!b".
        if (clauses.stream().anyMatch(String::isEmpty)) {
            return ParsedSegment.invalid("invalid_exclusion");
        }
        if (!allowExclusions && clauses.size() > 1) {
            return ParsedSegment.invalid("invalid_exclusion");
        }
        for (String rawClause : clauses) {
            // Each clause is limited separately, so "abc!def" passes when both parts are short
            // enough.
            if (rawClause.length() > MAX_SEGMENT_LENGTH) {
                return ParsedSegment.invalid("invalid_segment");
            }
        }

        String primary = clauses.getFirst();
        if (primary.equals("**")) {
            // A globstar segment cannot carry exclusions.
            if (clauses.size() != 1) {
                return ParsedSegment.invalid("invalid_exclusion");
            }
            return ParsedSegment.valid(primary, CompiledSegment.anyLayers(), true);
        }

        // A primary that contains "**" among other text, such as "a**", is rejected inside
        // parseLayerPattern.
        ParsedLayerPattern parsed = parseLayerPattern(primary);
        if (!parsed.valid()) {
            return ParsedSegment.invalid(parsed.error());
        }
        // Exclusions only apply to a glob pattern.
        if (clauses.size() > 1 && !parsed.glob()) {
            return ParsedSegment.invalid("invalid_exclusion");
        }

        // With a single clause, subList(1, 1) is empty, which parses as valid with no exclusions.
        ParsedExclusions parsedExclusions = parseExclusionClauses(clauses.subList(1, clauses.size()));
        if (!parsedExclusions.valid()) {
            return ParsedSegment.invalid(parsedExclusions.error());
        }

        return ParsedSegment.valid(
                primary,
                CompiledSegment.pattern(
                        parsed.pattern(),
                        parsedExclusions.excludedLiterals(),
                        parsedExclusions.excludedPatterns()
                ),
                parsed.glob()
        );
    }

    private static List<String> splitInlineExclusions(String source) {
        // Bang splitting for inline exclusions uses the same rules as "!" segments.
        return splitBangClauses(source);
    }

    /**
     * Split a ! exclusion list on top-level bangs while preserving literal bangs inside
     * [] character classes. Empty clauses remain present so callers can reject shapes
     * such as a!!b consistently instead of silently collapsing them.
     */
    private static List<String> splitBangClauses(String source) {
        // Example: "[!a]!b" gives ["[!a]", "b"], because the first '!' sits inside a class.
        ArrayList<String> result = new ArrayList<>();
        int start = 0;
        boolean inCharacterClass = false;
        for (int index = 0; index < source.length(); index++) {
            char current = source.charAt(index);
            if (current == '[') {
                inCharacterClass = true;
            } else if (current == ']') {
                inCharacterClass = false;
            } else if (!inCharacterClass && current == '!') {
                result.add(source.substring(start, index));
                start = index + 1;
            }
        }
        result.add(source.substring(start));
        return result;
    }

    /**
     * Used for local "!" segments after the leading '!' has been removed. Empty text here means
     * "!!" or "!" followed by nothing usable.
     */
    private static ParsedExclusions parseExclusionClauses(String source) {
        if (source == null || source.isEmpty()) {
            return ParsedExclusions.invalid("invalid_exclusion");
        }
        return parseExclusionClauses(splitBangClauses(source));
    }

    /**
     * Each clause becomes either an exact literal or a glob pattern. Duplicates collapse in the
     * sets, so "a*!b!b" stores "b" once. An empty list is valid and means no exclusions.
     */
    private static ParsedExclusions parseExclusionClauses(List<String> clauses) {
        if (clauses == null) {
            return ParsedExclusions.invalid("invalid_exclusion");
        }
        if (clauses.isEmpty()) {
            return ParsedExclusions.valid(Set.of(), List.of());
        }
        if (clauses.stream().anyMatch(String::isEmpty)) {
            return ParsedExclusions.invalid("invalid_exclusion");
        }

        Set<String> excludedLiterals = new LinkedHashSet<>();
        Set<SegmentPattern> excludedPatterns = new LinkedHashSet<>();
        for (String raw : clauses) {
            // parseSegment's character check does not cover local "!" segments, so it is repeated
            // here.
            if (raw.length() > MAX_SEGMENT_LENGTH || !validSegmentCharacters(raw)) {
                return ParsedExclusions.invalid(raw.length() > MAX_SEGMENT_LENGTH
                        ? "invalid_segment" : "invalid_character");
            }
            // This is checked before parseLayerPattern, which would otherwise report
            // invalid_globstar; here the code is invalid_exclusion instead.
            if (raw.equals("**")) {
                return ParsedExclusions.invalid("invalid_exclusion");
            }

            ParsedLayerPattern parsed = parseLayerPattern(raw);
            if (!parsed.valid()) {
                return ParsedExclusions.invalid(parsed.error());
            }
            if (parsed.glob()) {
                excludedPatterns.add(parsed.pattern());
            } else {
                excludedLiterals.add(raw);
            }
        }
        // Copying the LinkedHashSet into a list keeps patterns in first-seen order.
        return ParsedExclusions.valid(excludedLiterals, List.copyOf(excludedPatterns));
    }

    /**
     * Uses the same rejection rules as the character loop in parseSegment.
     */
    private static boolean validSegmentCharacters(String source) {
        for (int offset = 0; offset < source.length(); ) {
            int codePoint = source.codePointAt(offset);
            int type = Character.getType(codePoint);
            if (codePoint == '|'
                    || Character.isISOControl(codePoint)
                    || Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)
                    || type == Character.FORMAT
                    || type == Character.SURROGATE) {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * Tokenizes by code point. '?' matches one code point, '[' starts a class and moves the offset
     * past its ']', a stray ']' is an error, and everything else is a literal. glob becomes true
     * as soon as any wildcard or class appears.
     */
    private static ParsedLayerPattern parseLayerPattern(String source) {
        ArrayList<PatternToken> tokens = new ArrayList<>();
        boolean glob = false;
        int offset = 0;
        while (offset < source.length()) {
            int codePoint = source.codePointAt(offset);
            int next = offset + Character.charCount(codePoint);
            if (codePoint == '*') {
                // Two adjacent stars are not allowed inside a segment pattern: "a**" and "***"
                // fail, while "*a*" is accepted.
                if (next < source.length() && source.codePointAt(next) == '*') {
                    return ParsedLayerPattern.invalid("invalid_globstar");
                }
                tokens.add(PatternToken.star());
                glob = true;
            } else if (codePoint == '?') {
                tokens.add(PatternToken.any());
                glob = true;
            } else if (codePoint == '[') {
                ParsedClass parsedClass = parseCharacterClass(source, next);
                if (!parsedClass.valid()) {
                    return ParsedLayerPattern.invalid(parsedClass.error());
                }
                tokens.add(PatternToken.characterClass(parsedClass.ranges()));
                glob = true;
                next = parsedClass.nextOffset();
            } else if (codePoint == ']') {
                return ParsedLayerPattern.invalid("invalid_character_class");
            } else {
                tokens.add(PatternToken.literal(codePoint));
            }
            offset = next;
        }
        return ParsedLayerPattern.valid(new SegmentPattern(tokens), glob);
    }

    /**
     * start is the offset just after '['. The class ends at the first ']'. A nested '[', a missing
     * ']' or an empty "[]" is an error. Members are single code points or inclusive "x-y" ranges
     * compared by code point value, and there is no negation syntax, so a leading '!' or '^' is an
     * ordinary member. Example: "[a-cx]" gives the ranges a..c and x..x.
     */
    private static ParsedClass parseCharacterClass(String source, int start) {
        int end = -1;
        for (int offset = start; offset < source.length(); ) {
            int codePoint = source.codePointAt(offset);
            if (codePoint == '[') {
                return ParsedClass.invalid("invalid_character_class");
            }
            if (codePoint == ']') {
                end = offset;
                break;
            }
            offset += Character.charCount(codePoint);
        }
        if (end < 0 || end == start) {
            return ParsedClass.invalid("invalid_character_class");
        }

        int[] points = source.substring(start, end).codePoints().toArray();
        ArrayList<CodePointRange> ranges = new ArrayList<>();
        for (int index = 0; index < points.length; ) {
            int first = points[index];
            // A '-' cannot start a member, so "[-a]" fails.
            if (first == '-' || first == '[' || first == ']') {
                return ParsedClass.invalid(first == '-'
                        ? "invalid_character_range" : "invalid_character_class");
            }
            if (index + 1 < points.length && points[index + 1] == '-') {
                // A range with no upper end fails, for example "[a-]". "[a-b-c]" also fails,
                // because after a..b the next member starts with '-'.
                if (index + 2 >= points.length) {
                    return ParsedClass.invalid("invalid_character_range");
                }
                int last = points[index + 2];
                // A reversed range such as "[z-a]" fails because first > last.
                if (last == '-' || last == '[' || last == ']' || first > last) {
                    return ParsedClass.invalid("invalid_character_range");
                }
                ranges.add(new CodePointRange(first, last));
                index += 3;
            } else {
                ranges.add(new CodePointRange(first, first));
                index++;
            }
        }
        // The next offset points just past the closing ']'.
        return ParsedClass.valid(ranges, end + Character.charCount(source.codePointAt(end)));
    }

    /**
     * When valid, error is empty. When invalid, normalized is empty.
     */
    public record Validation(boolean valid, String normalized, String error) {
        static Validation valid(String normalized) {
            return new Validation(true, normalized, "");
        }

        static Validation invalid(String error) {
            return new Validation(false, "", error);
        }
    }

    /**
     * An immutable compile result. segments is the public view. positive and exclusions drive
     * matching. An inactive instance carries the failure code and matches nothing.
     */
    public static final class Compiled {
        private final String source;
        private final List<Segment> segments;
        private final boolean active;
        private final String error;
        private final CompiledPath positive;
        private final List<CompiledPath> exclusions;

        /**
         * Builds the matching path from the given segments and uses no exclusion paths. If any
         * segment fails to parse, positive is empty and matchesTransmitter returns false even when
         * active is true.
         */
        public Compiled(String source, List<Segment> segments, boolean active, String error) {
            this(source, segments, active, error, compilePublicPath(segments), List.of());
        }

        private Compiled(
                String source,
                List<Segment> segments,
                boolean active,
                String error,
                CompiledPath positive,
                List<CompiledPath> exclusions
        ) {
            // Nulls become empty values. List.copyOf throws NullPointerException if a list holds
            // null elements.
            this.source = source == null ? "" : source;
            this.segments = List.copyOf(segments == null ? List.of() : segments);
            this.active = active;
            this.error = error == null ? "" : error;
            this.positive = positive == null ? CompiledPath.empty() : positive;
            this.exclusions = List.copyOf(exclusions == null ? List.of() : exclusions);
        }

        private static Compiled inactive(String error) {
            // An inactive result has no segments and an empty path, so previewNodes is empty and
            // matchesTransmitter returns false.
            return new Compiled("", List.of(), false, error, CompiledPath.empty(), List.of());
        }

        public String source() {
            return source;
        }

        public List<Segment> segments() {
            return segments;
        }

        public boolean active() {
            return active;
        }

        public String error() {
            return error;
        }

        /**
         * For parsed expressions this is the normalized text with every exclusion clause removed.
         */
        public String primarySource() {
            return positive.source();
        }

        /**
         * True when any positive segment is a glob, and "**" counts as one.
         */
        public boolean selectorHasPattern() {
            return positive.patterned();
        }

        /**
         * Out-of-range indexes give false instead of throwing.
         */
        public boolean selectorSegmentIsGlobStar(int index) {
            return index >= 0
                    && index < positive.compiledSegments().size()
                    && positive.compiledSegments().get(index).globStar();
        }

        /**
         * A "**" segment never matches a single segment here, while that segment's exclusions do
         * apply. Example: for the selector "room.*!lobby", index 1 accepts "kitchen" and rejects
         * "lobby".
         */
        public boolean selectorSegmentMatches(int index, String receiverSegment) {
            if (index < 0
                    || index >= positive.compiledSegments().size()
                    || receiverSegment == null) {
                return false;
            }
            CompiledSegment selector = positive.compiledSegments().get(index);
            return !selector.globStar() && selector.matches(receiverSegment);
        }

        /**
         * Matches this receiver against the transmitter's selector without accepting
         * receiver segments beyond the selector.
         */
        public boolean matchesTransmitter(Compiled transmitter) {
            return matchesTransmitter(transmitter, false);
        }

        /**
         * Matches this receiver against the transmitter's selector. When
         * {@code receiverCrossLayer} is set, receiver segments beyond the selector are
         * accepted. A receiver matched by any of the transmitter's exclusion paths is rejected.
         */
        public boolean matchesTransmitter(Compiled transmitter, boolean receiverCrossLayer) {
            // The receiver side uses this object's raw segment texts as written, so any glob
            // characters in them are compared as ordinary text. The receiver's own exclusions play
            // no part. Example: with the transmitter "room.*!lobby", the receiver "room.kitchen"
            // matches, "room.lobby" does not, and "room.kitchen.sink" matches only when
            // receiverCrossLayer is set.
            if (!active
                    || transmitter == null
                    || !transmitter.active
                    || !transmitter.positive.matches(positive.rawSegments(), receiverCrossLayer)) {
                return false;
            }
            // Exclusion paths exist only for legacy expressions and are matched without suffixes.
            // With the transmitter "a.**.!a.b", the receiver "a.b" is rejected, while "a.b.c"
            // still matches.
            for (CompiledPath exclusion : transmitter.exclusions) {
                if (exclusion.matches(positive.rawSegments(), false)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Builds cumulative dotted prefixes from the public segments. For example, [a, b*, c]
         * gives "a", "a.b*" and "a.b*.c".
         */
        public List<String> previewNodes() {
            if (!active) {
                return List.of();
            }
            ArrayList<String> nodes = new ArrayList<>(segments.size());
            StringBuilder prefix = new StringBuilder();
            for (Segment segment : segments) {
                if (!prefix.isEmpty()) {
                    prefix.append('.');
                }
                prefix.append(segment.aliases().getFirst());
                nodes.add(prefix.toString());
            }
            return List.copyOf(nodes);
        }

        @Override
        public boolean equals(Object other) {
            // Only source, segments, active and error take part in equality and in hashCode.
            // positive and exclusions are left out.
            return this == other
                    || other instanceof Compiled c
                    && active == c.active
                    && source.equals(c.source)
                    && segments.equals(c.segments)
                    && error.equals(c.error);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, segments, active, error);
        }

        @Override
        public String toString() {
            return "Compiled[source=" + source + ", segments=" + segments + ", active=" + active + ", error=" + error + "]";
        }
    }

    /**
     * A frequency segment holds exactly one matchable value.
     */
    public record Segment(List<String> aliases, boolean glob) {
        /**
         * The aliases list is copied before its size is checked. List.copyOf throws
         * NullPointerException for a null list or a null alias.
         */
        public Segment {
            aliases = List.copyOf(aliases);
            if (aliases.size() != 1) {
                throw new IllegalArgumentException("A frequency segment must contain exactly one value");
            }
        }
    }

    /**
     * Parses each alias again as one whole segment with inline exclusions allowed. It does not
     * split on dots, so an alias containing '.' becomes a single segment with a literal dot. A
     * null segment or an alias that fails to parse returns an empty path rather than a partial
     * one.
     */
    private static CompiledPath compilePublicPath(List<Segment> safeSegments) {
        if (safeSegments == null || safeSegments.isEmpty()) {
            return CompiledPath.empty();
        }

        ArrayList<Segment> publicSegments = new ArrayList<>(safeSegments.size());
        ArrayList<CompiledSegment> compiledSegments = new ArrayList<>(safeSegments.size());
        StringBuilder source = new StringBuilder();
        for (Segment public_ : safeSegments) {
            if (public_ == null || public_.aliases().size() != 1) {
                return CompiledPath.empty();
            }
            String raw = public_.aliases().getFirst();
            ParsedSegment parsed = parseSegment(raw, true);
            if (!parsed.valid()) {
                return CompiledPath.empty();
            }
            if (!source.isEmpty()) {
                source.append('.');
            }
            source.append(parsed.positiveSource());
            publicSegments.add(new Segment(List.of(parsed.positiveSource()), parsed.glob()));
            compiledSegments.add(parsed.segment());
        }
        return new CompiledPath(source.toString(), publicSegments, compiledSegments);
    }

    /**
     * source is the dotted positive text. publicSegments and compiledSegments line up by index.
     * rawSegments holds the primary text of each segment, which is what other paths are matched
     * against. patterned is true if any segment is a glob.
     */
    private record CompiledPath(
            String source,
            List<Segment> publicSegments,
            List<CompiledSegment> compiledSegments,
            List<String> rawSegments,
            boolean patterned
    ) {
        /**
         * rawSegments and patterned are derived from the public segments. "**" makes the path
         * patterned, because parseSegment marks it as glob.
         */
        private CompiledPath(String source, List<Segment> publicSegments, List<CompiledSegment> compiledSegments) {
            this(source,
                    List.copyOf(publicSegments),
                    List.copyOf(compiledSegments),
                    publicSegments.stream().map(segment -> segment.aliases().getFirst()).toList(),
                    publicSegments.stream().anyMatch(Segment::glob));
        }

        private static CompiledPath empty() {
            return new CompiledPath("", List.of(), List.of(), List.of(), false);
        }

        /**
         * sender is another path's rawSegments. An empty path or an empty sender never matches.
         * When receiverSuffixAllowed is set, sender segments left over after the whole path has
         * matched are accepted.
         */
        private boolean matches(List<String> sender, boolean receiverSuffixAllowed) {
            if (compiledSegments.isEmpty() || sender.isEmpty()) {
                return false;
            }
            // Literal segments can never carry exclusions, because parseSegment rejects exclusions
            // on them, so plain string comparison is enough here. Example: [a, b] against [a, b,
            // c] is false without the suffix flag and true with it.
            if (!patterned) {
                if (!receiverSuffixAllowed) {
                    return rawSegments.equals(sender);
                }
                if (rawSegments.size() > sender.size()) {
                    return false;
                }
                for (int index = 0; index < rawSegments.size(); index++) {
                    if (!rawSegments.get(index).equals(sender.get(index))) {
                        return false;
                    }
                }
                return true;
            }

            // star holds the index of the last "**" seen, and senderAtStar holds the sender
            // position from which that globstar currently starts absorbing segments.
            int pattern = 0;
            int sub = 0;
            int star = -1;
            int senderAtStar = -1;
            while (sub < sender.size()) {
                // The path is used up but sender segments remain. The code either accepts them as
                // a suffix or goes back to the last globstar and lets it absorb one more segment.
                if (pattern == compiledSegments.size()) {
                    if (receiverSuffixAllowed) {
                        return true;
                    }
                    if (star < 0 || senderAtStar >= sender.size()) {
                        return false;
                    }
                    pattern = star + 1;
                    sub = ++senderAtStar;
                    continue;
                }

                if (pattern < compiledSegments.size()
                        && !compiledSegments.get(pattern).globStar()
                        && compiledSegments.get(pattern).matches(sender.get(sub))) {
                    pattern++;
                    sub++;
                } else if (pattern < compiledSegments.size() && compiledSegments.get(pattern).globStar()) {
                    // A globstar first tries absorbing zero segments.
                    star = pattern++;
                    senderAtStar = sub;
                } else if (star >= 0 && senderAtStar < sender.size()) {
                    pattern = star + 1;
                    sub = ++senderAtStar;
                } else {
                    return false;
                }
            }
            // Trailing globstars may match nothing, so [a, **] matches [a].
            while (pattern < compiledSegments.size() && compiledSegments.get(pattern).globStar()) {
                pattern++;
            }
            return pattern == compiledSegments.size();
        }
    }

    /**
     * Either a globstar, with a null pattern, or a single-segment pattern with its excluded
     * literals and patterns.
     */
    private record CompiledSegment(
            boolean globStar,
            SegmentPattern pattern,
            Set<String> excludedLiterals,
            List<SegmentPattern> excludedPatterns
    ) {
        private CompiledSegment {
            // The copies make the record immutable. Set.copyOf does not keep insertion order.
            excludedLiterals = excludedLiterals == null ? Set.of() : Set.copyOf(excludedLiterals);
            excludedPatterns = excludedPatterns == null ? List.of() : List.copyOf(excludedPatterns);
        }

        private static CompiledSegment anyLayers() {
            return new CompiledSegment(true, null, Set.of(), List.of());
        }

        private static CompiledSegment pattern(
                SegmentPattern pattern,
                Set<String> literals,
                List<SegmentPattern> patterns
        ) {
            return new CompiledSegment(false, pattern, literals, patterns);
        }

        /**
         * Returns a new segment whose exclusions are the union of the old and new ones, with
         * duplicates collapsed.
         */
        private CompiledSegment withExclusions(Set<String> literals, List<SegmentPattern> patterns) {
            LinkedHashSet<String> mergedLiterals = new LinkedHashSet<>(this.excludedLiterals);
            if (literals != null) {
                mergedLiterals.addAll(literals);
            }
            LinkedHashSet<SegmentPattern> mergedPatterns = new LinkedHashSet<>(this.excludedPatterns);
            if (patterns != null) {
                mergedPatterns.addAll(patterns);
            }
            return new CompiledSegment(
                    this.globStar,
                    this.pattern,
                    mergedLiterals,
                    List.copyOf(mergedPatterns)
            );
        }

        /**
         * A value is refused if it is null, if the primary pattern fails to match (except for a
         * globstar), if it equals an excluded literal exactly, or if any excluded pattern matches
         * it.
         */
        private boolean allowsLayer(String value) {
            if (value == null) {
                return false;
            }
            if (!globStar && (pattern == null || !pattern.matches(value))) {
                return false;
            }
            if (excludedLiterals.contains(value)) {
                return false;
            }
            for (SegmentPattern excludedPattern : excludedPatterns) {
                if (excludedPattern.matches(value)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A globstar always returns false here, because CompiledPath handles "**" itself.
         */
        private boolean matches(String value) {
            return !globStar && allowsLayer(value);
        }
    }

    /**
     * A glob over the code points of one segment.
     */
    private record SegmentPattern(List<PatternToken> tokens) {
        private SegmentPattern {
            tokens = List.copyOf(tokens);
        }

        /**
         * Uses the same backtracking as CompiledPath, with code points in place of segments.
         * Example: "a*c" against "abbc": the star absorbs "b" and then "bb" until "c" lines up at
         * the end, so the result is true.
         */
        private boolean matches(String value) {
            int pattern = 0;
            int sub = 0;
            int star = -1;
            int starValue = -1;
            while (sub < value.length()) {
                int codePoint = value.codePointAt(sub);
                if (pattern < tokens.size() && tokens.get(pattern).kind() != TokenKind.STAR
                        && tokens.get(pattern).matches(codePoint)) {
                    pattern++;
                    sub += Character.charCount(codePoint);
                } else if (pattern < tokens.size() && tokens.get(pattern).kind() == TokenKind.STAR) {
                    star = pattern++;
                    starValue = sub;
                } else if (star >= 0 && starValue < value.length()) {
                    int consumed = value.codePointAt(starValue);
                    starValue += Character.charCount(consumed);
                    sub = starValue;
                    pattern = star + 1;
                } else {
                    return false;
                }
            }
            // Trailing stars match empty text, so "*" matches "" and "a*" matches "a".
            while (pattern < tokens.size() && tokens.get(pattern).kind() == TokenKind.STAR) {
                pattern++;
            }
            return pattern == tokens.size();
        }
    }

    private enum TokenKind { LITERAL, ANY, STAR, CHARACTER_CLASS }

    /**
     * literal is used only for LITERAL tokens and ranges only for CHARACTER_CLASS tokens; the
     * other fields are 0 or empty.
     */
    private record PatternToken(TokenKind kind, int literal, List<CodePointRange> ranges) {
        private PatternToken {
            ranges = ranges == null ? List.of() : List.copyOf(ranges);
        }

        private static PatternToken literal(int literal) {
            return new PatternToken(TokenKind.LITERAL, literal, List.of());
        }

        private static PatternToken any() {
            return new PatternToken(TokenKind.ANY, 0, List.of());
        }

        private static PatternToken star() {
            return new PatternToken(TokenKind.STAR, 0, List.of());
        }

        private static PatternToken characterClass(List<CodePointRange> ranges) {
            return new PatternToken(TokenKind.CHARACTER_CLASS, 0, ranges);
        }

        /**
         * STAR gives false because SegmentPattern deals with stars before calling this.
         */
        private boolean matches(int codePoint) {
            return switch (kind) {
                case LITERAL -> literal == codePoint;
                case ANY -> true;
                case STAR -> false;
                case CHARACTER_CLASS -> matchesCharacterClass(codePoint);
            };
        }

        /**
         * A code point belongs to the class if it lies in any of the ranges.
         */
        private boolean matchesCharacterClass(int codePoint) {
            for (CodePointRange range : ranges) {
                if (range.contains(codePoint)) {
                    return true;
                }
            }
            return false;
        }
    }

    private record CodePointRange(int first, int last) {
        /**
         * Both ends of the range are inclusive.
         */
        private boolean contains(int codePoint) {
            return codePoint >= first && codePoint <= last;
        }
    }

    /**
     * valid() is true exactly when error is empty. positive is null for invalid results, so
     * callers check valid() before reading it.
     */
    private record ParsedExpression(CompiledPath positive, List<CompiledPath> exclusions, String error) {
        private static ParsedExpression valid(CompiledPath positive, List<CompiledPath> exclusions) {
            return new ParsedExpression(positive, List.copyOf(exclusions), "");
        }

        private static ParsedExpression invalid(String error) {
            return new ParsedExpression(null, List.of(), error);
        }

        private boolean valid() {
            return error.isEmpty();
        }
    }

    private record ParsedPath(CompiledPath path, String error) {
        private static ParsedPath valid(CompiledPath path) { return new ParsedPath(path, ""); }
        private static ParsedPath invalid(String error) { return new ParsedPath(null, error); }
        private boolean valid() { return error.isEmpty(); }
    }

    /**
     * positiveSource is the primary clause with its exclusion clauses removed.
     */
    private record ParsedSegment(String positiveSource, CompiledSegment segment, boolean glob, String error) {
        private static ParsedSegment valid(String positiveSource, CompiledSegment segment, boolean glob) {
            return new ParsedSegment(positiveSource, segment, glob, "");
        }

        private static ParsedSegment invalid(String error) {
            return new ParsedSegment("", null, false, error);
        }

        private boolean valid() { return error.isEmpty(); }
    }

    private record ParsedExclusions(
            Set<String> excludedLiterals,
            List<SegmentPattern> excludedPatterns,
            String error
    ) {
        /**
         * A null error becomes empty, so valid() never dereferences null.
         */
        private ParsedExclusions {
            excludedLiterals = excludedLiterals == null ? Set.of() : Set.copyOf(excludedLiterals);
            excludedPatterns = excludedPatterns == null ? List.of() : List.copyOf(excludedPatterns);
            error = error == null ? "" : error;
        }

        private static ParsedExclusions valid(Set<String> literals, List<SegmentPattern> patterns) {
            return new ParsedExclusions(literals, patterns, "");
        }

        private static ParsedExclusions invalid(String error) {
            return new ParsedExclusions(Set.of(), List.of(), error);
        }

        private boolean valid() { return error.isEmpty(); }
    }

    private record ParsedLayerPattern(SegmentPattern pattern, boolean glob, String error) {
        private static ParsedLayerPattern valid(SegmentPattern pattern, boolean glob) {
            return new ParsedLayerPattern(pattern, glob, "");
        }

        private static ParsedLayerPattern invalid(String error) {
            return new ParsedLayerPattern(null, false, error);
        }

        private boolean valid() { return error.isEmpty(); }
    }

    /**
     * nextOffset is -1 when the class is invalid.
     */
    private record ParsedClass(List<CodePointRange> ranges, int nextOffset, String error) {
        private static ParsedClass valid(List<CodePointRange> ranges, int nextOffset) {
            return new ParsedClass(List.copyOf(ranges), nextOffset, "");
        }

        private static ParsedClass invalid(String error) {
            return new ParsedClass(List.of(), -1, error);
        }

        private boolean valid() { return error.isEmpty(); }
    }
}
