// Stand-in for Create: reaches the item handler of an adjacent block to insert or extract.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.foundation.item.ItemHelper;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public class InvManipulationBehaviour extends CapManipulationBehaviourBase<IItemHandler, InvManipulationBehaviour> {
    public static final BehaviourType<InvManipulationBehaviour> TYPE = new BehaviourType<>();
    public static final BehaviourType<InvManipulationBehaviour> EXTRACT = new BehaviourType<>();

    private final BehaviourType<InvManipulationBehaviour> behaviourType;

    public static InvManipulationBehaviour forExtraction(SmartBlockEntity be, InterfaceProvider target) {
        return new InvManipulationBehaviour(EXTRACT, be, target);
    }

    public InvManipulationBehaviour(SmartBlockEntity be, InterfaceProvider target) {
        this(TYPE, be, target);
    }

    private InvManipulationBehaviour(BehaviourType<InvManipulationBehaviour> type, SmartBlockEntity be, InterfaceProvider target) {
        super(be, target);
        behaviourType = type;
    }

    @Override
    protected IItemHandler lookUp(Level world, BlockPos pos, Direction side) {
        return world.getCapability(Capabilities.ItemHandler.BLOCK, pos, bypassSided ? null : side);
    }

    /** The target inventory with its id, or null when there is none. */
    public IdentifiedInventory getIdentifiedInventory() {
        IItemHandler inventory = getInventory();
        return inventory == null ? null : new IdentifiedInventory(null, inventory);
    }

    /**
     * Takes items of the first kind that passes the filter from the target inventory: all of amount
     * or nothing for EXACTLY, up to amount for UPTO. The filter sees each slot's stack as it would be
     * taken (at most the amount still wanted). A simulated call (simulateNext) takes nothing.
     */
    public ItemStack extract(ItemHelper.ExtractionCountMode mode, int amount, Predicate<ItemStack> filter) {
        boolean simulate = simulateNext;
        simulateNext = false;
        // Unlike Create's, this stub neither returns empty on the client nor joins the block
        // entity's FilteringBehaviour to the filter.
        IItemHandler inventory = getInventory();
        ItemStack kind = ItemStack.EMPTY;
        int available = 0;
        for (int slot = 0; inventory != null && slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty() || available >= amount || !kind.isEmpty() && !ItemStack.isSameItemSameComponents(kind, stack)) continue;
            ItemStack offered = stack.copyWithCount(Math.min(stack.getCount(), amount - available));
            if (!filter.test(offered)) continue;
            kind = stack;
            available += offered.getCount();
        }
        int count = Math.min(amount, available);
        if (count <= 0 || mode == ItemHelper.ExtractionCountMode.EXACTLY && count < amount) return ItemStack.EMPTY;
        ItemStack result = kind.copyWithCount(count);
        for (int slot = 0, left = count; !simulate && left > 0 && slot < inventory.getSlots(); slot++)
            if (ItemStack.isSameItemSameComponents(result, inventory.getStackInSlot(slot)))
                left -= inventory.extractItem(slot, left, false).getCount();
        return result;
    }

    @Override
    public BehaviourType<?> getType() { return behaviourType; }
}
