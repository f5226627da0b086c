// Stand-in for Create: the mechanical piston block (normal or sticky, by its registered id).
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block with no facing or axis, while Create's piston extends its directional axis kinetic
 * block.
 */
public class MechanicalPistonBlock extends Block implements IBE<MechanicalPistonBlockEntity> {
    public MechanicalPistonBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<MechanicalPistonBlockEntity> getBlockEntityClass() {
        return MechanicalPistonBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MechanicalPistonBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.MECHANICAL_PISTON.get();
    }
}
