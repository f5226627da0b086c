/*
 * Stands in as a display-board target that records the text a display link sends instead of
 * showing it, keeping up to 16 lines of at most 64 columns each. Flap text is stored and also
 * remembered as a fallback. Plain text replaces the capture only when it has visible content;
 * otherwise the last flap capture is used. capturedText joins the stored lines, and reset clears
 * both lists.
 */
package com.daltedex.mailbox.display;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayBoardTarget;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;

public final class MailboxDisplayCaptureTarget extends DisplayBoardTarget {

    /**
     * Lines returned by capturedText; it shares the fallback list after flap input.
     */
    private List<String> captured = List.of();
    /**
     * Last flap capture, reused when a later plain-text capture shows nothing.
     */
    private List<String> flapFallback = List.of();

    @Override
    public void acceptFlapText(int line, List<List<MutableComponent>> text, DisplayLinkContext ctx) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (List<MutableComponent> row : text) {
                // Rows after the sixteenth are dropped.
                if (out.size() >= 16) break;
                StringBuilder builder = new StringBuilder();
                if (row != null) {
                    for (MutableComponent component : row) {
                        builder.append(MailboxDisplayText.visibleSourceText(component, ctx));
                    }
                }
                out.add(MailboxDisplayText.cropColumns(builder.toString(), 64));
            }
        }
        flapFallback = List.copyOf(out);
        // A flap capture always replaces whatever was captured before.
        captured = flapFallback;
    }

    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext ctx) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (MutableComponent component : text) {
                // A component's text may span several lines; each one counts toward the 16-line
                // cap.
                for (String componentLine : MailboxDisplayText.splitLines(MailboxDisplayText.visibleSourceText(component, ctx))) {
                    if (out.size() >= 16) break;
                    out.add(MailboxDisplayText.cropColumns(componentLine, 64));
                }
                if (out.size() >= 16) break;
            }
        }
        captured = MailboxDisplayText.hasVisibleContent(out) ? List.copyOf(out) : flapFallback;
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext ctx) {
        // Reports 16 rows and the source's column count, matching the cap used on capture.
        return new DisplayTargetStats(16, MailboxDisplayText.sourceColumns(ctx), this);
    }

    public String capturedText() { return MailboxDisplayText.joinLines(captured); }
    /**
     * Builds the joined string on each call.
     */
    public boolean hasCapturedText() { return !capturedText().isEmpty(); }
    public void reset() { captured = List.of(); flapFallback = List.of(); }
}
