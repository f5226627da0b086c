/*
 * Draws part of one of two shared atlas images, choosing the layout region that covers the
 * requested source rectangle. Each constant copies its GuiAtlasLayout list into an array once.
 * blit scans that array in order, uses the first region whose contains check passes, picks PANELS
 * or CONTROLS by the region's panel flag, and shifts the coordinates into that atlas.
 */
package com.daltedex.client.gui;

import com.daltedex.DalteDex;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public enum GuiTexture {
    ADDITION(GuiAtlasLayout.ADDITION), AUTH_DEVICES(GuiAtlasLayout.AUTH_DEVICES), BRIDGE(GuiAtlasLayout.BRIDGE),
    BRIDGE_EDITOR(GuiAtlasLayout.BRIDGE_EDITOR), COLOR_PICKER(GuiAtlasLayout.COLOR_PICKER),
    DYNAMIC_FILTER_SLOTS(GuiAtlasLayout.DYNAMIC_FILTER_SLOTS), FREQUENCY_BOARD(GuiAtlasLayout.FREQUENCY_BOARD),
    HIDDEN_TERMINAL(GuiAtlasLayout.HIDDEN_TERMINAL), INVOICE_MACHINE(GuiAtlasLayout.INVOICE_MACHINE),
    LOGISTICS_MAILBOX(GuiAtlasLayout.LOGISTICS_MAILBOX), MAILBOX(GuiAtlasLayout.MAILBOX), PAGER(GuiAtlasLayout.PAGER);

    static final ResourceLocation PANELS = DalteDex.id("textures/gui/panels.png");
    static final ResourceLocation CONTROLS = DalteDex.id("textures/gui/controls.png");
    private final GuiAtlasLayout.Region[] regions;

    GuiTexture(List<GuiAtlasLayout.Region> regions) {
        this.regions = regions.toArray(GuiAtlasLayout.Region[]::new);
    }

    /**
     * Draws at natural size: the drawn width and height also serve as the source size, so nothing
     * is stretched.
     */
    public void blit(GuiGraphics graphics, int x, int y, float u, float v, int width, int height) {
        blit(graphics, x, y, width, height, u, v, width, height);
    }

    public void blit(GuiGraphics graphics, int x, int y, int width, int height,
            float u, float v, int textureWidth, int textureHeight) {
        // Non-positive sizes draw nothing and skip the lookup, so they never reach the exception
        // below.
        if (width <= 0 || height <= 0)
            return;
        for (GuiAtlasLayout.Region region : regions) {
            if (!region.contains(u, v, textureWidth, textureHeight))
                continue;
            // Coordinates move from layout space into atlas space by the region's offset: with u()
            // at 100 and x() at 8, a u of 110 becomes 18. The region's atlas size is passed as the
            // full image size.
            graphics.blit(region.panel() ? PANELS : CONTROLS, x, y, width, height,
                    region.x() + u - region.u(), region.y() + v - region.v(),
                    textureWidth, textureHeight, region.atlasWidth(), region.atlasHeight());
            return;
        }
        throw new IllegalArgumentException(name() + " has no GUI slice for " +
                u + "," + v + "," + textureWidth + "," + textureHeight);
    }
}
