// Stand-in for Minecraft's player head icon drawer; drawing does nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Every draw method here is empty; Minecraft renders the face.
 */
public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
    }

    public static void draw(GuiGraphics graphics, ResourceLocation skinTexture, int x, int y, int size) {
    }

    public static void draw(GuiGraphics graphics, ResourceLocation skinTexture, int x, int y, int size,
            boolean drawHat, boolean upsideDown) {
    }
}
