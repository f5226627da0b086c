package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMapGeometry;
import com.daltedex.client.map.PagerMapView;
import com.daltedex.pager.PagerMapPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Full-size view of a map attached to a pager message: drag to pan, wheel to zoom, right click to
 * fit the map again. Closing returns to the screen it was opened from.
 */
public final class PagerMapDetailScreen extends Screen {
    private static final int MARGIN = 12;
    private static final int HEADER = 24;
    private final Screen parent;
    private final PagerMapPayload map;
    private final PagerMapRenderer renderer = new PagerMapRenderer();
    private BridgeMapGeometry.Viewport viewport;
    private boolean panning;

    public PagerMapDetailScreen(Screen parent, PagerMapPayload map) {
        // A blank title falls back to the translated default name.
        super(map.title().isBlank() ? Component.translatable("gui.create_afn.pager.map_title")
                : Component.literal(map.title()));
        this.parent = parent;
        this.map = map;
    }

    @Override
    protected void init() {
        BridgeMapGeometry.ScreenRect screen = mapRect();
        // A resize keeps the centre and scale the user chose; only the first init fits the map.
        viewport = viewport == null ? PagerMapView.fit(map.geometry(), screen)
                : new BridgeMapGeometry.Viewport(screen, viewport.centerX(), viewport.centerZ(),
                        viewport.worldUnitsPerScreenUnit(), 0);
        // A 16-pixel square close button at the right of the header strip, MARGIN in from the
        // edge.
        addRenderableWidget(Button.builder(Component.literal("\u00D7"), ignored -> onClose())
                .bounds(width - MARGIN - 16, 4, 16, 16).build());
    }

    private BridgeMapGeometry.ScreenRect mapRect() {
        // The Math.max calls keep the rect at least 2 pixels wide and high. A 20-wide window gives
        // right = 14 instead of 8, left of the left edge.
        return new BridgeMapGeometry.ScreenRect(MARGIN, HEADER,
                Math.max(MARGIN + 2, width - MARGIN), Math.max(HEADER + 2, height - MARGIN));
    }

    private boolean insideMap(double x, double y) {
        BridgeMapGeometry.ScreenRect screen = viewport.screen();
        return x >= screen.left() && x < screen.right() && y >= screen.top() && y < screen.bottom();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first, then the close button in the header strip;
        // the map goes on top, below the header, so neither hides the other.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The title is clipped short of the close button. Math.max keeps the width positive on a
        // very narrow window.
        graphics.drawString(font, font.plainSubstrByWidth(title.getString(), Math.max(1, width - 2 * MARGIN - 24)),
                MARGIN, 8, 0xFFEAD8B8, false);
        renderer.beginFrame();
        // New terrain is sampled only while the view is not being dragged; the renderer itself
        // skips terrain for a map of another dimension.
        renderer.renderDetail(graphics, map, viewport, !panning);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets, such as the close button, take the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Button 1 is the right button. It refits the map to the current rect and starts no pan.
        if (button == 1 && insideMap(mouseX, mouseY)) {
            viewport = PagerMapView.fit(map.geometry(), viewport.screen());
            return true;
        }
        // A left press outside the map clears panning, so a drag that starts there does not move
        // the view.
        panning = button == 0 && insideMap(mouseX, mouseY);
        return panning;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared for a left release anywhere, even outside the map, so terrain sampling resumes
        // on the next frame.
        if (button == 0) panning = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && panning) {
            viewport = PagerMapView.pan(viewport, dragX, dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical wheel movement over the map zooms. Horizontal scroll and the rest go to
        // the screen.
        if (scrollY != 0.0D && insideMap(mouseX, mouseY)) {
            viewport = PagerMapView.zoom(viewport, mouseX, mouseY, scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // setScreen(parent) shows the opening screen again instead of closing every screen. A null
        // parent closes the screen.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // removed() runs on every way out of this screen, so the renderer is closed even when the
        // close button is not used.
        renderer.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the map is open.
        return false;
    }
}
