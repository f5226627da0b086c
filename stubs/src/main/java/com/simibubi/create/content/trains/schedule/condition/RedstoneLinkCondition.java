// Stand-in for Create: the wait condition on a redstone link frequency pair, enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule.condition;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.content.trains.entity.Train;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RedstoneLinkCondition extends ScheduleWaitCondition {
    public Couple<Frequency> freq;

    public RedstoneLinkCondition() {
        freq = Couple.create(Frequency.EMPTY, Frequency.EMPTY);
    }

    @Override
    public int slotsTargeted() {
        return 2;
    }

    public boolean lowActivation() {
        return data.getInt("Inverted") == 1;
    }

    @Override
    public boolean tickCompletion(Level level, Train train, CompoundTag context) {
        int lastChecked = context.contains("LastChecked") ? context.getInt("LastChecked") : -1;
        int status = Create.REDSTONE_LINK_NETWORK_HANDLER.globalPowerVersion.get();
        if (status == lastChecked)
            return false;
        context.putInt("LastChecked", status);
        return Create.REDSTONE_LINK_NETWORK_HANDLER.hasAnyLoadedPower(freq) != lowActivation();
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0)
            freq = Couple.create(Frequency.of(stack), freq.get(false));
        else
            freq = Couple.create(freq.get(true), Frequency.of(stack));
    }

    @Override
    public ItemStack getItem(int slot) {
        return freq.get(slot == 0).getStack();
    }

    @Override
    public MutableComponent getWaitingStatus(Level level, Train train, CompoundTag tag) {
        return Component.translatable("create.schedule.condition.redstone_link.status");
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        // The summary icon is an empty stack here, where Create shows a redstone link.
        return Pair.of(ItemStack.EMPTY, Component.translatable("create.schedule.condition.redstone_link"));
    }

    @Override
    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath("create", "redstone_link");
    }

    @Override
    protected void writeAdditional(HolderLookup.Provider registries, CompoundTag tag) {
        tag.put("First", freq.get(true).getStack().saveOptional(registries));
        tag.put("Last", freq.get(false).getStack().saveOptional(registries));
    }

    @Override
    protected void readAdditional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.contains("First") && tag.contains("Last"))
            freq = Couple.create(Frequency.of(ItemStack.parseOptional(registries, tag.getCompound("First"))),
                Frequency.of(ItemStack.parseOptional(registries, tag.getCompound("Last"))));
    }
}
