// Stand-in for Create: a block entity's fluid tanks, the first being the primary one.
package com.simibubi.create.foundation.blockEntity.behaviour.fluid;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Unlike Create's, no write or read override, so tank contents are not saved.
 */
public class SmartFluidTankBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<SmartFluidTankBehaviour> TYPE = new BehaviourType<>();

    protected final FluidTank[] tanks;

    public SmartFluidTankBehaviour(SmartBlockEntity be, int tanks, int tankCapacity) {
        super(be);
        this.tanks = new FluidTank[Math.max(1, tanks)];
        for (int i = 0; i < this.tanks.length; i++) this.tanks[i] = new FluidTank(tankCapacity);
    }

    public FluidTank getPrimaryHandler() { return tanks[0]; }

    @Override
    public BehaviourType<?> getType() { return TYPE; }
}
