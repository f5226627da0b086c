// Stand-in for Propulsion: the thruster base, with its throttle (redstone or peripheral input) and thrust.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import com.simibubi.create.compat.computercraft.AbstractComputerBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractThrusterBlockEntity extends SmartBlockEntity {
    public enum ControlMode { NORMAL, PERIPHERAL }

    public AbstractComputerBehaviour computerBehaviour;
    protected ControlMode controlMode = ControlMode.NORMAL;
    protected float digitalInput;
    protected float maxThrust = 1000;
    protected int unobstructedBlocks = 10;

    protected AbstractThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        computerBehaviour = new AbstractComputerBehaviour(this);
        behaviours.add(computerBehaviour);
    }

    public void setControlMode(ControlMode mode) { controlMode = mode; }
    public void setDigitalInput(float input) { digitalInput = Math.max(0, Math.min(1, input)); }

    /** The throttle in 0..1: the peripheral input in peripheral mode, the redstone power otherwise. */
    public float getPower() {
        if (controlMode == ControlMode.PERIPHERAL) return digitalInput;
        return getLevel() == null ? 0 : getLevel().getBestNeighborSignal(getBlockPos()) / 15f;
    }

    public float getCurrentThrust() { return getPower() * maxThrust; }
    public int getUnobstructedBlocks() { return unobstructedBlocks; }
    public AbstractThrusterBlockEntity getControllerBE() { return this; }
}
