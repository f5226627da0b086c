// Stand-in for Create: a flap display's block entity; the controller holds the lines of the whole board, enough for the mod's code to run.
package com.simibubi.create.content.trains.display;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FlapDisplayBlockEntity extends KineticBlockEntity {
    public List<FlapDisplayLayout> lines;
    public boolean isController;
    public boolean isRunning;
    public int xSize = 1;
    public int ySize = 1;
    public DyeColor[] colour;
    public boolean[] glowingLines;
    public boolean[] manualLines;

    public FlapDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        isController = true;
        lines = new ArrayList<>();
        setSize(1, 1);
    }

    public void setSize(int xSize, int ySize) {
        this.xSize = xSize;
        this.ySize = ySize;
        colour = new DyeColor[ySize * 2];
        glowingLines = new boolean[ySize * 2];
        manualLines = new boolean[ySize * 2];
        lines = new ArrayList<>();
    }

    public List<FlapDisplayLayout> getLines() {
        if (lines.isEmpty())
            for (int i = 0; i < ySize * 2; i++)
                lines.add(new FlapDisplayLayout(getMaxCharCount()));
        return lines;
    }

    public int getMaxCharCount() {
        return getMaxCharCount(0);
    }

    public int getMaxCharCount(int gaps) {
        return (int) ((xSize * 16f - 2f - 4f * gaps) / 3.5f);
    }

    public void applyTextManually(int lineIndex, Component componentText) {
        List<FlapDisplayLayout> lines = getLines();
        if (lineIndex < 0 || lineIndex >= lines.size())
            return;
        FlapDisplayLayout layout = lines.get(lineIndex);
        if (!layout.isLayout("Default"))
            layout.loadDefault(getMaxCharCount());
        List<FlapDisplaySection> sections = layout.getSections();
        FlapDisplaySection flapDisplaySection = sections.get(0);
        if (componentText == null) {
            manualLines[lineIndex] = false;
            flapDisplaySection.setText(Component.empty());
            notifyUpdate();
            return;
        }
        manualLines[lineIndex] = true;
        flapDisplaySection.setText(componentText);
        notifyUpdate();
    }

    public boolean isSpeedRequirementFulfilled() {
        return getSpeed() != 0;
    }

    public FlapDisplayBlockEntity getController() {
        // Every entity is its own controller here, since isController starts true; in Create a
        // board of several blocks sends calls to one controller entity found by walking to its
        // corner.
        return this;
    }

    public boolean isLineGlowing(int line) {
        return glowingLines[line];
    }

    public DyeColor getLineColor(int line) {
        return colour[line];
    }

    boolean[] copyManual() {
        return Arrays.copyOf(manualLines, manualLines.length);
    }
}
