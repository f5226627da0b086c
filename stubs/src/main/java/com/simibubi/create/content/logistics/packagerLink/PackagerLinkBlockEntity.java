// Stand-in for Create: the stock link's block entity, which lets its packager's inventory join a logistics network, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class PackagerLinkBlockEntity extends SmartBlockEntity {
    public LogisticallyLinkedBehaviour behaviour;
    public UUID placedBy;

    public PackagerLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        placedBy = null;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(behaviour = new LogisticallyLinkedBehaviour(this, true));
    }

    public InventorySummary fetchSummaryFromPackager(IdentifiedInventory ignoredHandler) {
        PackagerBlockEntity packager = getPackager();
        if (packager == null)
            return InventorySummary.EMPTY;
        if (ignoredHandler != null) {
            IItemHandler handler = packager.inventory();
            if (handler != null && handler == ignoredHandler.handler())
                return InventorySummary.EMPTY;
        }
        return packager.getAvailableItems();
    }

    public PackagerBlockEntity getPackager() {
        if (level == null)
            return null;
        BlockPos source = worldPosition.relative(PackagerLinkBlock.getConnectedDirection(getBlockState()));
        BlockEntity blockEntity = level.getBlockEntity(source);
        return blockEntity instanceof PackagerBlockEntity packager ? packager : null;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (placedBy != null)
            tag.putUUID("PlacedBy", placedBy);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        placedBy = tag.hasUUID("PlacedBy") ? tag.getUUID("PlacedBy") : null;
    }
}
