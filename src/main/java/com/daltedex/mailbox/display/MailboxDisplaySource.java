/*
 * Feeds a mailbox's content value to Create display links. When the target is a display board,
 * transferData first lets the mailbox write marked-up text to the board itself, and falls back to
 * the normal transfer only when that write returns NOT_DECORATED. readRaw gives the bounded
 * content text, or an empty string when the block cannot expose it, and provideText normalizes
 * that text and splits it into at most 16 literal lines.
 */
package com.daltedex.mailbox.display;

import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.network.AFNWirelessValue;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayBoardTarget;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class MailboxDisplaySource extends DisplaySource implements MailboxRawDisplaySource {
    @Override
    public void transferData(DisplayLinkContext ctx, DisplayTarget target, int line) {
        if (target instanceof DisplayBoardTarget
            && ctx.getSourceBlockEntity() instanceof MailboxBlockEntity mailbox) {
            FlapDisplayBoardWriter.Result result = mailbox.writeFlapBoard(ctx, target, line);
            // NOT_DECORATED falls through to the normal transfer below; RETRY also ends the call,
            // so plain text is not written while the board is unavailable.
            if (result == FlapDisplayBoardWriter.Result.RETRY || result == FlapDisplayBoardWriter.Result.APPLIED) return;
        }
        super.transferData(ctx, target, line);
    }

    @Override
    public String readRaw(DisplayLinkContext ctx) {
        // An empty string here makes provideText return EMPTY.
        if (!(ctx.getSourceBlockEntity() instanceof MailboxBlockEntity mailbox) || !mailbox.canExposeDisplaySource()) return "";
        AFNWirelessValue value = mailbox.effectiveContentValue();
        return value == null ? "" : MailboxRawDisplaySource.bounded(AFNWirelessValue.asText(value));
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext ctx, DisplayTargetStats stats) {
        String raw = MailboxDisplayText.normalize(readRaw(ctx));
        if (raw.isEmpty()) return EMPTY;
        // The row count stays between 1 and 16: 40 target rows give 16, 0 rows give 1, and 16 are
        // used when stats is null.
        int maxLines = stats == null ? 16 : Math.max(1, Math.min(16, stats.maxRows()));
        List<String> lines = MailboxDisplayText.splitLines(raw, maxLines);
        List<MutableComponent> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(Component.literal(line));
        return out.isEmpty() ? EMPTY : List.copyOf(out);
    }

    /**
     * Data is refreshed passively every 100 ticks.
     */
    @Override public int getPassiveRefreshTicks() { return 100; }
}
