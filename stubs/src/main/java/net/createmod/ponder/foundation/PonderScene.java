// Stand-in for Ponder: a built Ponder scene: its title and the instructions recorded for it.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

public class PonderScene {
    private String id;
    private String title;
    private int basePlateSize;
    private float scale = 1;
    private float offsetY;
    private int keyframes;
    private int totalTicks;
    private boolean showBasePlate;
    private final List<String> instructions = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public void setTitle(String id, String title) { this.id = id; this.title = title; }
    public String getId() { return id; }
    public String getTitle() { return title; }
    public void setBasePlateSize(int size) { this.basePlateSize = size; }
    public int getBasePlateSize() { return basePlateSize; }
    public void setScale(float scale) { this.scale = scale; }
    public float getScale() { return scale; }
    public void setOffsetY(float offsetY) { this.offsetY = offsetY; }
    public float getOffsetY() { return offsetY; }
    public void addKeyframe() { keyframes++; }
    public int getKeyframes() { return keyframes; }
    public void idle(int ticks) { totalTicks += ticks; }
    public int getTotalTicks() { return totalTicks; }
    public void showBasePlate() { showBasePlate = true; }
    public boolean isBasePlateShown() { return showBasePlate; }
    public void record(String instruction) { instructions.add(instruction); }
    public List<String> getInstructions() { return instructions; }
    public void addText(String text) { texts.add(text); }
    public List<String> getTexts() { return texts; }
}
