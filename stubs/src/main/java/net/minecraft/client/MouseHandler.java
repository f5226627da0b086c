// Stand-in for Minecraft's mouse tracker: position and grab state are kept.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /**
     * Only sets the flag; Minecraft's also captures the cursor in the window.
     */
    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public double getXVelocity() {
        return 0.0;
    }

    public double getYVelocity() {
        return 0.0;
    }
}
