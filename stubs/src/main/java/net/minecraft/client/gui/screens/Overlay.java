// Stand-in for Minecraft's full-window overlay (e.g. the loading overlay).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        return true;
    }
}
