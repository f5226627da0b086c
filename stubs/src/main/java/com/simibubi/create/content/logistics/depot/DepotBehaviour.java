// Stand-in for Create: the depot behaviour, which holds one item in the centre plus an output buffer, enough for the mod's code to run.
package com.simibubi.create.content.logistics.depot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

public class DepotBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<DepotBehaviour> TYPE = new BehaviourType<>();

    TransportedItemStack heldItem;
    ItemStackHandler processingOutputBuffer;
    public DepotItemHandler itemHandler;
    Predicate<ItemStack> acceptedItems;

    public DepotBehaviour(SmartBlockEntity be) {
        super(be);
        acceptedItems = stack -> true;
        processingOutputBuffer = new ItemStackHandler(8);
        itemHandler = new DepotItemHandler(this);
    }

    public void onlyAccepts(Predicate<ItemStack> filter) {
        acceptedItems = filter;
    }

    public boolean canAccept(ItemStack stack) {
        return acceptedItems.test(stack);
    }

    @Override
    public void tick() {
        super.tick();
        if (heldItem != null && !tick(heldItem))
            pressHeldItem();
    }

    /**
     * A press two blocks above works the centred item: it starts a belt stroke when it can press the item, and at the
     * stroke's pressing moment the item becomes the press's output (the whole stack, or one item with its output put in
     * the output buffer).
     */
    private void pressHeldItem() {
        // Only a mechanical press two blocks up is handled here, and the depot drives that press's
        // belt stroke itself. In Create, the depot passes the centred item to whatever
        // belt-processing behaviour sits two blocks above, and that behaviour does the work.
        Level level = getWorld();
        if (level == null || level.isClientSide
            || !(level.getBlockEntity(getPos().above(2)) instanceof MechanicalPressBlockEntity press))
            return;
        PressingBehaviour pressing = press.getPressingBehaviour();
        if (pressing == null)
            return;
        if (!pressing.running) {
            heldItem.locked = false;
            if (press.getSpeed() != 0 && press.tryProcessOnBelt(heldItem, null, true)) {
                heldItem.locked = true;
                pressing.start(PressingBehaviour.Mode.BELT);
            }
            return;
        }
        if (!heldItem.locked || pressing.mode != PressingBehaviour.Mode.BELT || pressing.runningTicks != PressingBehaviour.CYCLE / 2)
            return;
        List<ItemStack> outputs = new ArrayList<>();
        TransportedItemStack input = heldItem;
        if (!press.tryProcessOnBelt(input, outputs, false))
            return;
        if (press.canProcessInBulk() || input.stack.getCount() == 1) {
            heldItem = null;
            for (ItemStack output : outputs) {
                if (heldItem == null)
                    setCenteredHeldItem(new TransportedItemStack(output));
                else
                    ItemHandlerHelper.insertItemStacked(processingOutputBuffer, output, false);
            }
        } else {
            input.stack.shrink(1);
            input.locked = false;
            for (ItemStack output : outputs)
                ItemHandlerHelper.insertItemStacked(processingOutputBuffer, output, false);
        }
        blockEntity.sendData();
    }

    protected boolean tick(TransportedItemStack heldItem) {
        heldItem.prevBeltPosition = heldItem.beltPosition;
        heldItem.prevSideOffset = heldItem.sideOffset;
        float diff = .5f - heldItem.beltPosition;
        if (diff > 1 / 512f) {
            heldItem.beltPosition += diff / 4f;
            return true;
        }
        heldItem.beltPosition = .5f;
        return false;
    }

    public ItemStack getHeldItemStack() {
        return heldItem == null ? ItemStack.EMPTY : heldItem.stack;
    }

    public TransportedItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(TransportedItemStack heldItem) {
        this.heldItem = heldItem;
    }

    public void setCenteredHeldItem(TransportedItemStack heldItem) {
        this.heldItem = heldItem;
        this.heldItem.beltPosition = 0.5f;
        this.heldItem.prevBeltPosition = 0.5f;
    }

    public void removeHeldItem() {
        this.heldItem = null;
    }

    public int getPresentStackSize() {
        int cumulativeStackSize = 0;
        cumulativeStackSize += getHeldItemStack().getCount();
        for (int slot = 0; slot < processingOutputBuffer.getSlots(); slot++)
            cumulativeStackSize += processingOutputBuffer.getStackInSlot(slot).getCount();
        return cumulativeStackSize;
    }

    public boolean isEmpty() {
        if (heldItem != null)
            return false;
        for (int slot = 0; slot < processingOutputBuffer.getSlots(); slot++)
            if (!processingOutputBuffer.getStackInSlot(slot).isEmpty())
                return false;
        return true;
    }

    public void clearContent() {
        heldItem = null;
        for (int slot = 0; slot < processingOutputBuffer.getSlots(); slot++)
            processingOutputBuffer.setStackInSlot(slot, ItemStack.EMPTY);
    }

    @Override
    public void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        if (heldItem != null)
            compound.put("HeldItem", heldItem.serializeNBT(registries));
        compound.put("OutputBuffer", processingOutputBuffer.serializeNBT(registries));
    }

    @Override
    public void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        heldItem = null;
        if (compound.contains("HeldItem"))
            heldItem = TransportedItemStack.read(compound.getCompound("HeldItem"), registries);
        processingOutputBuffer.deserializeNBT(registries, compound.getCompound("OutputBuffer"));
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
