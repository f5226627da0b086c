// Stand-in for Minecraft's game window: sizes and GUI scale are kept, no real window exists.
package com.mojang.blaze3d.platform;

/**
 * No native window exists here, so getWindow gives 0, and getWidth and getHeight return the screen
 * size, which Minecraft keeps apart as the framebuffer size.
 */
public final class Window {
    private long handle;
    private int screenWidth = 854;
    private int screenHeight = 480;
    private double guiScale = 2.0;

    public long getWindow() {
        return handle;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getWidth() {
        return screenWidth;
    }

    public int getHeight() {
        return screenHeight;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public int getGuiScaledWidth() {
        int w = (int) (screenWidth / guiScale);
        return screenWidth / guiScale > w ? w + 1 : w;
    }

    public int getGuiScaledHeight() {
        int h = (int) (screenHeight / guiScale);
        return screenHeight / guiScale > h ? h + 1 : h;
    }
}
