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
public final class MailboxSlotLinkBehaviour extends LinkBehaviour implements AFNSlotOnlyActor {
    /**
     * Called only when the slot item or its components differ after a change.
     */
    private final Runnable frequencyChanged;

    public MailboxSlotLinkBehaviour(SmartBlockEntity blockEntity, Runnable frequencyChanged) {
        super(blockEntity, ValueBoxTransform.Dual.makeSlots(MailboxFrequencySlot::new));
        // A null callback is rejected at construction.
        this.frequencyChanged = Objects.requireNonNull(frequencyChanged, "frequencyChanged");
    }

    @Override public boolean isListening() { return false; }
    @Override public int getTransmittedStrength() { return 0; }
    @Override public void setReceivedStrength(int networkPower) { /* received signal is ignored */ }

    @Override
    public void setFrequency(boolean first, ItemStack stack) {
        // Copied so the check compares against the item as it was before super.setFrequency
        // replaced it.
        var before = getNetworkKey().get(first).getStack().copy();
        super.setFrequency(first, stack);
        var after = getNetworkKey().get(first).getStack();
        // Count is ignored here, so putting back the same item with the same components runs
        // nothing.
        if (!ItemStack.isSameItemSameComponents(before, after)) frequencyChanged.run();
    }
}
