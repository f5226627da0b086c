// Stand-in for Propulsion: the creative thruster, a liquid-fuel thruster of its own block (createpropulsion:creative_thruster).
package dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeThrusterBlockEntity extends ThrusterBlockEntity {
    public CreativeThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
