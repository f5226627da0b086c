/*
 * Full-screen, non-pausing screen that shows the document from MachineConfigHelpPage over an
 * opaque background. Scrolling and clicks go to MachineConfigHelpOverlay, and the screen only
 * keeps the built rows and a clamped scroll offset. The static open method does not create this
 * screen: it opens the devices page of AFNHelpScreen. Closing, whether from the overlay's close
 * result or from a key, returns to the parent screen.
 */
package com.daltedex.client.screen;

import com.daltedex.machineconfig.MachineConfigFieldHost;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Full-screen, scrollable help page for a machine config target.
 */
public final class MachineConfigHelpScreen extends Screen {
    public static final String TITLE_KEY = MachineConfigHelpPage.KEY + "title";

    private final Screen parent;
    private final String targetLabel;
    private final MachineConfigFieldHost adapter;

    /**
     * Empty until init runs, so rendering before init draws no rows.
     */
    private List<MachineConfigHelpOverlay.Line> lines = List.of();
    private int scroll;

    private MachineConfigHelpScreen(Screen parent, String targetLabel, MachineConfigFieldHost adapter) {
        super(Component.translatable(TITLE_KEY));
        this.parent = parent;
        this.targetLabel = targetLabel;
        this.adapter = adapter;
    }

    /** Opens the devices page of the central help screen for the selected target. */
    public static void open(Screen parent, String targetLabel, MachineConfigFieldHost adapter) {
        AFNHelpScreen.openDevices(parent, targetLabel, adapter);
    }

    @Override
    protected void init() {
        // init runs when the screen opens and again on every resize, so rows are rewrapped to the
        // new width. The kept scroll is then reclamped to the new row count.
        lines = MachineConfigHelpPage.build(font, MachineConfigHelpOverlay.textWidth(width),
                targetLabel, adapter);
        scroll = MachineConfigHelpOverlay.clampScroll(width, height, lines.size(), scroll);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF120F0D);
        MachineConfigHelpOverlay.render(g, font, width, height, title, lines, scroll, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The result carries a close flag and a new scroll offset. Every click is reported as
        // handled, even one outside the panel.
        var result = MachineConfigHelpOverlay.mouseClicked(font, width, height, lines.size(),
                scroll, mouseX, mouseY, button);
        if (result.close()) {
            onClose();
            return true;
        }
        scroll = MachineConfigHelpOverlay.clampScroll(width, height, lines.size(), result.scroll());
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        scroll = MachineConfigHelpOverlay.mouseScrolled(width, height, lines.size(), scroll, vertical);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A negative return value means close; otherwise it is the new scroll offset.
        int next = MachineConfigHelpOverlay.keyPressed(keyCode, width, height, lines.size(), scroll);
        if (next < 0) {
            onClose();
            return true;
        }
        scroll = next;
        return true;
    }

    @Override
    public void onClose() {
        // Restores the screen that opened this page; a null parent leaves the menu and returns to
        // the game.
        Minecraft.getInstance().setScreen(parent);
    }
}
