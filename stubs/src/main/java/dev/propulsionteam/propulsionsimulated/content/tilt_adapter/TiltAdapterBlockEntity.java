// Stand-in for Propulsion: the tilt adapter, with the angle it is turned to and the angle it is heading for.
package dev.propulsionteam.propulsionsimulated.content.tilt_adapter;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TiltAdapterBlockEntity extends SmartBlockEntity {
    protected float currentAngle;
    protected float targetAngle;

    public TiltAdapterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public float getCurrentAngle() { return currentAngle; }
    public void setCurrentAngle(float angle) { currentAngle = angle; }

    public float getTargetAngle() { return targetAngle; }
    public void setTargetAngle(float angle) { targetAngle = angle; }
}
