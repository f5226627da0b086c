/*
 * Gives a mailbox block entity a pair of frequency slots, positioned by the mailbox socket
 * transform, that act only as a key holder in link handling. The owner learns of real slot edits
 * through the callback passed at construction.
 */
package com.daltedex.block.entity;

import com.daltedex.network.AFNSlotOnlyActor;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/**
 * Slot-only link behaviour: it carries the two frequency slots but never transmits (strength 0)
 * and ignores received strength. When a slot's item actually changes, {@code frequencyChanged}
 * is run.
 */
public final class LogisticsMailboxSlotLinkBehaviour extends LinkBehaviour implements AFNSlotOnlyActor {
    /**
     * Run after a slot edit whose item or components differ from the previous stack. It is never
     * null because the constructor rejects null.
     */
    private final Runnable frequencyChanged;

    public LogisticsMailboxSlotLinkBehaviour(SmartBlockEntity blockEntity, Runnable frequencyChanged) {
        super(blockEntity, ValueBoxTransform.Dual.makeSlots(MailboxFrequencySlot::new));
        this.frequencyChanged = Objects.requireNonNull(frequencyChanged, "frequencyChanged");
    }

    @Override public boolean isListening() { return false; }
    @Override public int getTransmittedStrength() { return 0; }
    @Override public void setReceivedStrength(int networkPower) {}

    @Override
    public void setFrequency(boolean first, ItemStack stack) {
        // The copy is taken before the edit, so the comparison has a snapshot that nothing the
        // super call does to the slot can change.
        var before = getNetworkKey().get(first).getStack().copy();
        super.setFrequency(first, stack);
        var after = getNetworkKey().get(first).getStack();
        // Comparing item and components but not count means that putting an equal item back into a
        // slot does not fire the callback.
        if (!ItemStack.isSameItemSameComponents(before, after)) frequencyChanged.run();
    }
}
