/*
 * Turns a structured-language diagnostic into a translated message. If the detail text names a
 * character offset, a line and column position is appended, computed by walking the source text.
 */
package com.daltedex.client.screen;

import com.daltedex.structured.StructuredDiagnostic;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Converts structured-language diagnostics into translated messages, adding line and column
 * when the detail names a character offset.
 */
public final class StructuredRuleFeedback {
    private static final Pattern POSITION = Pattern.compile(" at character (\\d+)");

    private StructuredRuleFeedback() {
    }

    /** Returns an empty component when the language has no diagnostic to present. */
    public static Component message(String source, StructuredDiagnostic diagnostic, String detail) {
        // Both null and NONE produce an empty component, so callers can always append the result.
        if (diagnostic == null || diagnostic == StructuredDiagnostic.NONE) {
            return Component.empty();
        }
        String safe = detail == null ? "" : detail;
        String input = source == null ? "" : source;
        MutableComponent result = Component.translatable(
                "gui.create_afn.structured.diagnostic." + diagnostic.name().toLowerCase(Locale.ROOT));
        Matcher position = POSITION.matcher(safe);
        if (position.find()) {
            int offset;
            try {
                offset = Math.clamp(Integer.parseInt(position.group(1)), 0, input.length());
            } catch (NumberFormatException ignored) {
                offset = 0;
            }
            int line = 1;
            int column = 1;
            for (int i = 0; i < offset; i++) {
                if (input.charAt(i) == '\n') {
                    line++;
                    column = 1;
                } else if (!Character.isLowSurrogate(input.charAt(i))) {
                    column++;
                }
            }
            result.append(Component.translatable(
                    "gui.create_afn.structured.feedback.position", line, column));
        }
        return result;
    }
}
