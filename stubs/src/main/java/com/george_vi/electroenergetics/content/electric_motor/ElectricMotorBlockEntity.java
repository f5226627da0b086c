// Stand-in for Electro Energetics: the electric motor, a generator whose scroll value sets its speed, with its load and averaged supply voltage.
package com.george_vi.electroenergetics.content.electric_motor;

import com.george_vi.electroenergetics.foundation.utility.RollingAverage;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ElectricMotorBlockEntity extends GeneratingKineticBlockEntity {
    protected ScrollValueBehaviour generatedSpeed;
    protected float load;
    protected final RollingAverage averageVoltage = new RollingAverage();

    public ElectricMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        generatedSpeed = new ScrollValueBehaviour(Component.literal("speed"), this, null).between(-256, 256);
        generatedSpeed.withCallback(i -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    @Override
    public float getGeneratedSpeed() {
        return generatedSpeed == null ? 0 : generatedSpeed.getValue();
    }

    /** The share of its rated power the motor draws, 0..1. */
    public void setLoad(float load) { this.load = load; }

    public void measureVoltage(double volts) { averageVoltage.add(volts); }
}
