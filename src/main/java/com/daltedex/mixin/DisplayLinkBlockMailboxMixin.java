/*
 * After Create's display link block has visited the gatherers around a source position, also hands
 * the same callback to neighbouring mailboxes. A neighbour counts only if it is an INPUT-mode
 * mailbox with an active source that faces the source position. With require = 0, a missing target
 * method does not stop loading; mailboxes are then just not included.
 */
package com.daltedex.mixin;

import com.daltedex.block.MailboxBlock;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import java.util.function.Consumer;

import net.createmod.catnip.data.Iterate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DisplayLinkBlock.class, remap = false)
public abstract class DisplayLinkBlockMailboxMixin {
    @Inject(method = "forEachAttachedGatherer", at = @At("TAIL"), require = 0)
    private static void dalteDex$includeMailboxes(LevelAccessor level, BlockPos sourcePos,
                                                   Consumer<DisplayLinkBlockEntity> callback,
                                                   CallbackInfo ci) {
        for (Direction direction : Iterate.directions) {
            BlockPos mailboxPos = sourcePos.relative(direction);
            BlockState state = level.getBlockState(mailboxPos);
            // Non-mailbox blocks are skipped before any block entity lookup.
            if (!(state.getBlock() instanceof MailboxBlock)) continue;
            BlockEntity blockEntity = level.getBlockEntity(mailboxPos);
            // The mailbox must face back at the source: one found to the east of sourcePos counts
            // only if its direction is west.
            if (blockEntity instanceof MailboxBlockEntity mailbox
                    && mailbox.automationMode() == MailboxBlockEntity.AutomationMode.INPUT
                    && mailbox.activeSource != null
                    && mailbox.getDirection() == direction.getOpposite()) {
                mailbox.dispatchInputSourceEvent(callback);
            }
        }
    }
}
