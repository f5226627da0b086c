/*
 * Builds one wiki page for each AFN panel module item and registers it, with every page placed in
 * one shared category. Each page is an ordered list of Section paragraphs. register is the entry
 * point and calls per-family helpers that combine shared sections with item-specific ones. The
 * helpers hand the sections to page, which wraps them in a LocalizedPage. That page keeps the
 * English text as a fallback and resolves each paragraph through a translation key built from the
 * item's description id and the section id.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.DashpanelsCompat;

import moth.boxxed.panels.api.wiki.WikiCategory;
import moth.boxxed.panels.api.wiki.WikiPage;
import moth.boxxed.panels.api.wiki.WikiableEntries;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

public final class AFNPanelWiki {
    /**
     * A single category object attached to every page built here, so all module pages are grouped
     * together.
     */
    private static final WikiCategory AFN_MODULES = new WikiCategory("afn_modules");

    /**
     * Sections shared by several pages. Each id becomes a translation key suffix, so every page
     * that includes a constant looks up the same suffix under its own item.
     */
    private static final Section SETUP = new Section("setup", "Place this module on a Dashpanels panel. Open properties with a Panel Wrench; configure its two frequency slots in Panel Link.");
    private static final Section NAME = new Section("name", "Name: identifies this module within the panel network, including merged and cable-connected panels. Reference its content with ${Name}, or its strength with ${strength($.Name)}. Native modules provide strength only.");
    /**
     * RULES is left out of the radio, info display and placeholder pages; it appears only on pages
     * with fields that accept expressions.
     */
    private static final Section RULES = new Section("rules", "Number and content fields accept channel output syntax. Expressions such as ${OtherName} read modules in the same panel network; fields containing expressions show their result below the input.");
    private static final Section BOUNDS = new Section("bounds", "Lower / upper bound: numeric endpoints, defaulting to 0 and 100. Both accept expressions. The lower bound must not exceed the upper bound.");
    private static final Section STRENGTH = new Section("strength", "Redstone strength: output strength from 0 to 15, defaulting to 15; accepts expressions. The channel content is separate from its activation strength.");
    private static final Section BACKGROUND = new Section("background", "Screen background: a six-digit RGB color, written as RRGGBB or #RRGGBB.");
    private static final Section TEXT = new Section("text", "Text color: the displayed text color, written as RRGGBB or #RRGGBB.");
    /**
     * NUMBER uses the id format, so a page that includes it must not add another format section,
     * or both paragraphs would resolve to the same key. The gauge and energy column pages keep to
     * this, and the radar page supplies its own format section instead of NUMBER.
     */
    private static final Section NUMBER = new Section("format", "Received data: one number, for example 42 or 42.5. Arrays containing several values are not a single number.");

    private AFNPanelWiki() {
    }

    /**
     * Registers every module page. Within a page, the order in which sections are passed fixes the
     * paragraph index used by getParagraph.
     */
    public static void register() {
        // The four control sliders share one page layout and differ only in their function text;
        // the long variants describe the 10-pixel length.
        lever(DashpanelsCompat.CONTROL_LEVER_ITEM, "Drag vertically to set and send a number between the configured bounds.");
        lever(DashpanelsCompat.LONG_CONTROL_LEVER_ITEM, "A vertical control slider 10 pixels long, matching the large radar "
            + "diameter. Drag it to set and send a number.");
        lever(DashpanelsCompat.HORIZONTAL_CONTROL_LEVER_ITEM, "Drag horizontally to set and send a number between the configured bounds.");
        lever(DashpanelsCompat.LONG_HORIZONTAL_CONTROL_LEVER_ITEM, "A horizontal control slider 10 pixels long, matching the large "
            + "radar diameter. Drag it to set and send a number.");

        // Both gauges share the gauge layout. The two radios get the message-JSON layout, and the
        // two info screens get the plain-text layout.
        gauge(DashpanelsCompat.FAN_GAUGE_ITEM, "Receives one number and displays it on a fan-shaped gauge. This module cannot change the received value.");
        gauge(DashpanelsCompat.CIRCULAR_GAUGE_ITEM, "A compact circular gauge that receives and displays one number. This module cannot change the received value.");
        display(DashpanelsCompat.SMALL_RADIO_ITEM, true);
        display(DashpanelsCompat.LARGE_RADIO_ITEM, true);
        display(DashpanelsCompat.SMALL_INFO_ITEM, false);
        display(DashpanelsCompat.LARGE_INFO_ITEM, false);
        // The boolean selects the page shape. The action button gets the tap-or-hold text plus a
        // cap color section. The action switch and the push button both get the right-click toggle
        // text without that section.
        action(DashpanelsCompat.ACTION_BUTTON_ITEM, false);
        action(DashpanelsCompat.ACTION_SWITCH_ITEM, true);
        action(DashpanelsCompat.PUSH_BUTTON_ITEM, true);
        joystick();
        // The channel placeholder page is built inline because it has no RULES section and adds a
        // surface color section that no other page uses.
        page(
            DashpanelsCompat.CHANNEL_PLACEHOLDER_ITEM,
            new Section(
                "function",
                "A flat, single-cell intermediate channel. Receives content and strength for other modules to reference by name."
            ),
            SETUP,
            NAME,
            new Section(
                "color",
                "Color: the placeholder surface color, written as RRGGBB or #RRGGBB."
            )
        );
        radar(DashpanelsCompat.MAP_ITEM);
        radar(DashpanelsCompat.LARGE_RADAR_ITEM);
        // The two flags pick one of four size and orientation texts. For example, (true, false)
        // yields the horizontal 4 by 1 text and (false, true) the vertical 2 by 10 text.
        energyColumn(DashpanelsCompat.ENERGY_COLUMN_ITEM, false, false);
        energyColumn(DashpanelsCompat.HORIZONTAL_ENERGY_COLUMN_ITEM, true, false);
        energyColumn(DashpanelsCompat.LONG_ENERGY_COLUMN_ITEM, false, true);
        energyColumn(DashpanelsCompat.LONG_HORIZONTAL_ENERGY_COLUMN_ITEM, true, true);
    }

    /**
     * Public, unlike the other family helpers, and used by register for both radar items. The
     * format, shapes and fixed_points sections describe the coordinate triples, nested arrays and
     * map JSON the radar accepts.
     */
    public static void radar(DeferredItem<Item> item) {
        page(
            item,
            new Section(
                "function",
                "A circular radar map centered on the module's world position, including moving Sable structures. Receives bridge map points, lines and areas without terrain or automatic scale changes."
            ),
            SETUP,
            NAME,
            RULES,
            new Section(
                "format",
                "Received data uses absolute world x,y,z coordinates: 0,64,0; several triples: 0,64,0,24,64,16; or nested arrays: [[0,64,0],[24,64,16]]. Bridge map JSON with points, lines and areas is also supported."
            ),
            new Section(
                "shapes",
                """
                Named map JSON: {"points":[{"name":"Home","position":[0,64,0]}],"lines":[{"points":[[0,64,0],[24,64,16]]}],"areas":[{"points":[[0,64,0],[24,64,0],[24,64,16]]}]}. Each feature can define name, color and text_color; any of the three collections may be omitted.
                """.strip()
            ),
            new Section(
                "range",
                "Only coordinates within the configured horizontal radius are visible. If a received point is missing, compare it with the module's own world position and increase the scale as needed."
            ),
            new Section("rotation", "Map rotation: clockwise rotation in degrees; accepts channel output syntax."),
            BACKGROUND,
            new Section("grid", "Grid color: the circular radar grid color, written as RRGGBB or #RRGGBB."),
            new Section("points", "Point color: the default color for received points, lines and areas. Colors supplied by the received map data take priority."),
            new Section("fixed_points", "Fixed points: additional world coordinates, with names shown when present. For example: {[0,64,0]:\"Home\",[20,64,10]:\"Dock\"}. Arrays and bridge map data also work; expressions are supported."),
            new Section("fixed_color", "Fixed point color: the default color for fixed points, lines and areas. Each feature's own color takes priority."),
            new Section("scale", "Scale: the positive horizontal distance, in blocks, visible from the center to the map edge; defaults to 64. Larger values show a wider area; accepts expressions.")
        );
    }

    /**
     * The nested ternaries test large first and then horizontal, so exactly one of the four
     * function texts is chosen. The rest of the page is the same for every variant.
     */
    public static void energyColumn(DeferredItem<Item> item, boolean horizontal, boolean large) {
        page(
            item,
            new Section(
                "function",
                large
                    ? horizontal
                        ? "A horizontal 10 by 2 segmented battery-style display. Receives one number and changes its fill color between three ranges."
                        : "A vertical 2 by 10 segmented battery-style display. Receives one number and changes its fill color between three ranges."
                    : horizontal
                        ? "A horizontal 4 by 1 segmented battery-style display. Receives one number and changes its fill color between three ranges."
                        : "A vertical 1 by 4 segmented battery-style display. Receives one number and changes its fill color between three ranges."
            ),
            SETUP,
            NAME,
            RULES,
            NUMBER,
            BOUNDS,
            new Section("nodes", "First / second node: the two values dividing the bounds into three color ranges. Leave either field blank to use its one-third or two-thirds position; both fields accept channel output syntax."),
            new Section("colors", "First / second / third range color: the fill color at low, middle and high values, defaulting to red, yellow and green. Use RRGGBB or #RRGGBB."),
            new Section("reading", "Values outside the bounds are clamped to the endpoints. The latest received value remains visible after activation ends.")
        );
    }

    /**
     * Slider pages follow the shared setup sections with bounds, strength, activation condition,
     * pulse, integer rounding, sensitivity, nodes and colors, in that order.
     */
    private static void lever(DeferredItem<Item> item, String function) {
        page(
            item,
            new Section("function", function),
            SETUP,
            NAME,
            RULES,
            BOUNDS,
            STRENGTH,
            new Section("condition", "Activation condition: blank disables condition activation; a true result keeps the channel active. Conditions accept channel output syntax."),
            new Section("pulse", "Pulse on change: enabled by default. Keeps the channel active and updates its value while dragging; a short pulse after release delivers the final value. The activation condition operates independently."),
            new Section("integer", "Integer output: round the sent value to the nearest integer."),
            new Section("sensitivity", "Sensitivity: drag movement multiplier; a smaller positive number gives finer control. Defaults to 1 on standard sliders and 0.4 on long sliders; accepts channel output syntax."),
            new Section("nodes", "Nodes: numeric stops such as 20,50,80 or [20,50,80], also accepting expressions. Only nodes inside the bounds apply. Reaching the next node stops the current drag; release and drag again to pass it. Marks appear beside the scale."),
            new Section("colors", "Slider / needle / scale color: independently color the slider cap, pointers and scale marks, including node marks. Use RRGGBB or #RRGGBB.")
        );
    }

    /**
     * Gauge pages combine the shared NUMBER, BOUNDS and BACKGROUND sections with show_name and the
     * needle and scale colors.
     */
    private static void gauge(DeferredItem<Item> item, String function) {
        page(
            item,
            new Section("function", function),
            SETUP,
            NAME,
            RULES,
            NUMBER,
            new Section("show_name", "Show name: display the configured name without changing name-based references."),
            BOUNDS,
            BACKGROUND,
            new Section("needle", "Needle color: the gauge pointer color, written as RRGGBB or #RRGGBB."),
            new Section("scale_color", "Scale color: the gauge marks and numbers, written as RRGGBB or #RRGGBB."),
            new Section("reading", "Values outside the bounds hold the needle at the corresponding endpoint. The latest received value remains visible after activation ends.")
        );
    }

    /**
     * The radio branch returns after registering its page, so the plain display page below is
     * never also registered for a radio item.
     */
    private static void display(DeferredItem<Item> item, boolean radio) {
        if (radio) {
            page(
                item,
                new Section("function", "Receives pager dialogue data and shows the latest message's avatar, name and content. Plain text is also supported."),
                SETUP,
                NAME,
                BACKGROUND,
                TEXT,
                new Section("format", "Message JSON: {\"avatar\":\"item:minecraft:apple\",\"name\":\"Warehouse\",\"message\":\"Delivery ready\"}. Avatar accepts item: plus an item ID or player: plus a player UUID. Plain text uses an anonymous identity."),
                new Section("messages", "The messages field can mix text and stock objects as inline item icons: {\"name\":\"Warehouse\",\"messages\":[\"Stock\",{\"minecraft:apple\":8}]}. message, content and text are also accepted as the message body."),
                new Section("clear", "Right-click to clear the current message. An empty radio shows only its background; the latest received message remains visible after activation ends.")
            );
            return;
        }

        page(
            item,
            new Section("function", "Receives and directly displays channel content, arranged to fit the screen."),
            SETUP,
            NAME,
            BACKGROUND,
            TEXT,
            new Section("format", "Received data: any channel content, displayed directly as text. For example: Temperature 42 C. Unlike a radio, this module does not interpret message JSON as a dialogue."),
            new Section("reading", "The latest received content remains visible after activation ends. Empty content shows only the background.")
        );
    }

    /**
     * The content section is built once and passed to whichever branch runs. Toggle pages end at
     * STRENGTH, and only the non-toggle page adds the cap color section.
     */
    private static void action(DeferredItem<Item> item, boolean toggle) {
        String function = toggle
            ? "Right-click to toggle continuous output on or off."
            : "Tap to send a short pulse, or hold to send continuously until released.";
        Section content = new Section("content", "Channel content: the value sent while active; accepts text and channel output syntax.");
        if (toggle) {
            page(item, new Section("function", function), SETUP, NAME, RULES, content, STRENGTH);
        } else {
            page(
                item,
                new Section("function", function),
                SETUP,
                NAME,
                RULES,
                content,
                STRENGTH,
                new Section("cap", "Button cap color: the pressed part's color, written as RRGGBB or #RRGGBB.")
            );
        }
    }

    /**
     * There is one joystick item, so its page is built here directly instead of through a
     * parameterized helper.
     */
    private static void joystick() {
        page(
            DashpanelsCompat.JOYSTICK_ITEM,
            new Section("function", "Drag the two-axis joystick to send an array [x,y]. The two configured corners define each axis's output range."),
            SETUP,
            NAME,
            RULES,
            new Section("corners", "First / second corner: two numbers such as -1,-1 and 1,1, or arrays [-1,-1] and [1,1]. Both accept channel output syntax. Each axis maps independently between the corners."),
            new Section("sensitivity", "Sensitivity: 0.1 to 5, default 1. At 0.1 the crosshair is ten times larger for finer control; at 5 it is five times smaller for faster control. Accepts channel output syntax."),
            new Section("integer", "Integer output: round both coordinates to the nearest integer; disabled by default."),
            new Section("memory", "Memory: disabled by default. Enable it to keep the last position after release; otherwise the joystick returns at constant speed to the nearest node."),
            new Section("nodes", "Nodes: output coordinates such as 0,0 or [[0,0],[1,1]], defaulting to [0,0]. Accepts channel output syntax. With memory disabled, release to return at constant speed to the nearest node."),
            STRENGTH,
            new Section("condition", "Activation condition: blank disables condition activation; a true result keeps the channel active. Conditions accept channel output syntax."),
            new Section("pulse", "Pulse on change: enabled by default. Keeps the channel active and updates [x,y] while dragging; a short pulse after release delivers the final value. The activation condition operates independently."),
            new Section("format", "Sent data: a two-number array such as [0.5,-0.25]. Other AFN modules can read its components with ${Name[0]} and ${Name[1]}.")
        );
    }

    /**
     * Each page is keyed by the item's registry id, and the varargs order becomes the paragraph
     * order.
     */
    private static void page(DeferredItem<Item> item, Section... sections) {
        WikiPage page = new LocalizedPage(item, sections).category(AFN_MODULES);
        WikiableEntries.register(item.getId(), page);
    }

    /**
     * id forms the last part of the paragraph's translation key. english is both the text added at
     * construction and the fallback when no translation exists.
     */
    private record Section(String id, String english) {
    }

    /**
     * A wiki page whose paragraph text is translated when a paragraph is requested, not fixed at
     * registration.
     */
    private static final class LocalizedPage extends WikiPage {
        private final DeferredItem<Item> item;
        private final Section[] sections;

        private LocalizedPage(DeferredItem<Item> item, Section[] sections) {
            super(item);
            // The item is kept because its description id is read through item.get() only when a
            // paragraph is requested.
            this.item = item;
            this.sections = sections;
            // Adds the paragraphs in section order, so paragraph index i matches sections[i] in
            // getParagraph.
            for (Section section : sections) {
                addParagraph(section.english(), section.id());
            }
        }

        @Override
        public Component getParagraph(int index) {
            // An index outside the sections array yields an empty component instead of throwing.
            if (index < 0 || index >= sections.length) {
                return Component.empty();
            }
            Section section = sections[index];
            // The key is the item's description id followed by .wiki. and the section id. For
            // description id D and the bounds section, the key is D.wiki.bounds, and the English
            // text is shown when that key has no translation.
            return Component.translatableWithFallback(
                item.get().getDescriptionId() + ".wiki." + section.id(),
                section.english()
            );
        }
    }
}
