package com.daltedex.bridge.model;

import com.daltedex.api.channel.ChannelTextLimits;

import java.util.Locale;
import java.util.Optional;

/**
 * The one editor text form of a channel value, shared by the bridge screen, direct edit, presets,
 * mailbox previews and the portable map terminal.
 *
 * <p>Blank text means no value. {@code true} or {@code false} (any case) is a BOOLEAN. Text that
 * starts like a number ({@code 0-9 + - .}) must be a REAL list such as {@code 1.5, -2}; malformed
 * numbers are rejected, not taken as text. Text in double quotes is a TEXT literal with JSON-style
 * escapes, and any other text is taken as TEXT as written (without surrounding whitespace).
 */
public final class UnifiedChannelValueInput {
    /**
     * One shared result for blank and null input.
     */
    private static final Parsed ABSENT = new Parsed(false, null);

    private UnifiedChannelValueInput() {
    }

    /** A parse result: value is null exactly when no value is present. */
    public record Parsed(boolean present, InformationValue value) {
        public Parsed {
            // Present with null and absent with a value are both rejected, so optional() is empty
            // exactly when present is false.
            if (present != (value != null)) {
                throw new IllegalArgumentException("A present channel value needs a value, an absent one none");
            }
        }

        public Optional<InformationValue> optional() {
            return Optional.ofNullable(value);
        }
    }

    /** Throws IllegalArgumentException for malformed text, a bad number or text over the limit. */
    public static Parsed parse(String source) {
        // Null reads as blank. strip also drops Unicode whitespace, which trim leaves.
        String text = source == null ? "" : source.strip();
        if (text.isEmpty()) return ABSENT;
        // Quotes are checked first, so "\"true\"" and "\"12\"" stay TEXT.
        if (text.charAt(0) == '"') return present(text(unquote(text)));
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.equals("true") || lower.equals("false")) {
            // Case is ignored: "TRUE" gives true.
            return present(new InformationValue.BooleanValue(lower.equals("true")));
        }
        char first = text.charAt(0);
        // A leading sign or dot commits to REAL, so "-abc" throws instead of becoming TEXT.
        if (first >= '0' && first <= '9' || first == '+' || first == '-' || first == '.') {
            return present(InformationValue.RealValue.parseText(text));
        }
        // Bare text is held to the same length limit as quoted text.
        return present(text(text));
    }

    public static String format(Optional<InformationValue> value) {
        // A null Optional formats like an empty one, as "".
        return format(value == null ? null : value.orElse(null));
    }

    /**
     * Gives text that parse reads back as the same value. TEXT stays bare when that already reads
     * back to it, else it is quoted. The read-only COORDINATE and PLAYER kinds, which no input can
     * write, give their display text.
     */
    public static String format(InformationValue value) {
        return switch (value) {
            case null -> "";
            case InformationValue.RealValue real -> real.asDisplayText();
            case InformationValue.BooleanValue bool -> Boolean.toString(bool.value());
            // Text stays bare only when parsing it gives the same TEXT back. "hello" stays bare,
            // while "true", "12" and " x" are quoted.
            case InformationValue.TextValue text -> bareReadsBack(text) ? text.value() : quote(text.value());
            // Display text only: parse reads this back as TEXT, not as a coordinate.
            case InformationValue.CoordinateValue coordinate -> coordinate.dimension()
                    + "\n" + coordinate.x() + ", " + coordinate.y() + ", " + coordinate.z();
            case InformationValue.PlayerValue player -> player.cachedName();
        };
    }

    private static boolean bareReadsBack(InformationValue.TextValue text) {
        try {
            // A throw, for a bad number or text over the limit, also means the bare text does not
            // read back.
            return text.equals(parse(text.value()).value());
        } catch (IllegalArgumentException notBare) {
            return false;
        }
    }

    private static Parsed present(InformationValue value) {
        return new Parsed(true, value);
    }

    private static InformationValue.TextValue text(String value) {
        if (!ChannelTextLimits.accepts(value)) {
            // The limit is counted in code points, not chars.
            throw new IllegalArgumentException("Channel text exceeds " + ChannelTextLimits.maximumCodePoints()
                    + " code points");
        }
        return new InformationValue.TextValue(value);
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Only these five are escaped. Other characters, control ones included, go out as they
            // are, and unquote takes them back unchanged.
            switch (character) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(character);
            }
        }
        return out.append('"').toString();
    }

    /** Decodes a quoted literal; the closing quote must end the text. */
    private static String unquote(String quoted) {
        StringBuilder out = new StringBuilder(quoted.length());
        int index = 1;
        while (index < quoted.length()) {
            char character = quoted.charAt(index++);
            if (character == '"') {
                // For example, "\"a\" b" fails here.
                if (index != quoted.length()) {
                    throw new IllegalArgumentException("Text after the closing quote of a channel value");
                }
                return out.toString();
            }
            if (character != '\\') {
                out.append(character);
                continue;
            }
            // A backslash as the last character ends in the unterminated-quote error below.
            if (index >= quoted.length()) break;
            char escape = quoted.charAt(index++);
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (index + 4 > quoted.length()) {
                        throw new IllegalArgumentException("Incomplete unicode escape in a channel value");
                    }
                    int code = 0;
                    for (int end = index + 4; index < end; index++) {
                        int digit = Character.digit(quoted.charAt(index), 16);
                        if (digit < 0) throw new IllegalArgumentException("Invalid unicode escape in a channel value");
                        code = code * 16 + digit;
                    }
                    // Four hex digits fit in one char. Surrogate halves are appended one at a
                    // time, so a pair takes two escapes.
                    out.append((char) code);
                }
                default -> throw new IllegalArgumentException("Unknown escape \\" + escape + " in a channel value");
            }
        }
        throw new IllegalArgumentException("Unterminated quote in a channel value");
    }
}
