/*
 * Builds the ordered list of wrapped, colored and indented text rows that MachineConfigHelpOverlay
 * draws as the machine config help document. build fixes the section order: scenario, selected
 * target and its fields, input syntax, value semantics, then a sorted catalogue of every
 * registered device. Only heading, body and appendCode add text rows, and each splits a Component
 * at the given pixel width with Font.split. shorthand and jsonValue clamp fixed sample values into
 * each field's range, and completeJson joins them into one object per adapter. The sequenced
 * gearshift id gets a fixed, translation-driven block instead of generated field rows, both as the
 * target and in the device list.
 */
package com.daltedex.client.screen;

import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.Block;

/**
 * Builds the full-detail machine config help page: the selected target's fields, the input syntax
 * and a list of every registered device with example values.
 */
public final class MachineConfigHelpPage {
    /** Shared language prefix for the help page keys. */
    public static final String KEY = "gui.create_afn.machine_config_help.";

    /**
     * ARGB color for body paragraphs; headings and code rows pass their own literal colors.
     */
    private static final int BODY_COLOR = 0xFFE7D6C1;

    private MachineConfigHelpPage() {
    }

    /**
     * Builds the complete help document.
     *
     * @param font           measuring and wrapping font
     * @param textWidth      wrap width in pixels
     * @param targetLabel    label of the selected target
     * @param adapter        selected config adapter; {@code null} when nothing usable is selected
     * @return document lines, ready for {@link MachineConfigHelpOverlay}
     */
    public static List<MachineConfigHelpOverlay.Line> build(Font font, int textWidth, String targetLabel,
            MachineConfigFieldHost adapter) {
        // Rows are appended strictly in reading order, because the overlay draws and scrolls them
        // by index.
        List<MachineConfigHelpOverlay.Line> lines = new ArrayList<>();
        heading(font, textWidth, lines, "section.scenario");
        body(font, textWidth, lines, "scenario.summary");

        heading(font, textWidth, lines, "section.target");
        // With no adapter only the target.none paragraph is added and the field sections are
        // skipped; syntax, value and device sections still follow.
        if (adapter == null) {
            body(font, textWidth, lines, "target.none", targetLabel);
        } else {
            body(font, textWidth, lines, "target.found", targetLabel, adapter.id());
            body(font, textWidth, lines, "target.found_detail");
            heading(font, textWidth, lines, "section.fields");
            // The gearshift gets its fixed help block with the intro paragraph, because its config
            // is described by translated samples rather than by its field list.
            if (isSequencedGearshift(adapter)) {
                appendSequencedGearshift(font, textWidth, lines, true);
            } else {
                // Each field adds a description row and a one-field JSON row, then a blank
                // separator; after the loop, one object combining every field is shown.
                for (MachineConfigField field : adapter.fields()) {
                    appendField(font, textWidth, lines, field);
                    lines.add(MachineConfigHelpOverlay.Line.blank());
                }
                appendCode(font, textWidth, lines, Component.translatable(KEY + "fields.full_json", completeJson(adapter)));
                lines.add(MachineConfigHelpOverlay.Line.blank());
                appendMeaning(font, textWidth, lines, adapter);
            }
        }

        heading(font, textWidth, lines, "section.syntax");
        body(font, textWidth, lines, "syntax.primary");
        body(font, textWidth, lines, "syntax.json");
        body(font, textWidth, lines, "syntax.decimals");

        heading(font, textWidth, lines, "section.value");
        body(font, textWidth, lines, "value.pulses");
        body(font, textWidth, lines, "value.source");

        appendDevices(font, textWidth, lines);
        // List.copyOf hands back an unmodifiable list, so a screen holding it cannot alter the
        // document after it is built.
        return List.copyOf(lines);
    }

    private static void appendDevices(Font font, int textWidth, List<MachineConfigHelpOverlay.Line> lines) {
        // Registry adapters and block adapters are concatenated without merging, so an id present
        // in both would be listed twice.
        List<MachineConfigFieldHost> adapters = new ArrayList<>(MachineConfigRegistry.all());
        adapters.addAll(MachineConfigRegistry.allBlocks());
        // Adapters without fields have nothing to show. After this filter, representativeField
        // always finds a field.
        adapters.removeIf(adapter -> adapter.fields().isEmpty());
        adapters.removeIf(adapter -> "netmusic.big_megaphone".equals(adapter.id()));
        // If no device remains, the whole section is omitted, heading included.
        if (adapters.isEmpty()) return;
        // Sorted by the displayed name, with the id as tie-breaker so devices sharing a name keep
        // a fixed order.
        adapters.sort(Comparator.comparing(MachineConfigHelpPage::deviceName)
                .thenComparing(MachineConfigFieldHost::id));

        heading(font, textWidth, lines, "section.devices");
        for (MachineConfigFieldHost adapter : adapters) {
            MachineConfigField field = representativeField(adapter);
            if (field == null) continue;
            body(font, textWidth, lines, "devices.entry", deviceName(adapter), adapter.id());
            if (isSequencedGearshift(adapter)) {
                appendSequencedGearshift(font, textWidth, lines, false);
            } else {
                appendCode(font, textWidth, lines, Component.translatable(KEY + "devices.simple", shorthand(field)));
                appendCode(font, textWidth, lines, Component.translatable(KEY + "devices.json",
                        completeJson(adapter)));
                // Adds the explanation paragraph only when a translation exists for this adapter.
                appendMeaning(font, textWidth, lines, adapter);
            }
            lines.add(MachineConfigHelpOverlay.Line.blank());
        }
    }

    /** Optional functional explanation; adapters without a translation use the generic field rows alone. */
    private static void appendMeaning(Font font, int textWidth, List<MachineConfigHelpOverlay.Line> lines,
            MachineConfigFieldHost adapter) {
        // The key is derived from the id with dots turned into underscores, e.g. id "a.b" looks up
        // KEY + "meaning.a_b". A missing translation adds no rows at all.
        String key = meaningKey(adapter);
        if (!I18n.exists(key)) return;
        body(font, textWidth, lines, "meaning.label", Component.translatable(key));
    }

    private static String meaningKey(MachineConfigFieldHost adapter) {
        return KEY + "meaning." + adapter.id().replace('.', '_');
    }

    private static boolean isSequencedGearshift(MachineConfigFieldHost adapter) {
        return "create.sequenced_gearshift".equals(adapter.id());
    }

    /**
     * includeIntro is true for the selected-target section and false inside the device list, where
     * the devices.entry line already introduces the device.
     */
    private static void appendSequencedGearshift(Font font, int textWidth,
            List<MachineConfigHelpOverlay.Line> lines, boolean includeIntro) {
        if (includeIntro) body(font, textWidth, lines, "sequenced.intro");

        heading(font, textWidth, lines, "sequenced.section.compact");
        body(font, textWidth, lines, "sequenced.commands");
        body(font, textWidth, lines, "sequenced.directions");
        // The compact and JSON samples are translated strings, not generated from the adapter's
        // fields.
        appendCode(font, textWidth, lines, Component.translatable(KEY + "devices.simple",
                Component.translatable(KEY + "sequenced.sample")));

        heading(font, textWidth, lines, "sequenced.section.json");
        body(font, textWidth, lines, "sequenced.json");
        appendCode(font, textWidth, lines, Component.translatable(KEY + "devices.json",
                Component.translatable(KEY + "sequenced.sample_json")));

        heading(font, textWidth, lines, "sequenced.section.behavior");
        body(font, textWidth, lines, "sequenced.limits");
        body(font, textWidth, lines, "sequenced.validation");
        body(font, textWidth, lines, "sequenced.writing");
    }

    /**
     * Picks the first field flagged primary, otherwise the first field. It returns null only for
     * an empty field list.
     */
    private static MachineConfigField representativeField(MachineConfigFieldHost adapter) {
        List<MachineConfigField> fields = adapter.fields();
        for (MachineConfigField field : fields) {
            if (field.primary()) return field;
        }
        return fields.isEmpty() ? null : fields.get(0);
    }

    /**
     * Resolution order is an explicit device_name translation, then the localized name of the
     * matching block, then the raw id.
     */
    private static String deviceName(MachineConfigFieldHost adapter) {
        String nameKey = KEY + "device_name." + adapter.id().replace('.', '_');
        if (I18n.exists(nameKey)) return Component.translatable(nameKey).getString();
        // A few ids are mapped to one concrete block so a registered name can be found. Other ids
        // are turned into a registry id by replacing dots with a colon, e.g. "a.b" becomes "a:b".
        String blockId = switch (adapter.id()) {
            case "simulated.portable_engine" -> "simulated:red_portable_engine";
            case "simulated.nameplate" -> "simulated:black_nameplate";
            case "create.funnel" -> "create:brass_funnel";
            case "create.postbox" -> "create:white_postbox";
            case "create.frogport" -> "create:package_frogport";
            default -> adapter.id().replace('.', ':');
        };
        // tryParse returns null for text that is not a valid resource location, and the raw id is
        // used instead.
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        if (id == null) return adapter.id();
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return block == null ? adapter.id() : block.getName().getString();
    }

    /**
     * A value in the compact input form. It matches jsonValue for numbers, but text is unquoted, a
     * position is space-separated, and ids ending in "_absolute" show an empty list.
     */
    private static String shorthand(MachineConfigField field) {
        return switch (field.type()) {
            case BOOLEAN -> "true";
            // Math.clamp fits the sample into the field's range, e.g. range 0..5 gives "5" and
            // range 20..100 gives "20". It throws IllegalArgumentException if min exceeds max.
            case NUMBER -> Long.toString(Math.clamp(12L, field.min(), field.max()));
            case DECIMAL -> Double.toString(Math.clamp(1.25D, field.decimalMin(), field.decimalMax()));
            case ENUM -> Integer.toString(0);
            case TEXT -> "text";
            case POSITION -> "0 0 0";
            case POSITIONS -> field.id().endsWith("_absolute") ? "[]" : "[[1, 0, 0]]";
        };
    }

    /**
     * Lists each enum name with its index, the number the user types, e.g. names [A, B] give "0=A
     * / 1=B".
     */
    private static String enumShapes(MachineConfigField field) {
        List<String> shapes = new ArrayList<>(field.enumNames().size());
        for (int index = 0; index < field.enumNames().size(); index++) {
            shapes.add(index + "=" + field.enumNames().get(index));
        }
        return String.join(" / ", shapes);
    }

    private static void appendField(Font font, int textWidth, List<MachineConfigHelpOverlay.Line> lines,
            MachineConfigField field) {
        // Each type passes its own limits into the translation. The position and positions limits
        // are fixed arguments, not read from the field.
        MutableComponent kind = switch (field.type()) {
            case BOOLEAN -> Component.translatable(KEY + "field.boolean");
            case NUMBER -> Component.translatable(KEY + "field.number", field.min(), field.max());
            case DECIMAL -> Component.translatable(KEY + "field.decimal", field.decimalMin(), field.decimalMax());
            case ENUM -> Component.translatable(KEY + "field.enum", enumShapes(field));
            case TEXT -> Component.translatable(KEY + "field.text", field.max());
            case POSITION -> Component.translatable(KEY + "field.position", 30000000L);
            case POSITIONS -> Component.translatable(KEY + "field.positions", 64);
        };
        // Primary and ordinary fields use different translation keys but receive the same
        // arguments.
        Component line = Component.translatable(KEY + (field.primary() ? "field.primary" : "field.plain"),
                field.id(), kind);
        appendCode(font, textWidth, lines, line);
        appendCode(font, textWidth, lines, Component.literal(jsonExample(field)));
    }

    private static String jsonExample(MachineConfigField field) {
        // e.g. a NUMBER field "speed" with range 0..256 gives {"speed": 12}.
        return "{\"" + field.id() + "\": " + jsonValue(field) + "}";
    }

    /**
     * Fields are joined in adapter order with ", " between them. An adapter without fields yields
     * "{}".
     */
    private static String completeJson(MachineConfigFieldHost adapter) {
        StringBuilder json = new StringBuilder("{");
        boolean first = true;
        for (MachineConfigField field : adapter.fields()) {
            if (!first) json.append(", ");
            first = false;
            json.append('"').append(field.id()).append("\": ").append(jsonValue(field));
        }
        return json.append('}').toString();
    }

    private static String jsonValue(MachineConfigField field) {
        return switch (field.type()) {
            case BOOLEAN -> "true";
            case NUMBER -> Long.toString(Math.clamp(12L, field.min(), field.max()));
            case DECIMAL -> Double.toString(Math.clamp(1.25D, field.decimalMin(), field.decimalMax()));
            case ENUM -> "0";
            case TEXT -> "\"text\"";
            case POSITION -> "[0, 0, 0]";
            case POSITIONS -> "[[1, 0, 0]]";
        };
    }

    /** Wraps a localized heading and follows it with a blank line. */
    private static void heading(Font font, int textWidth, List<MachineConfigHelpOverlay.Line> lines, String key) {
        // Headings are unindented and drawn in their own highlight color. Like body, they end with
        // a blank row.
        for (FormattedCharSequence part : font.split(Component.translatable(KEY + key), textWidth)) {
            lines.add(new MachineConfigHelpOverlay.Line(part, 0, 0xFFFFD98A));
        }
        lines.add(MachineConfigHelpOverlay.Line.blank());
    }

    private static void body(Font font, int textWidth, List<MachineConfigHelpOverlay.Line> lines, String key,
            Object... args) {
        // args are passed to the translation as its format arguments, so they can be plain strings
        // or nested Components.
        for (FormattedCharSequence part : font.split(Component.translatable(KEY + key, args), textWidth)) {
            lines.add(new MachineConfigHelpOverlay.Line(part, 0, BODY_COLOR));
        }
        lines.add(MachineConfigHelpOverlay.Line.blank());
    }

    private static void appendCode(Font font, int textWidth, List<MachineConfigHelpOverlay.Line> lines, Component text) {
        // Code rows are indented 8 pixels, so the wrap width shrinks by the same amount. Math.max
        // keeps it at least 1 when textWidth is 8 or less.
        for (FormattedCharSequence part : font.split(text, Math.max(1, textWidth - 8))) {
            lines.add(new MachineConfigHelpOverlay.Line(part, 8, 0xFFF0C978));
        }
    }
}
