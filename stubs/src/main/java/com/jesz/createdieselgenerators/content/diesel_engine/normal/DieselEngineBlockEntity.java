// Stand-in for Diesel Generators: the diesel engine, a generator with a fuel tank and a direction scroll value.
package com.jesz.createdieselgenerators.content.diesel_engine.normal;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class DieselEngineBlockEntity extends GeneratingKineticBlockEntity {
    protected ScrollValueBehaviour movementDirection;
    protected final FluidTank tank = new FluidTank(1000);
    protected float lastSpeed;
    protected float lastCapacityProvided;

    public DieselEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        movementDirection = new ScrollValueBehaviour(Component.literal("direction"), this, null).between(0, 1);
        behaviours.add(movementDirection);
    }

    public FluidTank getTank() { return tank; }

    /** Runs at the given speed and stress capacity per rpm while fuelled, as the engine's tick sets them. */
    public void setRunning(float speed, float capacity) {
        lastSpeed = speed;
        lastCapacityProvided = capacity;
        setSpeed(speed);
    }

    @Override
    public float getGeneratedSpeed() { return lastSpeed; }
}
