/*
 * Writes parsed line specs onto a Create flap display board through the board's controller. write
 * and writeToTarget parse raw text and pass it to writeParsed. That method returns NOT_DECORATED
 * for plain text so callers fall back to normal handling, RETRY when the controller is missing or
 * its speed requirement is unmet, and APPLIED otherwise. writeParsed fills consecutive board lines
 * from firstLine, clears non-manual lines after the written block, then notifies and syncs the
 * controller once. Section layouts are keyed so that an unchanged layout is reused and only its
 * texts are replaced.
 */
package com.daltedex.mailbox.display;

import com.daltedex.mailbox.display.FlapBoardFormat.LineSpec;
import com.daltedex.mailbox.display.FlapBoardFormat.SectionSpec;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayBoardTarget;
import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;
import com.simibubi.create.content.trains.display.FlapDisplayLayout;
import com.simibubi.create.content.trains.display.FlapDisplaySection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class FlapDisplayBoardWriter {

    public enum Result { NOT_DECORATED, APPLIED, RETRY }

    private FlapDisplayBoardWriter() {}

    public static Result write(FlapDisplayBlockEntity controller, int firstLine, List<String> text) {
        return writeParsed(controller, firstLine, FlapBoardFormat.parse(text));
    }

    public static Result writeToTarget(DisplayLinkContext ctx, DisplayTarget target, int line, String raw) {
        // Only display-board targets whose target block entity is a flap display are handled here.
        if (!(target instanceof DisplayBoardTarget)
            || !(ctx.getTargetBlockEntity() instanceof FlapDisplayBlockEntity flap)) return Result.NOT_DECORATED;
        // The -1 limit keeps trailing empty lines, so "a\n" gives two specs, and the empty one
        // still writes blank text to a non-manual line.
        List<LineSpec> specs = FlapBoardFormat.parse(List.of((raw == null ? "" : raw).split("\n", -1)));
        if (!FlapBoardFormat.decorated(specs)) return Result.NOT_DECORATED;
        FlapDisplayBlockEntity controller = flap.getController();
        // With no controller, RETRY is returned and nothing is written.
        return controller == null ? Result.RETRY : writeParsed(controller, line, specs);
    }

    public static Result writeParsed(FlapDisplayBlockEntity controller, int firstLine, List<LineSpec> specs) {
        if (!FlapBoardFormat.decorated(specs)) return Result.NOT_DECORATED;
        // If the controller reports its speed requirement as unmet, nothing is written and RETRY
        // is returned.
        if (!controller.isSpeedRequirementFulfilled()) return Result.RETRY;

        List<FlapDisplayLayout> lines = controller.getLines();
        int maxChars = controller.getMaxCharCount();
        // A negative firstLine starts at 0; specs past the board's last line are dropped.
        int start = Math.max(0, firstLine);
        for (int i = 0; i < specs.size() && start + i < lines.size(); i++) {
            int index = start + i;
            LineSpec spec = specs.get(i);
            // manualLines is indexed by board line, the same index used for lines.
            if (!FlapBoardFormat.preserveManualLine(spec, controller.manualLines[index])) {
                applyLine(controller, lines.get(index), index, maxChars, spec);
            }
        }
        // Lines after the written block are cleared; lines before firstLine are left untouched.
        clearLeftoverLines(controller, lines, start + specs.size());
        // The update and the data sync run once, after every line has been changed.
        controller.notifyUpdate();
        controller.sendData();
        return Result.APPLIED;
    }

    private static void applyLine(FlapDisplayBlockEntity controller, FlapDisplayLayout layout,
                                  int lineIndex, int maxChars, LineSpec spec) {
        // A manual spec writes its plain text through applyTextManually, and any sections are
        // ignored.
        if (Boolean.TRUE.equals(spec.manual())) {
            controller.applyTextManually(lineIndex, Component.literal(spec.text()));
        } else {
            // A FALSE manual flag releases the line, while null leaves the flag as it was.
            if (Boolean.FALSE.equals(spec.manual())) controller.manualLines[lineIndex] = false;
            if (spec.sections() != null && !spec.sections().isEmpty()) {
                applySections(layout, spec.sections());
            } else {
                // The default layout is loaded only when it is not already in place, and its first
                // section takes the whole text.
                if (!layout.isLayout("Default")) layout.loadDefault(maxChars);
                layout.getSections().get(0).setText(Component.literal(spec.text()));
            }
        }
        // White is stored as no colour, the board's default
        if (spec.clearColour()) controller.colour[lineIndex] = null;
        else if (spec.colour() != null) controller.colour[lineIndex] = spec.colour() == DyeColor.WHITE ? null : spec.colour();
        // Glow changes only when the spec names it.
        if (spec.glow() != null) controller.glowingLines[lineIndex] = spec.glow();
    }

    private static void applySections(FlapDisplayLayout layout, List<SectionSpec> sections) {
        String key = layoutKey(sections);
        List<FlapDisplaySection> display;
        // When the key matches, the existing sections are kept and only their texts change, so the
        // flaps are not rebuilt.
        if (layout.isLayout(key)) {
            display = layout.getSections();
        } else {
            display = new ArrayList<>(sections.size());
            for (SectionSpec section : sections) {
                FlapDisplaySection d = new FlapDisplaySection(section.pixelWidth(), section.cycle(), section.single(), section.gap());
                if (section.right()) d.rightAligned();
                if (section.wide()) d.wideFlaps();
                display.add(d);
            }
            layout.configure(key, display);
        }
        // Bounded by both lists in case a reused layout has a different number of sections.
        for (int i = 0; i < display.size() && i < sections.size(); i++) {
            display.get(i).setText(Component.literal(sections.get(i).text()));
        }
    }

    private static String layoutKey(List<SectionSpec> sections) {
        // "afn" plus one fragment per section; two sections give something like
        // "afn|3:alphabet:0000|5:numeric:0100", with no text in it.
        StringBuilder key = new StringBuilder("afn");
        for (SectionSpec section : sections) key.append('|').append(section.layoutFragment());
        return key.toString();
    }

    private static void clearLeftoverLines(FlapDisplayBlockEntity controller, List<FlapDisplayLayout> lines, int first) {
        for (int i = Math.max(0, first); i < lines.size(); i++) {
            // Manual lines keep their text; every other line is given a null text.
            if (!controller.manualLines[i]) controller.applyTextManually(i, null);
        }
    }
}
