// Stand-in for Create: one section of a flap display line (width, flap cycle, text), enough for the mod's code to run.
package com.simibubi.create.content.trains.display;

import net.minecraft.network.chat.Component;

public class FlapDisplaySection {
    float size;
    boolean singleFlap;
    boolean hasGap;
    boolean rightAligned;
    boolean wideFlaps;
    String cycle;
    Component component;
    public String text = "";

    public FlapDisplaySection(float width, String cycle, boolean singleFlap, boolean hasGap) {
        this.size = width;
        this.cycle = cycle;
        this.singleFlap = singleFlap;
        this.hasGap = hasGap;
    }

    public FlapDisplaySection rightAligned() {
        rightAligned = true;
        return this;
    }

    public FlapDisplaySection wideFlaps() {
        wideFlaps = true;
        return this;
    }

    public void setText(Component component) {
        this.component = component;
        this.text = component == null ? "" : component.getString();
    }

    public Component getText() {
        return component;
    }

    public float getSize() {
        return size;
    }
}
