// Stand-in for Diesel Generators: the powered engine shaft, a generator turned by the huge diesel engines listed around it.
package com.jesz.createdieselgenerators.content.diesel_engine.huge;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import java.util.ArrayList;
import java.util.List;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PoweredEngineShaftBlockEntity extends GeneratingKineticBlockEntity {
    public List<Pair<BlockPos, Direction>> engines = new ArrayList<>();
    protected float generatedSpeed;
    protected float lastCapacityProvided;

    public PoweredEngineShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Lists an engine driving the shaft, on the given side of it. */
    public void addEngine(BlockPos engine, Direction side) {
        engines.add(Pair.of(engine.immutable(), side));
    }

    /** Turns at the given speed and stress capacity per rpm while its engines run. */
    public void setRunning(float speed, float capacity) {
        generatedSpeed = speed;
        lastCapacityProvided = capacity;
        setSpeed(speed);
    }

    @Override
    public float getGeneratedSpeed() { return generatedSpeed; }
}
