// Stand-in for Create: the packager's block entity, which takes requested items out of the inventory behind it and packs them, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packager;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour.RequestType;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.CapManipulationBehaviourBase.InterfaceProvider;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PackagerBlockEntity extends SmartBlockEntity {
    public static final int CYCLE = 20;

    /**
     * Never read in this stub, nor are the held box and unwrap fields; in Create a redstone signal
     * makes the packager pack the inventory behind it.
     */
    public boolean redstonePowered;
    public int buttonCooldown;
    public String signBasedAddress = "";

    public InvManipulationBehaviour targetInventory;
    public ItemStack heldBox = ItemStack.EMPTY;
    public ItemStack previouslyUnwrapped = ItemStack.EMPTY;

    public List<ItemStack> queuedExitingPackages = new ArrayList<>();
    public int animationTicks;
    public boolean animationInward;

    private InventorySummary availableItems;

    public PackagerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(targetInventory = new InvManipulationBehaviour(this, InterfaceProvider.oppositeOfBlockFacing()));
    }

    /** Sends the queued packages out of the front, one each cycle. */
    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide)
            return;
        if (animationTicks > 0) {
            animationTicks--;
            return;
        }
        if (queuedExitingPackages.isEmpty())
            return;
        Vec3 front = Vec3.atCenterOf(worldPosition).relative(getBlockState().getValue(PackagerBlock.FACING), 0.75);
        level.addFreshEntity(new ItemEntity(level, front.x, front.y, front.z, queuedExitingPackages.remove(0)));
        animationTicks = CYCLE;
        animationInward = false;
    }

    /** The stock is read afresh now and then, so that changes of the inventory are seen. */
    @Override
    public void lazyTick() {
        super.lazyTick();
        triggerStockCheck();
    }

    public IItemHandler inventory() {
        if (targetInventory == null)
            return null;
        IdentifiedInventory identified = targetInventory.getIdentifiedInventory();
        return identified == null ? null : identified.handler();
    }

    public InventorySummary getAvailableItems() {
        if (availableItems != null)
            return availableItems;
        InventorySummary summary = new InventorySummary();
        IItemHandler handler = inventory();
        if (handler != null)
            summary.add(handler);
        availableItems = summary;
        return summary;
    }

    public void triggerStockCheck() {
        availableItems = null;
    }

    public boolean isTooBusyFor(RequestType type) {
        int queue = queuedExitingPackages.size();
        return queue >= switch (type) {
            case PLAYER -> 50;
            case REDSTONE -> 20;
            case RESTOCK -> 10;
        };
    }

    /** Takes each request's items out of the inventory and queues them as packages addressed to the request's address. */
    public void attemptToSend(List<PackagingRequest> queuedRequests) {
        IItemHandler handler = inventory();
        if (handler == null || queuedRequests == null)
            return;
        // Only item, count and address are used here; link index, final-link flag, order id,
        // package counter and order context never reach the boxes, while Create writes such order
        // data onto each package.
        for (PackagingRequest request : queuedRequests) {
            ItemStackHandler contents = new ItemStackHandler(PackageItem.SLOTS);
            int slotIndex = 0;
            for (int slot = 0; slot < handler.getSlots() && !request.isEmpty(); slot++) {
                ItemStack present = handler.getStackInSlot(slot);
                if (!ItemStack.isSameItemSameComponents(present, request.item()))
                    continue;
                ItemStack taken = handler.extractItem(slot, Math.min(request.getCount(), present.getMaxStackSize()), false);
                if (taken.isEmpty())
                    continue;
                request.subtract(taken.getCount());
                if (slotIndex >= PackageItem.SLOTS) {
                    queuePackage(contents, request.address());
                    contents = new ItemStackHandler(PackageItem.SLOTS);
                    slotIndex = 0;
                }
                contents.setStackInSlot(slotIndex++, taken);
            }
            if (slotIndex > 0)
                queuePackage(contents, request.address());
        }
        triggerStockCheck();
        notifyUpdate();
    }

    private void queuePackage(ItemStackHandler contents, String address) {
        ItemStack box = PackageItem.containing(contents);
        PackageItem.addAddress(box, address);
        queuedExitingPackages.add(box);
    }

    public void flashLink() {}
}
