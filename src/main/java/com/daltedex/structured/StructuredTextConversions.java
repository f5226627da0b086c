/*
 * Converts loosely written number and clock text into structured number values, reporting every
 * failure as a StructuredResolution error rather than an exception. number and unitNumber first
 * offer the whole stripped text to StructuredValueCodec. If that fails, they pull out the first
 * numeric token, drop its grouping commas and, for unitNumber, apply a k/m/g/t power-of-ten
 * suffix. gameTime maps a 12- or 24-hour clock to a tick count, and containsCommaNumberToken tests
 * comma-bearing text on its own.
 */
package com.daltedex.structured;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Explicit, deterministic conversions for ordinary-calculation text.
 */
final class StructuredTextConversions {
    /**
     * Comma groups may be any width; the lookarounds keep a match from starting or ending inside a
     * longer digit run.
     */
    private static final Pattern COMMA_NUMBER = Pattern.compile(
            "(?<![0-9])[+-]?[0-9]+(?:,[0-9]+)+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?(?![0-9])");
    /**
     * Unlike COMMA_NUMBER, each group must have exactly three digits, and matches() makes this
     * cover the whole input.
     */
    private static final Pattern BARE_GROUPED_NUMBER = Pattern.compile(
            "[\\s]*[+-]?[0-9]+(?:,[0-9]{3})+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?[\\s]*");

    private StructuredTextConversions() {
    }

    /**
     * Only the first comma number counts, and a comma outside it gives false. Other surrounding
     * text gives true, and a lone number must use three-digit groups: "x 1,23" and "1,234" are
     * true, while "1,23" and "1,2 or 3,4" are false.
     */
    static boolean containsCommaNumberToken(String source) {
        Matcher matcher = COMMA_NUMBER.matcher(source);
        if (!matcher.find()) {
            return false;
        }
        int start = matcher.start();
        int end = matcher.end();
        for (int comma = source.indexOf(','); comma >= 0; comma = source.indexOf(',', comma + 1)) {
            if (comma < start || comma >= end) {
                return false;
            }
        }
        for (int index = 0; index < source.length(); ) {
            int codePoint = source.codePointAt(index);
            if ((index < start || index >= end) && !Character.isWhitespace(codePoint)) {
                return true;
            }
            index += Character.charCount(codePoint);
        }
        return BARE_GROUPED_NUMBER.matcher(source).matches();
    }

    static StructuredResolution number(String source, StructuredLimits limits) {
        return parseNumber(source, limits, false);
    }

    static StructuredResolution unitNumber(String source, StructuredLimits limits) {
        return parseNumber(source, limits, true);
    }

    private static StructuredResolution parseNumber(
            String source,
            StructuredLimits limits,
            boolean units
    ) {
        String text = source.strip();
        StructuredValueCodec.ParsedNumber exact = StructuredValueCodec.parseNumber(text, limits);
        if (exact.valid()) {
            return value(exact.value());
        }

        // The method returns on the first position where an optional sign precedes a digit, or a
        // dot and a digit, so later numbers are ignored.
        for (int cursor = 0; cursor < text.length(); cursor++) {
            int start = cursor;
            if (text.charAt(cursor) == '-' || text.charAt(cursor) == '+') {
                cursor++;
            }
            boolean startsNumber = cursor < text.length()
                    && (digit(text.charAt(cursor))
                    || (text.charAt(cursor) == '.' && cursor + 1 < text.length()
                    && digit(text.charAt(cursor + 1))));
            // Rewinding lets the loop step past a sign that led nowhere, so "-x5" yields 5, not
            // -5.
            if (!startsNumber) {
                cursor = start;
                continue;
            }
            while (cursor < text.length() && digit(text.charAt(cursor)))
                cursor++;
            // A comma joins only when a digit follows, and a group may have any width, so
            // "1,2,345" gives 12345 while "1, 2" stops at 1.
            while (cursor + 1 < text.length()
                    && text.charAt(cursor) == ',' && digit(text.charAt(cursor + 1))) {
                cursor += 2;
                while (cursor < text.length() && digit(text.charAt(cursor)))
                    cursor++;
            }
            if (cursor < text.length() && text.charAt(cursor) == '.') {
                int decimal = cursor++;
                while (cursor < text.length() && digit(text.charAt(cursor)))
                    cursor++;
                // A dot with no digits after it is left out, so "5." gives 5.
                if (cursor == decimal + 1)
                    cursor = decimal;
            }
            if (cursor < text.length()
                    && (text.charAt(cursor) == 'e' || text.charAt(cursor) == 'E')) {
                int exponent = cursor + 1;
                if (exponent < text.length()
                        && (text.charAt(exponent) == '+' || text.charAt(exponent) == '-')) {
                    exponent++;
                }
                // The exponent is taken only if a digit follows the e and optional sign, so "3em"
                // ends before the e.
                if (exponent < text.length() && digit(text.charAt(exponent))) {
                    cursor = exponent + 1;
                    while (cursor < text.length() && digit(text.charAt(cursor)))
                        cursor++;
                }
            }

            String token = text.substring(start, cursor);
            // "+.5" becomes "0.5" and "-.5" becomes "-0.5" before parsing.
            token = token.replace(",", "");
            if (token.charAt(0) == '+')
                token = token.substring(1);
            if (token.charAt(0) == '.')
                token = "0" + token;
            else if (token.startsWith("-.")) {
                token = "-0" + token.substring(1);
            }
            // The first non-space letter after the token picks the power case-insensitively: "2.5
            // k" and "2.5K" scale by 10^3, and "3 M" by 10^6.
            if (units) {
                int suffix = cursor;
                while (suffix < text.length() && Character.isWhitespace(text.charAt(suffix)))
                    suffix++;
                int power = suffix >= text.length() ? 0 : switch (Character.toLowerCase(
                        text.charAt(suffix))) {
                case 'k' -> 3;
                case 'm' -> 6;
                case 'g' -> 9;
                case 't' -> 12;
                default -> 0;
                };
                if (power != 0) {
                    StructuredValueCodec.ParsedNumber base = StructuredValueCodec
                            .parseNumber(token.startsWith("+") ? token.substring(1) : token,
                                    limits);
                    if (base.valid()) {
                        // The scaled value goes back through the codec as text, and an unparsable
                        // base leaves the token unscaled.
                        token = base.value().scaleByPowerOfTen(power).toEngineeringString();
                    }
                }
            }
            StructuredValueCodec.ParsedNumber parsed = StructuredValueCodec.parseNumber(token,
                    limits);
            return parsed.valid() ? value(parsed.value())
                    : StructuredResolution.error(
                    parsed.diagnostic() == StructuredDiagnostic.INVALID_JSON
                            ? StructuredDiagnostic.TYPE_MISMATCH
                            : parsed.diagnostic(),
                    parsed.detail());
        }
        return mismatch("number text contains no numeric token");
    }

    static StructuredResolution gameTime(String source, StructuredLimits limits) {
        String clock = source.strip();
        if (clock.length() > limits.maxNumberTokenUtf8Bytes()) {
            return StructuredResolution.error(StructuredDiagnostic.BUDGET_EXCEEDED,
                    "clock text exceeds the configured numeric token limit");
        }
        int halfDay = -1;
        // A trailing am or pm in any case sets the offset and is removed; halfDay -1 means 24-hour
        // input.
        if (clock.length() >= 2) {
            int suffix = clock.length() - 2;
            char first = Character.toLowerCase(clock.charAt(suffix));
            char second = Character.toLowerCase(clock.charAt(suffix + 1));
            if ((first == 'a' || first == 'p') && second == 'm') {
                halfDay = first == 'a' ? 0 : 12;
                clock = clock.substring(0, suffix).stripTrailing();
            }
        }

        int colon = clock.indexOf(':');
        // "7:05" and "19:05" pass, while "7:5" and "107:05" fail.
        if (colon < 1 || colon > 2 || clock.lastIndexOf(':') != colon
                || clock.length() != colon + 3) {
            return mismatch("game_time requires H:MM am/pm or HH:MM");
        }
        int hour = decimal(clock, 0, colon);
        int minute = decimal(clock, colon + 1, clock.length());
        // hour % 12 maps 12 am to 0 and 12 pm to 12, and also lets "0:30 pm" stand for 12:30.
        int maxHour = halfDay < 0 ? 23 : 12;
        if (hour < 0 || minute < 0 || minute > 59 || hour > maxHour) {
            return mismatch("game_time clock fields are out of range");
        }
        if (halfDay >= 0)
            hour = hour % 12 + halfDay;
        // Tick 0 is 06:00; each clock minute is 50/3 ticks, rounded to the nearest tick.
        int minutesSinceDayStart = Math.floorMod(hour * 60 + minute - 360, 24 * 60);
        // Adding 1 rounds to nearest: 06:01 gives 51/3 = 17, 07:00 gives 1000, and midnight, which
        // floorMod puts 1080 minutes on, gives 18000.
        int ticks = (minutesSinceDayStart * 50 + 1) / 3;
        return value(BigDecimal.valueOf(ticks));
    }

    private static int decimal(String source, int start, int end) {
        int result = 0;
        for (int index = start; index < end; index++) {
            char character = source.charAt(index);
            if (!digit(character)) {
                return -1;
            }
            result = result * 10 + character - '0';
        }
        return result;
    }

    private static boolean digit(char character) {
        return character >= '0' && character <= '9';
    }

    private static StructuredResolution value(BigDecimal number) {
        return StructuredResolution.value(new StructuredValue.NumberValue(number));
    }

    private static StructuredResolution mismatch(String detail) {
        return StructuredResolution.error(StructuredDiagnostic.TYPE_MISMATCH, detail);
    }
}
