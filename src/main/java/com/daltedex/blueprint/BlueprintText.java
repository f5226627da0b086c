/*
 * Turns blueprint messages into display text under the gui.create_afn.blueprint. key prefix.
 * message encodes a key and its arguments either as a plain key or as a JSON array string.
 * component decodes either form back into a translatable Component, falling back to literal text.
 * label recognises a few fixed-form labels and swaps their leading words for translated text
 * before resolving the rest.
 */
package com.daltedex.blueprint;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class BlueprintText {
    public static final String PREFIX = "gui.create_afn.blueprint.";
    private static final Pattern HIDDEN = Pattern.compile("^隐藏面 ([0-9]+)(.*)$");
    private static final Pattern KEY = Pattern.compile("^按键 ([0-9]+) · 主/副频$");

    private BlueprintText() {
    }

    /**
     * Without arguments the raw language entry is returned, and with arguments the translation is
     * formatted through a Component.
     */
    public static String text(String key, Object... args) {
        return args.length == 0
            ? Language.getInstance().getOrDefault(PREFIX + key)
            : Component.translatable(PREFIX + key, args).getString();
    }

    /**
     * For example, message("x", 3, true, "a") yields ["gui.create_afn.blueprint.x",3,true,"a"].
     * Arguments that are neither numbers nor booleans are stored as strings.
     */
    public static String message(String key, Object... args) {
        if (args.length == 0) {
            return PREFIX + key;
        }
        var array = new JsonArray();
        array.add(PREFIX + key);
        for (Object arg : args) {
            if (arg instanceof Number number) {
                array.add(number);
            } else if (arg instanceof Boolean bool) {
                array.add(bool);
            } else {
                array.add(String.valueOf(arg));
            }
        }
        return array.toString();
    }

    public static Component component(String value) {
        return component(value, 0);
    }

    private static Component component(String value, int depth) {
        if (value == null || value.isEmpty()) {
            return Component.empty();
        }
        if (value.startsWith(PREFIX)) {
            return Component.translatable(value);
        }
        // JSON array form written by message(): translation key followed by its arguments
        if (depth < 4 && value.length() <= 1024 && value.startsWith("[\"" + PREFIX)) {
            try {
                var array = JsonParser.parseString(value).getAsJsonArray();
                // More than nine elements, meaning over eight arguments, is shown as literal text.
                if (array.size() < 1 || array.size() > 9) {
                    return Component.literal(value);
                }
                Object[] args = new Object[array.size() - 1];
                for (int i = 1; i < array.size(); i++) {
                    // String arguments are decoded recursively so nested messages translate, and
                    // depth below 4 limits that nesting. A non-primitive element throws and drops
                    // to the literal fallback.
                    JsonPrimitive primitive = array.get(i).getAsJsonPrimitive();
                    args[i - 1] = primitive.isNumber() ? primitive.getAsNumber()
                        : primitive.isBoolean() ? primitive.getAsBoolean()
                        : component(primitive.getAsString(), depth + 1);
                }
                return Component.translatable(array.get(0).getAsString(), args);
            } catch (RuntimeException ignored) {
            }
        }
        return Component.literal(value);
    }

    public static String label(String value) {
        String bound = " · 绑定频段";
        if (value.endsWith(bound)) {
            // The bound suffix is stripped, the rest is labelled recursively, and a translated
            // suffix is appended.
            return label(value.substring(0, value.length() - bound.length())) + " · " + text("bound_frequency");
        }
        if (value.equals("配置") || value.startsWith("配置.") || value.startsWith("配置[") || value.startsWith("配置 ·")) {
            // Drops the two-character prefix and keeps any suffix after the translated word.
            return text("configuration") + value.substring(2);
        }
        Matcher hidden = HIDDEN.matcher(value);
        if (hidden.matches()) {
            // The face number becomes the translation argument, and any trailing text is kept as
            // is.
            return text("hidden_face", hidden.group(1)) + hidden.group(2);
        }
        Matcher key = KEY.matcher(value);
        if (key.matches()) {
            return text("controller_pair", key.group(1));
        }
        return resolve(value);
    }

    public static String resolve(String value) {
        return component(value).getString();
    }
}
