/*
 * A display link, built with the default display-link block state at a given level and position,
 * whose source and target are both its own position; it pushes a text string onto whatever display
 * target sits there. write stores the text and first tries FlapDisplayBoardWriter. Only when that
 * writer neither applied the text nor asked for a retry does the shared SOURCE send the text
 * through the regular display-link transfer, which splits it into rows.
 */
package com.daltedex.hidden;

import com.daltedex.mailbox.display.FlapDisplayBoardWriter;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;

final class HiddenTerminalDisplayLink extends DisplayLinkBlockEntity {
    private String text = "";
    /**
     * One static source is shared by every link. It reads the text of whichever link owns the
     * context, so the cast requires the context's block entity to be a HiddenTerminalDisplayLink.
     */
    private static final DisplaySource SOURCE = new DisplaySource() {
        @Override
        public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
            HiddenTerminalDisplayLink link = (HiddenTerminalDisplayLink) context.blockEntity();
            // The limit of -1 keeps trailing empty strings, so "a\n" yields two rows: "a" and "".
            String[] lines = link.text.split("\n", -1);
            // At least one row is produced even if the target reports zero rows. For example, 5
            // lines with maxRows 3 give 3 rows, and empty text gives a single empty row.
            int count = Math.min(lines.length, Math.max(1, stats.maxRows()));
            List<MutableComponent> result = new ArrayList<>(count);
            for (int index = 0; index < count; index++) result.add(Component.literal(lines[index]));
            return result;
        }
    };

    HiddenTerminalDisplayLink(ServerLevel level, BlockPos pos) {
        super(AllBlockEntityTypes.DISPLAY_LINK.get(), pos, AllBlocks.DISPLAY_LINK.getDefaultState());
        setLevel(level);
        // This makes the base class use SOURCE as the link's data source.
        activeSource = SOURCE;
    }

    /**
     * Both positions point back at this block, so DisplayTarget lookups in write and transfer
     * resolve to the same place.
     */
    @Override public BlockPos getSourcePosition() { return getBlockPos(); }
    @Override public BlockPos getTargetPosition() { return getBlockPos(); }

    /**
     * Returns false when there is no display target here, leaving text unchanged. Also returns
     * false when the flap writer asks for a retry, but by then text has already been replaced.
     */
    boolean write(String value) {
        DisplayTarget target = DisplayTarget.get(level, getBlockPos());
        if (target == null) return false;
        text = value;
        activeTarget = target;
        DisplayLinkContext context = new DisplayLinkContext(level, this);
        FlapDisplayBoardWriter.Result flapResult = FlapDisplayBoardWriter.writeToTarget(
                context, target, 0, value);
        // RETRY is reported to the caller as failure. Any result other than APPLIED falls back to
        // the generic transfer below.
        if (flapResult == FlapDisplayBoardWriter.Result.RETRY) return false;
        if (flapResult != FlapDisplayBoardWriter.Result.APPLIED) {
            SOURCE.transferData(context, target, 0);
        }
        return true;
    }
}
