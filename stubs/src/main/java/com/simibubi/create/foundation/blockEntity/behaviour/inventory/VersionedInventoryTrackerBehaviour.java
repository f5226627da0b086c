// Stand-in for Create: remembers the contents last seen in an inventory, to skip it until they change.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.Objects;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class VersionedInventoryTrackerBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<VersionedInventoryTrackerBehaviour> TYPE = new BehaviourType<>();

    private IItemHandler ignoredHandler;
    private int ignoredVersion;

    public VersionedInventoryTrackerBehaviour(SmartBlockEntity be) { super(be); }

    /** Remembers the inventory's current contents; stillWaiting is true until they change. */
    public void awaitNewVersion(InvManipulationBehaviour behaviour) {
        IItemHandler handler = behaviour == null ? null : behaviour.getInventory();
        ignoredHandler = handler;
        ignoredVersion = handler == null ? 0 : version(handler);
    }

    public boolean stillWaiting(InvManipulationBehaviour behaviour) {
        IItemHandler handler = behaviour == null ? null : behaviour.getInventory();
        return handler != null && handler == ignoredHandler && version(handler) == ignoredVersion;
    }

    public void reset() {
        ignoredHandler = null;
        ignoredVersion = 0;
    }

    /**
     * Hashes item and count only, so a change of components alone reads as no change; Create's
     * reads a version kept by the inventory.
     */
    private static int version(IItemHandler handler) {
        int hash = handler.getSlots();
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            hash = 31 * hash + (stack.isEmpty() ? 0 : Objects.hash(stack.getItem(), stack.getCount()));
        }
        return hash;
    }

    @Override
    public BehaviourType<?> getType() { return TYPE; }
}
