// Stand-in for Create: the deployer block.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * This is a plain block here, unlike Create's deployer, which is a directional axis kinetic block.
 */
public class DeployerBlock extends Block implements IBE<DeployerBlockEntity> {
    public DeployerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<DeployerBlockEntity> getBlockEntityClass() {
        return DeployerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DeployerBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.DEPLOYER.get();
    }
}
