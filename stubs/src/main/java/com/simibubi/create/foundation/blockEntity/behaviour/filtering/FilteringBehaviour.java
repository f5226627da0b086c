// Stand-in for Create: a block entity's filter slot: an item it keeps, saves and tests against.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.simibubi.create.content.logistics.filter.FilterItemStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class FilteringBehaviour extends BlockEntityBehaviour implements ValueSettingsBehaviour {
    public static final BehaviourType<FilteringBehaviour> TYPE = new BehaviourType<>();

    protected ValueBoxTransform slotPositioning;
    protected ItemStack filter = ItemStack.EMPTY;
    public int count;
    public boolean upTo = true;
    protected Runnable callback = () -> {
    };

    public FilteringBehaviour(SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.slotPositioning = slot;
    }

    public FilteringBehaviour withCallback(Runnable filterCallback) {
        this.callback = filterCallback;
        return this;
    }

    protected FilterItemStack filterStack = FilterItemStack.empty();

    public ItemStack getFilter() { return filter; }

    /** The filter kept is the one its wrapper tests, so a change made to it (e.g. a count used up) is seen by test. */
    public boolean setFilter(ItemStack stack) {
        // Always returns true: unlike Create, no predicate here can refuse the item.
        this.filterStack = FilterItemStack.of(stack.copy());
        this.filter = filterStack.item();
        callback.run();
        blockEntity.setChanged();
        blockEntity.sendData();
        return true;
    }

    /** The largest count the filter's value board offers. */
    public int getMaxStackSize() { return filter.isEmpty() ? 64 : filter.getMaxStackSize(); }

    protected boolean recipeFilter;

    public FilteringBehaviour forRecipes() {
        recipeFilter = true;
        return this;
    }

    public boolean isRecipeFilter() { return recipeFilter; }

    /** Through the filter's wrapper, so a filter item's own rules decide. */
    public boolean test(ItemStack stack) {
        return filterStack.test(getWorld(), stack);
    }

    @Override
    public BehaviourType<?> getType() { return TYPE; }

    @Override
    public boolean isSafeNBT() { return true; }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.put("Filter", filter.saveOptional(registries));
        nbt.putInt("FilterAmount", count);
        nbt.putBoolean("UpTo", upTo);
        super.write(nbt, registries, clientPacket);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        filterStack = FilterItemStack.of(ItemStack.parseOptional(registries, nbt.getCompound("Filter")));
        filter = filterStack.item();
        count = nbt.getInt("FilterAmount");
        if (nbt.contains("UpTo")) upTo = nbt.getBoolean("UpTo");
        super.read(nbt, registries, clientPacket);
    }

    @Override
    public ValueSettings getValueSettings() { return new ValueSettings(upTo ? 0 : 1, count); }

    @Override
    public void setValueSettings(Player player, ValueSettings settings, boolean ctrlDown) {
        upTo = settings.row() == 0;
        count = settings.value();
        blockEntity.setChanged();
    }
}
