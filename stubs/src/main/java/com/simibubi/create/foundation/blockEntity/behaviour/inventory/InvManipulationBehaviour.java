// Stand-in for Create: reaches the item handler of an adjacent block to insert or extract.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

    @Override
    public BehaviourType<?> getType() { return behaviourType; }
}
