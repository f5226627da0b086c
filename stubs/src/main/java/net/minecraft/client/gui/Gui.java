// Stand-in for Minecraft's in-game HUD: counts its ticks; drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    private final Minecraft minecraft;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick(boolean paused) {
        if (!paused) {
            tickCount++;
        }
    }

    public int getGuiTicks() {
        return tickCount;
    }
}
