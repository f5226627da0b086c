/*
 * Builds an in-game help screen with tabs, search, collapsible sections, bookmarks, cross-links
 * and copyable code samples. `rebuild` turns the active tab's content sections and the search
 * query into a flat list of wrapped rows, with null rows as spacers. It also records which row
 * each anchor starts on. `render` draws only the rows inside the scrolled body window and, while
 * drawing, refills the hit lists (copy chips, stars, collapse buttons, links) that `mouseClicked`
 * checks. A click therefore acts on what the previous frame showed. Collapse and favorite state
 * live in `AFNHelpState`, and every toggle is followed by `rebuild` so the row list matches it.
 * `init` must set layout fields before `rebuild`, because wrapping widths and scroll limits come
 * from them.
 */
package com.daltedex.client.screen;

import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;
import org.lwjgl.glfw.GLFW;

/** Tabbed, searchable in-game help screen. */
public final class AFNHelpScreen extends Screen {
    /**
     * Help tabs in strip order; `visibleTabs` removes the optional-integration tabs when their mod
     * is absent.
     */
    public enum Tab {
        FAVORITES("favorites"), FREQUENCY("frequency"), BRIDGE("bridge"), DASHPANELS("dashpanels"),
        SYNTAX("syntax"), DEVICES("devices"), MAILBOX_WRITING("mailbox_writing"),
        TRADE_COUNTER("trade_counter"), LOGISTICS("logistics"),
        DYNAMIC_FILTER("dynamic_filter"), CCT("cct");

        /**
         * Lower-case suffix used only for translation keys; stored favorites use the constant name
         * instead.
         */
        private final String key;

        Tab(String key) {
            this.key = key;
        }

        /**
         * Example: `SYNTAX` yields `"gui.create_afn.help.tab.syntax"`.
         */
        public String titleKey() {
            return AFNHelpScreen.KEY + "tab." + key;
        }
    }

    /**
     * Jump target: the tab to switch to, the section to expand so the target is not collapsed, and
     * the anchor whose row is scrolled to the top.
     */
    private record Link(Tab tab, String sectionAnchor, String anchor) {
    }

    /**
     * One rendered row. `copy` is the clipboard payload for code rows. `favoriteAnchor` is set
     * only on the first row of an item that shows a star. `favoriteTab` overrides which tab that
     * star toggles.
     */
    private record Line(FormattedCharSequence text, int x, int color, AFNHelpContent.Style style, String copy,
                        Link link, String favoriteAnchor, Tab favoriteTab) {
        Line(FormattedCharSequence text, int x, int color, AFNHelpContent.Style style, String copy) {
            this(text, x, color, style, copy, null, null, null);
        }

        Line(FormattedCharSequence text, int x, int color, AFNHelpContent.Style style, String copy, Link link) {
            this(text, x, color, style, copy, link, null, null);
        }

        Line(FormattedCharSequence text, int x, int color, AFNHelpContent.Style style, String copy, Link link,
             String favoriteAnchor) {
            this(text, x, color, style, copy, link, favoriteAnchor, null);
        }
    }

    /**
     * Records the row index of a section heading so `render` can place its collapse and star
     * buttons.
     */
    private record SectionRow(int lineIndex, String anchor) {
    }

    /**
     * Screen rectangle of a drawn star, with the tab and anchor it toggles; the size is implied as
     * `LINE_HEIGHT + 1` by `LINE_HEIGHT`.
     */
    private record FavoriteHit(int x, int y, Tab tab, String anchor) {
    }

    /**
     * `collapse` true marks the collapse arrow and false marks the section star; both share the
     * same button size.
     */
    private record SectionHit(int x, int y, String anchor, boolean collapse) {
    }

    /** A resolved favorite: the entry's section, plus a paragraph when the
     * anchor names a single paragraph rather than a whole section. */
    record FavoriteLocation(AFNHelpContent.Section section, AFNHelpContent.Paragraph paragraph, String anchor) {
    }

    /** One section in the favorites readout. A whole-section bookmark owns the
     * section; paragraph bookmarks are grouped per source section. */
    record FavoriteExcerpt(Tab tab, AFNHelpContent.Section section, boolean wholeSection,
                           String sectionFavoriteAnchor, List<AFNHelpContent.Paragraph> paragraphs) {
        /**
         * `List.copyOf` keeps the excerpt's list unmodifiable and detached from the stream result
         * that built it.
         */
        FavoriteExcerpt {
            paragraphs = List.copyOf(paragraphs);
        }
    }

    /**
     * Groups bookmarks by source tab and section anchor, so the same anchor in two tabs stays
     * separate.
     */
    private record FavoriteGroupKey(Tab tab, String sectionAnchor) {
    }

    /**
     * Mutable accumulator used only inside `groupFavorites` before it is frozen into a
     * `FavoriteExcerpt`.
     */
    private static final class FavoriteGroup {
        private final Tab tab;
        private final AFNHelpContent.Section section;
        /**
         * Insertion-ordered set, so bookmarking the same paragraph twice yields it once.
         */
        private final Set<String> paragraphAnchors = new LinkedHashSet<>();
        /**
         * Once any whole-section bookmark is seen, this wins over individual paragraph bookmarks
         * for the group.
         */
        private boolean wholeSection;
        private String sectionFavoriteAnchor;

        private FavoriteGroup(Tab tab, AFNHelpContent.Section section) {
            this.tab = tab;
            this.section = section;
        }
    }

    /**
     * Clickable area of an underlined link row, recorded during render.
     */
    private record LinkHit(int x, int y, int width, int height, Link link) {
    }

    /**
     * Covers a whole code chip; `lineIndex` is the chip's first row and is compared with
     * `flashLine` to show the copied feedback.
     */
    private record CopyHit(int x, int y, int width, int height, int lineIndex, String text) {
    }

    private record TabButton(Tab tab, int x, int y, int width) {
    }

    /**
     * Prefix for every translation key on this screen.
     */
    private static final String KEY = "gui.create_afn.help.";
    /**
     * Row pitch in pixels; it also sets the scroll unit, because anchor rows map to `scroll = row
     * * LINE_HEIGHT`.
     */
    private static final int LINE_HEIGHT = 11;
    /**
     * Vertical bands of the panel; `init` stacks header, tabs, search and body from the top, and
     * the footer from the bottom.
     */
    private static final int HEADER_HEIGHT = 27;
    private static final int TAB_HEIGHT = 20;
    private static final int SEARCH_HEIGHT = 17;
    private static final int FOOTER_HEIGHT = 23;
    private static final int PANEL_INSET = 10;
    private static final int BODY_INSET = 12;
    /**
     * Panel size caps; smaller windows shrink the panel to leave an 8 px margin per side.
     */
    private static final int MAX_PANEL_WIDTH = 452;
    private static final int MAX_PANEL_HEIGHT = 330;
    private static final String WIKI_URL = "https://docs.example/";
    private static final String BILIBILI_URL = "https://video.example/author";
    private static final String MCMOD_URL = "https://www.mcmod.cn/class/29609.html";

    // Wood palette. Alpha stays explicit for ARGB literals.
    private static final int BACKDROP = 0xC8120E0B;
    private static final int FRAME_DARK = 0xFF1A1310;
    private static final int FRAME_EDGE = 0xFFA8B3AA;
    private static final int WOOD = 0xFF8B5A44;
    private static final int WOOD_DARK = 0xFF6E4230;
    private static final int WOOD_SHADE = 0x14000000;
    private static final int PARCHMENT = 0xFFF2E3C6;
    private static final int PARCHMENT_BORDER = 0xFFD1B894;
    private static final int BANNER_TEXT = 0xFF3A251A;
    private static final int BANNER_VERSION_TEXT = 0xCC7A5B3A;
    private static final String HELP_VERSION = "v2.0.0";
    private static final int TAB_TEXT = 0xFFD1B894;
    private static final int TAB_TEXT_HOVER = 0xFFFFFFFF;
    private static final int TAB_ACTIVE_TEXT = 0xFFFFD700;
    private static final int INPUT_FILL = 0xFF5C3826;
    private static final int INPUT_RING = 0xFF6E4230;
    private static final int ACCENT = 0xFFFFD700;
    private static final int SEARCH_TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFF9A8570;
    private static final int HEADING_TEXT = 0xFFFFD700;
    private static final int SUBHEADING_TEXT = 0xFFF2DCA8;
    private static final int BODY_TEXT = 0xFFF0E6D2;
    // Copyable examples sit on the light sheet, not the dark reading body.
    private static final int CODE_TEXT = 0xFF5A3A2B;
    private static final int CODE_FILL = 0xFFF2E3C6;
    private static final int TIP_TEXT = 0xFFC9B79D;
    private static final int BULLET = 0xFFA8B3AA;
    private static final int FOOTER_NOTE = 0xFF4A2E20;
    private static final int BUTTON = 0xFF8B5A44;
    private static final int BUTTON_HOVER = 0xFFA06C52;
    private static final int SCROLL_TRACK = 0xFF5C3826;
    private static final int SCROLL_THUMB = 0xFFA8B3AA;
    private static final int LINE_SEPARATOR = 0x33FFFFFF;
    /**
     * Width kept free at the right of section headings: star button (12) plus its 8 px gap to the
     * scroll track, plus collapse button (12) and its 4 px gap, giving 36.
     */
    private static final int SECTION_CONTROL_RESERVE = 36;

    /**
     * Label prefixes removed from code sample lines before copying; the first prefix in array
     * order that matches and leaves a non-empty remainder wins.
     */
    private static final String[] COPY_LABEL_PREFIXES = {
            "JSON：", "JSON: ", "JSON:",
            "完整写法：", "完整写法: ",
            "最简：", "最简: ",
            "简写：", "简写: ",
            "例：", "例如：", "例如: ",
    };

    /**
     * Screen restored by `onClose`; it may be null, in which case closing returns to the game.
     */
    private final Screen parent;
    /**
     * Machine name and config host that feed the DEVICES tab content; a link to another machine's
     * entry replaces both.
     */
    private String targetLabel;
    private MachineConfigFieldHost adapter;
    private Tab tab;
    /**
     * Anchor to scroll to on first layout; `init` clears it after one use so a later re-init does
     * not jump again.
     */
    private String focusAnchor;
    /**
     * Flat row list built by `rebuild`; null entries are blank spacer rows, and row `i` sits at
     * content y `i * LINE_HEIGHT`.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Refilled every frame by `renderBody`, so only chips drawn in the last frame can be clicked.
     */
    private final List<CopyHit> copyHits = new ArrayList<>();
    /**
     * True between a press on the scroll track and the release; while set, drags move the scroll
     * position.
     */
    private boolean draggingScrollbar;
    private int scrollDragOffset;
    /**
     * Row index of the chip showing the copied flash, or -1; `rebuild` resets it because row
     * indices change.
     */
    private int flashLine = -1;
    private long flashUntil;
    /**
     * Last pointer position, stored by `render` so helper draw methods can test hover without
     * taking mouse arguments.
     */
    private int hoverX;
    private int hoverY;
    /**
     * Anchor to row index for the current build, used both for the initial focus and for link
     * jumps.
     */
    private final Map<String, Integer> anchors = new HashMap<>();
    /**
     * Heading rows that get collapse and star buttons; `sectionRowByLine` indexes the same rows by
     * row number for the draw loop.
     */
    private final List<SectionRow> sectionRows = new ArrayList<>();
    private final Map<Integer, SectionRow> sectionRowByLine = new HashMap<>();
    /**
     * Cleared both in `rebuild` and in `renderBody`, and repopulated only as stars are drawn.
     */
    private final List<FavoriteHit> favoriteHits = new ArrayList<>();
    private final List<SectionHit> sectionHits = new ArrayList<>();
    private final List<LinkHit> linkHits = new ArrayList<>();

    /**
     * Pixel offset of the body content, kept in `[0, maxScroll]` by `clampScroll`.
     */
    private int scroll;
    private int maxScroll;
    private String query = "";
    private EditBox searchBox;

    // Layout (recomputed on init from the current viewport)
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int tabsY;
    /**
     * Horizontal pixel offset of the tab strip when the tabs are wider than the panel.
     */
    private int tabScroll;
    private int searchY;
    private int bodyY;
    private int bodyBottom;
    private int footerY;

    /**
     * Private; instances come only from the static `open*` helpers below.
     */
    private AFNHelpScreen(Screen parent, Tab tab, String focusAnchor, String targetLabel,
                          MachineConfigFieldHost adapter) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.tab = tab;
        this.focusAnchor = focusAnchor;
        this.targetLabel = targetLabel;
        this.adapter = adapter;
        // Falls back to FREQUENCY when asked for a tab whose mod is absent; the requested focus
        // anchor then usually has no row and is ignored.
        if (!isTabVisible(this.tab)) {
            this.tab = Tab.FREQUENCY;
        }
    }

    /** Tabs for optional integrations are shown only when that mod is loaded. */
    private static boolean isTabVisible(Tab candidate) {
        // Only the two integration tabs depend on a loaded mod id; every other tab is always
        // visible.
        return switch (candidate) {
            case DASHPANELS -> ModList.get().isLoaded("dashpanels");
            case CCT -> ModList.get().isLoaded("computercraft");
            default -> true;
        };
    }

    /**
     * Counts first so the common case, with all mods present, returns `values()` without building
     * a new array. The filtered result keeps enum order, for example 9 tabs when both optional
     * mods are missing.
     */
    private static Tab[] visibleTabs() {
        Tab[] all = Tab.values();
        int visible = 0;
        for (Tab candidate : all) {
            if (isTabVisible(candidate)) {
                visible++;
            }
        }
        if (visible == all.length) {
            return all;
        }
        Tab[] result = new Tab[visible];
        int index = 0;
        for (Tab candidate : all) {
            if (isTabVisible(candidate)) {
                result[index++] = candidate;
            }
        }
        return result;
    }

    /**
     * Each shortcut below pairs a tab with the anchor of its opening section.
     */
    public static void openComputerCraft(Screen parent) {
        open(parent, Tab.CCT, "cct.intro");
    }

    public static void open(Screen parent, Tab tab) {
        open(parent, tab, null);
    }

    /**
     * Replaces the current screen; the caller's screen is kept as `parent` for `onClose`.
     */
    public static void open(Screen parent, Tab tab, String focusAnchor) {
        Minecraft.getInstance().setScreen(new AFNHelpScreen(parent, tab, focusAnchor, null, null));
    }

    /**
     * Focuses the attached-device entry and passes the label and host on, so the DEVICES sections
     * are built for that machine.
     */
    public static void openDevices(Screen parent, String targetLabel, MachineConfigFieldHost adapter) {
        Minecraft.getInstance().setScreen(new AFNHelpScreen(parent, Tab.DEVICES,
                AFNHelpContent.deviceAttachedAnchor(adapter), targetLabel, adapter));
    }

    public static void openSyntax(Screen parent, String focusAnchor) {
        open(parent, Tab.SYNTAX, focusAnchor);
    }

    public Screen parentScreen() {
        return parent;
    }

    public static void openMailboxWriting(Screen parent) {
        open(parent, Tab.MAILBOX_WRITING, "mailbox_write.overview");
    }

    public static void openDynamicFilter(Screen parent) {
        open(parent, Tab.DYNAMIC_FILTER, "filter.intro");
    }

    public static void openLogistics(Screen parent) {
        open(parent, Tab.LOGISTICS, "logistics.overview");
    }

    public static void openFrequency(Screen parent) {
        open(parent, Tab.FREQUENCY, "frequency.basics");
    }

    @Override
    protected void init() {
        // Example: a 854×480 window gives a 452×330 panel at (201, 75). Tabs are then at y 102,
        // search at 126, body at 150, footer at 382, and body bottom at 376.
        this.panelWidth = Math.min(MAX_PANEL_WIDTH, this.width - 16);
        this.panelHeight = Math.min(MAX_PANEL_HEIGHT, this.height - 16);
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        this.tabsY = this.panelY + HEADER_HEIGHT;
        // Must run after `panelX`, `panelWidth` and `tabsY` are set, because tab button positions
        // derive from them.
        revealActiveTab();
        this.searchY = this.tabsY + TAB_HEIGHT + 4;
        this.bodyY = this.searchY + SEARCH_HEIGHT + 7;
        this.footerY = this.panelY + this.panelHeight - FOOTER_HEIGHT;
        this.bodyBottom = this.footerY - 6;

        // Initial bounds are provisional; `layoutSearchBox`, called at the end of `rebuild`, sets
        // the real width and position.
        this.searchBox = new SelectableEditBox(this.font, this.panelX + PANEL_INSET + 6, this.searchY + (SEARCH_HEIGHT - 10) / 2,
                60, 10, Component.translatable(KEY + "search.placeholder"));
        this.searchBox.setBordered(false);
        this.searchBox.setMaxLength(80);
        this.searchBox.setTextColor(SEARCH_TEXT);
        this.searchBox.setHint(Component.translatable(KEY + "search.placeholder"));
        // Skips identical values, so `setValue` calls that set the box to the text already in
        // `query` cause no second rebuild.
        this.searchBox.setResponder(value -> {
            if (query.equals(value)) {
                return;
            }
            this.query = value;
            // Restart from the top whenever the filter changes.
            this.scroll = 0;
            rebuild();
        });
        addRenderableWidget(this.searchBox);

        // The build must exist before the anchor lookup, since `anchors` is filled by `rebuild`.
        rebuild();
        if (this.focusAnchor != null) {
            Integer line = this.anchors.get(this.focusAnchor);
            if (line != null) {
                // Puts the anchor's row at the top of the body; `clampScroll` then pulls it back
                // if that row is near the end.
                this.scroll = line * LINE_HEIGHT;
            }
            this.focusAnchor = null;
            clampScroll();
        }
    }

    /**
     * Rebuilds the wrapped line cache for the active tab and search query.
     */
    private void rebuild() {
        // Rows are collected in a local list and swapped into `lines` only at the end, so the
        // previous build stays intact until then.
        List<Line> built = new ArrayList<>();
        this.anchors.clear();
        this.flashLine = -1;
        // Lower-cased with the root locale and trimmed; an empty needle means no search.
        String needle = this.query.strip().toLowerCase(Locale.ROOT);
        boolean searching = !needle.isEmpty();
        int firstMatch = -1;
        // Body text width after both insets and room for the scroll track; 452 − 24 − 11 − 3 =
        // 414.
        int bodyWidth = this.panelWidth - BODY_INSET * 2 - LINE_HEIGHT - 3;
        this.sectionRows.clear();
        this.favoriteHits.clear();

        // FAVORITES tab: each stored bookmark is resolved against the current
        // content; bookmarks whose entry no longer exists are skipped.
        if (this.tab == Tab.FAVORITES) {
            // The favorites index heading is always row 0, so the list also has a jump anchor.
            this.anchors.put("favorites:list", 0);
            addWrapped(built, Component.translatable(KEY + "favorites.section").getString(), bodyWidth, bodyWidth,
                    BODY_INSET + 4, HEADING_TEXT, AFNHelpContent.Style.HEADING);
            // A null row adds one blank line of spacing.
            built.add(null);
            buildFavorites(built, bodyWidth);
        }

        for (AFNHelpContent.Section section : sectionsFor(this.tab)) {
            // With an empty needle `contains("")` is true, so every section counts as a title hit
            // and all paragraphs are shown.
            boolean titleHit = section.title().getString().toLowerCase(Locale.ROOT).contains(needle);
            List<AFNHelpContent.Paragraph> paragraphs = section.paragraphs();
            // Matches are decided before any row is emitted, so a section with no match is dropped
            // whole, heading included.
            boolean[] shown = new boolean[paragraphs.size()];
            boolean anyShown = false;
            for (int index = 0; index < paragraphs.size(); index++) {
                boolean hit = titleHit || paragraphMatches(paragraphs.get(index), needle);
                shown[index] = hit;
                anyShown |= hit;
            }
            if (searching && !anyShown) {
                continue;
            }
            // The spacer goes between sections, never before the first row.
            if (!built.isEmpty()) {
                built.add(null);
            }
            // The anchor points at the heading's first wrapped row, and `sectionRows` marks where
            // the buttons belong.
            this.anchors.put(section.anchor(), built.size());
            this.sectionRows.add(new SectionRow(built.size(), section.anchor()));
            // Headings wrap narrower by `SECTION_CONTROL_RESERVE` (414 → 378) so the title never
            // runs under the collapse and star buttons. The floor of 12 keeps `font.split` usable
            // on tiny panels.
            addWrapped(built, section.title().getString(), Math.max(12, bodyWidth - SECTION_CONTROL_RESERVE),
                    bodyWidth, BODY_INSET + 4, HEADING_TEXT, AFNHelpContent.Style.HEADING);
            built.add(null);
            // Collapsed sections hide their paragraphs unless a search is active.
            if (!searching && AFNHelpState.collapsed(this.tab, section.anchor())) {
                continue;
            }
            for (int index = 0; index < paragraphs.size(); index++) {
                if (searching && !shown[index]) {
                    continue;
                }
                AFNHelpContent.Paragraph paragraph = paragraphs.get(index);
                // Recorded even when the paragraph has no title, so links to it land on its first
                // entry row.
                this.anchors.put(paragraph.anchor(), built.size());
                if (paragraph.title() != null) {
                    int start = built.size();
                    // Subheadings carry the paragraph's star on their first row, so untitled
                    // paragraphs are the only ones whose entries show it.
                    addWrapped(built, paragraph.title().getString(),
                            Math.max(12, bodyWidth - (BODY_INSET + 8)), bodyWidth, BODY_INSET * 2 + 8,
                            SUBHEADING_TEXT, AFNHelpContent.Style.SUBHEADING, paragraph.anchor(), null);
                    // Only text hits inside a section whose title did not match set the jump
                    // target; a title match is already visible at the heading.
                    if (!titleHit && firstMatch < 0 && matches(paragraph.title(), needle)) {
                        firstMatch = start;
                    }
                }
                // Tracks whether this paragraph's star is already on a row: a titled paragraph has
                // it on the subheading, otherwise the first entry that adds rows takes it.
                boolean favoritePlaced = paragraph.title() != null;
                for (AFNHelpContent.Entry entry : paragraph.entries()) {
                    int start = built.size();
                    String favoriteAnchor = favoritePlaced ? null : paragraph.anchor();
                    // Entries under a subheading are indented 4 px more than entries of untitled
                    // paragraphs.
                    appendEntry(built, entry, bodyWidth, favoriteAnchor, paragraph.title() == null ? BODY_INSET : BODY_INSET + 4);
                    if (!titleHit && firstMatch < 0 && matches(entry.text(), needle)) {
                        firstMatch = start;
                    }
                    // The star passes to the next entry if this one produced no rows.
                    if (favoriteAnchor != null && built.size() > start) {
                        favoritePlaced = true;
                    }
                }
                // Blank row after every shown paragraph.
                built.add(null);
            }
        }

        // Reached when nothing was emitted, for example a search with no hits on a content tab.
        if (built.isEmpty()) {
            addWrapped(built, Component.translatable(KEY + "search.empty").getString(), bodyWidth, bodyWidth, BODY_INSET + 4,
                    MUTED, AFNHelpContent.Style.TIP);
        }
        this.lines.clear();
        this.lines.addAll(built);
        // Rebuilt from `sectionRows` so `renderBody` can test in constant time whether a heading
        // row has buttons.
        this.sectionRowByLine.clear();
        for (SectionRow row : this.sectionRows) {
            this.sectionRowByLine.put(row.lineIndex(), row);
        }
        int contentHeight = this.lines.size() * LINE_HEIGHT;
        // Example: 60 rows = 660 px against a 226 px body gives a `maxScroll` of 434; content
        // shorter than the body gives 0.
        this.maxScroll = Math.max(0, contentHeight - (this.bodyBottom - this.bodyY));
        if (searching && firstMatch >= 0) {
            // Lands one row above the first match, so row 20 scrolls to 209 and the match sits on
            // the body's second line.
            this.scroll = Math.max(0, firstMatch * LINE_HEIGHT - LINE_HEIGHT);
        }
        // Needed even without a match, because a shorter build can drop `maxScroll` below the
        // current scroll.
        clampScroll();
        // Re-applies the search box bounds after any layout change.
        layoutSearchBox();
    }

    /** Builds the FAVORITES index: one heading per source section (localized tab
     *  title and section title) followed by its bookmarked paragraphs. */
    private void buildFavorites(List<Line> built, int bodyWidth) {
        // Same normalisation as `rebuild`, so favorites filter with the same needle.
        String needle = this.query.strip().toLowerCase(Locale.ROOT);
        List<FavoriteLocationForGrouping> resolved = new ArrayList<>();
        // Stored keys have the form `<TAB_CONSTANT>#<anchor>`.
        for (String key : AFNHelpState.favorites()) {
            int split = key.indexOf('#');
            // Skips keys with no `#` (index −1) or with an empty tab part (index 0).
            if (split <= 0) {
                continue;
            }
            Tab target;
            try {
                // Parses the enum constant name, such as `DEVICES`, not the lower-case `key`.
                target = Tab.valueOf(key.substring(0, split));
            } catch (IllegalArgumentException malformed) {
                continue; // legacy/malformed favorite key: omit without losing user data
            }
            if (!isTabVisible(target)) {
                continue; // content target unavailable: keep data, hide action
            }
            // A key can resolve to no location (entry gone), one, or several (the device catalog).
            for (FavoriteLocation location : resolveFavoriteLocations(target, key.substring(split + 1))) {
                resolved.add(new FavoriteLocationForGrouping(target, location));
            }
        }

        // Grouping merges bookmarks from the same section into one excerpt, in the order the
        // sections were first seen.
        List<FavoriteExcerpt> excerpts = groupFavorites(resolved);
        boolean any = false;
        for (FavoriteExcerpt excerpt : excerpts) {
            String tabTitle = Component.translatable(excerpt.tab().titleKey()).getString();
            String sectionTitle = excerpt.section().title().getString();
            // When the tab or section title matches, every bookmarked paragraph of that excerpt
            // stays visible.
            boolean sourceTitleMatches = !needle.isEmpty()
                    && (tabTitle.toLowerCase(Locale.ROOT).contains(needle)
                    || sectionTitle.toLowerCase(Locale.ROOT).contains(needle));
            List<AFNHelpContent.Paragraph> visibleParagraphs = excerpt.paragraphs().stream()
                    .filter(paragraph -> needle.isEmpty() || sourceTitleMatches || paragraphMatches(paragraph, needle))
                    .toList();
            // Excerpts with nothing left after filtering produce no heading.
            if (visibleParagraphs.isEmpty()) {
                continue;
            }
            any = true;
            // The heading jumps to the section in its source tab.
            Link sectionLink = new Link(excerpt.tab(), excerpt.section().anchor(), excerpt.section().anchor());
            // Truncated with an ellipsis so the tab title and section title combination fits on
            // one row.
            String excerptHeading = singleLine(tabTitle + " — " + sectionTitle,
                    bodyWidth - (BODY_INSET + 8));
            // Only whole-section bookmarks get a star on the heading. It uses the stored anchor,
            // which may be a catalog or attached-device key, so clicking it removes exactly that
            // stored key.
            addWrapped(built, excerptHeading, bodyWidth - (BODY_INSET + 8), bodyWidth, BODY_INSET * 2 + 8,
                    HEADING_TEXT, AFNHelpContent.Style.HEADING,
                    excerpt.wholeSection() ? excerpt.sectionFavoriteAnchor() : null, sectionLink);
            if (excerpt.wholeSection()) {
                // Whole-section excerpts draw every paragraph with its title inline and add no
                // per-paragraph star or link.
                for (AFNHelpContent.Paragraph paragraph : visibleParagraphs) {
                    appendFavoriteParagraph(built, paragraph, bodyWidth, true, null, excerpt.tab());
                }
            } else {
                for (AFNHelpContent.Paragraph paragraph : visibleParagraphs) {
                    Link paragraphLink = new Link(excerpt.tab(), excerpt.section().anchor(), paragraph.anchor());
                    // Titled paragraphs get a linked subheading carrying the star; the link's tab
                    // is what the star toggles.
                    if (paragraph.title() != null) {
                        addWrapped(built, paragraph.title().getString(), bodyWidth - (BODY_INSET + 8),
                                bodyWidth, BODY_INSET * 2 + 8, SUBHEADING_TEXT, AFNHelpContent.Style.SUBHEADING,
                                paragraph.anchor(), paragraphLink);
                    }
                    // The star moves to the first entry only when there is no subheading row to
                    // hold it; the source tab is passed so the star toggles the bookmark there,
                    // not on FAVORITES.
                    appendFavoriteParagraph(built, paragraph, bodyWidth, false,
                            paragraph.title() == null ? paragraph.anchor() : null, excerpt.tab());
                }
            }
            // Blank row closes each excerpt.
            built.add(null);
        }
        // Shown when every key was skipped, unresolved or filtered out.
        if (!any) {
            addWrapped(built, Component.translatable(KEY + "favorites.empty").getString(), bodyWidth, bodyWidth,
                    BODY_INSET + 4, TIP_TEXT, AFNHelpContent.Style.TIP);
        }
    }

    /**
     * Pairs a resolved location with the tab its key named, which `FavoriteLocation` itself does
     * not hold.
     */
    record FavoriteLocationForGrouping(Tab tab, FavoriteLocation location) {
    }

    /**
     * Groups locations by tab and section in first-seen order. Paragraphs are emitted in the
     * section's own order, not bookmark order. Example: bookmarks on paragraphs C then A of one
     * section give one excerpt listing A, C; adding a whole-section bookmark makes it list every
     * paragraph.
     */
    static List<FavoriteExcerpt> groupFavorites(List<FavoriteLocationForGrouping> locations) {
        Map<FavoriteGroupKey, FavoriteGroup> groups = new LinkedHashMap<>();
        for (FavoriteLocationForGrouping entry : locations) {
            FavoriteLocation location = entry.location();
            FavoriteGroupKey key = new FavoriteGroupKey(entry.tab(), location.section().anchor());
            // The first location seen for a key supplies the `Section` instance used for the whole
            // group.
            FavoriteGroup group = groups.computeIfAbsent(key,
                    ignored -> new FavoriteGroup(entry.tab(), location.section()));
            if (location.paragraph() == null) {
                group.wholeSection = true;
                // Keeps the anchor the bookmark was stored under, which can differ from the
                // section's own anchor for device keys.
                group.sectionFavoriteAnchor = location.anchor();
            } else {
                group.paragraphAnchors.add(location.paragraph().anchor());
            }
        }
        List<FavoriteExcerpt> excerpts = new ArrayList<>(groups.size());
        for (FavoriteGroup group : groups.values()) {
            // Filters the section's live paragraph list, so bookmarked paragraphs that no longer
            // exist drop out silently.
            List<AFNHelpContent.Paragraph> selected = group.section.paragraphs().stream()
                    .filter(paragraph -> group.wholeSection
                            || group.paragraphAnchors.contains(paragraph.anchor()))
                    .toList();
            excerpts.add(new FavoriteExcerpt(group.tab, group.section, group.wholeSection,
                    group.sectionFavoriteAnchor, selected));
        }
        // Returns an unmodifiable list.
        return List.copyOf(excerpts);
    }

    /**
     * A paragraph matches on its title or on any entry text; an empty needle matches everything.
     */
    private static boolean paragraphMatches(AFNHelpContent.Paragraph paragraph, String needle) {
        if (needle.isEmpty()) {
            return true;
        }
        if (paragraph.title() != null && matches(paragraph.title(), needle)) {
            return true;
        }
        for (AFNHelpContent.Entry entry : paragraph.entries()) {
            if (matches(entry.text(), needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: if `"Tab — Long section title"` is too wide, code points are removed from the end
     * and `…` is appended, until the text fits.
     */
    private String singleLine(String text, int maximumWidth) {
        if (this.font.width(text) <= maximumWidth) {
            return text;
        }
        String ellipsis = "…";
        int end = text.length();
        while (end > 0) {
            // Steps back by code point, so a surrogate pair is never split.
            end = text.offsetByCodePoints(end, -1);
            String candidate = text.substring(0, end) + ellipsis;
            if (this.font.width(candidate) <= maximumWidth) {
                return candidate;
            }
        }
        // Even a single character plus the ellipsis did not fit.
        return ellipsis;
    }

    /**
     * Favorite variant of paragraph output: untitled paragraphs get no extra indent here, unlike
     * in `rebuild`.
     */
    private void appendFavoriteParagraph(List<Line> built, AFNHelpContent.Paragraph paragraph, int bodyWidth,
                                         boolean includeTitle, String favoriteAnchor, Tab favoriteTab) {
        if (includeTitle && paragraph.title() != null) {
            addWrapped(built, paragraph.title().getString(), bodyWidth - (BODY_INSET + 8), bodyWidth,
                    BODY_INSET * 2 + 8, SUBHEADING_TEXT, AFNHelpContent.Style.SUBHEADING);
        }
        for (AFNHelpContent.Entry entry : paragraph.entries()) {
            int firstLine = built.size();
            appendEntry(built, entry, bodyWidth, favoriteAnchor,
                    paragraph.title() == null ? 0 : BODY_INSET + 4, favoriteTab);
            // Hands the star to later entries until one actually adds rows.
            if (built.size() > firstLine) {
                favoriteAnchor = null;
            }
        }
    }

    /**
     * Content is fetched from `AFNHelpContent` on every call; DEVICES depends on the current
     * `targetLabel` and `adapter`.
     */
    private List<AFNHelpContent.Section> sectionsFor(Tab target) {
        return switch (target) {
            case FAVORITES -> List.of(); // handled as a special index in rebuild
            case FREQUENCY -> AFNHelpContent.frequency();
            case BRIDGE -> AFNHelpContent.bridge();
            case DASHPANELS -> AFNHelpContent.dashpanels();
            case SYNTAX -> AFNHelpContent.syntax();
            case DEVICES -> AFNHelpContent.devices(this.targetLabel, this.adapter);
            case MAILBOX_WRITING -> AFNHelpContent.mailboxWriting();
            case TRADE_COUNTER -> AFNHelpContent.tradeCounter();
            case LOGISTICS -> AFNHelpContent.logistics();
            case DYNAMIC_FILTER -> AFNHelpContent.dynamicFilter();
            case CCT -> AFNHelpContent.computerCraft();
        };
    }

    /** Resolves a stored favorite anchor to its section and, for paragraph
     * anchors, the paragraph; null when the entry no longer exists. */
    private FavoriteLocation resolveFavorite(Tab target, String anchor) {
        // The generic attached-device bookmark resolves to whichever machine is currently
        // attached, using the first section whose anchor starts with the attached prefix. It only
        // does so when a host is set.
        if (target == Tab.DEVICES && "device:attached".equals(anchor) && this.adapter != null) {
            for (AFNHelpContent.Section section : AFNHelpContent.devices(this.targetLabel, this.adapter)) {
                if (section.anchor().startsWith("device:attached:")) {
                    return new FavoriteLocation(section, null, section.anchor());
                }
            }
        }
        // Sections are tried before their paragraphs and the first anchor match wins; with no
        // match the result is null and the key is skipped.
        for (AFNHelpContent.Section section : sectionsForFavorite(target, anchor)) {
            if (section.anchor().equals(anchor)) {
                return new FavoriteLocation(section, null, anchor);
            }
            for (AFNHelpContent.Paragraph paragraph : section.paragraphs()) {
                if (paragraph.anchor().equals(anchor)) {
                    return new FavoriteLocation(section, paragraph, anchor);
                }
            }
        }
        return null;
    }

    /** Device-catalog favorites address the category rather than one machine,
     * so their excerpt contains every device group section. */
    private List<FavoriteLocation> resolveFavoriteLocations(Tab target, String anchor) {
        // Every device group section becomes a whole-section location under the same catalog
        // anchor, so grouping yields one excerpt per group, each starred with that catalog key.
        if (target == Tab.DEVICES && "device:catalog".equals(anchor)) {
            return sectionsFor(target).stream()
                    .filter(section -> section.anchor().startsWith("device:group:"))
                    .map(section -> new FavoriteLocation(section, null, anchor))
                    .toList();
        }
        // Wraps the single lookup so callers always get a list.
        FavoriteLocation location = resolveFavorite(target, anchor);
        return location == null ? List.of() : List.of(location);
    }

    private List<AFNHelpContent.Section> sectionsForFavorite(Tab target, String anchor) {
        // A machine-specific key selects its machine by the id between the prefix and the first
        // `/`: `"device:attached:x/y"` uses `"x"`. The sections are built for that host whatever
        // machine the screen was opened for.
        if (target == Tab.DEVICES && anchor.startsWith("device:attached:")) {
            String id = anchor.substring("device:attached:".length());
            int nested = id.indexOf('/');
            if (nested >= 0) {
                id = id.substring(0, nested);
            }
            MachineConfigFieldHost host = findAdapter(id);
            // An id no longer in either registry yields no sections, so the bookmark is skipped.
            return host == null ? List.of() : AFNHelpContent.devices(AFNHelpContent.deviceName(host), host);
        }
        return sectionsFor(target);
    }

    private static MachineConfigFieldHost findAdapter(String id) {
        // Item and block machine configs share the help anchor namespace;
        // consult the item registry first, then the block one.
        return MachineConfigRegistry.byId(id)
                .<MachineConfigFieldHost>map(host -> host)
                .or(() -> MachineConfigRegistry.blockById(id).map(host -> host))
                .orElse(null);
    }

    /**
     * No-op before `init` has created the box; the first `rebuild` call comes after creation.
     */
    private void layoutSearchBox() {
        if (this.searchBox == null) {
            return;
        }
        int boxX = this.panelX + PANEL_INSET;
        int boxRight = this.panelX + this.panelWidth - PANEL_INSET;
        this.searchBox.setX(boxX + 6);
        this.searchBox.setY(this.searchY + (SEARCH_HEIGHT - 10) / 2);
        // Example: a 452 px panel gives 452 − 20 − 12 = 420 px, never below 40.
        this.searchBox.setWidth(Math.max(40, boxRight - boxX - 12));
        this.searchBox.setHeight(10);
    }

    private boolean isSearchFocused() {
        return this.searchBox != null && this.searchBox.isFocused();
    }

    /**
     * The needle must already be lower-cased; only the text is lowered here.
     */
    private static boolean matches(Component text, String needle) {
        return text.getString().toLowerCase(Locale.ROOT).contains(needle);
    }

    private void appendEntry(List<Line> built, AFNHelpContent.Entry entry, int bodyWidth) {
        appendEntry(built, entry, bodyWidth, null, 0);
    }

    private void appendEntry(List<Line> built, AFNHelpContent.Entry entry, int bodyWidth, String favoriteAnchor) {
        appendEntry(built, entry, bodyWidth, favoriteAnchor, favoriteAnchor == null ? 0 : BODY_INSET);
    }

    /**
     * Entry point used by `rebuild`; it carries no source tab, so stars on these rows toggle the
     * current tab.
     */
    private void appendEntry(List<Line> built, AFNHelpContent.Entry entry, int bodyWidth, String favoriteAnchor,
                             int indent) {
        appendEntry(built, entry, bodyWidth, favoriteAnchor, indent, null);
    }

    /**
     * Wraps one content entry into rows, choosing colour and x offset by style. Only the first row
     * gets `favoriteAnchor`.
     */
    private void appendEntry(List<Line> built, AFNHelpContent.Entry entry, int bodyWidth, String favoriteAnchor,
                             int indent, Tab favoriteTab) {
        String text = entry.text().getString();
        int color = switch (entry.style()) {
            case HEADING, SUBHEADING -> SUBHEADING_TEXT;
            case BODY, BULLET -> BODY_TEXT;
            case CODE -> CODE_TEXT;
            case TIP -> TIP_TEXT;
        };
        // Example: a BULLET entry with indent 0 starts at x 24, leaving room for the bullet glyph
        // drawn 8 px to its left.
        int x = switch (entry.style()) {
            case HEADING, SUBHEADING -> BODY_INSET + 4;
            case BULLET -> BODY_INSET + 12;
            case CODE -> BODY_INSET + 14;
            default -> BODY_INSET + 4;
        };
        x += indent;
        // Code lines wrap against their own inset, independent of the indent.
        int wrapWidth = switch (entry.style()) {
            case CODE -> bodyWidth - (BODY_INSET + 14);
            // Non-code text wraps against its own start: a bullet at x 24 wraps at 414 − 12 = 402.
            default -> bodyWidth - (x - BODY_INSET);
        };

        if (entry.style() == AFNHelpContent.Style.CODE) {
            // Code blocks keep authored line breaks; each line is wrapped separately.
            for (String sample : text.split(String.valueOf('\n'), -1)) {
                // An explicit entry copy applies to every line of the sample; otherwise each
                // authored line copies its own text minus any label prefix.
                String payload = entry.copy() != null ? entry.copy() : copyPayload(sample);
                Component sampleComponent = Component.literal(sample);
                for (FormattedCharSequence part : this.font.split(sampleComponent, Math.max(12, wrapWidth))) {
                    // Every wrapped part of one line shares the payload, which is how
                    // `sameCopyParagraph` later joins them into one chip.
                    built.add(new Line(part, x, color, entry.style(), payload, null, favoriteAnchor, favoriteTab));
                    favoriteAnchor = null;
                }
            }
            return;
        }

        String copy = entry.copy();
        // Wraps the component itself, not its plain string, so the entry's styling is kept.
        for (FormattedCharSequence part : this.font.split(entry.text(), Math.max(12, wrapWidth))) {
            built.add(new Line(part, x, color, entry.style(), copy, null, favoriteAnchor, favoriteTab));
            favoriteAnchor = null;
        }
    }

    /**
     * Example: `"  JSON: {}  "` is stripped to `"JSON: {}"`, the prefix `"JSON: "` matches, and
     * `"{}"` is returned. A line that is only a label falls through and is copied whole.
     */
    private static String copyPayload(String sample) {
        String text = sample.strip();
        for (String prefix : COPY_LABEL_PREFIXES) {
            if (text.startsWith(prefix)) {
                String payload = text.substring(prefix.length()).strip();
                if (!payload.isEmpty()) {
                    return payload;
                }
            }
        }
        return text;
    }

    private void addWrapped(List<Line> built, String text, int wrapWidth, int ignoredWidth, int x, int color,
                            AFNHelpContent.Style style) {
        addWrapped(built, text, wrapWidth, ignoredWidth, x, color, style, null, null);
    }

    /**
     * The star goes on the first row only, while the link is kept on every wrapped row so the
     * whole heading stays clickable.
     */
    private void addWrapped(List<Line> built, String text, int wrapWidth, int ignoredWidth, int x, int color,
                            AFNHelpContent.Style style, String favoriteAnchor, Link link) {
        for (FormattedCharSequence part : this.font.split(Component.literal(text), Math.max(12, wrapWidth))) {
            built.add(new Line(part, x, color, style, null, link, favoriteAnchor));
            favoriteAnchor = null;
        }
    }

    /**
     * The lower bound is applied first, so when `maxScroll` is 0 the result is always 0.
     */
    private void clampScroll() {
        if (this.scroll < 0) {
            this.scroll = 0;
        }
        if (this.scroll > this.maxScroll) {
            this.scroll = this.maxScroll;
        }
    }

    /**
     * `super.render` is not called, so the full-screen backdrop fill takes the place of the
     * default background and the loop at the end draws the widgets itself.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Stored for the hover tests inside the body and row-button helpers.
        this.hoverX = mouseX;
        this.hoverY = mouseY;
        graphics.fill(0, 0, this.width, this.height, BACKDROP);
        drawPanel(graphics);
        drawBanner(graphics);
        renderTabs(graphics, mouseX, mouseY);
        renderSearch(graphics, mouseX, mouseY);
        renderBody(graphics);
        renderFooter(graphics, mouseX, mouseY);
        // Draw the widgets (the search box) above the chrome so the caret and
        // selection stay visible.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Layers from back to front: an offset shadow, a dark frame, a 1 px highlight ring left by the
     * inset dark fill, then the wood body.
     */
    private void drawPanel(GuiGraphics graphics) {
        // Drop shadow
        graphics.fill(this.panelX + 3, this.panelY + 3, this.panelX + this.panelWidth + 3,
                this.panelY + this.panelHeight + 3, 0x70000000);
        // Dark outer frame
        graphics.fill(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, FRAME_DARK);
        // Bevelled highlight ring
        graphics.fill(this.panelX + 1, this.panelY + 1, this.panelX + this.panelWidth - 1,
                this.panelY + this.panelHeight - 1, FRAME_EDGE);
        graphics.fill(this.panelX + 3, this.panelY + 3, this.panelX + this.panelWidth - 3,
                this.panelY + this.panelHeight - 3, FRAME_DARK);
        // Wooden plank body
        int innerLeft = this.panelX + 5;
        int innerTop = this.panelY + 5;
        int innerRight = this.panelX + this.panelWidth - 5;
        int innerBottom = this.panelY + this.panelHeight - 5;
        graphics.fill(innerLeft, innerTop, innerRight, innerBottom, WOOD);
        // Shade stripes are 4 px tall every 8 px, clipped at the inner bottom.
        for (int y = innerTop + 4; y < innerBottom; y += 8) {
            graphics.fill(innerLeft, y, innerRight, Math.min(y + 4, innerBottom), WOOD_SHADE);
        }
        // Bottom shadow band
        graphics.fill(innerLeft, innerBottom - 2, innerRight, innerBottom, WOOD_DARK);
    }

    /**
     * The banner starts 7 px above the panel top, so it overlaps the frame.
     */
    private void drawBanner(GuiGraphics graphics) {
        // Wide top ribbon, parchment tones, plaque-style text.
        int plankWidth = Math.max(140, Math.min(this.panelWidth - 60, (int) (this.panelWidth * 0.86)));
        int plankX = this.panelX + (this.panelWidth - plankWidth) / 2;
        int plankY = this.panelY - 7;
        int plankHeight = 20;
        // Side caps
        parchment(graphics, plankX - 10, plankY - 2, 12, plankHeight + 4);
        parchment(graphics, plankX + plankWidth - 2, plankY - 2, 12, plankHeight + 4);
        // Main parchment bar
        parchment(graphics, plankX, plankY, plankWidth, plankHeight);
        int titleWidth = this.font.width(this.title);
        int titleX = plankX + (plankWidth - titleWidth) / 2;
        // Centres the 8 px glyph height in the 20 px bar.
        int titleY = plankY + (plankHeight - 8) / 2;
        // Light copy 1 px down-right, under the dark title, for an engraved look.
        graphics.drawString(this.font, this.title, titleX + 1, titleY + 1, 0x55FFFFFF, false);
        graphics.drawString(this.font, this.title, titleX, titleY, BANNER_TEXT, false);

        Component version = Component.literal(HELP_VERSION);
        int versionY = plankY + (plankHeight - 8) / 2;
        // Right-aligned 8 px inside the bar's end.
        graphics.drawString(this.font, version, plankX + plankWidth - this.font.width(version) - 8, versionY,
                BANNER_VERSION_TEXT, false);
    }

    /**
     * Dark 1 px outline, parchment fill, then a lighter inner border.
     */
    private void parchment(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, FRAME_DARK);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PARCHMENT);
        border(graphics, x + 1, y + 1, width - 2, height - 2, PARCHMENT_BORDER);
    }

    /**
     * Recomputed on every call from the current `tabScroll`, so render, clicks and scrolling
     * always agree. Each tab is its label width plus 18, capped at the strip width, with 3 px
     * gaps.
     */
    private List<TabButton> tabButtons() {
        List<TabButton> buttons = new ArrayList<>();
        int x = tabStripLeft() - this.tabScroll;
        for (Tab candidate : visibleTabs()) {
            int tabWidth = Math.min(tabStripWidth(), this.font.width(Component.translatable(candidate.titleKey())) + 18);
            buttons.add(new TabButton(candidate, x, this.tabsY, tabWidth));
            x += tabWidth + 3;
        }
        return buttons;
    }

    private int tabStripLeft() {
        return this.panelX + PANEL_INSET + 2;
    }

    private int tabStripWidth() {
        // At least 1, so scissor and clamp maths still work on a degenerate panel.
        return Math.max(1, this.panelWidth - PANEL_INSET * 2 - 4);
    }

    /**
     * Limits the offset to `[0, content − viewport]`; content narrower than the viewport pins it
     * to 0. Example: content 600 and viewport 428 allow 0 to 172.
     */
    static int clampTabOffset(int offset, int contentWidth, int viewportWidth) {
        return Math.clamp(offset, 0, Math.max(0, contentWidth - viewportWidth));
    }

    /**
     * Scrolls the least amount needed to show `[start, end)`. Example: offset 0, viewport 400 and
     * a tab at 380–460 move the offset to 60, before clamping.
     */
    static int revealTabOffset(int offset, int contentWidth, int viewportWidth, int start, int end) {
        if (start < offset) {
            offset = start;
        } else if (end > offset + viewportWidth) {
            offset = end - viewportWidth;
        }
        return clampTabOffset(offset, contentWidth, viewportWidth);
    }

    private int tabContentWidth() {
        List<TabButton> buttons = tabButtons();
        TabButton last = buttons.getLast();
        // Adds `tabScroll` back so the result is the unscrolled total width. `getLast` is safe
        // because several tabs are never hidden.
        return last.x() + last.width() - tabStripLeft() + this.tabScroll;
    }

    private boolean overTabs(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, tabStripLeft(), this.tabsY, tabStripWidth(), TAB_HEIGHT);
    }

    /**
     * Clamps a stale offset first (for example after a resize narrowed the strip), then brings the
     * active tab into view.
     */
    private void revealActiveTab() {
        int contentWidth = tabContentWidth();
        this.tabScroll = clampTabOffset(this.tabScroll, contentWidth, tabStripWidth());
        for (TabButton button : tabButtons()) {
            if (button.tab() == this.tab) {
                // Converts the button's screen x back to an offset within the unscrolled strip.
                int start = button.x() - tabStripLeft() + this.tabScroll;
                this.tabScroll = revealTabOffset(this.tabScroll, contentWidth, tabStripWidth(),
                        start, start + button.width());
                return;
            }
        }
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clip overflow so it never paints onto the panel border.
        graphics.enableScissor(tabStripLeft(), this.tabsY, tabStripLeft() + tabStripWidth(), this.tabsY + TAB_HEIGHT);
        for (TabButton button : tabButtons()) {
            // Labels are cut to fit 5 px padding per side.
            String label = this.font.plainSubstrByWidth(
                    Component.translatable(button.tab().titleKey()).getString(), button.width() - 10);
            boolean active = button.tab() == this.tab;
            // Requires the pointer to be inside the clipped strip, so parts of a button scrolled
            // out of view do not highlight.
            boolean hover = overTabs(mouseX, mouseY)
                    && inside(mouseX, mouseY, button.x(), button.y(), button.width(), TAB_HEIGHT);
            woodButton(graphics, button.x(), button.y(), button.width(), TAB_HEIGHT, active, hover);
            int color = active ? TAB_ACTIVE_TEXT : hover ? TAB_TEXT_HOVER : TAB_TEXT;
            graphics.drawString(this.font, label, button.x() + (button.width() - this.font.width(label)) / 2,
                    button.y() + 6, color, true);
        }
        graphics.disableScissor();
    }

    /**
     * Pressed buttons get dark top and left edges with light bottom and right edges (sunken);
     * others get the reverse (raised).
     */
    private void woodButton(GuiGraphics graphics, int x, int y, int width, int height, boolean pressed, boolean hover) {
        int fill = pressed ? 0xFF4A2E20 : hover ? BUTTON_HOVER : WOOD_DARK;
        graphics.fill(x, y, x + width, y + height, FRAME_DARK);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        if (pressed) {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0x66000000);
            graphics.fill(x + 1, y + 1, x + 2, y + height - 1, 0x66000000);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, LINE_SEPARATOR);
            graphics.fill(x + width - 2, y + 1, x + width - 1, y + height - 1, LINE_SEPARATOR);
        } else {
            graphics.fill(x + 1, y + 1, x + width - 1, y + 2, LINE_SEPARATOR);
            graphics.fill(x + 1, y + 1, x + 2, y + height - 1, LINE_SEPARATOR);
            graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0x55000000);
            graphics.fill(x + width - 2, y + 1, x + width - 1, y + height - 1, 0x55000000);
        }
    }

    /**
     * Draws only the recessed well; the edit box widget itself is drawn later by the renderables
     * loop in `render`.
     */
    private void renderSearch(GuiGraphics graphics, int mouseX, int mouseY) {
        int boxX = this.panelX + PANEL_INSET;
        int boxRight = this.panelX + this.panelWidth - PANEL_INSET;
        int boxY = this.searchY;
        boolean hover = inside(mouseX, mouseY, boxX, boxY, boxRight - boxX, SEARCH_HEIGHT);

        // Recessed wooden input well
        graphics.fill(boxX - 2, boxY - 2, boxRight + 2, boxY + SEARCH_HEIGHT + 2, INPUT_RING);
        graphics.fill(boxX, boxY, boxRight, boxY + SEARCH_HEIGHT, FRAME_DARK);
        graphics.fill(boxX + 2, boxY + 2, boxRight - 2, boxY + SEARCH_HEIGHT - 2, INPUT_FILL);
        graphics.fill(boxX + 2, boxY + 2, boxRight - 2, boxY + 3, 0x66000000);
        graphics.fill(boxX + 2, boxY + 2, boxX + 3, boxY + SEARCH_HEIGHT - 2, 0x66000000);
        graphics.fill(boxX + 2, boxY + SEARCH_HEIGHT - 3, boxRight - 2, boxY + SEARCH_HEIGHT - 2, 0x22FFFFFF);
    }

    /**
     * Hit lists are rebuilt here from the rows actually drawn, so offscreen stars, links and chips
     * cannot be clicked.
     */
    private void renderBody(GuiGraphics graphics) {
        int left = this.panelX + 6;
        int right = this.panelX + this.panelWidth - 6;
        this.copyHits.clear();
        this.sectionHits.clear();
        this.favoriteHits.clear();
        this.linkHits.clear();

        graphics.enableScissor(left, this.bodyY, right, this.bodyBottom);
        try {
            // Example: scroll 215 starts at row 19, drawn at `bodyY − 6` and partly clipped by the
            // scissor.
            int first = Math.max(0, this.scroll / LINE_HEIGHT);
            // Last row already drawn as part of a code chip; later rows up to it are skipped.
            int skipCodeParagraphUntil = -1;
            for (int index = first; index < this.lines.size(); index++) {
                int y = this.bodyY + index * LINE_HEIGHT - this.scroll;
                // Stops once a row would start below the body; the scissor clips the one partly
                // visible row.
                if (y > this.bodyBottom) {
                    break;
                }
                Line line = this.lines.get(index);
                if (line == null) {
                    continue; // paragraph spacing blank
                }
                int x = this.panelX + line.x();
                int textY = y + 1;
                switch (line.style()) {
                    case HEADING -> {
                        graphics.drawString(this.font, line.text(), x, textY, HEADING_TEXT, true);
                        // Section underline
                        int separatorY = y + LINE_HEIGHT - 1;
                        // Headings with buttons stop their underline before the collapse button;
                        // other headings run to the scroll track.
                        int separatorRight = this.query.isEmpty() && this.sectionRowByLine.containsKey(index)
                                ? sectionDividerRight() : scrollTrackX() - 4;
                        graphics.fill(x - 8, separatorY, separatorRight, separatorY + 1, LINE_SEPARATOR);
                        // Section buttons appear only when the query is empty; during a search
                        // collapse is ignored anyway.
                        if (this.query.isEmpty()) {
                            SectionRow row = this.sectionRowByLine.get(index);
                            if (row != null) {
                                drawSectionButtons(graphics, row, y);
                            }
                        }
                        if (line.favoriteAnchor() != null) {
                            drawFavoriteButton(graphics, line, x, y);
                        }
                        if (line.link() != null) {
                            drawLinkHit(graphics, line, x, y);
                        }
                    }
                    case SUBHEADING -> {
                        boolean linked = line.link() != null;
                        // Linked subheadings brighten while hovered, the same way linked body
                        // lines do.
                        boolean hovered = linked && inside(this.hoverX, this.hoverY, x, y, this.font.width(line.text()), LINE_HEIGHT);
                        graphics.drawString(this.font, line.text(), x, textY, hovered ? HEADING_TEXT : SUBHEADING_TEXT, true);
                        if (line.favoriteAnchor() != null) {
                            drawFavoriteButton(graphics, line, x, y);
                        }
                        if (linked) {
                            drawLinkHit(graphics, line, x, y);
                        }
                    }
                    case BULLET -> {
                        // A star takes the place of the bullet glyph.
                        if (line.favoriteAnchor() != null) {
                            drawFavoriteButton(graphics, line, x, y);
                        } else {
                            graphics.drawString(this.font, "•", x - 8, y + 1, BULLET, false);
                        }
                        graphics.drawString(this.font, line.text(), x, textY, BODY_TEXT, true);
                    }
                    case CODE -> {
                        // Part of a chip drawn at an earlier row in this frame.
                        if (index <= skipCodeParagraphUntil) {
                            continue;
                        }
                        if (line.favoriteAnchor() != null) {
                            drawFavoriteButton(graphics, line, x, y);
                        }
                        // Walks back to the chip's first row, even if that row is scrolled above
                        // the body, so the chip is drawn whole and clipped rather than cut off.
                        int paragraphStart = index;
                        while (paragraphStart > 0 && sameCopyParagraph(this.lines.get(paragraphStart - 1), line)) {
                            paragraphStart--;
                        }
                        int paragraphEnd = index;
                        while (paragraphEnd + 1 < this.lines.size()
                                && sameCopyParagraph(this.lines.get(paragraphEnd + 1), line)) {
                            paragraphEnd++;
                        }
                        // Marks the whole run as drawn.
                        skipCodeParagraphUntil = paragraphEnd;
                        // Example: the third row of a chip shown at y 160 places the chip top at
                        // 160 − 22 = 138.
                        int paragraphY = y - (index - paragraphStart) * LINE_HEIGHT;
                        drawCodeParagraph(graphics, paragraphStart, paragraphEnd, paragraphY, x);
                    }
                    default -> {
                        if (line.favoriteAnchor() != null) {
                            drawFavoriteButton(graphics, line, x, y);
                        }
                        drawBodyLine(graphics, line, x, y);
                    }
                }
            }
        } finally {
            graphics.disableScissor();
        }

        renderScrollbar(graphics);
    }

    /**
     * Draws the collapse arrow left of the star and records hits for both. Their state is read
     * from `AFNHelpState` each frame, so toggles show at once.
     */
    private void drawSectionButtons(GuiGraphics graphics, SectionRow row, int y) {
        int starX = sectionStarX();
        int collapseX = sectionCollapseX();
        boolean favorited = AFNHelpState.favorite(this.tab, row.anchor());
        boolean collapsed = AFNHelpState.collapsed(this.tab, row.anchor());
        drawRowButton(graphics, collapseX, y, collapsed ? "▸" : "▾", false);
        drawRowButton(graphics, starX, y, favorited ? "★" : "☆", favorited);
        this.sectionHits.add(new SectionHit(collapseX, y, row.anchor(), true));
        this.sectionHits.add(new SectionHit(starX, y, row.anchor(), false));
    }

    /**
     * Stars sit in the left margin at `panelX + 9`, regardless of the row's text x.
     */
    private void drawFavoriteButton(GuiGraphics graphics, Line line, int textX, int y) {
        String anchor = line.favoriteAnchor();
        if (anchor == null) {
            return;
        }
        int x = this.panelX + BODY_INSET - 3;
        Tab target = favoriteTargetTab(this.tab, line.favoriteTab(),
                line.link() == null ? null : line.link().tab());
        boolean active = AFNHelpState.favorite(target, anchor);
        drawRowButton(graphics, x, y, active ? "★" : "☆", active);
        this.favoriteHits.add(new FavoriteHit(x, y, target, anchor));
    }

    /**
     * Decides which tab a star toggles: an explicit source tab wins, then the row's link tab, then
     * the current tab. Example: a linked subheading on the favorites tab toggles the bookmark in
     * its link's tab.
     */
    static Tab favoriteTargetTab(Tab currentTab, Tab explicitSourceTab, Tab linkedTab) {
        if (explicitSourceTab != null) {
            return explicitSourceTab;
        }
        return linkedTab != null ? linkedTab : currentTab;
    }

    /**
     * Row buttons are `LINE_HEIGHT + 1` by `LINE_HEIGHT` (12×11) with the glyph centred; an active
     * star uses the pressed look.
     */
    private void drawRowButton(GuiGraphics graphics, int x, int y, String glyph, boolean active) {
        boolean hover = inside(this.hoverX, this.hoverY, x, y, LINE_HEIGHT + 1, LINE_HEIGHT);
        woodButton(graphics, x, y, LINE_HEIGHT + 1, LINE_HEIGHT, active, hover);
        int color = active ? HEADING_TEXT : hover ? TAB_TEXT_HOVER : SUBHEADING_TEXT;
        graphics.drawString(this.font, glyph, x + (LINE_HEIGHT + 1 - this.font.width(glyph)) / 2,
                y + Math.max(0, (LINE_HEIGHT - this.font.lineHeight) / 2), color, false);
    }

    private void drawLinkHit(GuiGraphics graphics, Line line, int x, int y) {
        int linkWidth = this.font.width(line.text());
        graphics.fill(x, y + LINE_HEIGHT - 2, x + linkWidth, y + LINE_HEIGHT - 1, 0x66FFD700);
        // The hit is at least 12 px wide, so very short link text can still be clicked.
        this.linkHits.add(new LinkHit(x, y, Math.max(12, linkWidth), LINE_HEIGHT, line.link()));
    }

    private void drawBodyLine(GuiGraphics graphics, Line line, int x, int y) {
        boolean link = line.link() != null;
        boolean hover = link && inside(this.hoverX, this.hoverY, x, y, this.font.width(line.text()), LINE_HEIGHT);
        int color = hover ? HEADING_TEXT : line.color();
        graphics.drawString(this.font, line.text(), x, y + 1, color, true);
        // Rows with a favorite button get no link underline or link hit.
        if (link && line.favoriteAnchor() == null) {
            int width = this.font.width(line.text());
            graphics.fill(x, y + LINE_HEIGHT - 2, x + width, y + LINE_HEIGHT - 1, 0x66FFD700);
            this.linkHits.add(new LinkHit(x, y, Math.max(12, width), LINE_HEIGHT, line.link()));
        }
    }

    /**
     * Two rows belong to the same chip only if both are code rows with a payload, start at the
     * same x and have equal payloads.
     */
    private static boolean sameCopyParagraph(Line first, Line second) {
        if (first == null || second == null
                || first.style() != AFNHelpContent.Style.CODE
                || second.style() != AFNHelpContent.Style.CODE
                || first.copy() == null || second.copy() == null) {
            return false;
        }
        return first.x() == second.x() && first.copy().equals(second.copy());
    }

    /**
     * Draws one shared chip behind rows `start` to `end` and registers a single copy hit for it.
     */
    private void drawCodeParagraph(GuiGraphics graphics, int start, int end, int firstY, int x) {
        Line first = this.lines.get(start);
        if (first == null || first.copy() == null) {
            return;
        }

        String copy = first.copy();
        // The chip is as wide as its widest row plus 6 px per side.
        int textWidth = 0;
        for (int index = start; index <= end; index++) {
            Line line = this.lines.get(index);
            if (line != null) {
                textWidth = Math.max(textWidth, this.font.width(line.text()));
            }
        }
        int chipX = x - 6;
        int chipWidth = textWidth + 12;
        // Example: one row gives a 10 px chip and three rows give 2×11 + 10 = 32 px.
        int chipHeight = (end - start) * LINE_HEIGHT + 10;
        boolean hover = inside(this.hoverX, this.hoverY, chipX, firstY, chipWidth, chipHeight);
        // Flashes only the chip whose first row matches `flashLine`, for 1000 ms after the copy.
        boolean flash = start == this.flashLine && System.currentTimeMillis() < this.flashUntil;

        graphics.fill(chipX, firstY, chipX + chipWidth, firstY + chipHeight, FRAME_DARK);
        graphics.fill(chipX + 1, firstY + 1, chipX + chipWidth - 1, firstY + chipHeight - 1,
                flash ? 0xFFFFE7A6 : hover ? 0xFFF6EEDC : CODE_FILL);
        graphics.fill(chipX + 1, firstY + 1, chipX + chipWidth - 1, firstY + 2, 0x88FFFFFF);
        graphics.fill(chipX + 1, firstY + 1, chipX + 2, firstY + chipHeight - 1, 0x88FFFFFF);
        graphics.fill(chipX + 1, firstY + chipHeight - 2, chipX + chipWidth - 1, firstY + chipHeight - 1, 0x33000000);

        for (int index = start; index <= end; index++) {
            Line line = this.lines.get(index);
            if (line != null) {
                graphics.drawString(this.font, line.text(), x, firstY + (index - start) * LINE_HEIGHT + 1,
                        CODE_TEXT, false);
            }
        }
        if (flash) {
            graphics.drawString(this.font, Component.translatable(KEY + "copied"), chipX + chipWidth + 4,
                    firstY + 1, HEADING_TEXT, true);
        }
        // The whole chip area copies `copy` from the first row, which all rows in the run share.
        this.copyHits.add(new CopyHit(chipX, firstY, chipWidth, chipHeight, start, copy));
    }

    private void renderScrollbar(GuiGraphics graphics) {
        int trackHeight = this.bodyBottom - this.bodyY;
        // Hidden when nothing scrolls or the track is too short to hold a thumb.
        if (this.maxScroll <= 0 || trackHeight <= 6) {
            return;
        }
        int trackX = scrollTrackX();
        int thumbY = scrollThumbY();
        int thumbHeight = scrollThumbHeight();
        graphics.fill(trackX, this.bodyY, trackX + 6, this.bodyBottom, FRAME_DARK);
        graphics.fill(trackX + 1, this.bodyY + 1, trackX + 5, this.bodyBottom - 1, SCROLL_TRACK);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbHeight, FRAME_DARK);
        graphics.fill(trackX + 1, thumbY + 1, trackX + 5, thumbY + thumbHeight - 1,
                this.draggingScrollbar ? 0xFFE7D6C1 : SCROLL_THUMB);
    }

    private int scrollTrackX() {
        return this.panelX + this.panelWidth - PANEL_INSET;
    }

    private int sectionStarX() {
        return scrollTrackX() - 8 - (LINE_HEIGHT + 1);
    }

    private int sectionCollapseX() {
        return sectionStarX() - 4 - (LINE_HEIGHT + 1);
    }

    private int sectionDividerRight() {
        return sectionCollapseX() - 5;
    }

    private int scrollThumbHeight() {
        int trackHeight = this.bodyBottom - this.bodyY;
        // The thumb is proportional to the visible share, at least 10 px. Example: track 200 and
        // `maxScroll` 600 give 200×200/800 = 50.
        return Math.max(10, trackHeight * trackHeight / (trackHeight + this.maxScroll));
    }

    private int scrollThumbY() {
        int trackHeight = this.bodyBottom - this.bodyY;
        int thumbHeight = scrollThumbHeight();
        int span = Math.max(1, trackHeight - thumbHeight);
        // Example: track 200, thumb 50 and scroll 300 of 600 place the thumb 150×300/600 = 75 px
        // below `bodyY`.
        return this.bodyY + span * this.scroll / Math.max(1, this.maxScroll);
    }

    /**
     * Inverse of `scrollThumbY`: with the same numbers, a thumb top 75 px down maps back to
     * 75×600/150 = 300.
     */
    private int scrollForThumbY(double thumbTop) {
        int trackHeight = this.bodyBottom - this.bodyY;
        int thumbHeight = scrollThumbHeight();
        int span = trackHeight - thumbHeight;
        if (span <= 0) {
            return 0;
        }
        // The thumb top is clamped to the track before converting.
        int offset = (int) Math.round(Math.max(0, Math.min(span, thumbTop - this.bodyY)));
        return (int) Math.round((double) offset * this.maxScroll / span);
    }

    private int wikiButtonX() {
        return this.panelX + PANEL_INSET + 3;
    }

    /**
     * Footer links sit left to right, each 4 px after the previous one's label-based width.
     */
    private int bilibiliButtonX() {
        return wikiButtonX() + footerLinkWidth(Component.translatable(KEY + "links.wiki")) + 4;
    }

    private int mcmodButtonX() {
        return bilibiliButtonX() + footerLinkWidth(Component.translatable(KEY + "links.bilibili")) + 4;
    }

    /**
     * The 56 px close button is right-aligned 6 px inside the inset edge.
     */
    private int closeButtonX() {
        return this.panelX + this.panelWidth - PANEL_INSET - 56 - 6;
    }

    private int footerButtonY() {
        int parchmentTop = this.footerY - 2;
        int parchmentHeight = FOOTER_HEIGHT - 4;
        // Centres the 14 px button in the 19 px parchment strip; for these constants it works out
        // to `footerY`.
        return parchmentTop + 1 + (parchmentHeight - 2 - (FOOTER_HEIGHT - 9)) / 2;
    }

    /**
     * The rectangles here must match those tested in `mouseClicked`, which recomputes them the
     * same way.
     */
    private void renderFooter(GuiGraphics graphics, int mouseX, int mouseY) {
        int x0 = this.panelX + PANEL_INSET;
        int x1 = this.panelX + this.panelWidth - PANEL_INSET;
        int y = this.footerY - 2;
        int height = FOOTER_HEIGHT - 4;
        parchment(graphics, x0, y, x1 - x0, height);

        int buttonY = footerButtonY();
        Component wikiLabel = Component.translatable(KEY + "links.wiki");
        Component bilibiliLabel = Component.translatable(KEY + "links.bilibili");
        Component mcmodLabel = Component.translatable(KEY + "links.mcmod");
        Component closeLabel = Component.translatable(KEY + "close");

        renderFooterButton(graphics, wikiLabel, wikiButtonX(), buttonY, footerLinkWidth(wikiLabel),
                inside(mouseX, mouseY, wikiButtonX(), buttonY, footerLinkWidth(wikiLabel), FOOTER_HEIGHT - 9));
        renderFooterButton(graphics, bilibiliLabel, bilibiliButtonX(), buttonY, footerLinkWidth(bilibiliLabel),
                inside(mouseX, mouseY, bilibiliButtonX(), buttonY, footerLinkWidth(bilibiliLabel), FOOTER_HEIGHT - 9));
        renderFooterButton(graphics, mcmodLabel, mcmodButtonX(), buttonY, footerLinkWidth(mcmodLabel),
                inside(mouseX, mouseY, mcmodButtonX(), buttonY, footerLinkWidth(mcmodLabel), FOOTER_HEIGHT - 9));
        renderFooterButton(graphics, closeLabel, closeButtonX(), buttonY, 56,
                inside(mouseX, mouseY, closeButtonX(), buttonY, 56, FOOTER_HEIGHT - 9));
    }

    private int footerLinkWidth(Component label) {
        // Label width plus 7 px padding per side.
        return this.font.width(label) + 14;
    }

    private void renderFooterButton(GuiGraphics graphics, Component label, int x, int y, int width, boolean hover) {
        woodButton(graphics, x, y, width, FOOTER_HEIGHT - 9, false, hover);
        int color = hover ? HEADING_TEXT : 0xFFFFFFFF;
        graphics.drawString(this.font, label, x + (width - this.font.width(label)) / 2, y + 3, color, true);
    }

    /**
     * Shows a confirmation screen on top of this one; the URI opens only if confirmed, and the
     * layer is popped either way to return here.
     */
    private void openLink(String url) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        minecraft.pushGuiLayer(new ConfirmLinkScreen(
                confirmed -> {
                    if (confirmed) {
                        Util.getPlatform().openUri(url);
                    }
                    minecraft.popGuiLayer();
                },
                url,
                true
        ));
    }

    /**
     * Four 1 px fills along the edges of the given rectangle.
     */
    private static void border(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Other mouse buttons are swallowed so they do nothing on this screen.
        if (button != 0) {
            return true;
        }

        // Checked in order footer, tabs, search, scroll track, section buttons, stars, links,
        // chips; where rectangles overlap, the earlier check wins.
        int buttonY = footerButtonY();
        Component wikiLabel = Component.translatable(KEY + "links.wiki");
        if (inside(mouseX, mouseY, wikiButtonX(), buttonY, footerLinkWidth(wikiLabel), FOOTER_HEIGHT - 9)) {
            openLink(WIKI_URL);
            return true;
        }
        Component bilibiliLabel = Component.translatable(KEY + "links.bilibili");
        if (inside(mouseX, mouseY, bilibiliButtonX(), buttonY, footerLinkWidth(bilibiliLabel), FOOTER_HEIGHT - 9)) {
            openLink(BILIBILI_URL);
            return true;
        }
        Component mcmodLabel = Component.translatable(KEY + "links.mcmod");
        if (inside(mouseX, mouseY, mcmodButtonX(), buttonY, footerLinkWidth(mcmodLabel), FOOTER_HEIGHT - 9)) {
            openLink(MCMOD_URL);
            return true;
        }
        if (inside(mouseX, mouseY, closeButtonX(), buttonY, 56, FOOTER_HEIGHT - 9)) {
            onClose();
            return true;
        }

        for (TabButton tabButton : tabButtons()) {
            // The strip test keeps clicks on clipped, off-strip parts of a button from selecting
            // it.
            if (overTabs(mouseX, mouseY) && inside(mouseX, mouseY, tabButton.x(), tabButton.y(), tabButton.width(), TAB_HEIGHT)) {
                if (tabButton.tab() != this.tab) {
                    this.tab = tabButton.tab();
                    revealActiveTab();
                    // A newly selected tab starts at its top.
                    this.scroll = 0;
                    rebuild();
                }
                // Clicking a tab, even the active one, takes focus away from the search box.
                this.searchBox.setFocused(false);
                return true;
            }
        }

        if (inside(mouseX, mouseY, this.panelX + PANEL_INSET, this.searchY, this.panelWidth - PANEL_INSET * 2, SEARCH_HEIGHT)) {
            setFocused(this.searchBox);
            this.searchBox.setFocused(true);
            // Forwards the click so the caret lands under the pointer; dragging then lets the
            // inherited drag handling extend the selection.
            if (this.searchBox.mouseClicked(mouseX, mouseY, button)) {
                setDragging(true);
            }
            return true;
        }

        if (this.maxScroll > 0 && inside(mouseX, mouseY, scrollTrackX(), this.bodyY,
                6, this.bodyBottom - this.bodyY)) {
            int thumbY = scrollThumbY();
            int thumbHeight = scrollThumbHeight();
            if (inside(mouseX, mouseY, scrollTrackX(), thumbY, 6, thumbHeight)) {
                // Keeps the grab point under the pointer while dragging the thumb.
                this.scrollDragOffset = (int) mouseY - thumbY;
            } else {
                // A click on the bare track centres the thumb on the pointer, then continues as a
                // drag.
                this.scrollDragOffset = thumbHeight / 2;
                this.scroll = scrollForThumbY(mouseY - this.scrollDragOffset);
                clampScroll();
            }
            this.draggingScrollbar = true;
            this.searchBox.setFocused(false);
            return true;
        }

        // Uses positions from the last render; the rebuild afterwards hides or shows rows and
        // updates the stars.
        for (SectionHit hit : this.sectionHits) {
            if (!inside(mouseX, mouseY, hit.x(), hit.y(), LINE_HEIGHT + 1, LINE_HEIGHT)) {
                continue;
            }
            if (hit.collapse()) {
                AFNHelpState.toggleCollapsed(this.tab, hit.anchor());
            } else {
                AFNHelpState.toggleFavorite(this.tab, hit.anchor());
            }
            this.searchBox.setFocused(false);
            rebuild();
            clampScroll();
            return true;
        }
        for (FavoriteHit hit : this.favoriteHits) {
            if (!inside(mouseX, mouseY, hit.x(), hit.y(), LINE_HEIGHT + 1, LINE_HEIGHT)) {
                continue;
            }
            // A star toggles the bookmark of the entry in its own source tab.
            AFNHelpState.toggleFavorite(hit.tab(), hit.anchor());
            this.searchBox.setFocused(false);
            rebuild();
            clampScroll();
            return true;
        }
        // Jumps to the link's tab and anchor, switching machine context first if the target is a
        // specific machine's entry.
        for (LinkHit hit : this.linkHits) {
            if (!inside(mouseX, mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                continue;
            }
            Tab target = hit.link().tab();
            String anchor = hit.link().anchor();
            // Expand the target section so the jump lands on visible content.
            AFNHelpState.expand(target, hit.link().sectionAnchor());
            if (target == Tab.DEVICES && anchor.startsWith("device:attached:")) {
                String id = anchor.substring("device:attached:".length());
                int nested = id.indexOf('/');
                if (nested >= 0) {
                    id = id.substring(0, nested);
                }
                // Rebuilds the DEVICES content around the linked machine; an unknown id clears the
                // context.
                this.adapter = findAdapter(id);
                this.targetLabel = this.adapter == null ? null : AFNHelpContent.deviceName(this.adapter);
            }
            this.tab = target;
            revealActiveTab();
            // The search is cleared so the anchor's row exists in the unfiltered build. `query` is
            // set before `setValue` so the responder sees no change and does not rebuild twice.
            this.query = "";
            if (this.searchBox != null) {
                this.searchBox.setValue("");
                this.searchBox.setFocused(false);
            }
            rebuild();
            Integer line = this.anchors.get(anchor);
            // An anchor absent from the build falls back to the top.
            this.scroll = line == null ? 0 : Math.max(0, line * LINE_HEIGHT);
            clampScroll();
            return true;
        }
        for (CopyHit hit : this.copyHits) {
            if (inside(mouseX, mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                Minecraft.getInstance().keyboardHandler.setClipboard(hit.text());
                // Stores the chip's first row and a 1000 ms deadline for the copied flash.
                this.flashLine = hit.lineIndex();
                this.flashUntil = System.currentTimeMillis() + 1000L;
                this.searchBox.setFocused(false);
                return true;
            }
        }
        // Any other left click drops search focus and is consumed.
        this.searchBox.setFocused(false);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While the scroll track is held, drags go only to the scrollbar; otherwise the inherited
        // handling can pass them to the focused search box.
        if (this.draggingScrollbar) {
            this.scroll = scrollForThumbY(mouseY - this.scrollDragOffset);
            clampScroll();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.draggingScrollbar) {
            // Ends the scrollbar drag without passing the release on.
            this.draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Over the tab strip the wheel moves the tabs 32 px per step.
        if (overTabs(mouseX, mouseY)) {
            // Over the tab strip the wheel scrolls the tabs: the horizontal
            // delta when present, otherwise the vertical one.
            double delta = horizontal != 0.0 ? horizontal : vertical;
            this.tabScroll = clampTabOffset(this.tabScroll - (int) Math.round(delta * 32.0),
                    tabContentWidth(), tabStripWidth());
            return true;
        }
        // Three rows per wheel step: a delta of 1.0 scrolls up 33 px.
        this.scroll -= (int) Math.round(vertical * LINE_HEIGHT * 3);
        clampScroll();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW modifier bits: 1 is Shift and 2 is Control.
        boolean shift = (modifiers & 1) != 0;
        boolean control = (modifiers & 2) != 0;

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape first clears a non-empty search in the focused box; only a second press, or
            // Escape without that state, closes the screen.
            if (isSearchFocused() && !this.query.isEmpty()) {
                this.query = "";
                this.searchBox.setValue("");
                this.searchBox.setFocused(false);
                this.scroll = 0;
                rebuild();
            } else {
                onClose();
            }
            return true;
        }
        // Ctrl+F focuses the box directly; `charTyped` checks the box's own focus, so typing
        // reaches it.
        if (keyCode == GLFW.GLFW_KEY_F && control) {
            this.searchBox.setFocused(true);
            return true;
        }
        // Enter leaves the search box, or closes the screen when the box is not focused.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (isSearchFocused()) {
                this.searchBox.setFocused(false);
                return true;
            }
            onClose();
            return true;
        }
        // Body height in pixels; paging moves one row less so a row of context stays visible.
        int page = this.bodyBottom - this.bodyY;
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Tab and Shift+Tab cycle through the visible tabs only.
            Tab[] tabs = visibleTabs();
            int index = 0;
            while (index < tabs.length && tabs[index] != this.tab) {
                index++;
            }
            index += shift ? -1 : 1;
            // `floorMod` wraps both ways: −1 with 9 tabs gives index 8, the last tab.
            this.tab = tabs[Math.floorMod(index, tabs.length)];
            revealActiveTab();
            this.scroll = 0;
            rebuild();
            return true;
        } else if (isSearchFocused() && this.searchBox.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        } else if (keyCode == GLFW.GLFW_KEY_DOWN) {
            this.scroll += LINE_HEIGHT;
        } else if (keyCode == GLFW.GLFW_KEY_UP) {
            this.scroll -= LINE_HEIGHT;
        } else if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            // Example: a 226 px body pages by 215 px.
            this.scroll += page - LINE_HEIGHT;
        } else if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            this.scroll -= page - LINE_HEIGHT;
        } else if (keyCode == GLFW.GLFW_KEY_HOME) {
            this.scroll = 0;
        } else if (keyCode == GLFW.GLFW_KEY_END) {
            this.scroll = this.maxScroll;
        } else {
            // Every other key is consumed without scrolling, so it does not reach other handlers.
            return true;
        }
        clampScroll();
        return true;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Typing reaches the search box only while it holds focus.
        if (isSearchFocused()) {
            return this.searchBox.charTyped(character, modifiers);
        }
        // Characters typed without search focus are swallowed.
        return true;
    }

    @Override
    public void onClose() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns to the screen this help was opened from.
        minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the help is open.
        return false;
    }
}
