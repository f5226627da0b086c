// Stand-in for Create: an item vault's block entity (a multiblock whose controller holds the inventory), enough for the mod's code to run.
package com.simibubi.create.content.logistics.vault;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ItemVaultBlockEntity extends SmartBlockEntity {
    protected BlockPos controller;
    protected boolean updateConnectivity;
    protected int radius;
    protected int length;
    protected Direction.Axis axis;
    protected ItemStackHandler inventory;

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // The inventory size here is fixed regardless of the vault's size; in Create each vault
        // block has a configured number of slots, and the controller combines the inventories of
        // all its blocks.
        inventory = new ItemStackHandler(20 * 64) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }
        };
        radius = 1;
        length = 1;
        axis = Direction.Axis.X;
        updateConnectivity = false;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public boolean isController() {
        return controller == null || worldPosition.equals(controller);
    }

    public BlockPos getController() {
        return isController() ? worldPosition : controller;
    }

    @SuppressWarnings("unchecked")
    public ItemVaultBlockEntity getControllerBE() {
        if (isController() || level == null)
            return this;
        return level.getBlockEntity(controller) instanceof ItemVaultBlockEntity vault ? vault : null;
    }

    public void setController(BlockPos controller) {
        this.controller = controller;
        setChanged();
    }

    public void preventConnectivityUpdate() {
        updateConnectivity = false;
    }

    /**
     * This is always X in this stub because the field is never set, saved or read; Create reads
     * the axis from the vault's block state.
     */
    public Direction.Axis getMainConnectionAxis() {
        return axis;
    }

    public int getHeight() {
        return length;
    }

    public int getWidth() {
        return radius;
    }

    public void setHeight(int height) {
        this.length = height;
    }

    public void setWidth(int width) {
        this.radius = width;
    }

    public ItemStackHandler getInventoryOfBlock() {
        return inventory;
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(compound, registries, clientPacket);
        controller = compound.contains("Controller")
            ? NbtUtils.readBlockPos(compound, "Controller").orElse(null) : null;
        radius = compound.getInt("Size");
        length = compound.getInt("Length");
        if (compound.contains("Inventory"))
            inventory.deserializeNBT(registries, compound.getCompound("Inventory"));
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        if (!isController())
            compound.put("Controller", NbtUtils.writeBlockPos(controller));
        compound.putInt("Size", radius);
        compound.putInt("Length", length);
        compound.put("Inventory", inventory.serializeNBT(registries));
        super.write(compound, registries, clientPacket);
    }
}
