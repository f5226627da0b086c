/*
 * Builds the in-game help pages as unmodifiable lists of sections. Each section holds styled
 * entries, and most entries are translatable text keyed under a few shared prefixes. Small factory
 * helpers create each entry and give it an id: its translation key, an explicit id, or a hash of
 * its literal text. The Section constructor turns those entries into anchored paragraphs, so the
 * order in which builders add headings, subheadings and bodies decides how a page is split. The
 * device help reads the machine-config registry and field definitions to generate sample shorthand
 * and JSON values, with hand-written samples for particular adapter ids. Pages that depend on
 * optional mods consult the mod list, and the device and mailbox pages are reordered at the end so
 * sections of absent integrations move last under a "not installed" title.
 */
package com.daltedex.client.screen;

import com.daltedex.compat.bigcannons.BigCannonsCompat;
import com.daltedex.compat.create_connected.machineconfig.CreateConnectedConfigAdapters;
import com.daltedex.compat.createaddition.machineconfig.ElectricMotorConfigAdapter;
import com.daltedex.compat.dieselgenerators.machineconfig.DieselGeneratorsConfigAdapters;
import com.daltedex.compat.electroenergetics.ElectroConfigAdapters;
import com.daltedex.compat.electroenergetics.ElectroDevice;
import com.daltedex.compat.electroenergetics.ElectroReading;
import com.daltedex.compat.flightcontrol.machineconfig.FlightControlConfigAdapter;
import com.daltedex.compat.flightcontrol.machineconfig.FlightControlDisplayAdapters;
import com.daltedex.compat.flightcontrol.machineconfig.FlightControlMotionAdapters;
import com.daltedex.compat.propulsion.PropulsionConfigAdapters;
import com.daltedex.compat.radar.machineconfig.RadarConfigAdapters;
import com.daltedex.compat.simulated.machineconfig.SimulatedConfigAdapters;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;

/**
 * Holds only static builders and helpers. Every public builder returns an unmodifiable list, and
 * Section and Paragraph copy their entry lists, so content handed out cannot be changed by
 * callers.
 */
public final class AFNHelpContent {
    /** A run of entries under one heading, addressable by its anchor. */
    public record Paragraph(String anchor, Component title, List<Entry> entries) {
        /**
         * List.copyOf detaches the paragraph from the list passed in, and throws
         * NullPointerException if that list or any entry in it is null.
         */
        public Paragraph { entries = List.copyOf(entries); }
    }

    /**
     * A titled page section whose paragraph split is computed once in the constructor from the
     * copied entries; it cannot change afterwards because the entries are immutable.
     */
    public static final class Section {
        /**
         * organize prefixes this anchor to every paragraph anchor, so section "frequency.basics"
         * yields paragraph anchors like "frequency.basics/<entry id>".
         */
        private final String anchor;
        private final Component title;
        private final List<Entry> entries;
        private final List<Paragraph> paragraphs;

        public Section(String anchor, Component title, List<Entry> entries) {
            this.anchor = anchor;
            this.title = title;
            this.entries = List.copyOf(entries);
            // organize works on this.entries, the copy, so paragraphs() always matches what
            // entries() returns.
            this.paragraphs = organize(anchor, this.entries);
        }

        public String anchor() { return anchor; }
        public Component title() { return title; }
        public List<Entry> entries() { return entries; }
        public List<Paragraph> paragraphs() { return paragraphs; }

        /**
         * Splits entries into paragraphs in one pass. A HEADING or SUBHEADING closes the pending
         * paragraph and opens a new one titled with its text. A non-heading entry seen before the
         * first heading becomes its own one-entry paragraph without a title, and every later entry
         * joins the open paragraph. Example for section "s": BODY a, SUBHEADING t, BODY b, CODE c
         * yields "s/a" holding only a, then "s/t" titled t holding b and c. A section with no
         * headings therefore gets one paragraph per entry.
         */
        private static List<Paragraph> organize(String sectionAnchor, List<Entry> entries) {
            List<Paragraph> paragraphs = new ArrayList<>();
            // Entries collected for the open titled paragraph; replaced with a fresh list after
            // each flush so the next paragraph starts empty.
            List<Entry> entries2 = new ArrayList<>();
            // Per-section tally of base anchors already produced, used by paragraphAnchor to
            // number repeats.
            java.util.Map<String, Integer> counts = new java.util.HashMap<>();
            // Title and anchor of the open paragraph. Both stay null until the first heading,
            // which is what routes leading entries to the one-entry branch.
            Component title = null;
            String anchor = null;
            // Position of the entry in the whole section, counting every entry. It is used only in
            // fallback anchors of the form "paragraph-N" for entries without an id.
            int index = 0;
            for (Entry entry : entries) {
                boolean heading = entry.style() == Style.HEADING || entry.style() == Style.SUBHEADING;
                if (heading) {
                    // Emits the paragraph that was open before this heading; flush adds nothing
                    // when no anchor is pending.
                    flush(paragraphs, anchor, title, entries2);
                    entries2 = new ArrayList<>();
                    title = entry.text();
                    // The heading's own id names the new paragraph, so headings built with
                    // explicit ids such as "fields-<adapter id>" get anchors that do not depend on
                    // translated text.
                    anchor = paragraphAnchor(sectionAnchor, entry.id(), index, counts);
                    index++;
                } else if (title == null) {
                    // Reached while title is still null, that is before any heading with text; the
                    // entry goes straight in as an untitled paragraph named after its own id.
                    flush(paragraphs, anchor, title, entries2);
                    entries2 = new ArrayList<>();
                    paragraphs.add(new Paragraph(paragraphAnchor(sectionAnchor, entry.id(), index, counts), null, List.of(entry)));
                    // Keeps anchor null so the next flush call cannot emit an extra paragraph from
                    // this state.
                    anchor = null;
                    index++;
                } else {
                    entries2.add(entry);
                    index++;
                }
            }
            // Emits the last open paragraph; a trailing heading with no entries after it still
            // produces a paragraph because its title is non-null.
            flush(paragraphs, anchor, title, entries2);
            return List.copyOf(paragraphs);
        }

        /**
         * Builds "<section anchor>/<id>", or "<section anchor>/paragraph-<index>" when the id is
         * null or blank. merge stores and returns the running count, so the first use returns the
         * base and repeats append "-2", "-3" and so on. Example: two paragraphs in section "s"
         * whose entries share id "k" get "s/k" and "s/k-2". This happens when two literal code
         * blocks have the same text and so the same hash id.
         */
        private static String paragraphAnchor(String sectionAnchor, String id, int index, java.util.Map<String, Integer> counts) {
            String base = sectionAnchor + "/" + (id == null || id.isBlank() ? "paragraph-" + index : id);
            int occurrence = counts.merge(base, 1, Integer::sum);
            return occurrence == 1 ? base : base + "-" + occurrence;
        }

        private static void flush(List<Paragraph> paragraphs, String anchor, Component title, List<Entry> entries) {
            // A paragraph is kept only if it has an anchor and either entries or a title; an
            // untitled, empty pending paragraph is dropped.
            if (anchor != null && (!entries.isEmpty() || title != null)) paragraphs.add(new Paragraph(anchor, title, entries));
        }
    }


    /**
     * Only HEADING and SUBHEADING change structure, and both open a paragraph at the same level in
     * organize; the other styles are carried along with the entry.
     */
    public enum Style { HEADING, SUBHEADING, BODY, BULLET, CODE, TIP }

    /**
     * text is the displayed component. copy is the plain string passed as copyText by the code
     * helpers, and is null when the entry offers none. id is the name organize uses for paragraph
     * anchors; the shorter constructors leave it null, so such entries fall back to index-based
     * anchors.
     */
    public record Entry(Style style, Component text, String copy, String id) {
        public Entry(Style style, Component text) { this(style, text, null, null); }
        public Entry(Style style, Component text, String copy) { this(style, text, copy, null); }
    }
    /**
     * Prefix of most help translation keys, and of section titles given to section() unless the
     * title key already starts with "gui.".
     */
    public static final String KEY = "gui.create_afn.help.";
    /**
     * Prefix of the rule syntax keys used by syntax() and appendFunctionGroup.
     */
    public static final String RULE_KEY = "gui.create_afn.bridge.rule.help.";
    /**
     * Prefix of the device configuration help keys, covering device names, meanings, field shapes
     * and samples.
     */
    public static final String DEVICE_KEY = "gui.create_afn.machine_config_help.";

    /**
     * Prefix of the dynamic filter help keys used by dynamicFilter().
     */
    public static final String FILTER_KEY = "gui.create_afn.dynamic_filter.help.";

    /**
     * No instances; everything is reached through the static methods.
     */
    private AFNHelpContent() {
    }

    /**
     * Fixed content with no mod checks, so the result is the same in every environment. These
     * sections contain no headings, so organize gives every bullet, code sample and tip its own
     * paragraph anchored by its translation key.
     */
    public static List<Section> frequency() {
        return List.of(
                section("frequency.basics", "frequency.section.basics",
                        bullet(KEY + "frequency.basics.intro"),
                        bullet(KEY + "frequency.basics.slots"),
                        bullet(KEY + "frequency.basics.receive_rule")
                ),
                section("frequency.organization", "frequency.section.organization",
                        bullet(KEY + "frequency.organization.address"),
                        code(KEY + "frequency.organization.example"),
                        bullet(KEY + "frequency.organization.receiver"),
                        bullet(KEY + "frequency.organization.sender"),
                        bullet(KEY + "frequency.organization.match_mode"),
                        bullet(KEY + "frequency.organization.cross_layer"),
                        bullet(KEY + "frequency.organization.boards"),
                        bullet(KEY + "frequency.organization.bounds")
                ),
                section("frequency.wildcards", "frequency.section.wildcards",
                        bullet(KEY + "frequency.wildcards.only_sender"),
                        bullet(KEY + "frequency.wildcards.star"),
                        code(KEY + "frequency.wildcards.star_example"),
                        bullet(KEY + "frequency.wildcards.question"),
                        code(KEY + "frequency.wildcards.question_example"),
                        bullet(KEY + "frequency.wildcards.class"),
                        bullet(KEY + "frequency.wildcards.globstar"),
                        code(KEY + "frequency.wildcards.globstar_example"),
                        bullet(KEY + "frequency.wildcards.globstar_invalid"),
                        bullet(KEY + "frequency.wildcards.exclude"),
                        code(KEY + "frequency.wildcards.exclude_example"),
                        bullet(KEY + "frequency.wildcards.exclude_limit"),
                        bullet(KEY + "frequency.wildcards.case"),
                        tip(KEY + "frequency.wildcards.tip")
                ),
                section("frequency.boards", "frequency.section.boards",
                        bullet(KEY + "frequency.boards.board"),
                        bullet(KEY + "frequency.boards.installation_lock"),
                        bullet(KEY + "frequency.boards.replace"),
                        bullet(KEY + "frequency.boards.auth_board"),
                        bullet(KEY + "frequency.boards.owner"),
                        bullet(KEY + "frequency.boards.acl"),
                        bullet(KEY + "frequency.boards.unbound")
                ),
                section("frequency.controls", "frequency.section.controls",
                        bullet(KEY + "frequency.controls.use")
                ),
                section("frequency.slots", "frequency.section.slots",
                        bullet(KEY + "frequency.slots.plain_order"),
                        bullet(KEY + "frequency.slots.swap"),
                        bullet(KEY + "frequency.slots.content"),
                        bullet(KEY + "frequency.slots.plain_receiver"),
                        bullet(KEY + "frequency.slots.auth_receiver"),
                        bullet(KEY + "frequency.slots.multi_lock")
                ),
                section("frequency.signal", "frequency.section.signal",
                        bullet(KEY + "frequency.signal.strength"),
                        bullet(KEY + "frequency.signal.hint"),
                        code(KEY + "frequency.signal.hint_code"),
                        bullet(KEY + "frequency.signal.long_signal"),
                        bullet(KEY + "frequency.signal.long_cost")
                ),
                section("frequency.modes", "frequency.section.modes",
                        bullet(KEY + "frequency.modes.three"),
                        bullet(KEY + "frequency.modes.transceive"),
                        bullet(KEY + "frequency.modes.timed")
                ),
                section("frequency.bridge", "frequency.section.bridge",
                        bullet(KEY + "frequency.bridge.channels"),
                        bullet(KEY + "frequency.bridge.value"),
                        bullet(KEY + "frequency.bridge.named")
                )
        );
    }

    /**
     * Each subheading here opens a paragraph that gathers the bodies and code samples after it, so
     * moving a body above or below a subheading changes which paragraph it belongs to.
     */
    public static List<Section> bridge() {
        // Mutable copy of the fixed sections so the optional map section can be appended. The
        // shapes example in the map section carries its translated text, resolved when this method
        // runs, as copy text.
        List<Section> sections = new ArrayList<>(List.of(
                section("bridge.basics", "bridge.section.basics",
                        subheading(KEY + "bridge.basics.screen.title"), body(KEY + "bridge.basics.screen"),
                        subheading(KEY + "bridge.basics.channel.title"), body(KEY + "bridge.basics.channel"),
                        body(KEY + "bridge.basics.activation")
                ),
                section("bridge.common", "bridge.section.common",
                        subheading(KEY + "bridge.common.layout.title"), body(KEY + "bridge.common.layout"),
                        body(KEY + "bridge.common.colors"),
                        subheading(KEY + "bridge.common.interaction.title"), body(KEY + "bridge.common.interaction"),
                        body(KEY + "bridge.common.output")
                ),
                section("bridge.text_switch", "bridge.section.text_switch",
                        subheading(KEY + "bridge.text.title"), body(KEY + "bridge.text.body"),
                        subheading(KEY + "bridge.switch.title"), body(KEY + "bridge.switch.body"),
                        code(KEY + "bridge.switch.example")
                ),
                section("bridge.numeric", "bridge.section.numeric",
                        subheading(KEY + "bridge.bar.title"), body(KEY + "bridge.bar.body"),
                        subheading(KEY + "bridge.gauge.title"), body(KEY + "bridge.gauge.body"),
                        code(KEY + "bridge.numeric.example")
                ),
                section("bridge.map", "bridge.section.map",
                        subheading(KEY + "bridge.map.coordinates.title"), body(KEY + "bridge.map.coordinates"),
                        code(KEY + "bridge.map.coordinates.example"), code(KEY + "bridge.map.coordinates.flat"),
                        code(KEY + "bridge.map.coordinates.nested"),
                        subheading(KEY + "bridge.map.points.title"), body(KEY + "bridge.map.points"),
                        code(KEY + "bridge.map.points.example"),
                        subheading(KEY + "bridge.map.shapes.title"), body(KEY + "bridge.map.shapes"),
                        code(KEY + "bridge.map.shapes.example", Component.translatable(KEY + "bridge.map.shapes.example").getString()), body(KEY + "bridge.map.shapes.link"),
                        subheading(KEY + "bridge.map.colors.title"), body(KEY + "bridge.map.colors"),
                        subheading(KEY + "bridge.map.interaction.title"), body(KEY + "bridge.map.interaction"),
                        body("gui.create_afn.help.information.map_compact"),
                        body(KEY + "bridge.map.view"),
                        subheading(KEY + "bridge.map.options.title"), body(KEY + "bridge.map.options")
                ),
                section("bridge.items", "bridge.section.items",
                        subheading(KEY + "bridge.stock.title"), body(KEY + "bridge.stock.body"),
                        code(KEY + "bridge.stock.example"), code(KEY + "bridge.stock.json"),
                        subheading(KEY + "bridge.logistics.title"), body(KEY + "bridge.logistics.body")
                ),
                section("bridge.dialogue", "bridge.section.dialogue",
                        subheading(KEY + "bridge.dialogue.data.title"), body(KEY + "bridge.dialogue.data"),
                        code(KEY + "bridge.dialogue.example"),
                        subheading(KEY + "bridge.dialogue.map.title"), body(KEY + "bridge.dialogue.map.body"),
                        code(KEY + "bridge.dialogue.map.direct_example"), code(KEY + "bridge.dialogue.map.example"),
                        body(KEY + "bridge.dialogue.map.format"), body(KEY + "bridge.dialogue.map.view"),
                        subheading(KEY + "bridge.dialogue.options.title"), body(KEY + "bridge.dialogue.options"),
                        body(KEY + "bridge.dialogue.reply")
                ),
                section("bridge.interfaces", "bridge.section.interfaces",
                        subheading(KEY + "bridge.interfaces.ports.title"), body(KEY + "bridge.interfaces.ports"),
                        subheading(KEY + "bridge.interfaces.files.title"), body(KEY + "bridge.interfaces.files")
                )
        ));
        // Added when either of the two map mod ids is loaded, and also when the mod list is not
        // available, because modLoaded answers true in that case.
        if (modLoaded("xaeroworldmap") || modLoaded("ftbchunks")) {
            sections.add(section("bridge.xaero", "bridge.xaero.title",
                    body(KEY + "bridge.xaero.body"), body(KEY + "bridge.xaero.scale"), body(KEY + "bridge.xaero.long")));
        }
        // Returned unmodifiable like the other builders.
        return List.copyOf(sections);
    }

    /**
     * Builds four sections with the list-appending helpers; the function reference section is
     * generated from FUNCTIONS rather than listed key by key.
     */
    public static List<Section> syntax() {
        List<Section> sections = new ArrayList<>();
        // The six leading bodies come before any subheading, so each becomes its own paragraph;
        // from the "references" subheading on, entries are grouped under the preceding subheading.
        List<Entry> forms = new ArrayList<>();
        body(forms, RULE_KEY + "template_plain");
        body(forms, RULE_KEY + "template_mix");
        body(forms, RULE_KEY + "template_type");
        body(forms, KEY + "information.limit");
        body(forms, KEY + "information.flow");
        body(forms, RULE_KEY + "scope");
        subheading(forms, RULE_KEY + "section.references");
        body(forms, RULE_KEY + "root.bridge.direct");
        code(forms, RULE_KEY + "root.bridge.direct.code");
        body(forms, RULE_KEY + "root.bridge.function");
        code(forms, RULE_KEY + "example.bridge");
        body(forms, RULE_KEY + "root.bridge.guard");
        subheading(forms, RULE_KEY + "section.arguments");
        body(forms, RULE_KEY + "path");
        body(forms, RULE_KEY + "arguments");
        body(forms, RULE_KEY + "function_names");
        subheading(forms, RULE_KEY + "section.arithmetic");
        body(forms, RULE_KEY + "arithmetic");
        body(forms, RULE_KEY + "arithmetic_limits");
        code(forms, RULE_KEY + "example.arithmetic.bridge");
        subheading(forms, RULE_KEY + "section.validity");
        body(forms, RULE_KEY + "validity.blocks");
        body(forms, RULE_KEY + "validity.missing");
        body(forms, RULE_KEY + "validity.invalid");
        sections.add(new Section(
                "syntax.formats",
                Component.translatable(RULE_KEY + "section.syntax"),
                List.copyOf(forms)
        ));

        // There are no subheadings here, so every entry in the single-value forms section is its
        // own paragraph.
        List<Entry> forms2 = new ArrayList<>();
        body(forms2, RULE_KEY + "root.single.direct");
        code(forms2, RULE_KEY + "root.single.direct.code");
        body(forms2, RULE_KEY + "root.single.function");
        code(forms2, RULE_KEY + "example.single");
        code(forms2, RULE_KEY + "example.arithmetic.single");
        body(forms2, RULE_KEY + "strength.single.code");
        sections.add(new Section(
                "syntax.single",
                Component.translatable(RULE_KEY + "section.single"),
                List.copyOf(forms2)
        ));

        List<Entry> functions = new ArrayList<>();
        // Half-open index ranges into FUNCTIONS: 0-3 value (default to size), 4-8 conversion, 9-13
        // arrays, 14-19 arithmetic, 20 signal (strength), 21-22 branching (if, switch) and 23-32
        // text, ending at 33, the size of FUNCTIONS. Inserting or reordering an entry in FUNCTIONS
        // requires moving these bounds. Otherwise functions appear under the wrong group, or
        // subList throws IndexOutOfBoundsException.
        appendFunctionGroup(functions, "value", FUNCTIONS.subList(0, 4));
        appendFunctionGroup(functions, "conversion", FUNCTIONS.subList(4, 9));
        appendFunctionGroup(functions, "arrays", FUNCTIONS.subList(9, 14));
        appendFunctionGroup(functions, "arithmetic", FUNCTIONS.subList(14, 20));
        appendFunctionGroup(functions, "signal", FUNCTIONS.subList(20, 21));
        appendFunctionGroup(functions, "branching", FUNCTIONS.subList(21, 23));
        appendFunctionGroup(functions, "text", FUNCTIONS.subList(23, 33));
        // Added after the text group without its own subheading, so organize places it in the text
        // group's paragraph.
        code(functions, RULE_KEY + "strength.bridge.code");
        sections.add(new Section(
                "syntax.functions",
                Component.translatable(RULE_KEY + "section.functions"),
                List.copyOf(functions)
        ));
        // Activation condition help; the first three bodies precede any subheading and become
        // separate paragraphs.
        List<Entry> rows = new ArrayList<>();
        body(rows, "gui.create_afn.bridge.activation_condition.help.behavior");
        body(rows, "gui.create_afn.continuous_activation.help");
        body(rows, "gui.create_afn.bridge.activation_condition.help.references");
        subheading(rows, RULE_KEY + "section.condition_logic");
        body(rows, "gui.create_afn.bridge.activation_condition.help.comparisons");
        body(rows, "gui.create_afn.bridge.activation_condition.help.logic");
        body(rows, "gui.create_afn.bridge.activation_condition.help.priority");
        code(rows, "gui.create_afn.bridge.activation_condition.help.example");
        subheading(rows, RULE_KEY + "section.condition_notes");
        body(rows, "gui.create_afn.bridge.activation_condition.help.missing");
        body(rows, "gui.create_afn.bridge.activation_condition.help.performance");
        // The tip reuses the key of the functions section title, so it shows that title's text and
        // carries that key as its id.
        tip(rows, RULE_KEY + "section.functions");
        sections.add(new Section("syntax.condition", Component.translatable(RULE_KEY + "section.condition"), List.copyOf(rows)));
        return List.copyOf(sections);
    }

    /**
     * Writes a subheading for the group. For each function it then writes the signature as a
     * literal code line, whose id is a hash of the signature text, followed by the description key
     * "function.<key>". Only strength gets an extra guard note.
     */
    private static void appendFunctionGroup(List<Entry> destination, String key, List<FunctionHelp> entries) {
        subheading(destination, RULE_KEY + "function_group." + key);
        for (FunctionHelp function : entries) {
            code(destination, Component.literal(function.signature()));
            body(destination, RULE_KEY + "function." + function.key());
            if (function.key().equals("strength")) {
                body(destination, RULE_KEY + "strength.guard");
            }
        }
    }

    /**
     * signature is shown verbatim; key is the suffix of the description translation key.
     */
    private record FunctionHelp(String signature, String key) {
    }

    /**
     * Order matters, because syntax() slices this list by fixed indexes into function groups.
     */
    private static final List<FunctionHelp> FUNCTIONS = List.of(
            new FunctionHelp("default(x,v)", "default"),
            new FunctionHelp("exists(x)", "exists"),
            new FunctionHelp("type(x)", "type"),
            new FunctionHelp("size(x)", "size"),
            new FunctionHelp("number(x)", "number"),
            new FunctionHelp("game_time(x)", "game_time"),
            new FunctionHelp("text(x)", "text"),
            new FunctionHelp("boolean(x)", "boolean"),
            new FunctionHelp("json(x)", "json"),
            new FunctionHelp("sum(x)", "sum"),
            new FunctionHelp("avg(x)", "avg"),
            new FunctionHelp("min(x)", "min"),
            new FunctionHelp("max(x)", "max"),
            new FunctionHelp("join(x,sep)", "join"),
            new FunctionHelp("add(a,b,...)", "add"),
            new FunctionHelp("sub(a,b)", "sub"),
            new FunctionHelp("mul(a,b)", "mul"),
            new FunctionHelp("div(a,b)", "div"),
            new FunctionHelp("round(x,n)", "round"),
            new FunctionHelp("clamp(x,min,max)", "clamp"),
            new FunctionHelp("strength(x)", "strength"),
            new FunctionHelp("if(test,yes,no)", "if"),
            new FunctionHelp("switch(x,match,result,...[,default])", "switch"),
            new FunctionHelp("unit_number(x)", "unit_number"),
            new FunctionHelp("substr(x,start[,length])", "substr"),
            new FunctionHelp("contains(x,part)", "contains"),
            new FunctionHelp("starts_with(x,part)", "starts_with"),
            new FunctionHelp("ends_with(x,part)", "ends_with"),
            new FunctionHelp("replace(x,from,to)", "replace"),
            new FunctionHelp("split(x,sep)", "split"),
            new FunctionHelp("trim(x)", "trim"),
            new FunctionHelp("lower(x)", "lower"),
            new FunctionHelp("upper(x)", "upper")
    );

    /**
     * Compared against adapter ids wherever the gearshift gets its own wording and samples instead
     * of generated ones.
     */
    private static final String SEQUENCED_GEARSHIFT_ID = "create.sequenced_gearshift";

    /**
     * Builds the device configuration help: the attached target (or a note when {@code adapter} is null),
     * display and board notes, the catalog of writable devices by group, and the megaphone section.
     */
    public static List<Section> devices(String targetName, MachineConfigFieldHost adapter) {
        // Sections are added in page order: scenario, attached target, display, board, one section
        // per device group, then megaphone. orderIntegrationSections later moves those belonging
        // to absent integrations to the end.
        List<Section> sections = new ArrayList<>();
        // The target anchor includes the adapter id, so each attached device gets its own anchor;
        // "device:attached" is used when nothing is attached.
        String attachedAnchor = deviceAttachedAnchor(adapter);

        List<Entry> scenario = new ArrayList<>();
        body(scenario, Component.translatable(DEVICE_KEY + "scenario.summary"));
        sections.add(new Section("device:scenario", Component.translatable(DEVICE_KEY + "section.scenario"), List.copyOf(scenario)));

        List<Entry> target = new ArrayList<>();
        // Three cases: no adapter shows a "none" note, the ticket die gets its dedicated help, and
        // any other adapter gets a generated description of its fields.
        if (adapter == null) {
            // A null target name becomes an empty string, so the translation argument is never
            // null.
            String value = targetName == null ? "" : targetName;
            body(target, Component.translatable(DEVICE_KEY + "target.none", value));
        } else if ("create_afn.ticket_die".equals(adapter.id())) {
            body(target, Component.translatable(DEVICE_KEY + "target.found", targetName == null ? "" : targetName, adapter.id()));
            body(target, DEVICE_KEY + "afn.intro");
            // The explicit id "fields-<adapter id>" gives the fields paragraph an anchor that does
            // not depend on the translated heading.
            heading(target, Component.translatable(DEVICE_KEY + "section.fields"), "fields-" + adapter.id());
            appendDieHelp(target, adapter);
        } else {
            body(target, Component.translatable(DEVICE_KEY + "target.found", targetName == null ? "" : targetName, adapter.id()));
            body(target, Component.translatable(DEVICE_KEY + "target.found_detail"));
            if (SEQUENCED_GEARSHIFT_ID.equals(adapter.id())) {
                body(target, DEVICE_KEY + "sequenced.intro");
            }
            heading(target, Component.translatable(DEVICE_KEY + "section.fields"), "fields-" + adapter.id());
            // The id with the flight-control prefix removed, for example "create_flight_control.x"
            // gives "x". It is null for every other adapter and only read inside the
            // flight-control branch.
            String flightKey = isFlightControl(adapter) ? adapter.id().substring("create_flight_control.".length()) : null;
            if (SEQUENCED_GEARSHIFT_ID.equals(adapter.id())) {
                subheading(target, DEVICE_KEY + "sequenced.section.compact");
            }
            // For each field: a code line naming the field and its shape, marked primary or plain,
            // with the field id as copy text. Then come optional explanatory bodies for
            // flight-control and radar fields, and finally a literal sample object.
            for (MachineConfigField field : adapter.fields()) {
                code(target, Component.translatable(DEVICE_KEY + (field.primary() ? "field.primary" : "field.plain"),
                        field.id(), fieldShape(field)), field.id());
                if (isFlightControl(adapter)) {
                    String key = DEVICE_KEY + "flight.field." + flightKey + "." + field.id();
                    // Tries the device-specific key first and falls back to the shared per-field
                    // key; when neither translation exists, no body is added.
                    if (!I18n.exists(key)) key = DEVICE_KEY + "flight.field." + field.id();
                    if (I18n.exists(key)) body(target, key);
                }
                if (isRadar(adapter)) {
                    String key = DEVICE_KEY + "radar.field." + field.id();
                    if (I18n.exists(key)) body(target, key);
                }
                // The sample is both displayed and copied verbatim.
                String literal = fieldExample(adapter, field);
                code(target, Component.literal(literal), literal);
            }
            // Computed once, and used as copy text for the full-object code line in both branches
            // below.
            String fullJson = adapterJson(adapter);
            if (SEQUENCED_GEARSHIFT_ID.equals(adapter.id())) {
                subheading(target, DEVICE_KEY + "sequenced.section.json");
                body(target, DEVICE_KEY + "sequenced.json");
                // For the gearshift, the wrapped "devices.json" text is resolved to a plain string
                // and shown literally. Other adapters pass fullJson as a translation argument:
                // radar under the "devices.json" label, the rest under "fields.full_json".
                String json = Component.translatable(DEVICE_KEY + "devices.json", fullJson).getString();
                code(target, Component.literal(json), fullJson);
            } else {
                code(target, Component.translatable(DEVICE_KEY + (isRadar(adapter) ? "devices.json" : "fields.full_json"), fullJson), fullJson);
            }
            if (SEQUENCED_GEARSHIFT_ID.equals(adapter.id())) {
                appendSequencedGearshiftDetails(target);
            } else {
                String meaningKey = meaningKey(adapter);
                // The meaning line appears only when its translation exists, and never for the big
                // megaphone id, which the megaphone section covers.
                if (I18n.exists(meaningKey) && !"netmusic.big_megaphone".equals(adapter.id())) {
                    body(target, Component.translatable(DEVICE_KEY + "meaning.label", Component.translatable(meaningKey)));
                }
            }
        }
        // The target section is added in every case, including when no adapter is attached.
        sections.add(new Section(attachedAnchor, Component.translatable(DEVICE_KEY + "section.target"), List.copyOf(target)));

        List<Entry> display = new ArrayList<>();
        // Picks the display-target text that mentions connected devices when that mod is loaded,
        // or when the mod list is not available.
        body(display, Component.translatable(modLoaded("create_connected") ? DEVICE_KEY + "display.targets_connected" : DEVICE_KEY + "display.targets"));
        sections.add(new Section("device:display", Component.translatable(DEVICE_KEY + "section.display"), List.copyOf(display)));

        List<Entry> board = new ArrayList<>();
        body(board, Component.translatable(DEVICE_KEY + "board.intro"));
        subheading(board, DEVICE_KEY + "board.section.markers");
        body(board, Component.translatable(DEVICE_KEY + "board.markers"));
        subheading(board, DEVICE_KEY + "board.section.layout");
        body(board, Component.translatable(DEVICE_KEY + "board.layout"));
        subheading(board, DEVICE_KEY + "board.section.examples");
        // Fixed markup lines joined with newlines; the same string is displayed and offered as
        // copy text.
        String markupExamples = String.join("\n",
                "[green]{ [w=10,cycle=pixel] ██████▒▒▒▒ | [w=4,right] 60% }",
                "[red]警告：轴承过热", "[glow]运行中",
                "{ [w=4,cycle=numeric] 03 | [w=12,right,gap]铜锭 | [w=6] 剩余 }");
        code(board, Component.literal(markupExamples), markupExamples);
        subheading(board, DEVICE_KEY + "board.section.operation");
        body(board, Component.translatable(DEVICE_KEY + "board.retry"));
        sections.add(new Section("device:board", Component.translatable(DEVICE_KEY + "section.board"), List.copyOf(board)));

        // Starts from the registered machine adapters and block adapters. It then adds the field
        // descriptions of integrations whose mods are absent, so their devices still appear in the
        // catalog.
        List<MachineConfigFieldHost> writable = new ArrayList<>(MachineConfigRegistry.all());
        writable.addAll(MachineConfigRegistry.allBlocks());
        Set<String> knownAdapters = new HashSet<>();
        for (MachineConfigFieldHost existing : writable) knownAdapters.add(existing.id());
        for (Integration integration : Integration.values()) {
            if (!integration.installed()) {
                for (MachineConfigFieldHost.Description descriptor : integration.outputFields()) {
                    // Set.add returns false for an id already present, so a description never
                    // duplicates a registered adapter or an earlier description.
                    if (knownAdapters.add(descriptor.id())) writable.add(descriptor);
                }
            }
        }
        // Hosts without fields are dropped, since each catalog entry is built around the host's
        // representative field.
        writable.removeIf(candidate -> candidate.fields().isEmpty());
        // The big megaphone is documented in its own section below.
        writable.removeIf(candidate -> "netmusic.big_megaphone".equals(candidate.id()));
        // Sort keys in order: group name, Create category (logistics 0, kinetics 1, others 2),
        // fixed within-category rank, display name, then id. Example: create.stock_ticker (0, 0)
        // sorts before create.frogport (0, 2), which sorts before create.packager (0, 10). The
        // group key only affects order inside each group, because group sections are emitted from
        // the fixed list below. deviceName runs during comparisons, so each comparison may perform
        // translation and registry lookups.
        writable.sort(Comparator.comparing((MachineConfigFieldHost host) -> deviceGroup(host.id()))
                .thenComparingInt(host -> createDeviceCategoryOrder(host.id()))
                .thenComparingInt(host -> createDeviceWithinCategoryOrder(host.id()))
                .thenComparing(AFNHelpContent::deviceName)
                .thenComparing(MachineConfigFieldHost::id));
        // Rows per group. HashMap iteration order does not matter, because sections are emitted in
        // the fixed group order below.
        Map<String, List<Entry>> catalog = new HashMap<>();
        // Makes the radar target note appear once, under the first radar device in sorted order
        // that has a target_id field.
        boolean radarNumericTargetExampleShown = false;
        for (MachineConfigFieldHost entry : writable) {
            String group = deviceGroup(entry.id());
            MachineConfigField primary = representativeField(entry);
            // Hosts whose representative field cannot be determined are skipped before any heading
            // is written for them.
            if (primary == null) continue;
            List<Entry> rows = catalog.computeIfAbsent(group, ignored -> new ArrayList<>());
            // rows is empty only right after computeIfAbsent created it, so the intro lands at the
            // top of the group exactly once.
            if (group.equals("afn") && rows.isEmpty()) {
                body(rows, DEVICE_KEY + "afn.intro");
            }
            if (group.equals("flight_control") && rows.isEmpty()) {
                body(rows, DEVICE_KEY + "flight.intro");
            }
            // Only devices in the Create group get a translated category prefix followed by " · ".
            String category = deviceGroup(entry.id()).equals("create")
                    ? Component.translatable(DEVICE_KEY + "device.category." + createDeviceCategory(entry.id())).getString() + " · "
                    : "";
            // Radar headings omit the id in parentheses; every other heading reads "name (id)".
            String heading = deviceName(entry) + (isRadar(entry) ? "" : " (" + entry.id() + ")");
            // The explicit id "device-<id>" anchors each device paragraph independently of its
            // translated heading.
            subheading(rows, Component.literal(category + heading), "device-" + entry.id());
            // Both samples are computed before the special cases below, although the die and
            // cannon mount branches do not use them.
            String simple = adapterSimple(entry, primary);
            String json = adapterJson(entry);
            // The die, cannon mount and gearshift each write their own help and continue, skipping
            // the generic sample and meaning lines.
            if ("create_afn.ticket_die".equals(entry.id())) {
                appendDieHelp(rows, entry);
                continue;
            }
            if ("createbigcannons.cannon_mount".equals(entry.id())) {
                appendCannonMountHelp(rows);
                continue;
            }
            if (SEQUENCED_GEARSHIFT_ID.equals(entry.id())) {
                body(rows, DEVICE_KEY + "sequenced.intro");
                subheading(rows, DEVICE_KEY + "sequenced.section.compact");
                body(rows, DEVICE_KEY + "sequenced.commands");
                body(rows, DEVICE_KEY + "sequenced.directions");
                code(rows, Component.translatable(DEVICE_KEY + "devices.simple", simple), simple);
                subheading(rows, DEVICE_KEY + "sequenced.section.json");
                body(rows, DEVICE_KEY + "sequenced.json");
                code(rows, Component.translatable(DEVICE_KEY + "devices.json", json), json);
                appendSequencedGearshiftDetails(rows);
                continue;
            }
            String meaningKey = meaningKey(entry);
            // Flight-control devices show their meaning and shorthand text before the two samples,
            // and their parameter notes after them. Other devices show the samples first and the
            // meaning after.
            if (isFlightControl(entry)) {
                // The stripped suffix forms the flight-control keys, for example
                // "create_flight_control.x" gives DEVICE_KEY + "flight.shorthand.x".
                String flightKey = entry.id().substring("create_flight_control.".length());
                String shorthandKey = DEVICE_KEY + "flight.shorthand." + flightKey;
                String paramsKey = DEVICE_KEY + "flight.params." + flightKey;
                if (I18n.exists(meaningKey)) body(rows, Component.translatable(meaningKey));
                if (I18n.exists(shorthandKey)) body(rows, shorthandKey);
                code(rows, Component.translatable(DEVICE_KEY + "devices.simple", simple), simple);
                code(rows, Component.translatable(DEVICE_KEY + "devices.json", json), json);
                if (I18n.exists(paramsKey)) body(rows, paramsKey);
            } else {
                code(rows, Component.translatable(DEVICE_KEY + "devices.simple", simple), simple);
                code(rows, Component.translatable(DEVICE_KEY + "devices.json", json), json);
                if (I18n.exists(meaningKey)) body(rows, Component.translatable(meaningKey));
                // Added only for a radar device that declares a target_id field, and only for the
                // first such device.
                if (isRadar(entry) && !radarNumericTargetExampleShown
                        && entry.fields().stream().anyMatch(field -> field.id().equals("target_id"))) {
                    body(rows, DEVICE_KEY + "radar.target_brief");
                    radarNumericTargetExampleShown = true;
                }
            }
        }
        // Fixed order of the group sections. Groups with no rows produce no section, and "other"
        // collects ids that deviceGroup did not recognise.
        for (String group : List.of("afn", "create", "aeronautics", "flight_control", "create_radar",
                "create_connected", "createaddition", "diesel_generators", "electroenergetics", "createpropulsion", "big_cannons", "other")) {
            List<Entry> rows = catalog.get(group);
            if (rows == null || rows.isEmpty()) continue;
            sections.add(new Section("device:group:" + group,
                    Component.translatable(DEVICE_KEY + "section.devices." + group), List.copyOf(rows)));
        }
        // The megaphone section is always added. Its anchor equals the netmusic integration's
        // output anchor, so it is retitled and moved to the end when that mod is absent.
        List<Entry> megaphone = new ArrayList<>();
        body(megaphone, Component.translatable(DEVICE_KEY + "megaphone.intro"));
        subheading(megaphone, DEVICE_KEY + "megaphone.section.config");
        body(megaphone, Component.translatable(DEVICE_KEY + "megaphone.machine"));
        // Resolved to a plain string when this method runs, so displayed and copied text are in
        // the current language.
        String send = Component.translatable(DEVICE_KEY + "megaphone.example").getString();
        code(megaphone, Component.literal(send), send);
        subheading(megaphone, DEVICE_KEY + "megaphone.section.behavior");
        body(megaphone, Component.translatable(DEVICE_KEY + "megaphone.behavior"));
        sections.add(new Section("device:megaphone", Component.translatable(DEVICE_KEY + "section.megaphone"), List.copyOf(megaphone)));
        // Sections of absent integrations end up last, keeping their relative order.
        return orderIntegrationSections(sections);
    }

    /**
     * A single fixed section: the bodies before the first subheading stand as separate paragraphs,
     * and each subheading groups what follows it.
     */
    public static List<Section> dashpanels() {
        List<Entry> panels = new ArrayList<>();
        body(panels, DEVICE_KEY + "dashpanels.install");
        subheading(panels, DEVICE_KEY + "dashpanels.module");
        body(panels, DEVICE_KEY + "dashpanels.variants");
        body(panels, DEVICE_KEY + "dashpanels.config");
        body(panels, DEVICE_KEY + "dashpanels.activation");
        body(panels, DEVICE_KEY + "dashpanels.colors");
        subheading(panels, DEVICE_KEY + "dashpanels.joystick");
        body(panels, DEVICE_KEY + "dashpanels.joystick.body");
        subheading(panels, DEVICE_KEY + "dashpanels.gauges");
        body(panels, DEVICE_KEY + "dashpanels.gauges.body");
        subheading(panels, DEVICE_KEY + "dashpanels.displays");
        body(panels, DEVICE_KEY + "dashpanels.displays.body");
        subheading(panels, DEVICE_KEY + "dashpanels.actions");
        body(panels, DEVICE_KEY + "dashpanels.actions.body");
        subheading(panels, DEVICE_KEY + "dashpanels.placeholder");
        body(panels, DEVICE_KEY + "dashpanels.placeholder.body");
        subheading(panels, DEVICE_KEY + "dashpanels.references");
        body(panels, DEVICE_KEY + "dashpanels.names");
        code(panels, DEVICE_KEY + "dashpanels.example");
        body(panels, DEVICE_KEY + "dashpanels.failure");
        // The Section constructor copies panels, so the mutable list is not exposed through the
        // result.
        return List.of(new Section("device:dashpanels", Component.translatable(DEVICE_KEY + "section.dashpanels"), panels));
    }

    /**
     * Seven fixed sections with no headings, so each tip, body and code sample becomes its own
     * paragraph anchored by its key.
     */
    public static List<Section> dynamicFilter() {
        return List.of(
                section("filter.intro", "filter.section.intro",
                        tip(FILTER_KEY + "intro.summary"),
                        body(FILTER_KEY + "intro.purpose")
                ),
                section("filter.forms", "filter.section.forms",
                        body(FILTER_KEY + "forms.shorthand"),
                        code(FILTER_KEY + "forms.shorthand.example"),
                        body(FILTER_KEY + "forms.json"),
                        code(FILTER_KEY + "forms.json.example")
                ),
                section("filter.quota", "filter.section.quota",
                        tip(FILTER_KEY + "quota.summary"),
                        body(FILTER_KEY + "quota.map"),
                        code(FILTER_KEY + "quota.map.example"),
                        body(FILTER_KEY + "quota.stock"),
                        code(FILTER_KEY + "quota.stock.example"),
                        body(FILTER_KEY + "quota.attribute"),
                        code(FILTER_KEY + "quota.attribute.example"),
                        body(FILTER_KEY + "quota.total"),
                        body(FILTER_KEY + "quota.strict"),
                        body(FILTER_KEY + "quota.reset")
                ),
                section("filter.modes", "filter.section.modes",
                        body(FILTER_KEY + "modes.disj"),
                        body(FILTER_KEY + "modes.conj"),
                        body(FILTER_KEY + "modes.deny"),
                        body(FILTER_KEY + "modes.default")
                ),
                section("filter.fields", "filter.section.fields",
                        body(FILTER_KEY + "fields.attr"),
                        body(FILTER_KEY + "fields.name"),
                        body(FILTER_KEY + "fields.id"),
                        body(FILTER_KEY + "fields.tag")
                ),
                section("filter.receive", "filter.section.receive",
                        body(FILTER_KEY + "receive.installed"),
                        body(FILTER_KEY + "receive.pulse"),
                        body(FILTER_KEY + "receive.status")
                ),
                section("filter.limits", "filter.section.limits",
                        body(FILTER_KEY + "limits.document"),
                        body(FILTER_KEY + "limits.numbers"),
                        body(FILTER_KEY + "limits.rules")
                )
        );
    }

    /** A display source's name key and a sample of the value it shows. */
    private record DisplaySourceHelp(String key, String example) {
    }

    /**
     * Each key resolves to "mailbox_write.source.<key>" in sourceCatalog, and each example is
     * shown literally after it.
     */
    private static final List<DisplaySourceHelp> AFN_SOURCES = List.of(
            new DisplaySourceHelp("mailbox_content", "ready"),
            new DisplaySourceHelp("trade_counter_status", "{\"open\":true,\"ready\":true,\"item\":\"minecraft:sea_lantern\",\"goal\":64,\"received\":12,\"remaining\":52,\"unit_price\":1.25,\"currency\":\"A\"}")
    );

    /**
     * Fixed sample values listed in display order; none of them is read from the game.
     */
    private static final List<DisplaySourceHelp> CREATE_SOURCES = List.of(
            new DisplaySourceHelp("nixie_tube", "15"),
            new DisplaySourceHelp("count_items", "64"),
            new DisplaySourceHelp("list_items", "64 · Iron Ingot"),
            new DisplaySourceHelp("count_fluids", "1000 mB"),
            new DisplaySourceHelp("list_fluids", "1000 mB · Water"),
            new DisplaySourceHelp("fill_level", "63%"),
            new DisplaySourceHelp("kinetic_speed", "32 RPM"),
            new DisplaySourceHelp("kinetic_stress", "128 SU"),
            new DisplaySourceHelp("time_of_day", "08:30"),
            new DisplaySourceHelp("stopwatch", "00:12"),
            new DisplaySourceHelp("item_names", "Iron Ingot"),
            new DisplaySourceHelp("accumulate_items", "128"),
            new DisplaySourceHelp("item_throughput", "64/min"),
            new DisplaySourceHelp("station_summary", "Platform 2 · Express"),
            new DisplaySourceHelp("train_status", "Express · En route"),
            new DisplaySourceHelp("observed_train_name", "Express 01"),
            new DisplaySourceHelp("read_package_address", "factory.chest"),
            new DisplaySourceHelp("boiler", "3/5"),
            new DisplaySourceHelp("current_floor", "2"),
            new DisplaySourceHelp("gauge_status", "12 · Iron Ingot"),
            new DisplaySourceHelp("entity_name", "Steve"),
            new DisplaySourceHelp("stock_ticker_network", "main"),
            new DisplaySourceHelp("stock_link_network", "main")
    );

    /**
     * Its section moves to the end when no mod id of the computercraft integration is loaded.
     */
    private static final List<DisplaySourceHelp> COMPUTERCRAFT_SOURCES = List.of(
            new DisplaySourceHelp("computer", "ready")
    );

    /**
     * Listed after AERONAUTICS_SOURCES in the shared airship section.
     */
    private static final List<DisplaySourceHelp> SIMULATED_SOURCES = List.of(
            new DisplaySourceHelp("altitude", "63.4 m"),
            new DisplaySourceHelp("velocity", "12.0 m/s"),
            new DisplaySourceHelp("gimbal", "4.2°"),
            new DisplaySourceHelp("optical", "石头 · 4 格"),
            new DisplaySourceHelp("laser", "7.5 格"),
            new DisplaySourceHelp("engine", "12.0 s"),
            new DisplaySourceHelp("docking", "Airship Alpha"),
            new DisplaySourceHelp("nav_table", "1,280 格"),
            new DisplaySourceHelp("nav_table_position", "128.5,64.5,-32.5"),
            new DisplaySourceHelp("nav_table_target", "256,80,-64"),
            new DisplaySourceHelp("typewriter", "前往码头"),
            new DisplaySourceHelp("auger", "16/min")
    );

    /**
     * Listed first in the shared airship section.
     */
    private static final List<DisplaySourceHelp> AERONAUTICS_SOURCES = List.of(
            new DisplaySourceHelp("gas", "████▒▒（气体体积）／120 N（总升力）")
    );

    /**
     * Their section anchor matches the flight-control integration's input anchor, so it is
     * reordered with that integration.
     */
    private static final List<DisplaySourceHelp> FLIGHT_CONTROL_SOURCES = List.of(
            new DisplaySourceHelp("navigation_waypoint", "2"),
            new DisplaySourceHelp("navigation_target", "128,64,-32"),
            new DisplaySourceHelp("navigation_progress", "62.5"),
            new DisplaySourceHelp("navigation_paths", "[[128,64,-32],[256,80,-64]]")
    );

    /**
     * Fixed angle and flag samples for the big cannons section.
     */
    private static final List<DisplaySourceHelp> BIG_CANNON_SOURCES = List.of(
            new DisplaySourceHelp("cannon_mount_yaw", "120.5"),
            new DisplaySourceHelp("cannon_mount_pitch", "30"),
            new DisplaySourceHelp("cannon_mount_assembled", "true"),
            new DisplaySourceHelp("fixed_cannon_yaw", "20"),
            new DisplaySourceHelp("fixed_cannon_pitch", "-10")
    );

    /**
     * Samples for the mailbox_write.sources_create_connected section.
     */
    private static final List<DisplaySourceHelp> CREATE_CONNECTED_SOURCES = List.of(
            new DisplaySourceHelp("kinetic_battery", "64%"),
            new DisplaySourceHelp("boiler_status", "3/5")
    );

    /**
     * Sample for the mailbox_write.sources_createaddition section.
     */
    private static final List<DisplaySourceHelp> CREATE_ADDITION_SOURCES = List.of(
            new DisplaySourceHelp("accumulator", "500000")
    );

    /**
     * Samples for the mailbox_write.sources_diesel_generators section.
     */
    private static final List<DisplaySourceHelp> DIESEL_GENERATOR_SOURCES = List.of(
            new DisplaySourceHelp("diesel_engine", "128"),
            new DisplaySourceHelp("diesel_fuel", "1000"),
            new DisplaySourceHelp("diesel_powered_shaft", "128"),
            new DisplaySourceHelp("diesel_turret", "90"),
            new DisplaySourceHelp("diesel_burner", "0.5"),
            new DisplaySourceHelp("diesel_pumpjack", "500B")
    );

    /**
     * Rendered differently from the other lists: mailboxWriting gives each of these sources its
     * own subheading, body and copyable sample.
     */
    private static final List<DisplaySourceHelp> PROPULSION_SOURCES = List.of(
            new DisplaySourceHelp("propulsion_thrusters", "0.6"),
            new DisplaySourceHelp("propulsion_fuel", "1500"),
            new DisplaySourceHelp("propulsion_solid", "80"),
            new DisplaySourceHelp("propulsion_ion", "4000"),
            new DisplaySourceHelp("propulsion_vector", "[0.4,-0.2]"),
            new DisplaySourceHelp("propulsion_transmission", "incremental"),
            new DisplaySourceHelp("propulsion_tilt", "-15"),
            new DisplaySourceHelp("propulsion_stirling", "64"),
            new DisplaySourceHelp("propulsion_coral", "1200")
    );

    /**
     * mailboxWriting appends an extra points explanation with two point-list samples after the
     * catalog built from this list.
     */
    private static final List<DisplaySourceHelp> RADAR_SOURCES = List.of(
            new DisplaySourceHelp("radar_scanners", "[[128,64,-32],[160,70,-20]]"),
            new DisplaySourceHelp("radar_monitor", "{\"points\":[[128,64,-32],[160,70,-20]]}"),
            new DisplaySourceHelp("radar_network", "2"),
            new DisplaySourceHelp("radar_controllers", "90"),
            new DisplaySourceHelp("radar_jammer", "false"),
            new DisplaySourceHelp("radar_rwr", "15"),
            new DisplaySourceHelp("radar_transponder", "airship")
    );

    /**
     * The music player's example is a translation key, not a literal value. mailboxWriting
     * translates it only for that source and shows the others literally.
     */
    private static final List<DisplaySourceHelp> NETMUSIC_SOURCES = List.of(
            new DisplaySourceHelp("music_player", KEY + "mailbox_write.sources_netmusic.player.example"),
            new DisplaySourceHelp("megaphone", "{\"url\":\"https://sk.cri.cn/am846.m3u8\",\"name\":\"中央广播\",\"range\":96,\"broadcasting\":true}")
    );

    /**
     * This section is never moved, because no Integration names its anchor.
     */
    private static final List<DisplaySourceHelp> VANILLA_SOURCES = List.of(
            new DisplaySourceHelp("note_block", "12"),
            new DisplaySourceHelp("redstone_power", "7"),
            new DisplaySourceHelp("death_count", "Steve · 3"),
            new DisplaySourceHelp("scoreboard", "Steve · 42"),
            new DisplaySourceHelp("enchant_power", "15")
    );

    /** Help for writing into mailboxes: the overview first, then one catalog of display sources per mod. */
    public static List<Section> mailboxWriting() {
        // Sections are added in page order, then orderIntegrationSections moves those of absent
        // integrations to the end. The overview, AFN, Create and vanilla sections have no
        // Integration and keep their place.
        List<Section> sections = new ArrayList<>();

        List<Entry> overview = new ArrayList<>();
        body(overview, KEY + "mailbox_write.overview.intro");
        body(overview, KEY + "mailbox_write.overview.multiple");
        // The full key written out equals KEY + "mailbox_write.overview.example".
        code(overview, "gui.create_afn.help.mailbox_write.overview.example");
        tip(overview, KEY + "mailbox_write.overview.mutex");
        // The list overload copies overview and resolves the title under KEY.
        sections.add(section("mailbox_write.overview", "mailbox_write.section.overview", overview));

        sections.add(section("mailbox_write.sources_afn", "mailbox_write.section.sources_afn",
                sourceCatalog("mailbox_write.sources_afn.intro", AFN_SOURCES)));
        sections.add(section("mailbox_write.sources_create", "mailbox_write.section.sources_create",
                sourceCatalog("mailbox_write.sources_create.intro", CREATE_SOURCES)));
        // Aeronautics and Simulated sources share one section.
        List<DisplaySourceHelp> airshipSources = new ArrayList<>(AERONAUTICS_SOURCES);
        // The merged list feeds one catalog whose anchor matches the aeronautics integration's
        // input anchor.
        airshipSources.addAll(SIMULATED_SOURCES);
        sections.add(section("mailbox_write.sources_aero", "mailbox_write.section.sources_aero",
                sourceCatalog("mailbox_write.sources_aero.intro", airshipSources)));
        sections.add(section("mailbox_write.sources_flight_control", "mailbox_write.section.sources_flight_control",
                sourceCatalog("mailbox_write.sources_flight_control.intro", FLIGHT_CONTROL_SOURCES)));
        // sourceCatalog returns an unmodifiable list, so it is copied into a mutable one before
        // the extra points entries are appended.
        List<Entry> radar = new ArrayList<>(sourceCatalog("mailbox_write.sources_radar.intro", RADAR_SOURCES));
        subheading(radar, KEY + "mailbox_write.sources_radar.points.title");
        body(radar, KEY + "mailbox_write.sources_radar.points");
        // These literal samples repeat the radar_scanners and radar_monitor examples; as literal
        // code lines they get hash-based ids.
        code(radar, Component.literal("[[128,64,-32],[160,70,-20]]"));
        code(radar, Component.literal("{\"points\":[[128,64,-32],[160,70,-20]]}"));
        body(radar, KEY + "mailbox_write.sources_radar.sampling");
        sections.add(section("mailbox_write.sources_radar", "mailbox_write.section.sources_radar", radar));
        sections.add(section("mailbox_write.sources_big_cannons", "mailbox_write.section.sources_big_cannons",
                sourceCatalog("mailbox_write.sources_big_cannons.intro", BIG_CANNON_SOURCES)));
        sections.add(section("mailbox_write.sources_create_connected", "mailbox_write.section.sources_create_connected",
                sourceCatalog("mailbox_write.sources_create_connected.intro", CREATE_CONNECTED_SOURCES)));
        sections.add(section("mailbox_write.sources_createaddition", "mailbox_write.section.sources_createaddition",
                sourceCatalog("mailbox_write.sources_createaddition.intro", CREATE_ADDITION_SOURCES)));
        sections.add(section("mailbox_write.sources_diesel_generators", "mailbox_write.section.sources_diesel_generators",
                sourceCatalog("mailbox_write.sources_diesel_generators.intro", DIESEL_GENERATOR_SOURCES)));
        // Built separately because its entries are generated from the ElectroDevice enum.
        sections.add(electroMailboxHelp());
        // Each propulsion source gets a subheading from "source.<key>.title", a description and a
        // copyable sample, instead of the one-line catalog format.
        List<Entry> propulsion = new ArrayList<>();
        body(propulsion, KEY + "mailbox_write.sources_propulsion.intro");
        for (DisplaySourceHelp source : PROPULSION_SOURCES) {
            subheading(propulsion, KEY + "mailbox_write.source." + source.key() + ".title");
            body(propulsion, KEY + "mailbox_write.source." + source.key());
            code(propulsion, Component.literal(source.example()), source.example());
        }
        sections.add(section("mailbox_write.sources_propulsion", "mailbox_write.section.sources_propulsion", propulsion));
        sections.add(section("mailbox_write.sources_vanilla", "mailbox_write.section.sources_vanilla",
                sourceCatalog("mailbox_write.sources_vanilla.intro", VANILLA_SOURCES)));
        sections.add(section("mailbox_write.sources_computercraft", "mailbox_write.section.sources_computercraft",
                sourceCatalog("mailbox_write.sources_computercraft.intro", COMPUTERCRAFT_SOURCES)));
        // Net music sources get subheadings under their own key prefix, while their descriptions
        // share the "mailbox_write.source.<key>" keys.
        List<Entry> netmusic = new ArrayList<>();
        body(netmusic, KEY + "mailbox_write.sources_netmusic.intro");
        for (DisplaySourceHelp source : NETMUSIC_SOURCES) {
            subheading(netmusic, KEY + "mailbox_write.sources_netmusic." + source.key() + ".title");
            body(netmusic, KEY + "mailbox_write.source." + source.key());
            // Only the music player gets the timing and lyrics notes and a translated example.
            boolean playerTiming = source.key().equals("music_player");
            if (playerTiming) {
                body(netmusic, KEY + "mailbox_write.sources_netmusic.player.timing");
                body(netmusic, KEY + "mailbox_write.sources_netmusic.player.lyrics");
            }
            Component literal = playerTiming ? Component.translatable(source.example()) : Component.literal(source.example());
            // The copy text is the resolved string, so it matches what is displayed.
            code(netmusic, literal, literal.getString());
        }
        sections.add(section("mailbox_write.sources_netmusic", "mailbox_write.section.sources_netmusic", netmusic));
        // Reordered the same way as the device page.
        return orderIntegrationSections(sections);
    }

    /**
     * For each ElectroDevice in declaration order, writes a subheading with the translated device
     * name and the device's typeId as id. Then comes one body listing its readings with units, and
     * an optional note chosen by device.
     */
    private static Section electroMailboxHelp() {
        String prefix = KEY + "mailbox_write.sources_electroenergetics.";
        List<Entry> entries = new ArrayList<>();
        body(entries, prefix + "intro");
        code(entries, Component.translatable(prefix + "example"));
        for (ElectroDevice device : ElectroDevice.values()) {
            // Dots in the adapter id become underscores to form the device-name key, the same way
            // deviceName builds it.
            String blockKey = DEVICE_KEY + "device_name." + device.adapterId().replace('.', '_');
            subheading(entries, Component.translatable(blockKey), device.typeId);
            // Readings are appended as siblings of an empty component. The sibling list is empty
            // only before the first reading, so no separator precedes it. Example: speed then
            // power gives "<speed> (RPM) · <power> (W)".
            MutableComponent metrics = Component.empty();
            for (ElectroReading reading : device.readings()) {
                if (!metrics.getSiblings().isEmpty()) metrics.append(" · ");
                metrics.append(Component.translatable(reading.translationKey()));
                String unit = electroReadingUnit(reading);
                // Readings whose unit is an empty string are shown without parentheses.
                if (!unit.isEmpty()) metrics.append(" (" + unit + ")");
            }
            body(entries, metrics);
            // Paired devices share one note, for example both potentiometers use "potentiometer";
            // devices that reach default get no note.
            String note = switch (device) {
                case MOTOR -> "motor";
                case POTENTIOMETER, REDSTONE_POTENTIOMETER -> "potentiometer";
                case CONVERTER -> "converter";
                case VARIAC, REDSTONE_VARIAC -> "variac";
                case ACCUMULATOR -> "accumulator";
                case SWITCH -> "switch";
                default -> "";
            };
            if (!note.isEmpty()) body(entries, prefix + note);
        }
        // The section anchor matches the electroenergetics integration's input anchor.
        return section("mailbox_write.sources_electroenergetics", "mailbox_write.section.sources_electroenergetics", entries);
    }

    /**
     * The switch has no default, so it must name every ElectroReading constant, and a new constant
     * needs a unit here. An empty string means no unit is shown.
     */
    private static String electroReadingUnit(ElectroReading reading) {
        return switch (reading) {
            case SPEED, TARGET_SPEED -> "RPM";
            case VOLTAGE, TARGET_VOLTAGE, INPUT_VOLTAGE, OUTPUT_VOLTAGE,
                    PRIMARY_VOLTAGE, SECONDARY_VOLTAGE -> "V";
            case CURRENT, FUSE_RATING -> "A";
            case POWER -> "W";
            case TOTAL_ENERGY -> "kWh";
            case CHARGE, CAPACITY, CELL1_CHARGE, CELL2_CHARGE -> "C";
            case LOAD, SOC, PROGRESS -> "%";
            case RESISTANCE -> "Ω";
            case CAPACITANCE -> "F";
            case INDUCTANCE -> "H";
            case FREQUENCY -> "Hz";
            case PHASE -> "°";
            case RATIO, TURNS, UNLOCKED, DISCONNECTED, VALID_CONNECTION, CONNECTED, ARCING -> "";
        };
    }


    /**
     * Answers true when ModList.get() returns null, so content guarded by this check is shown when
     * mod information is unavailable.
     */
    private static boolean modLoaded(String id) {
        ModList mods = ModList.get();
        return mods == null || mods.isLoaded(id);
    }

    /** An optional mod integration with the help sections that depend on it. */
    private enum Integration {
        /**
         * Arguments are the mailbox anchor suffix, the device section anchor and the mod ids. This
         * integration counts as installed if any one of its three ids is loaded.
         */
        AERONAUTICS("aero", "device:group:aeronautics", "aeronautics", "simulated", "offroad"),
        FLIGHT_CONTROL("flight_control", "device:group:flight_control", "create_flight_control"),
        RADAR("radar", "device:group:create_radar", "create_radar"),
        BIG_CANNONS("big_cannons", "device:group:big_cannons", "createbigcannons"),
        CONNECTED("create_connected", "device:group:create_connected", "create_connected"),
        ADDITION("createaddition", "device:group:createaddition", "createaddition"),
        DIESEL("diesel_generators", "device:group:diesel_generators", "createdieselgenerators"),
        ELECTRICAL("electroenergetics", "device:group:electroenergetics", "electroenergetics"),
        PROPULSION("propulsion", "device:group:createpropulsion", "createpropulsion"),
        /**
         * No device section; the empty output anchor matches no section built in this class.
         */
        COMPUTERCRAFT("computercraft", "", "computercraft"),
        /**
         * The output anchor is the megaphone section rather than a device group.
         */
        NETMUSIC("netmusic", "device:megaphone", "netmusic");

        /** The help anchor for this integration's display-source section. */
        private final String inputAnchor;
        /** The help anchor for this integration's writable configuration target, when one exists. */
        private final String outputAnchor;

        /**
         * Mod ids checked by installed(); one loaded id is enough.
         */
        private final List<String> modIds;

        /**
         * writeKey becomes "mailbox_write.sources_<writeKey>", for example "aero" gives
         * "mailbox_write.sources_aero". It must equal the anchor mailboxWriting uses for that
         * section, or the reordering does not apply.
         */
        Integration(String writeKey, String outputAnchor, String... modIds) {
            this.inputAnchor = "mailbox_write.sources_" + writeKey;
            this.outputAnchor = outputAnchor;
            this.modIds = List.of(modIds);
        }

        /**
         * Unlike modLoaded, this answers false when the mod list is unavailable. In that case
         * every integration counts as absent: its sections move to the end, and its described
         * devices are added to the catalog.
         */
        boolean installed() {
            ModList mods = ModList.get();
            return mods != null && modIds.stream().anyMatch(mods::isLoaded);
        }

        /**
         * Field descriptions that devices() adds to the catalog only when this integration is not
         * installed.
         */
        List<MachineConfigFieldHost.Description> outputFields() {
            return switch (this) {
                case AERONAUTICS -> SimulatedConfigAdapters.helpFields();
                // Flight control builds its descriptions from the motion and display definitions.
                // It prefixes each block id with "create_flight_control." and keeps only
                // parameters that have a field.
                case FLIGHT_CONTROL -> Stream.concat(
                                FlightControlMotionAdapters.definitions().stream(),
                                FlightControlDisplayAdapters.definitions().stream())
                        .map(adapter -> new MachineConfigFieldHost.Description("create_flight_control." + adapter.blockId(),
                                adapter.parameters().stream().map(FlightControlConfigAdapter.Parameter::field).filter(Objects::nonNull).toList()))
                        .toList();
                case RADAR -> RadarConfigAdapters.helpFields();
                case BIG_CANNONS -> BigCannonsCompat.helpFields();
                case CONNECTED -> CreateConnectedConfigAdapters.helpFields();
                case ADDITION -> List.of(new MachineConfigFieldHost.Description(new ElectricMotorConfigAdapter()));
                case DIESEL -> DieselGeneratorsConfigAdapters.helpFields();
                case ELECTRICAL -> ElectroConfigAdapters.helpFields();
                case PROPULSION -> PropulsionConfigAdapters.helpFields();
                // These integrations describe no writable device fields.
                case COMPUTERCRAFT, NETMUSIC -> List.of();
            };
        }
    }

    /**
     * Moves sections of integrations whose mods are not installed to the end and marks their titles as not installed.
     */
    private static List<Section> orderIntegrationSections(List<Section> sections) {
        // Collects the anchors of every absent integration, both its mailbox source section and
        // its device or megaphone section.
        Set<String> disabledAnchors = new HashSet<>();
        for (Integration integration : Integration.values()) {
            if (!integration.installed()) {
                disabledAnchors.add(integration.inputAnchor);
                disabledAnchors.add(integration.outputAnchor);
            }
        }
        List<Section> visible = new ArrayList<>(sections.size());
        List<Section> disabled = new ArrayList<>();
        for (Section section : sections) {
            if (disabledAnchors.contains(section.anchor())) {
                // A new Section wraps the old title in the "not installed" translation and keeps
                // the same anchor and entries, so the paragraph anchors stay the same.
                disabled.add(new Section(section.anchor(), Component.translatable(KEY + "section.not_installed", section.title()), section.entries()));
            } else {
                visible.add(section);
            }
        }
        // Absent-integration sections follow the visible ones, both groups in their incoming
        // order.
        visible.addAll(disabled);
        return List.copyOf(visible);
    }

    /**
     * Writes an intro body and then one code line per source, formatted by
     * "mailbox_write.source.line" from the translated source name and the literal example. These
     * lines carry no copy text. Because they are translatable, every line's id is that shared key,
     * so they get numbered anchors such as "<section>/<key>-2".
     */
    private static List<Entry> sourceCatalog(String introKey, List<DisplaySourceHelp> entries) {
        List<Entry> catalog = new ArrayList<>();
        body(catalog, KEY + introKey);
        for (DisplaySourceHelp entry : entries) {
            code(catalog, Component.translatable(KEY + "mailbox_write.source.line",
                    Component.translatable(KEY + "mailbox_write.source." + entry.key()),
                    Component.literal(entry.example())));
        }
        return List.copyOf(catalog);
    }

    /** ComputerCraft help, ending with a complete example program. */
    public static List<Section> computerCraft() {
        // The sample program is displayed and copied as the same string.
        String program = String.join("\n",
                "local afn = require('afn')",
                "local handle",
                "local function update(state)",
                "  if handle then afn.clear_temporary(handle); handle = nil end",
                "  if state.active then",
                "    local result = afn.transmit_temporary('2.1', state.strength)",
                "    if result.success then handle = result.handle end",
                "  end",
                "end",
                "local snapshot = afn.get('main')",
                "if snapshot then update(snapshot) end",
                "while true do",
                "  local event, data = os.pullEvent()",
                "  if (event == 'afn_channel_started' or event == 'afn_channel_changed' or event == 'afn_channel_stopped')",
                "      and data.channel == 'main' then update(data) end",
                "end");
        // Eight fixed sections: the literal code lines get hash-based ids and the other entries
        // their translation keys.
        return List.of(
                section("cct.intro", "cct.section.intro",
                        body(KEY + "cct.intro.body"),
                        bullet(KEY + "cct.intro.permission"),
                        bullet(KEY + "cct.intro.module"),
                        code(Component.literal("local afn = require('afn')")),
                        code(Component.literal("local bridge = peripheral.find('afn_bridge')"))),
                section("cct.read", "cct.section.read",
                        bullet(KEY + "cct.read.lists"),
                        bullet(KEY + "cct.read.get"),
                        bullet(KEY + "cct.read.value"),
                        bullet(KEY + "cct.read.frequency"),
                        bullet(KEY + "cct.read.state"),
                        code(Component.literal("local snapshot = afn.get('main')")),
                        code(Component.literal("print(snapshot.name, snapshot.strength, snapshot.value)"))),
                section("cct.write", "cct.section.write",
                        bullet(KEY + "cct.write.set"),
                        bullet(KEY + "cct.write.pulse"),
                        bullet(KEY + "cct.write.toggle"),
                        bullet(KEY + "cct.write.clear"),
                        bullet(KEY + "cct.write.result"),
                        bullet(KEY + "cct.write.value"),
                        bullet(KEY + "cct.write.temporary"),
                        bullet(KEY + "cct.write.redstone"),
                        code(Component.literal("afn.pulse('main', 15, 20)"))),
                section("cct.channel", "cct.section.channel",
                        bullet(KEY + "cct.channel.create"),
                        bullet(KEY + "cct.channel.update"),
                        bullet(KEY + "cct.channel.remove"),
                        bullet(KEY + "cct.channel.frequency"),
                        bullet(KEY + "cct.channel.synaxis"),
                        bullet(KEY + "cct.channel.result"),
                        code(Component.literal("afn.create_channel({ name = 'main', type = 'frequency' })"))),
                section("cct.display", "cct.section.display",
                        bullet(KEY + "cct.display.channel"),
                        bullet(KEY + "cct.display.screen"),
                        bullet(KEY + "cct.display.keys"),
                        bullet(KEY + "cct.display.modes"),
                        code(Component.literal("afn.set_screen({ mode = 'bar' })"))),
                section("cct.events", "cct.section.events",
                        body(KEY + "cct.events.summary"),
                        code(Component.literal("local event = os.pullEvent('afn_channel_changed')"))),
                section("cct.limits", "cct.section.limits",
                        bullet(KEY + "cct.limits.range"),
                        bullet(KEY + "cct.limits.value"),
                        bullet(KEY + "cct.limits.permission")),
                section("cct.example", "cct.section.example",
                        body(KEY + "cct.example.body"),
                        code(Component.literal(program), program))
        );
    }

    /** Trade counter setup, its switch commands and the order format. */
    public static List<Section> tradeCounter() {
        String prefix = KEY + "trade_counter.";
        // The order sample is shown and copied verbatim.
        String order = "{\"item\":\"minecraft:sea_lantern\",\"goal\":64,\"unit_price\":1.25,\"open\":true}";
        // Three sections whose title keys equal their anchors; section() resolves them under KEY.
        return List.of(
                section("trade_counter.setup", "trade_counter.setup",
                        body(prefix + "frequency"),
                        body(prefix + "signal")),
                section("trade_counter.commands", "trade_counter.commands",
                        body(prefix + "switches"),
                        code(Component.literal("true"), "true"),
                        code(Component.literal("false"), "false"),
                        code(Component.literal("fresh"), "fresh")),
                section("trade_counter.order", "trade_counter.order",
                        body(prefix + "fields"),
                        code(Component.literal(order), order),
                        body(prefix + "progress"))
        );
    }

    /** Help for automatic logistics orders: setup, order formats, groups, defaults, triggers and troubleshooting. */
    public static List<Section> logistics() {
        String prefix = KEY + "logistics.";
        // Every entry comes from a distinct translation key under the logistics prefix, so each id
        // is its key and no anchors within a section need numbering.
        return List.of(
                section("logistics.overview", "logistics.section.overview",
                        body(prefix + "overview.role"),
                        body(prefix + "overview.order")),
                section("logistics.setup", "logistics.section.setup",
                        bullet(prefix + "setup.network"),
                        bullet(prefix + "setup.frequency"),
                        bullet(prefix + "setup.sender"),
                        tip(prefix + "setup.address")),
                section("logistics.single", "logistics.section.single",
                        body(prefix + "single.fields"),
                        code(prefix + "single.keyed"),
                        body(prefix + "single.compact"),
                        code(prefix + "single.csv"),
                        body(prefix + "single.json"),
                        code(prefix + "single.json_example"),
                        tip(prefix + "single.names")),
                section("logistics.multiple", "logistics.section.multiple",
                        body(prefix + "multiple.intro"),
                        code(prefix + "multiple.example"),
                        body(prefix + "multiple.result"),
                        body(prefix + "multiple.defaults"),
                        body(prefix + "multiple.address"),
                        code(prefix + "multiple.address_example"),
                        tip(prefix + "multiple.keys")),
                section("logistics.groups", "logistics.section.groups",
                        body(prefix + "groups.create"),
                        body(prefix + "groups.example"),
                        code(prefix + "groups.name_example"),
                        body(prefix + "groups.multiplier"),
                        code(prefix + "groups.override_example"),
                        body(prefix + "groups.json"),
                        code(prefix + "groups.json_example"),
                        body(prefix + "groups.priority")),
                section("logistics.defaults", "logistics.section.defaults",
                        body(prefix + "defaults.select"),
                        body(prefix + "defaults.counts"),
                        body(prefix + "defaults.omitted"),
                        code(prefix + "defaults.example"),
                        body(prefix + "defaults.result"),
                        tip(prefix + "defaults.empty")),
                section("logistics.trigger", "logistics.section.trigger",
                        bullet(prefix + "trigger.text"),
                        bullet(prefix + "trigger.redstone"),
                        bullet(prefix + "trigger.repeat"),
                        bullet(prefix + "trigger.changed"),
                        tip(prefix + "trigger.retry")),
                section("logistics.limits", "logistics.section.limits",
                        body(prefix + "limits.fields"),
                        body(prefix + "limits.count"),
                        body(prefix + "limits.entries"),
                        body(prefix + "limits.text")),
                section("logistics.troubleshooting", "logistics.section.troubleshooting",
                        bullet(prefix + "troubleshooting.unbound"),
                        bullet(prefix + "troubleshooting.invalid"),
                        bullet(prefix + "troubleshooting.unavailable"),
                        bullet(prefix + "troubleshooting.no_signal"),
                        bullet(prefix + "troubleshooting.submitted"))
        );
    }

    /**
     * Varargs overload; List.of throws NullPointerException on a null entry.
     */
    private static Section section(String anchor, String key, Entry... entries) {
        return new Section(anchor, Component.translatable(helpTitleKey(key)), List.of(entries));
    }

    /**
     * List overload, used when the entries were assembled in a mutable list.
     */
    private static Section section(String anchor, String key, List<Entry> entries) {
        return new Section(anchor, Component.translatable(helpTitleKey(key)), List.copyOf(entries));
    }

    /** Title keys starting with "gui." are used as given; others are relative to {@link #KEY}. */
    private static String helpTitleKey(String key) { return key.startsWith("gui.") ? key : KEY + key; }

    /**
     * Helpers that take a key translate it and use the key as the entry id, which becomes the
     * paragraph anchor suffix.
     */
    private static Entry heading(String key) {
        return new Entry(Style.HEADING, Component.translatable(key), null, key);
    }

    private static Entry subheading(String key) {
        return new Entry(Style.SUBHEADING, Component.translatable(key), null, key);
    }

    /**
     * Caller-supplied id, used where the displayed text is literal or has arguments but a stable
     * anchor is wanted.
     */
    private static Entry subheading(Component markup, String id) {
        return new Entry(Style.SUBHEADING, markup, null, id);
    }

    private static Entry body(String key) {
        return new Entry(Style.BODY, Component.translatable(key), null, key);
    }

    /**
     * Component overloads derive the id through componentId.
     */
    private static Entry body(Component markup) {
        return new Entry(Style.BODY, markup, null, componentId(markup));
    }

    private static Entry bullet(String key) {
        return new Entry(Style.BULLET, Component.translatable(key), null, key);
    }

    private static Entry bullet(Component markup) {
        return new Entry(Style.BULLET, markup, null, componentId(markup));
    }

    private static Entry tip(String key) {
        return new Entry(Style.TIP, Component.translatable(key), null, key);
    }

    /**
     * copyText is passed through unchanged and may be null.
     */
    private static Entry code(String key, String copyText) {
        return new Entry(Style.CODE, Component.translatable(key), copyText, key);
    }

    private static Entry code(String key) {
        return new Entry(Style.CODE, Component.translatable(key), null, key);
    }

    private static Entry code(Component text) {
        return new Entry(Style.CODE, text, null, componentId(text));
    }

    private static Entry code(Component text, String copyText) {
        return new Entry(Style.CODE, text, copyText, componentId(text));
    }

    /**
     * A translatable component yields its key, whatever its arguments. Anything else yields
     * "text-" plus the base-36 form of the unsigned hash of its rendered string; for example "a"
     * has hash 97, giving "text-2p". Equal texts, or texts whose hashes collide, share an id, and
     * paragraphAnchor then adds a numeric suffix.
     */
    private static String componentId(Component text) {
        if (text.getContents() instanceof TranslatableContents translatable) return translatable.getKey();
        String value = text.getString();
        return "text-" + Integer.toUnsignedString(value.hashCode(), 36);
    }

    private static void heading(List<Entry> destination, String key) {
        destination.add(heading(key));
    }

    private static void heading(List<Entry> destination, Component markup) {
        destination.add(new Entry(Style.HEADING, markup, null, componentId(markup)));
    }

    /**
     * Explicit-id heading, used for the per-adapter fields heading.
     */
    private static void heading(List<Entry> destination, Component markup, String id) {
        destination.add(new Entry(Style.HEADING, markup, null, id));
    }

    private static void subheading(List<Entry> destination, Component markup) {
        destination.add(new Entry(Style.SUBHEADING, markup, null, componentId(markup)));
    }

    private static void subheading(List<Entry> destination, String key) {
        destination.add(subheading(key));
    }

    private static void subheading(List<Entry> destination, Component markup, String id) {
        destination.add(new Entry(Style.SUBHEADING, markup, null, id));
    }

    private static void body(List<Entry> destination, String key) {
        destination.add(body(key));
    }

    private static void body(List<Entry> destination, Component markup) {
        destination.add(body(markup));
    }

    /**
     * Code entry with copy text; its id still comes from the displayed component.
     */
    private static void code(List<Entry> destination, Component markup, String copyText) {
        destination.add(new Entry(Style.CODE, markup, copyText, componentId(markup)));
    }

    private static void bullet(List<Entry> destination, String key) {
        destination.add(bullet(key));
    }

    private static void bullet(List<Entry> destination, Component markup) {
        destination.add(bullet(markup));
    }

    private static void code(List<Entry> destination, String key) {
        destination.add(code(key));
    }

    private static void code(List<Entry> destination, Component markup) {
        destination.add(new Entry(Style.CODE, markup, null, componentId(markup)));
    }

    private static void tip(List<Entry> destination, String key) {
        destination.add(tip(key));
    }

    // ── 设备配置教程 ───────────────────────────────────────────────

    /** Help for the ticket die: a sample remark, a sample request and an item order example. */
    private static void appendDieHelp(List<Entry> destination, MachineConfigFieldHost adapter) {
        // Uses the die's fixed sample object and a remark template resolved to plain text when
        // this runs; the last example is a fixed item order.
        String object = adapterJson(adapter);
        String remarkTemplate = Component.translatable(DEVICE_KEY + "afn.die.sample_remark").getString();
        body(destination, DEVICE_KEY + "afn.die");
        code(destination, Component.literal(remarkTemplate), remarkTemplate);
        body(destination, DEVICE_KEY + "afn.die.currency");
        code(destination, Component.literal(object), object);
        body(destination, DEVICE_KEY + "afn.die.future");
        String future = "{\"items\":[{\"item\":\"minecraft:iron_ingot\",\"count\":16}],\"address\":\"Depot-A\",\"remark\":\"Batch A\"}";
        code(destination, Component.literal(future), future);
    }

    /** Sort order of Create devices by category: logistics, then kinetics, then the rest. */
    private static int createDeviceCategoryOrder(String id) {
        // Ids outside the Create group all get 0, so this key never separates them.
        if (!deviceGroup(id).equals("create")) return 0;
        return switch (createDeviceCategory(id)) {
            case "logistics" -> 0;
            case "kinetics" -> 1;
            default -> 2;
        };
    }

    /**
     * Ranks three logistics devices first in a fixed order; every other id shares rank 10 and is
     * ordered by name and then id.
     */
    private static int createDeviceWithinCategoryOrder(String id) {
        return switch (id) {
            case "create.stock_ticker" -> 0;
            case "create.stock_link" -> 1;
            case "create.frogport" -> 2;
            default -> 10;
        };
    }

    /**
     * Maps a Create id to its category name, which feeds the category label key and the sort
     * order; unlisted ids fall to "automation".
     */
    private static String createDeviceCategory(String id) {
        return switch (id) {
            case "create.stock_ticker", "create.stock_link", "create.packager", "create.frogport", "create.postbox",
                    "create.brass_tunnel", "create.funnel", "create.weighted_ejector" -> "logistics";
            case "create.creative_motor", "create.rotation_speed_controller", "create.steam_engine",
                    "create.windmill_bearing", "create.clockwork_bearing", "create.mechanical_saw",
                    "create.mechanical_bearing", "create_connected.centrifugal_clutch",
                    "create_connected.freewheel_clutch", "create_connected.kinetic_battery",
                    "create_connected.kinetic_bridge", "create_connected.overstress_clutch",
                    "create.mechanical_arm", "create.deployer" -> "kinetics";
            default -> "automation";
        };
    }

    /**
     * The same anchor the device target section uses: "device:attached" without an adapter,
     * otherwise "device:attached:<id>".
     */
    static String deviceAttachedAnchor(MachineConfigFieldHost adapter) {
        return adapter == null ? "device:attached" : "device:attached:" + adapter.id();
    }

    /**
     * Each prefix includes its trailing dot, so "create_connected.kinetic_battery" does not match
     * "create." and lands in "create_connected". "simulated.nameplate" gives "aeronautics", and an
     * unrecognised id gives "other".
     */
    static String deviceGroup(String adapterId) {
        if (adapterId.startsWith("create_afn.")) return "afn";
        if (adapterId.startsWith("createbigcannons.")) return "big_cannons";
        if (adapterId.startsWith("create_flight_control.")) return "flight_control";
        if (adapterId.startsWith("create_radar.")) return "create_radar";
        if (adapterId.startsWith("create_connected.")) return "create_connected";
        if (adapterId.startsWith("createaddition.")) return "createaddition";
        if (adapterId.startsWith("electroenergetics.")) return "electroenergetics";
        if (adapterId.startsWith("createpropulsion.")) return "createpropulsion";
        if (adapterId.startsWith("createdieselgenerators.")) return "diesel_generators";
        if (adapterId.startsWith("create.")) return "create";
        if (adapterId.startsWith("aeronautics.") || adapterId.startsWith("simulated.") || adapterId.startsWith("offroad.")) {
            return "aeronautics";
        }
        return "other";
    }

    /**
     * Dots become underscores, so "create.funnel" gives DEVICE_KEY + "meaning.create_funnel".
     */
    private static String meaningKey(MachineConfigFieldHost adapter) { return DEVICE_KEY + "meaning." + adapter.id().replace('.', '_'); }

    /** The first primary field, otherwise the first field, or null when there are none. */
    private static MachineConfigField representativeField(MachineConfigFieldHost adapter) {
        // Returns the first primary field in declaration order.
        for (MachineConfigField field : adapter.fields()) {
            if (field.primary()) return field;
        }
        return adapter.fields().isEmpty() ? null : adapter.fields().get(0);
    }

    /** Readable name of a device: its translation, otherwise the registered block's name, otherwise its id. */
    public static String deviceName(MachineConfigFieldHost adapter) {
        // Lookup order: the device-name translation; then, for descriptions, the bare id without
        // any block lookup; then the registered block's name.
        String key = DEVICE_KEY + "device_name." + adapter.id().replace('.', '_');
        if (I18n.exists(key)) return Component.translatable(key).getString();
        if (adapter instanceof MachineConfigFieldHost.Description) return adapter.id();
        // Maps ids whose block is registered under another name to one concrete variant. Otherwise
        // every dot becomes a colon, so "create.deployer" becomes "create:deployer".
        String blockId = switch (adapter.id()) {
            case "create.frogport" -> "create:package_frogport";
            case "create.postbox" -> "create:white_postbox";
            case "create.funnel" -> "create:brass_funnel";
            case "simulated.nameplate" -> "simulated:black_nameplate";
            case "simulated.portable_engine" -> "simulated:red_portable_engine";
            default -> adapter.id().replace('.', ':');
        };
        // tryParse returns null for text that is not a valid resource location, and the id is
        // shown instead.
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        if (id == null) return adapter.id();
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return block == null ? adapter.id() : block.getName().getString();
    }

    /**
     * Describes a field's accepted values. The position bound and the 64-entry list bound are
     * fixed numbers passed to the translations, not read from the field.
     */
    private static Component fieldShape(MachineConfigField field) {
        return switch (field.type()) {
            case DECIMAL -> Component.translatable(DEVICE_KEY + "field.decimal", field.decimalMin(), field.decimalMax());
            case NUMBER -> Component.translatable(DEVICE_KEY + "field.number", field.min(), field.max());
            case ENUM -> Component.translatable(DEVICE_KEY + "field.enum", enumShapes(field));
            case TEXT -> Component.translatable(DEVICE_KEY + "field.text", field.max());
            case POSITION -> Component.translatable(DEVICE_KEY + "field.position", 30_000_000L);
            case POSITIONS -> Component.translatable(DEVICE_KEY + "field.positions", 64);
            case BOOLEAN -> Component.translatable(DEVICE_KEY + "field.boolean");
        };
    }

    /** A sample shorthand value for a field. */
    private static String shorthand(MachineConfigField field) {
        // The switch has no default, so a new field type must be handled here as well as in
        // fieldShape and jsonValue.
        return switch (field.type()) {
            // Sample numbers are clamped into the field's range.
            case DECIMAL -> Double.toString(Math.clamp(1.25D, field.decimalMin(), field.decimalMax()));
            // Example: a NUMBER field ranging 0 to 10 turns 12 into "10", and a DECIMAL field
            // ranging 2 to 5 turns 1.25 into "2.0". Math.clamp throws IllegalArgumentException
            // when the minimum exceeds the maximum.
            case NUMBER -> Long.toString(Math.clamp(12L, field.min(), field.max()));
            case ENUM -> "0";
            case TEXT -> "text";
            case POSITION -> "0 0 0";
            case POSITIONS -> "[[1, 0, 0]]";
            case BOOLEAN -> "true";
        };
    }

    /**
     * Lists each name with its index, for example "0=low / 1=high", matching the index-based "0"
     * used in the samples.
     */
    private static String enumShapes(MachineConfigField field) {
        List<String> shapes = new ArrayList<>(field.enumNames().size());
        for (int index = 0; index < field.enumNames().size(); index++) {
            shapes.add(index + "=" + field.enumNames().get(index));
        }
        return String.join(" / ", shapes);
    }

    /**
     * Wraps one field's sample value in an object, for example {"speed": 12}.
     */
    private static String jsonExample(MachineConfigField field) {
        return "{\"" + field.id() + "\": " + jsonValue(field) + "}";
    }

    /**
     * Checks run in order: fixed samples for particular ids, then id-prefix families, then
     * translation-backed samples for flight-control and radar devices (skipped when no translation
     * exists), then recipe output filters. The last resort is the generated shorthand of the given
     * field.
     */
    private static String adapterSimple(MachineConfigFieldHost adapter, MachineConfigField field) {
        if ("createbigcannons.fixed_cannon_mount".equals(adapter.id())) return "20,-10,3";
        if ("createbigcannons.cannon_mount".equals(adapter.id())) return "120.5,30,1";
        if ("createaddition.electric_motor".equals(adapter.id())) return "64";
        if (SEQUENCED_GEARSHIFT_ID.equals(adapter.id())) return Component.translatable(DEVICE_KEY + "sequenced.sample").getString();
        if ("create.deployer".equals(adapter.id())) return "use";
        if (adapter.id().equals("createpropulsion.redstone_transmission")) return "incremental";
        // Propulsion devices with an "x" field get a two-axis sample; otherwise the solid fuel
        // thruster uses "1" and the rest "0.6".
        if (adapter.id().startsWith("createpropulsion.")) {
            if (adapter.field("x") != null) return "0.4,-0.2";
            return adapter.id().equals("createpropulsion.solid_fuel_thruster") ? "1" : "0.6";
        }
        if (adapter.id().startsWith("electroenergetics.")) return electroSample(adapter.id());
        if (adapter.id().startsWith("createdieselgenerators.")) return switch (adapter.id()) {
            case "createdieselgenerators.chemical_turret" -> "90,-20";
            case "createdieselgenerators.burner" -> "0.5";
            case "createdieselgenerators.pumpjack_crank" -> "1";
            default -> "1";
        };
        if (isFlightControl(adapter)) {
            String key = flightSampleKey(adapter, "simple");
            if (I18n.exists(key)) return Component.translatable(key).getString();
        }
        if (isRadar(adapter)) {
            String key = radarSampleKey(adapter, "simple");
            if (I18n.exists(key)) return Component.translatable(key).getString();
        }
        if (isRecipeOutputFilter(adapter.id())) return recipeOutputSample(adapter.id());
        return shorthand(field);
    }

    /**
     * Picks the sample by the id after the prefix; unrecognised devices get "1.2".
     */
    private static String electroSample(String id) {
        return switch (id.substring("electroenergetics.".length())) {
            case "converter" -> "240";
            case "high_voltage_capacitor" -> "0.000001";
            case "capacitor" -> "0.000001";
            case "voltage_regulator" -> "230";
            case "high_voltage_switch" -> "true";
            case "resistor" -> "100";
            case "electric_motor" -> "64";
            case "inductor" -> "0.001";
            case "potentiometer" -> "100";
            case "redstone_potentiometer" -> "100";
            case "transformer" -> "0.5";
            case "transformer_core" -> "20";
            case "creative_battery" -> "230";
            default -> "1.2";
        };
    }

    /**
     * Follows adapterSimple's order but returns object samples; only the final fallback,
     * completeJson, is generated from all fields.
     */
    private static String adapterJson(MachineConfigFieldHost adapter) {
        if ("create_afn.ticket_die".equals(adapter.id())) {
            return "{\"amount\":50,\"remark\":\"Batch A\"}";
        }
        if (SEQUENCED_GEARSHIFT_ID.equals(adapter.id())) return Component.translatable(DEVICE_KEY + "sequenced.sample_json").getString();
        if ("create.deployer".equals(adapter.id())) return "{\"mode\":\"use\",\"filter\":\"minecraft:apple\"}";
        if (adapter.id().equals("createpropulsion.redstone_transmission")) return "{\"mode\":\"incremental\"}";
        if (adapter.id().startsWith("createpropulsion.")) {
            // The throttle key is included only when the adapter declares that field.
            if (adapter.field("x") != null) return adapter.field("throttle") == null
                    ? "{\"x\":0.4,\"y\":-0.2}" : "{\"x\":0.4,\"y\":-0.2,\"throttle\":0.6}";
            return adapter.id().equals("createpropulsion.solid_fuel_thruster") ? "{\"throttle\":1}" : "{\"throttle\":0.6}";
        }
        // Uses the first field's id with the shorthand sample as its value; getFirst throws
        // NoSuchElementException when the adapter has no fields.
        if (adapter.id().startsWith("electroenergetics.")) return "{\"" + adapter.fields().getFirst().id() + "\":" + electroSample(adapter.id()) + "}";
        if ("createbigcannons.fixed_cannon_mount".equals(adapter.id())) {
            return "{\"target\":[100,64,200],\"fire_count\":3}";
        }
        if ("createbigcannons.cannon_mount".equals(adapter.id())) {
            return "{\"yaw\":120.5,\"pitch\":30,\"fire_count\":1}";
        }
        if ("createaddition.electric_motor".equals(adapter.id())) {
            return "{\"speed\":64,\"direction\":\"reverse\"}";
        }
        if (adapter.id().startsWith("createdieselgenerators.")) return switch (adapter.id()) {
            case "createdieselgenerators.chemical_turret" -> "{\"yaw\":90,\"pitch\":-20,\"spray\":true,\"spray_once\":false}";
            case "createdieselgenerators.burner" -> "{\"burn_rate\":0.5}";
            case "createdieselgenerators.pumpjack_crank" -> "{\"size\":\"large\"}";
            default -> "{\"direction\":\"counter_clockwise\"}";
        };
        if (isFlightControl(adapter)) {
            String key = flightSampleKey(adapter, "json");
            if (I18n.exists(key)) return Component.translatable(key).getString();
        }
        if (isRadar(adapter)) {
            String key = radarSampleKey(adapter, "json");
            if (I18n.exists(key)) return Component.translatable(key).getString();
        }
        // Recipe filters wrap their output sample under "result".
        if (isRecipeOutputFilter(adapter.id())) return "{\"result\":\"" + recipeOutputSample(adapter.id()) + "\"}";
        return completeJson(adapter);
    }

    private static boolean isFlightControl(MachineConfigFieldHost adapter) {
        return adapter.id().startsWith("create_flight_control.");
    }

    private static boolean isRadar(MachineConfigFieldHost adapter) { return adapter.id().startsWith("create_radar."); }

    /**
     * For example "create_radar.monitor" with mode "json" gives DEVICE_KEY +
     * "radar.sample.monitor.json".
     */
    private static String radarSampleKey(MachineConfigFieldHost adapter, String mode) {
        return DEVICE_KEY + "radar.sample." + adapter.id().substring("create_radar.".length()) + "." + mode;
    }

    /**
     * Same shape as radarSampleKey under "flight.sample.", with mode "simple" or "json".
     */
    private static String flightSampleKey(MachineConfigFieldHost adapter, String mode) {
        return DEVICE_KEY + "flight.sample." + adapter.id().substring("create_flight_control.".length()) + "." + mode;
    }

    /**
     * Fixed samples cover the deployer filter, the gearshift and three radar fields, and recipe
     * filters get the bare output item. Every other field gets the single-field object.
     */
    private static String fieldExample(MachineConfigFieldHost adapter, MachineConfigField field) {
        if ("create.deployer".equals(adapter.id()) && "filter".equals(field.id())) return "{\"filter\":\"minecraft:apple\"}";
        if (SEQUENCED_GEARSHIFT_ID.equals(adapter.id())) return Component.translatable(DEVICE_KEY + "sequenced.sample").getString();
        if (isRadar(adapter)) {
            if (field.id().equals("ignore_names")) return "{\"ignore_names\":[\"Steve\"]}";
            if (field.id().equals("safe_zones")) return "{\"safe_zones\":[{\"from\":[0,60,0],\"to\":[16,80,16]}]}";
            if (field.id().equals("mode")) return "{\"mode\":\"release\"}";
        }
        if (isRecipeOutputFilter(adapter.id())) return recipeOutputSample(adapter.id());
        return jsonExample(field);
    }

    /**
     * The two devices whose sample is a recipe output item rather than a value generated from
     * fields.
     */
    private static boolean isRecipeOutputFilter(String id) {
        return "create.mechanical_saw".equals(id) || "create.basin".equals(id);
    }

    private static String recipeOutputSample(String id) {
        return "create.mechanical_saw".equals(id) ? "minecraft:oak_planks" : "minecraft:iron_ingot";
    }

    /**
     * Joins every field in declaration order with ", ". For example, a NUMBER speed ranging 0 to
     * 256 and a BOOLEAN on give {"speed": 12, "on": true}; no fields give "{}".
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

    /**
     * Same values as shorthand, except that text is quoted and a position is a JSON array, so the
     * object parses as JSON.
     */
    private static String jsonValue(MachineConfigField field) {
        return switch (field.type()) {
            case DECIMAL -> Double.toString(Math.clamp(1.25D, field.decimalMin(), field.decimalMax()));
            case NUMBER -> Long.toString(Math.clamp(12L, field.min(), field.max()));
            case ENUM -> "0";
            case TEXT -> "\"text\"";
            case POSITION -> "[0, 0, 0]";
            case POSITIONS -> "[[1, 0, 0]]";
            case BOOLEAN -> "true";
        };
    }

    /**
     * Closing notes for the gearshift, used both on the attached-target page and in the catalog.
     */
    private static void appendSequencedGearshiftDetails(List<Entry> target) {
        subheading(target, DEVICE_KEY + "sequenced.section.behavior");
        body(target, DEVICE_KEY + "sequenced.limits");
        body(target, DEVICE_KEY + "sequenced.validation");
        body(target, DEVICE_KEY + "sequenced.writing");
    }

    /**
     * Hand-written cannon mount help used in the catalog instead of generated samples; its literal
     * code lines carry no copy text.
     */
    private static void appendCannonMountHelp(List<Entry> target) {
        String prefix = DEVICE_KEY + "cannon_mount.";
        body(target, prefix + "intro");
        body(target, prefix + "power");

        subheading(target, prefix + "section.fields");
        body(target, prefix + "field.yaw");
        body(target, prefix + "field.pitch");
        body(target, prefix + "field.target");
        body(target, prefix + "field.fire_count");
        body(target, prefix + "limits");

        subheading(target, prefix + "section.angles");
        body(target, prefix + "shorthand");
        code(target, Component.literal("120.5,30,1"));
        body(target, prefix + "angles");
        code(target, Component.literal("{\"yaw\":120.5,\"pitch\":30}"));
        code(target, Component.literal("{\"pitch\":20}"));
        body(target, prefix + "fire");
        code(target, Component.literal("{\"fire_count\":1}"));
        // Shorthand in the same comma order as the "120.5,30,1" sample above, with the first two
        // positions left empty.
        code(target, Component.literal(",,1"));

        subheading(target, prefix + "section.target");
        body(target, prefix + "target");
        code(target, Component.literal("{\"target\":[100,64,200],\"fire_count\":1}"));
        body(target, prefix + "map");
        // The ${...} placeholders are kept as literal text in the sample.
        code(target, Component.literal("{\"target\":[${round($[0],0)},${round($[1],0)},${round($[2],0)}],\"fire_count\":1}"));
        body(target, prefix + "compensation");

        subheading(target, prefix + "section.activation");
        body(target, prefix + "activation");
        body(target, prefix + "release");
        body(target, prefix + "queue");
        body(target, prefix + "cancel");
        code(target, Component.literal("{\"fire_count\":0}"));
    }
}
