/*
 * Tests the text form of channel values. Format followed by parse must give back the same value,
 * and bare text is classed as a list of reals, a boolean or text. Malformed input is rejected, as
 * is text longer than the configured channel limit. The limit is process-wide state, so it is
 * reset after every test.
 */
package com.daltedex.bridge.model;

import com.daltedex.api.channel.ChannelTextLimits;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UnifiedChannelValueInputTest {
    /**
     * ChannelTextLimits is static configuration shared by every test, so without this reset the
     * limit of 4 set below would leak into later tests.
     */
    @AfterEach
    void restoreLimit() {
        ChannelTextLimits.configure(ChannelTextLimits.DEFAULT_CODE_POINTS);
    }

    @Test
    void formattedValuesParseBackToTheSameValue() {
        // Several texts look like other kinds ("TRUE", "12"), are empty or padded, or hold quotes,
        // a backslash and a newline. Parse alone would read these as booleans, reals or trimmed
        // text, so format has to write them in a form that parse reads back as the same text.
        List<InformationValue> values = List.of(
                new InformationValue.RealValue(List.of(1.5, -2.0, 0.001)),
                new InformationValue.BooleanValue(true),
                new InformationValue.TextValue("hello world"),
                new InformationValue.TextValue("TRUE"),
                new InformationValue.TextValue("12"),
                new InformationValue.TextValue(""),
                new InformationValue.TextValue("  padded "),
                new InformationValue.TextValue("\"quoted\" \\ and\nnewline"));
        for (InformationValue value : values) {
            assertEquals(value, UnifiedChannelValueInput.parse(UnifiedChannelValueInput.format(value)).value(),
                    () -> "round trip of " + value);
        }
    }

    @Test
    void blankTextIsNoValue() {
        // Whitespace-only input counts as absent, and an absent value formats to the empty string.
        assertFalse(UnifiedChannelValueInput.parse("  ").present());
        assertEquals("", UnifiedChannelValueInput.format(Optional.empty()));
    }

    @Test
    void typedTextIsClassifiedByItsForm() {
        // Comma-separated numbers, with spaces allowed after a comma, become one RealValue holding
        // every entry in order.
        assertEquals(new InformationValue.RealValue(List.of(3.0, 4.25)), UnifiedChannelValueInput.parse("3, 4.25").value());
        // Boolean words are recognised regardless of case, so "False" reads as false.
        assertEquals(new InformationValue.BooleanValue(false), UnifiedChannelValueInput.parse("False").value());
        assertEquals(new InformationValue.TextValue("Gate open"), UnifiedChannelValueInput.parse(" Gate open ").value());
    }

    @Test
    void malformedTextIsRejected() {
        // In order, these are an unclosed quote, text after the closing quote, an unknown
        // backslash escape, an empty element between commas, and a number followed by words.
        for (String bad : List.of("\"open", "\"a\" b", "\"bad \\q escape\"", "1,,2", "3 apples")) {
            assertThrows(IllegalArgumentException.class, () -> UnifiedChannelValueInput.parse(bad), bad);
        }
    }

    @Test
    void textOverTheChannelLimitIsRejected() {
        ChannelTextLimits.configure(4);
        // "four" is exactly four code points and passes, while the quoted five-letter text is over
        // the limit.
        assertEquals(new InformationValue.TextValue("four"), UnifiedChannelValueInput.parse("four").value());
        assertThrows(IllegalArgumentException.class, () -> UnifiedChannelValueInput.parse("\"fives\""));
    }
}
