/*
 * Builds the dynamic filter help page as a flat list of wrapped, coloured lines from translation
 * keys in a fixed order of sections, and delegates drawing, clicks, wheel and keys to
 * MachineConfigHelpOverlay. Only the line list and the scroll offset are kept here; the overlay
 * reports new scroll values or a close request, and closing returns to the parent screen. Lines
 * are rebuilt in init, so a resize rewraps text to the new width and re-clamps the scroll. The
 * public open method hands off to AFNHelpScreen instead of creating this screen itself.
 */
package com.daltedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class DynamicFilterHelpScreen extends Screen {
    private static final String KEY = "gui.create_afn.dynamic_filter.help.";
    private static final int HEADING_COLOR = 0xffffd98a;
    private static final int BODY_COLOR = 0xffe7d6c1;
    private static final int SYNTAX_COLOR = 0xfff0c978;
    private final Screen parent;
    private List<MachineConfigHelpOverlay.Line> lines = List.of();
    private int scroll;

    private DynamicFilterHelpScreen(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    /**
     * Opening is routed through AFNHelpScreen.openDynamicFilter with the given parent.
     */
    public static void open(Screen parent) {
        AFNHelpScreen.openDynamicFilter(parent);
    }

    @Override
    protected void init() {
        // init runs again on resize, so the lines are rewrapped for the current width and the old
        // scroll is clamped to the new line count.
        lines = buildLines(font);
        scroll = MachineConfigHelpOverlay.clampScroll(
                width, height, lines.size(), scroll
        );
    }

    private List<MachineConfigHelpOverlay.Line> buildLines(Font font) {
        // The wrap width is taken from the overlay so the text matches the column it draws.
        int wrapWidth = MachineConfigHelpOverlay.textWidth(width);
        List<MachineConfigHelpOverlay.Line> output = new ArrayList<>();
        // Each section is a heading followed by body paragraphs, with syntax examples after the
        // paragraph that introduces them; the order here is the order on screen.
        heading(font, wrapWidth, output, "section.forms");
        body(font, wrapWidth, output, "forms.shorthand");
        code(font, wrapWidth, output, "forms.shorthand.example");
        body(font, wrapWidth, output, "forms.json");
        code(font, wrapWidth, output, "forms.json.example");

        heading(font, wrapWidth, output, "section.quota");
        body(font, wrapWidth, output, "quota.summary");
        body(font, wrapWidth, output, "quota.map");
        code(font, wrapWidth, output, "quota.map.example");
        body(font, wrapWidth, output, "quota.stock");
        code(font, wrapWidth, output, "quota.stock.example");
        body(font, wrapWidth, output, "quota.attribute");
        code(font, wrapWidth, output, "quota.attribute.example");
        body(font, wrapWidth, output, "quota.total");
        body(font, wrapWidth, output, "quota.strict");
        body(font, wrapWidth, output, "quota.reset");

        heading(font, wrapWidth, output, "section.modes");
        body(font, wrapWidth, output, "modes.disj");
        body(font, wrapWidth, output, "modes.conj");
        body(font, wrapWidth, output, "modes.deny");
        body(font, wrapWidth, output, "modes.default");

        heading(font, wrapWidth, output, "section.fields");
        body(font, wrapWidth, output, "fields.name");
        body(font, wrapWidth, output, "fields.id");
        body(font, wrapWidth, output, "fields.tag");
        body(font, wrapWidth, output, "fields.attr");

        heading(font, wrapWidth, output, "section.receive");
        body(font, wrapWidth, output, "receive.installed");
        body(font, wrapWidth, output, "receive.pulse");
        body(font, wrapWidth, output, "receive.status");

        heading(font, wrapWidth, output, "section.limits");
        body(font, wrapWidth, output, "limits.rules");
        body(font, wrapWidth, output, "limits.document");
        body(font, wrapWidth, output, "limits.numbers");
        return List.copyOf(output);
    }

    private static void heading(Font font, int wrapWidth,
                                List<MachineConfigHelpOverlay.Line> output,
                                String key) {
        wrapped(
                font, wrapWidth, output,
                Component.translatable(KEY + key), HEADING_COLOR, 0
        );
        // Every block is followed by a blank line, which is the only spacing between blocks.
        output.add(MachineConfigHelpOverlay.Line.blank());
    }

    private static void body(Font font, int wrapWidth,
                             List<MachineConfigHelpOverlay.Line> output,
                             String key) {
        wrapped(
                font, wrapWidth, output,
                Component.translatable(KEY + key), BODY_COLOR, 0
        );
        output.add(MachineConfigHelpOverlay.Line.blank());
    }

    private static void code(Font font, int wrapWidth,
                             List<MachineConfigHelpOverlay.Line> output,
                             String key) {
        // Code examples are indented 12 pixels, and wrapped subtracts that indent from the width
        // so indented lines end at the same right edge as the body text.
        wrapped(
                font, wrapWidth, output,
                Component.translatable(KEY + key), SYNTAX_COLOR, 12
        );
        output.add(MachineConfigHelpOverlay.Line.blank());
    }

    private static void wrapped(
            Font font, int wrapWidth,
            List<MachineConfigHelpOverlay.Line> output,
            Component text, int color, int indent
    ) {
        for (FormattedCharSequence sequence : font.split(
                text, Math.max(1, wrapWidth - indent)
        )) {
            output.add(new MachineConfigHelpOverlay.Line(
                    sequence, indent, color
            ));
        }
    }

    /**
     * Keeps the game running while help is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override public void render(
            GuiGraphics graphics, int mouseX, int mouseY, float partialTick
    ) {
        // Fills the whole screen opaquely so nothing behind shows through the overlay.
        graphics.fill(0, 0, width, height, 0xff120f0d);
        MachineConfigHelpOverlay.render(
                graphics, font, width, height, title, lines,
                scroll, mouseX, mouseY
        );
    }

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        MachineConfigHelpOverlay.Result result =
                MachineConfigHelpOverlay.mouseClicked(
                        font, width, height, lines.size(),
                        scroll, mouseX, mouseY, button
                );
        // The overlay either requests a close or returns a new scroll, which is clamped again to
        // the line count.
        if (result.close()) {
            onClose();
        } else {
            scroll = MachineConfigHelpOverlay.clampScroll(
                    width, height, lines.size(), result.scroll()
            );
        }
        // Every click is consumed, whether or not it hit anything.
        return true;
    }

    @Override public boolean mouseScrolled(
            double mouseX, double mouseY, double scrollX, double scrollY
    ) {
        // Only vertical wheel movement scrolls; scrollX is ignored.
        scroll = MachineConfigHelpOverlay.mouseScrolled(
                width, height, lines.size(), scroll, scrollY
        );
        return true;
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int nextScroll = MachineConfigHelpOverlay.keyPressed(
                keyCode, width, height, lines.size(), scroll
        );
        // A negative result from the overlay means close; anything else is the new scroll, and
        // every key is consumed so none reaches default handling.
        if (nextScroll < 0) onClose();
        else scroll = nextScroll;
        return true;
    }

    @Override public void onClose() {
        // Closing restores the screen that opened help instead of leaving no screen open.
        Minecraft.getInstance().setScreen(parent);
    }
}
