// Stand-in for Create: a block entity's link to attached ComputerCraft computers.
package com.simibubi.create.compat.computercraft;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class AbstractComputerBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<AbstractComputerBehaviour> TYPE = new BehaviourType<>();

    boolean hasAttachedComputer;

    public AbstractComputerBehaviour(SmartBlockEntity be) { super(be); }

    /** No ComputerCraft in the stand-in host: no block exposes a peripheral through Create. */
    public dan200.computercraft.api.peripheral.IPeripheral getPeripheralCapability() { return null; }

    public boolean hasAttachedComputer() { return hasAttachedComputer; }

    public void setHasAttachedComputer(boolean hasAttachedComputer) { this.hasAttachedComputer = hasAttachedComputer; }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        hasAttachedComputer = nbt.getBoolean("HasAttachedComputer");
        super.read(nbt, registries, clientPacket);
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.putBoolean("HasAttachedComputer", hasAttachedComputer);
        super.write(nbt, registries, clientPacket);
    }

    @Override
    public BehaviourType<?> getType() { return TYPE; }
}
