// Stand-in for Create: the sequenced gearshift block.
package com.simibubi.create.content.kinetics.transmission.sequencer;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block here, without the axis and state properties of Create's gearshift.
 */
public class SequencedGearshiftBlock extends Block implements IBE<SequencedGearshiftBlockEntity> {
    public SequencedGearshiftBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<SequencedGearshiftBlockEntity> getBlockEntityClass() {
        return SequencedGearshiftBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SequencedGearshiftBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.SEQUENCED_GEARSHIFT.get();
    }
}
