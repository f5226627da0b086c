// Stand-in for Propulsion: the creative vector thruster, a vector thruster of its own block (createpropulsion:creative_vector_thruster).
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.creative_vector_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeVectorThrusterBlockEntity extends VectorThrusterBlockEntity {
    public CreativeVectorThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
