// Stand-in for Create: an entry of a train schedule (instruction or condition) with its data and item slots, enough for the mod's code to run.
package com.simibubi.create.content.trains.schedule;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class ScheduleDataEntry {
    protected CompoundTag data;

    public ScheduleDataEntry() {
        data = new CompoundTag();
    }

    public CompoundTag getData() {
        return data;
    }

    public void setData(HolderLookup.Provider registries, CompoundTag data) {
        this.data = data;
        readAdditional(registries, data);
    }

    public abstract Pair<ItemStack, Component> getSummary();

    public abstract ResourceLocation getId();

    public int slotsTargeted() {
        return 0;
    }

    public ItemStack getItem(int slot) {
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {}

    public List<Component> getTitleAs(String type) {
        ResourceLocation id = getId();
        List<Component> title = new ArrayList<>();
        title.add(Component.translatable(id.getNamespace() + ".schedule." + type + "." + id.getPath()));
        return title;
    }

    public ItemStack getSecondLineIcon() {
        return ItemStack.EMPTY;
    }

    public List<Component> getSecondLineTooltip(int slot) {
        return new ArrayList<>();
    }

    public void initConfigurationWidgets(ModularGuiLineBuilder builder) {}

    protected void writeAdditional(HolderLookup.Provider registries, CompoundTag tag) {}

    protected void readAdditional(HolderLookup.Provider registries, CompoundTag tag) {}

    protected <T> T enumData(String key, Class<T> enumClass) {
        T[] enumConstants = enumClass.getEnumConstants();
        return enumConstants[data.getInt(key) % enumConstants.length];
    }

    protected String textData(String key) {
        return data.getString(key);
    }

    protected int intData(String key) {
        return data.getInt(key);
    }

    public CompoundTag write(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        CompoundTag dataCopy = data.copy();
        writeAdditional(registries, dataCopy);
        tag.putString("Id", getId().toString());
        tag.put("Data", dataCopy);
        return tag;
    }
}
