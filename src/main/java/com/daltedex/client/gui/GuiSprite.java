/*
 * Wraps one atlas Region and draws either the whole region or a sub-rectangle of it, with u and v
 * given relative to the region. Every draw is checked against the region's bounds, then offset
 * into the atlas and blitted from the panel or controls texture.
 */
package com.daltedex.client.gui;

import net.minecraft.client.gui.GuiGraphics;

public final class GuiSprite {
    private final GuiAtlasLayout.Region region;
    GuiSprite(GuiAtlasLayout.Region region) { this.region = region; }
    public int width() { return region.width(); }
    public int height() { return region.height(); }
    public void draw(GuiGraphics graphics, int x, int y) { blit(graphics, x, y, 0, 0, width(), height()); }
    public void blit(GuiGraphics graphics, int x, int y, float u, float v, int width, int height) {
        blit(graphics, x, y, width, height, u, v, width, height);
    }
    public void blit(GuiGraphics graphics, int x, int y, int width, int height,
            float u, float v, int cropWidth, int cropHeight) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Rejects any crop reaching outside the region, so a bad offset fails loudly instead of
        // sampling a neighbouring sprite.
        if (!region.contains(region.u() + u, region.v() + v, cropWidth, cropHeight)) {
            throw new IllegalArgumentException("Control crop exceeds its authored bounds");
        }
        graphics.blit(region.panel() ? GuiTexture.PANELS : GuiTexture.CONTROLS, x, y, width, height,
            region.x() + u, region.y() + v, cropWidth, cropHeight, region.atlasWidth(), region.atlasHeight());
    }
}
