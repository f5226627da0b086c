/*
 * Writes display-link text into a mailbox's content on the server, as rows of a 16-row grid.
 * acceptText turns the incoming components into cropped rows and overlays them on the mailbox's
 * current rows, starting at the requested line. It then hands the rejoined text back to the
 * mailbox, so rows outside that range keep their text.
 */
package com.daltedex.mailbox.display;

import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.network.AFNWirelessValue;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Presents a Create display link as a row channel on one Mailbox instance.
 */
public final class MailboxDisplayTarget extends DisplayTarget {
    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context) {
        // Client-side calls, lines outside 0 to 15 and empty text are dropped before anything is
        // read.
        if (context.level().isClientSide || line < 0 || line >= MailboxDisplayText.DISPLAY_ROWS || text == null
                || text.isEmpty()) {
            return;
        }
        var target = context.getTargetBlockEntity();
        if (!(target instanceof MailboxBlockEntity mailbox) || !mailbox.canAcceptDisplayTarget()) {
            return;
        }
        var values = flattenComponents(text, MailboxDisplayText.DISPLAY_ROWS - line, context);
        if (values.isEmpty()) {
            return;
        }
        var before = MailboxDisplayText.normalize(mailbox.content());
        var rows = MailboxDisplayText.splitLines(before);
        // Pads with empty rows so set() can reach the target line; padding that stays empty is
        // trimmed again by joinLines.
        while (rows.size() < line + values.size()) {
            rows.add("");
        }
        for (int i = 0; i < values.size(); i++) {
            rows.set(line + i, values.get(i));
        }
        var after = MailboxDisplayText.joinLines(rows);
        // A mailbox holding a non-text value is rewritten even when the text itself is unchanged.
        if (after.equals(before) && mailbox.contentValue() instanceof AFNWirelessValue.Text) {
            return;
        }
        mailbox.acceptExternalText(after);
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        return new DisplayTargetStats(MailboxDisplayText.DISPLAY_ROWS,
                MailboxDisplayText.sourceColumns(context), this);
    }

    @Override
    public boolean requiresComponentSanitization() {
        return true;
    }

    /**
     * One component can yield several rows, since its text is split on newlines after sanitizing,
     * and each row is cropped to 64 code points.
     */
    private static List<String> flattenComponents(
            List<MutableComponent> components,
            int maximumRows,
            DisplayLinkContext context
    ) {
        var output = new ArrayList<String>();
        for (var component : components) {
            for (var raw : MailboxDisplayText.splitLines(MailboxDisplayText.visibleSourceText(component, context))) {
                if (output.size() >= maximumRows) {
                    return output;
                }
                output.add(MailboxDisplayText.cropColumns(raw, MailboxDisplayText.DISPLAY_COLUMNS));
            }
        }
        return output;
    }
}
