/*
 * Overlay that lists each recommended optional mod as a button opening its link through a
 * confirmation screen, plus two mutually exclusive dismiss checkboxes and a close button. Closing
 * by the button or through onClose goes via closeReminder, which records the chosen dismissal with
 * AFNOptionalModReminderState and pops the top GUI layer. The panel is centred, grows with the
 * number of recommendations, and does not pause the game.
 */
package com.daltedex.client.screen;

import com.daltedex.client.AFNOptionalModRecommendations;
import com.daltedex.client.AFNOptionalModReminderState;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Advisory reminder listing recommended optional mods, with options to dismiss
 * it for the current version or permanently.
 */
public final class AFNOptionalModReminderScreen extends Screen
{
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 138;

    private final List<AFNOptionalModRecommendations.Recommendation> recommendations;
    private final String afnVersion;
    private CompactCheckbox dontRemind;
    private CompactCheckbox dontRemindForever;
    private int panelLeft;
    private int panelTop;

    public AFNOptionalModReminderScreen(
            List<AFNOptionalModRecommendations.Recommendation> recommendations,
            String afnVersion)
    {
        super(Component.translatable("gui.create_afn.optional_mods.title"));
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
        // alter the rows built in init().
        this.recommendations = List.copyOf(recommendations);
        this.afnVersion = afnVersion;
    }

    @Override
    protected void init()
    {
        // init() runs again when the window is resized; the old checkbox states are read before
        // the widgets are rebuilt so the player's choices survive.
        boolean dismissVersion = dontRemind != null && dontRemind.selected();
        boolean dismissForever = dontRemindForever != null && dontRemindForever.selected();
        // On narrow windows the panel keeps a 12 px margin on each side.
        int width = Math.min(PANEL_WIDTH, this.width - 24);
        // One recommendation fits the base height and each extra adds a 24 px row, e.g. three give
        // 138 + 2 * 24 = 186.
        int height = PANEL_HEIGHT + Math.max(0, recommendations.size() - 1) * 24;
        panelLeft = (this.width - width) / 2;
        panelTop = (this.height - height) / 2;
        int buttonWidth = Math.min(250, width - 44);
        int rowY = panelTop + 43;
        for (AFNOptionalModRecommendations.Recommendation recommendation : recommendations)
        {
            addRenderableWidget(Button.builder(
                            Component.translatable(recommendation.translationKey()),
                            button -> openLink(recommendation.url()))
                    .bounds(panelLeft + (width - buttonWidth) / 2, rowY, buttonWidth, 20)
                    .build());
            rowY += 24;
        }

        // Footer sits 47 px above the panel bottom: checkboxes at footerY and footerY + 18, close
        // button at footerY + 5 against the right edge.
        int footerY = panelTop + height - 47;
        dontRemind = addRenderableWidget(new CompactCheckbox(
                panelLeft + 16,
                footerY,
                width - 120,
                Component.translatable("gui.create_afn.optional_mods.dismiss"),
                font,
                dismissVersion,
                selected ->
                {
                    // Ticking either dismiss box unticks the other, so a click never leaves both
                    // set.
                    if (selected && dontRemindForever != null)
                    {
                        dontRemindForever.setSelected(false);
                    }
                }));
        dontRemindForever = addRenderableWidget(new CompactCheckbox(
                panelLeft + 16,
                footerY + 18,
                width - 120,
                Component.translatable("gui.create_afn.optional_mods.dismiss_forever"),
                font,
                dismissForever,
                selected ->
                {
                    if (selected)
                    {
                        dontRemind.setSelected(false);
                    }
                }));
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.create_afn.optional_mods.close"),
                        button -> closeReminder())
                .bounds(panelLeft + width - 88, footerY + 5, 72, 20)
                .build());
    }

    private void closeReminder()
    {
        // The permanent dismissal is checked first and wins; with neither box set, closing records
        // nothing.
        if (dontRemindForever != null && dontRemindForever.selected())
        {
            AFNOptionalModReminderState.dismissForever();
        }
        else if (dontRemind != null && dontRemind.selected())
        {
            AFNOptionalModReminderState.dismissFor(afnVersion);
        }
        // Removes the top GUI layer instead of setting a new screen, returning to whatever lay
        // beneath.
        Minecraft.getInstance().popGuiLayer();
    }

    private static void openLink(String url)
    {
        Minecraft minecraft = Minecraft.getInstance();
        // The confirm screen is pushed as a layer above the reminder; its callback opens the URI
        // only when confirmed and pops itself either way, returning to the reminder.
        minecraft.pushGuiLayer(new ConfirmLinkScreen(confirmed ->
        {
            if (confirmed)
            {
                Util.getPlatform().openUri(url);
            }
            minecraft.popGuiLayer();
        }, url, true));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // The overlay is drawn in render() instead.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // Translucent black fill over the whole screen drawn before the texts; super.render then
        // draws the widgets on top.
        graphics.fill(0, 0, width, height, 0xCC000000);
        graphics.drawCenteredString(font, title, width / 2, panelTop + 12, 0xFFFFFFFF);
        graphics.drawCenteredString(
                font,
                Component.translatable("gui.create_afn.optional_mods.message"),
                width / 2,
                panelTop + 28,
                0xFFD0D0D0);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen()
    {
        // Keeps a single-player world running while the reminder is open.
        return false;
    }

    @Override
    public void onClose()
    {
        // Escape and other close requests take the same path, so the checkbox choice is stored
        // however the screen is closed.
        closeReminder();
    }
}
