/*
 * Draws a modal help dialog over a screen that implements Host, and handles its clicks, keys and
 * wheel input. The help text is built from translation keys, wrapped to the dialog's text width,
 * and cached until the font, language, width or mode flags change. Each call recomputes the layout
 * from the screen size, so the hit areas for input match what render draws. The host owns the open
 * flag and the scroll value; the key handler may store an out-of-range scroll, and the next layout
 * pass clamps it and writes it back.
 */
package com.daltedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public final class StructuredRuleHelpOverlay {
    /**
     * Added on top of the caller's current depth so the dialog draws above the rest of the screen.
     */
    private static final int MODAL_Z = 9000;
    private static final int PREFERRED_WIDTH = 424;
    private static final int PREFERRED_HEIGHT = 310;
    private static final int SCREEN_MARGIN = 8;
    private static final int CONTENT_INSET = 14;
    private static final int SCROLL_GUTTER = 10;
    private static final int SCROLL_WIDTH = 4;
    private static final int TITLE_Y = 10;
    private static final int BODY_Y = 30;
    private static final int LINE_HEIGHT = 11;
    private static final int DESCRIPTION_INSET = 8;
    private static final int CODE_INSET = 8;
    private static final int WHEEL_STEP = 3;
    private static final int BUTTON_WIDTH = 88;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_GAP = 6;
    private static final int BOTTOM_INSET = 10;
    private static final int FOOTER_GAP = 7;
    /**
     * Dialog height not used by body text: 30 + 7 + 18 + 10 = 65 pixels for the title area, footer
     * gap, buttons and bottom inset.
     */
    private static final int FIXED_HEIGHT = BODY_Y + FOOTER_GAP + BUTTON_HEIGHT + BOTTOM_INSET;
    private static final int BODY_COLOR = 0xFFE7D6C1;
    private static final int HEADING_COLOR = 0xFFFFD98A;
    private static final int SYNTAX_COLOR = 0xFFF0C978;

    /**
     * Shared prefix of the translation keys used for headings, paragraphs, buttons and function
     * descriptions.
     */
    private static final String KEY = "gui.create_afn.bridge.rule.help.";
    private static final String WIKI_URL = "https://wiki.example/AFN-WIKI/";
    private static final String BILIBILI_URL = "https://space.bilibili.com/0";

    /**
     * Order matters: appendFunctions slices this list by fixed indices into six groups (4, 5, 5,
     * 6, 1 and 2 entries, 23 in total).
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
        new FunctionHelp("switch(x,match,result,...[,default])", "switch")
    );

    /**
     * Single-entry cache shared by all hosts; a request with any differing key replaces it.
     */
    private static CachedDocument cachedDocument;

    private StructuredRuleHelpOverlay() {
    }

    /**
     * The host stores the dialog state. It may hold a scroll past the end, such as
     * Integer.MAX_VALUE after End, until layout clamps it.
     */
    public interface Host {
        boolean structuredRuleHelpOpen();

        void closeStructuredRuleHelp();

        boolean structuredRuleHelpUsesNamedChannels();

        default boolean structuredRuleHelpUsesActivationCondition() { return false; }

        int structuredRuleHelpScroll();

        void setStructuredRuleHelpScroll(int scroll);
    }

    public static void render(Host host, GuiGraphics graphics, Font font, int screenWidth, int screenHeight,
                              int mouseX, int mouseY) {
        // A closed overlay draws nothing.
        if (host == null || !host.structuredRuleHelpOpen()) {
            return;
        }
        Layout layout = layout(host, font, screenWidth, screenHeight);

        // Flushes the batched draws before reading the pose, so earlier content is submitted
        // before the overlay changes the matrix.
        graphics.flush();
        // m32 is the z translation of the current pose matrix. It falls back to 0 when it is not
        // finite.
        float matrixModalZ = graphics.pose().last().pose().m32();
        if (!Float.isFinite(matrixModalZ)) {
            matrixModalZ = 0.0F;
        }

        graphics.pose().pushPose();
        try {
            // Draw in plain screen space at the current layer depth, lifted by MODAL_Z.
            graphics.pose().setIdentity();
            graphics.pose().translate(0.0F, 0.0F, matrixModalZ);
            graphics.pose().translate(0.0F, 0.0F, MODAL_Z);

            // Dims the whole screen with translucent black behind the dialog.
            graphics.fill(RenderType.guiOverlay(), 0, 0, screenWidth, screenHeight, 0xA8000000);
            // Three stacked fills, each 1 pixel further in, leave a dark outer edge, a 1-pixel
            // light frame and the dark panel.
            fill(graphics, layout.dialog(), 0xFF211A17);
            insetFill(graphics, layout.dialog(), 1, 0xFF967254);
            insetFill(graphics, layout.dialog(), 2, 0xFF332824);
            // Divider 5 to 6 pixels above the body; the next fill draws one 3 to 4 pixels above
            // the buttons.
            graphics.fill(RenderType.guiOverlay(), layout.dialog().x() + CONTENT_INSET, layout.body().y() - 6,
                layout.dialog().right() - CONTENT_INSET, layout.body().y() - 5, 0xFF745846);
            graphics.fill(RenderType.guiOverlay(), layout.dialog().x() + CONTENT_INSET, layout.close().y() - 4,
                layout.dialog().right() - CONTENT_INSET, layout.close().y() - 3, 0xFF745846);

            graphics.flush();
            // The activation-condition mode uses its own title key; the other mode uses KEY +
            // "title".
            drawCentered(graphics, font,
                Component.translatable(host.structuredRuleHelpUsesActivationCondition() ? "gui.create_afn.bridge.activation_condition.help.title" : KEY + "title"),
                layout.dialog().x() + layout.dialog().width() / 2, layout.dialog().y() + TITLE_Y,
                layout.dialog().width() - CONTENT_INSET * 2, BODY_COLOR);

            // Clips body text to the body rectangle.
            graphics.enableScissor(layout.body().x(), layout.body().y(), layout.body().right(), layout.body().bottom());
            try {
                // scroll is at most lines.size() - visibleLineCount, so scroll + index always
                // stays inside the list. Blank lines draw nothing but still take a row.
                for (int index = 0; index < layout.visibleLineCount(); index++) {
                    RenderLine line = layout.lines().get(layout.scroll() + index);
                    if (line.text() != null) {
                        graphics.drawString(font, line.text(), layout.body().x() + line.x(),
                            layout.body().y() + index * LINE_HEIGHT, line.color(), false);
                    }
                }
            } finally {
                graphics.disableScissor();
            }
            renderScrollbar(graphics, layout);

            renderButton(graphics, font, layout.wiki(), KEY + "links.wiki", mouseX, mouseY);
            renderButton(graphics, font, layout.bilibili(), KEY + "links.bilibili", mouseX, mouseY);
            renderButton(graphics, font, layout.close(), KEY + "close", mouseX, mouseY);
        } finally {
            // Runs even if drawing throws, so the pose stack and batched geometry are always
            // restored.
            graphics.flush();
            graphics.pose().popPose();
        }
    }

    /**
     * Hit order is close, wiki, bilibili, then the scrollbar. A left click elsewhere, or any other
     * mouse button, does nothing but is still consumed.
     */
    public static boolean mouseClicked(Host host, Font font, int screenWidth, int screenHeight,
                                       double mouseX, double mouseY, int button) {
        if (host == null || !host.structuredRuleHelpOpen()) {
            return false;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            Layout layout = layout(host, font, screenWidth, screenHeight);
            if (layout.close().contains(mouseX, mouseY)) {
                host.closeStructuredRuleHelp();
            } else if (layout.wiki().contains(mouseX, mouseY)) {
                openLink(WIKI_URL);
            } else if (layout.bilibili().contains(mouseX, mouseY)) {
                openLink(BILIBILI_URL);
            } else if (layout.scrollbar().contains(mouseX, mouseY) && layout.maximumScroll() > 0) {
                // Maps the click position on the track to a scroll value. For example, on a
                // 220-pixel track with maximumScroll 40, a click 110 pixels down gives 110 / 219 ≈
                // 0.502 and round(20.09) = 20.
                double fraction = (mouseY - layout.scrollbar().y()) / Math.max(1, layout.scrollbar().height() - 1);
                host.setStructuredRuleHelpScroll(clamp((int) Math.round(fraction * layout.maximumScroll()),
                    0, layout.maximumScroll()));
            }
        }
        // Consume every click while the overlay is open.
        return true;
    }

    /**
     * Opens the URL only after the player confirms in a ConfirmLinkScreen. The callback pops that
     * layer in both cases, returning to the screen underneath.
     */
    private static void openLink(String url) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        minecraft.pushGuiLayer(new ConfirmLinkScreen(confirmed -> {
            if (confirmed) {
                Util.getPlatform().openUri(url);
            }
            minecraft.popGuiLayer();
        }, url, true));
    }

    /**
     * Needs no layout, because the stored scroll is clamped on the next layout pass. Every key is
     * consumed while the overlay is open, including keys with no action.
     */
    public static boolean keyPressed(Host host, int keyCode) {
        if (host == null || !host.structuredRuleHelpOpen()) {
            return false;
        }
        int scroll = host.structuredRuleHelpScroll();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            host.closeStructuredRuleHelp();
        } else if (keyCode == GLFW.GLFW_KEY_UP) {
            host.setStructuredRuleHelpScroll(Math.max(0, scroll - 1));
        } else if (keyCode == GLFW.GLFW_KEY_DOWN) {
            // Saturates at Integer.MAX_VALUE instead of overflowing to a negative value.
            host.setStructuredRuleHelpScroll(scroll == Integer.MAX_VALUE ? scroll : scroll + 1);
        } else if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            host.setStructuredRuleHelpScroll(Math.max(0, scroll - 5));
        } else if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            // Page steps move 5 lines. The guard keeps scroll + 5 from wrapping past
            // Integer.MAX_VALUE.
            host.setStructuredRuleHelpScroll(scroll > Integer.MAX_VALUE - 5 ? Integer.MAX_VALUE : scroll + 5);
        } else if (keyCode == GLFW.GLFW_KEY_HOME) {
            host.setStructuredRuleHelpScroll(0);
        } else if (keyCode == GLFW.GLFW_KEY_END) {
            // Stores the largest int as "end"; layout clamps it to maximumScroll and writes the
            // real value back.
            host.setStructuredRuleHelpScroll(Integer.MAX_VALUE);
        }
        return true;
    }

    /**
     * Positive scrollY (wheel away from the user) moves up by WHEEL_STEP lines, and negative moves
     * down. For example, scroll 2 with the wheel up gives clamp(-1, 0, max) = 0.
     */
    public static boolean mouseScrolled(Host host, Font font, int screenWidth, int screenHeight, double scrollY) {
        if (host == null || !host.structuredRuleHelpOpen()) {
            return false;
        }
        Layout layout = layout(host, font, screenWidth, screenHeight);
        if (scrollY != 0.0D && layout.maximumScroll() > 0) {
            int direction = scrollY > 0 ? -WHEEL_STEP : WHEEL_STEP;
            host.setStructuredRuleHelpScroll(clamp(layout.scroll() + direction, 0, layout.maximumScroll()));
        }
        return true;
    }

    private static Layout layout(Host host, Font font, int screenWidth, int screenHeight) {
        // The side margin shrinks to 0 on narrow screens. At width 480 it is min(8, (480 - 110) /
        // 2) = 8; at width 110 it becomes 0.
        int marginX = Math.min(SCREEN_MARGIN, Math.max(0, (screenWidth - BUTTON_WIDTH - CONTENT_INSET - 8) / 2));
        int marginY = Math.min(SCREEN_MARGIN, Math.max(0, (screenHeight - 100) / 2));
        int dialogWidth = Math.min(PREFERRED_WIDTH, Math.max(1, screenWidth - marginX * 2));
        // For a 480 by 270 screen: dialogWidth = min(424, 464) = 424, and textWidth = 424 - 28 -
        // 10 = 386, leaving room for the scrollbar gutter.
        int textWidth = Math.max(1, dialogWidth - CONTENT_INSET * 2 - SCROLL_GUTTER);
        List<RenderLine> lines = document(font, textWidth, host.structuredRuleHelpUsesNamedChannels(), host.structuredRuleHelpUsesActivationCondition());
        int availableHeight = Math.min(PREFERRED_HEIGHT, Math.max(1, screenHeight - marginY * 2));
        // Continuing the example: availableHeight = min(310, 270 - 16) = 254, and maximumLines =
        // (254 - 65) / 11 = 17. With 100 lines, 17 are visible and maximumScroll is 83.
        int maximumLines = Math.max(1, (availableHeight - FIXED_HEIGHT) / LINE_HEIGHT);
        int visibleLineCount = Math.min(lines.size(), maximumLines);
        int maximumScroll = Math.max(0, lines.size() - visibleLineCount);
        // Writes the clamped value back so the host never keeps an out-of-range scroll, for
        // example after End or after a resize.
        int scroll = clamp(host.structuredRuleHelpScroll(), 0, maximumScroll);
        if (scroll != host.structuredRuleHelpScroll()) {
            host.setStructuredRuleHelpScroll(scroll);
        }

        // The dialog shrinks to fit short documents. In the example: min(254, 65 + 17 * 11) = 252.
        int dialogHeight = Math.min(availableHeight, FIXED_HEIGHT + visibleLineCount * LINE_HEIGHT);
        int dialogX = Math.max(0, (screenWidth - dialogWidth) / 2);
        int dialogY = Math.max(0, (screenHeight - dialogHeight) / 2);
        Rect dialog = new Rect(dialogX, dialogY, dialogWidth, dialogHeight);
        Rect body = new Rect(dialogX + CONTENT_INSET, dialogY + BODY_Y, textWidth, visibleLineCount * LINE_HEIGHT);
        // The track sits 3 pixels right of the body, inside the 10-pixel gutter.
        Rect scrollbar = new Rect(body.right() + 3, body.y(), SCROLL_WIDTH, body.height());

        // Three equal buttons capped at 88 pixels. At width 424, (424 - 28 - 12) / 3 = 128 is
        // capped to 88. The footer is then 276 wide and centered 74 pixels in from the dialog's
        // left edge.
        int buttonWidth = Math.max(1, Math.min(BUTTON_WIDTH, (dialogWidth - CONTENT_INSET * 2 - BUTTON_GAP * 2) / 3));
        int footerWidth = buttonWidth * 3 + BUTTON_GAP * 2;
        int footerX = dialogX + (dialogWidth - footerWidth) / 2;
        // Buttons are anchored to the dialog's bottom, so they move with dialogHeight.
        int footerY = dialog.bottom() - BOTTOM_INSET - BUTTON_HEIGHT;
        Rect wiki = new Rect(footerX, footerY, buttonWidth, BUTTON_HEIGHT);
        Rect bilibili = new Rect(wiki.right() + BUTTON_GAP, footerY, buttonWidth, BUTTON_HEIGHT);
        Rect close = new Rect(bilibili.right() + BUTTON_GAP, footerY, buttonWidth, BUTTON_HEIGHT);
        return new Layout(dialog, body, scrollbar, wiki, bilibili, close, lines, scroll, visibleLineCount, maximumScroll);
    }

    /**
     * Font and Language are compared by identity, so a new Language instance causes a rebuild. The
     * returned list is an immutable copy that every caller shares.
     */
    private static List<RenderLine> document(Font font, int textWidth, boolean namedChannels, boolean condition) {
        Language language = Language.getInstance();
        CachedDocument previous = cachedDocument;
        if (previous != null && previous.font() == font && previous.language() == language
            && previous.textWidth() == textWidth && previous.namedChannels() == namedChannels
            && previous.condition() == condition) return previous.lines();
        List<RenderLine> lines = condition
            ? buildConditionLines(font, textWidth, namedChannels)
            : buildLines(font, textWidth, namedChannels);
        cachedDocument = new CachedDocument(font, language, textWidth, namedChannels, condition, lines);
        return lines;
    }

    /**
     * namedChannels selects bridge or mailbox keys for the behavior, references, priority and
     * performance paragraphs and for the example. The comparisons, logic and missing paragraphs
     * always use the bridge keys.
     */
    private static List<RenderLine> buildConditionLines(Font font, int textWidth, boolean namedChannels) {
        List<RenderLine> lines = new ArrayList<>();
        appendHeading(lines, font, textWidth, "section.condition");

        if (namedChannels) appendConditionText(lines, font, textWidth,
            "behavior", "references");
        else appendMailboxConditionText(lines, font, textWidth, "behavior", "references");

        appendHeading(lines, font, textWidth, "section.condition_logic");
        appendConditionText(lines, font, textWidth, "comparisons", "logic");
        if (namedChannels) appendConditionText(lines, font, textWidth, "priority");
        else appendMailboxConditionText(lines, font, textWidth, "priority");
        // The example is indented by DESCRIPTION_INSET, and its wrap width shrinks by the same
        // amount, so the right edge still matches the body.
        appendWrapped(lines, font, textWidth - DESCRIPTION_INSET, DESCRIPTION_INSET, SYNTAX_COLOR,
            Component.translatable(namedChannels
                ? "gui.create_afn.bridge.activation_condition.help.example"
                : "gui.create_afn.mailbox.condition.help.example"));

        appendHeading(lines, font, textWidth, "section.condition_notes");
        appendConditionText(lines, font, textWidth, "missing");
        if (namedChannels) appendConditionText(lines, font, textWidth, "performance");
        else appendMailboxConditionText(lines, font, textWidth, "performance");

        appendHeading(lines, font, textWidth, "section.functions");
        appendFunctions(lines, font, textWidth);
        // The strength code sample is appended only in the named-channel mode.
        if (namedChannels) appendCodeLine(lines, font, textWidth,
            Component.translatable(KEY + "strength.bridge.code"));
        return List.copyOf(lines);
    }

    /**
     * Each suffix becomes one wrapped paragraph followed by a blank spacer row.
     */
    private static void appendMailboxConditionText(List<RenderLine> lines, Font font, int textWidth, String... suffixes) {
        for (String suffix : suffixes) {
            appendWrapped(lines, font, textWidth, 0, BODY_COLOR,
                Component.translatable("gui.create_afn.mailbox.condition.help." + suffix));
            lines.add(RenderLine.blank());
        }
    }

    private static void appendConditionText(List<RenderLine> lines, Font font, int textWidth, String... suffixes) {
        for (String suffix : suffixes) {
            appendWrapped(lines, font, textWidth, 0, BODY_COLOR,
                Component.translatable("gui.create_afn.bridge.activation_condition.help." + suffix));
            lines.add(RenderLine.blank());
        }
    }

    /**
     * root selects the "root.bridge." or "root.single." keys. The guard paragraph exists only in
     * the bridge mode.
     */
    private static List<RenderLine> buildLines(Font font, int textWidth, boolean namedChannels) {
        List<RenderLine> lines = new ArrayList<>();
        appendHeading(lines, font, textWidth, "section.syntax");
        appendParagraphs(lines, font, textWidth, "template_plain", "template_mix", "template_type", "scope");

        appendHeading(lines, font, textWidth, "section.references");
        String root = namedChannels ? "root.bridge." : "root.single.";
        appendParagraphs(lines, font, textWidth, root + "direct");
        appendCodeLine(lines, font, textWidth, Component.translatable(KEY + root + "direct.code"));
        appendParagraphs(lines, font, textWidth, root + "function");
        appendCodeLine(lines, font, textWidth, Component.translatable(KEY + (namedChannels ? "example.bridge" : "example.single")));
        if (namedChannels) appendParagraphs(lines, font, textWidth, "root.bridge.guard");

        appendHeading(lines, font, textWidth, "section.arguments");
        appendParagraphs(lines, font, textWidth, "path", "arguments", "function_names");

        appendHeading(lines, font, textWidth, "section.arithmetic");
        appendParagraphs(lines, font, textWidth, "arithmetic", "arithmetic_limits");
        appendCodeLine(lines, font, textWidth,
            Component.translatable(KEY + (namedChannels ? "example.arithmetic.bridge" : "example.arithmetic.single")));

        appendHeading(lines, font, textWidth, "section.validity");
        appendParagraphs(lines, font, textWidth, "validity.blocks", "validity.missing", "validity.invalid");

        appendHeading(lines, font, textWidth, "section.functions");
        appendFunctions(lines, font, textWidth);
        appendCodeLine(lines, font, textWidth, Component.translatable(KEY + (namedChannels ? "strength.bridge.code" : "strength.single.code")));
        return List.copyOf(lines);
    }

    private static void appendParagraphs(List<RenderLine> lines, Font font, int textWidth, String... suffixes) {
        for (String suffix : suffixes) {
            appendWrapped(lines, font, textWidth, 0, BODY_COLOR, Component.translatable(KEY + suffix));
            lines.add(RenderLine.blank());
        }
    }

    /**
     * Adds a leading spacer only when the previous row holds text. Paragraphs already end with a
     * blank, so this keeps two blank rows from stacking before a heading.
     */
    private static void appendHeading(List<RenderLine> lines, Font font, int textWidth, String key) {
        if (!lines.isEmpty() && lines.getLast().text() != null) {
            lines.add(RenderLine.blank());
        }
        appendWrapped(lines, font, textWidth, 0, HEADING_COLOR, Component.translatable(KEY + key));
        lines.add(RenderLine.blank());
    }

    /**
     * The index ranges must match the order of FUNCTIONS. Reordering or adding entries without
     * updating these bounds puts functions in the wrong group, or throws if an index exceeds the
     * list size.
     */
    private static void appendFunctions(List<RenderLine> lines, Font font, int textWidth) {
        appendFunctionGroup(lines, font, textWidth, "value", FUNCTIONS.subList(0, 4));
        appendFunctionGroup(lines, font, textWidth, "conversion", FUNCTIONS.subList(4, 9));
        appendFunctionGroup(lines, font, textWidth, "arrays", FUNCTIONS.subList(9, 14));
        appendFunctionGroup(lines, font, textWidth, "arithmetic", FUNCTIONS.subList(14, 20));
        appendFunctionGroup(lines, font, textWidth, "signal", FUNCTIONS.subList(20, 21));
        appendFunctionGroup(lines, font, textWidth, "branching", FUNCTIONS.subList(21, 23));
    }

    /**
     * The signature is a literal, not translated, and is drawn in SYNTAX_COLOR. The translated
     * description is indented beneath it. strength gets an extra guard line, and each entry ends
     * with a spacer.
     */
    private static void appendFunctionGroup(List<RenderLine> lines, Font font, int textWidth, String group,
                                            List<FunctionHelp> functions) {
        appendHeading(lines, font, textWidth, "function_group." + group);
        for (FunctionHelp function : functions) {
            appendWrapped(lines, font, textWidth, 0, SYNTAX_COLOR, Component.literal(function.signature()));
            appendWrapped(lines, font, textWidth - DESCRIPTION_INSET, DESCRIPTION_INSET, BODY_COLOR,
                Component.translatable(KEY + "function." + function.key()));
            if (function.key().equals("strength")) {
                appendWrapped(lines, font, textWidth - DESCRIPTION_INSET, DESCRIPTION_INSET, BODY_COLOR,
                    Component.translatable(KEY + "strength.guard"));
            }
            lines.add(RenderLine.blank());
        }
    }

    private static void appendCodeLine(List<RenderLine> lines, Font font, int textWidth, Component code) {
        // The code sample is indented by CODE_INSET, and its wrap width is reduced by the same
        // amount.
        appendWrapped(lines, font, textWidth - CODE_INSET, CODE_INSET, SYNTAX_COLOR, code);
        lines.add(RenderLine.blank());
    }

    private static void appendWrapped(List<RenderLine> lines, Font font, int width, int x, int color, Component text) {
        // Font.split breaks the text into rows no wider than width. Math.max(1, ...) covers widths
        // made non-positive by the insets, such as textWidth 1 - 8 = -7.
        for (FormattedCharSequence part : font.split(text, Math.max(1, width))) {
            lines.add(new RenderLine(part, x, color));
        }
    }

    /**
     * No track is drawn when everything fits.
     */
    private static void renderScrollbar(GuiGraphics graphics, Layout layout) {
        if (layout.maximumScroll() <= 0) {
            return;
        }
        Rect track = layout.scrollbar();
        fill(graphics, track, 0xFF211A17);
        // The thumb is proportional to the visible share, at least 9 pixels, and never taller than
        // the track. For example, a 187-pixel track showing 17 of 100 lines gives 187 * 17 / 100 =
        // 31.
        int thumbHeight = Math.min(track.height(), Math.max(9, track.height() * layout.visibleLineCount() / layout.lines().size()));
        // The thumb travels the free track length in proportion to scroll. At scroll 40 of 83:
        // (187 - 31) * 40 / 83 ≈ 75.18, which rounds to 75.
        int offset = (int) Math.round((track.height() - thumbHeight) * (double) layout.scroll() / layout.maximumScroll());
        fill(graphics, new Rect(track.x(), track.y() + offset, track.width(), thumbHeight), 0xFFB4956C);
    }

    private static void renderButton(GuiGraphics graphics, Font font, Rect button, String key, double mouseX, double mouseY) {
        fill(graphics, button, 0xFF211A17);
        // The inner face is lighter while the mouse is over the button.
        insetFill(graphics, button, 1, button.contains(mouseX, mouseY) ? 0xFFDBC9AA : 0xFFC1AF91);
        // The label is centered vertically for 9-pixel text and truncated to the button width
        // minus 6.
        drawCentered(graphics, font, Component.translatable(key), button.x() + button.width() / 2,
            button.y() + (button.height() - 9) / 2, button.width() - 6, 0xFF3B2D23);
    }

    /**
     * If minimum exceeds maximum, the result is minimum. Callers here always pass maximum ≥ 0.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static void fill(GuiGraphics graphics, Rect rectangle, int color) {
        graphics.fill(RenderType.guiOverlay(), rectangle.x(), rectangle.y(), rectangle.right(), rectangle.bottom(), color);
    }

    private static void insetFill(GuiGraphics graphics, Rect rectangle, int inset, int color) {
        graphics.fill(RenderType.guiOverlay(), rectangle.x() + inset, rectangle.y() + inset,
            rectangle.right() - inset, rectangle.bottom() - inset, color);
    }

    private static void drawCentered(GuiGraphics graphics, Font font, Component component, int centerX, int y,
                                     int maximumWidth, int color) {
        // Cuts the string to the width that fits, then centers the cut text by its measured width.
        String visible = font.plainSubstrByWidth(component.getString(), Math.max(1, maximumWidth));
        graphics.drawString(font, visible, centerX - font.width(visible) / 2, y, color, false);
    }

    private record FunctionHelp(String signature, String key) {
    }

    private record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        /**
         * Half-open bounds: the right and bottom edges are excluded, so adjacent rectangles never
         * share a hit pixel.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    private record RenderLine(FormattedCharSequence text, int x, int color) {
        /**
         * A null text marks a spacer row. render skips drawing it, and appendHeading checks for
         * it.
         */
        private static RenderLine blank() {
            return new RenderLine(null, 0, 0);
        }
    }

    /**
     * A snapshot from one layout pass. scroll is already clamped, and visibleLineCount is at most
     * lines.size().
     */
    private record Layout(Rect dialog, Rect body, Rect scrollbar, Rect wiki, Rect bilibili, Rect close,
                          List<RenderLine> lines, int scroll, int visibleLineCount, int maximumScroll) {
    }

    /**
     * Every field except lines is part of the cache key that document compares.
     */
    private record CachedDocument(Font font, Language language, int textWidth, boolean namedChannels,
                                  boolean condition, List<RenderLine> lines) {
    }
}
