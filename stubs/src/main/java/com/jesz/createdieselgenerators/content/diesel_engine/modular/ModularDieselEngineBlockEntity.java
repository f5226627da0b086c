// Stand-in for Diesel Generators: one engine of a large (modular) diesel engine, a generator that names its controller and, on the controller, the engine's length.
package com.jesz.createdieselgenerators.content.diesel_engine.modular;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class ModularDieselEngineBlockEntity extends GeneratingKineticBlockEntity {
    protected ScrollValueBehaviour movementDirection;
    protected final FluidTank tank = new FluidTank(1000);
    protected float lastSpeed;
    protected float lastCapacityProvided;
    protected BlockPos controller;
    protected int height = 1;

    public ModularDieselEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        movementDirection = new ScrollValueBehaviour(Component.literal("direction"), this, null).between(0, 1);
        behaviours.add(movementDirection);
    }

    public FluidTank getTank() { return tank; }

    /** A lone engine is its own controller. */
    public BlockPos getController() { return controller == null ? getBlockPos() : controller; }
    public int getHeight() { return height; }

    /** Joins the engine to the one whose controller is at the given position, with the engine's length (kept on the controller). */
    public void setController(BlockPos controller, int height) {
        this.controller = controller.immutable();
        this.height = height;
    }

    /** Runs at the given speed and stress capacity per rpm while fuelled, as the engine's tick sets them. */
    public void setRunning(float speed, float capacity) {
        lastSpeed = speed;
        lastCapacityProvided = capacity;
        setSpeed(speed);
    }

    @Override
    public float getGeneratedSpeed() { return lastSpeed; }
}
