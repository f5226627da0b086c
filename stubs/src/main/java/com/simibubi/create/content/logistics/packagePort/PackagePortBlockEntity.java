// Stand-in for Create: a package port (frogport, postbox) with its address filter, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagePort;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * This stub stores the filter and inventory but never moves packages, as Create's ports do.
 */
public abstract class PackagePortBlockEntity extends SmartBlockEntity {
    public boolean acceptsPackages;
    public String addressFilter;
    public ItemStackHandler inventory;

    public PackagePortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        addressFilter = "";
        acceptsPackages = true;
        inventory = new ItemStackHandler(18);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /**
     * Does nothing in this stub, whereas Create acts on the changed address filter.
     */
    public void filterChanged() {}

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (addressFilter != null)
            tag.putString("AddressFilter", addressFilter);
        tag.putBoolean("AcceptsPackages", acceptsPackages);
        tag.put("Inventory", inventory.serializeNBT(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        addressFilter = tag.getString("AddressFilter");
        acceptsPackages = tag.getBoolean("AcceptsPackages");
        if (tag.contains("Inventory"))
            inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
    }
}
