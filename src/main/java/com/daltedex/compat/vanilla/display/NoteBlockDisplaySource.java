/*
 * Supplies one Display Link line holding the linked note block's note as plain digits, or one
 * empty line when there is no level or the source position holds another block.
 */
package com.daltedex.compat.vanilla.display;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Provides a Display Link line showing the linked vanilla Note Block's note (0-24).
 */
public final class NoteBlockDisplaySource extends DisplaySource {
    @Override
    public java.util.List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        Level level = context.level();
        if (level == null) {
            return java.util.List.of(Component.empty());
        }

        // The block is re-read on every call, so a note block replaced since linking yields an
        // empty line instead of a failed NOTE lookup on a state that lacks that property.
        BlockState source = level.getBlockState(context.getSourcePos());
        if (!source.is(Blocks.NOTE_BLOCK)) {
            return java.util.List.of(Component.empty());
        }

        // NOTE runs 0 to 24, so a block set to note 7 shows "7".
        return java.util.List.of(Component.literal(
            Integer.toString(source.getValue(NoteBlock.NOTE))
        ));
    }
}
