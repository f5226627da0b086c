// Stand-in for Create: the stock ticker's block entity (network link, received payments, stock keeper), enough for the mod's code to run.
package com.simibubi.create.content.logistics.stockTicker;

import java.util.List;

import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsManager;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.ItemStackHandler;

public class StockTickerBlockEntity extends SmartBlockEntity {
    public LogisticallyLinkedBehaviour behaviour;
    protected String previouslyUsedAddress = "";
    protected ItemStackHandler receivedPayments;

    public StockTickerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        receivedPayments = new ItemStackHandler(27) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }
        };
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(behaviour = new LogisticallyLinkedBehaviour(this, false));
    }

    public InventorySummary getRecentSummary() {
        return LogisticsManager.getSummaryOfNetwork(behaviour.freqId, false);
    }

    public InventorySummary getAccurateSummary() {
        return LogisticsManager.getSummaryOfNetwork(behaviour.freqId, true);
    }

    public ItemStackHandler getReceivedPaymentsHandler() {
        return receivedPayments;
    }

    /** A stock keeper is a living entity seated on a block next to the ticker. */
    public boolean isKeeperPresent() {
        if (level == null)
            return false;
        // Create also accepts a blaze burner next to the ticker as its keeper; this stub does not.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos seatPos = worldPosition.relative(side);
            for (Entity entity : level.getEntities((Entity) null, new AABB(seatPos)))
                if (entity.getVehicle() != null && entity instanceof LivingEntity)
                    return true;
        }
        return false;
    }

    public void clearContent() {
        for (int slot = 0; slot < receivedPayments.getSlots(); slot++)
            receivedPayments.setStackInSlot(slot, ItemStack.EMPTY);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putString("PreviousAddress", previouslyUsedAddress);
        tag.put("ReceivedPayments", receivedPayments.serializeNBT(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        previouslyUsedAddress = tag.getString("PreviousAddress");
        if (tag.contains("ReceivedPayments"))
            receivedPayments.deserializeNBT(registries, tag.getCompound("ReceivedPayments"));
    }
}
