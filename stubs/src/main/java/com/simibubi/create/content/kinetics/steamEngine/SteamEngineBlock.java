// Stand-in for Create: the steam engine block.
package com.simibubi.create.content.kinetics.steamEngine;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * No face or facing properties here, unlike Create's face-attached engine.
 */
public class SteamEngineBlock extends Block implements IBE<SteamEngineBlockEntity> {
    public SteamEngineBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<SteamEngineBlockEntity> getBlockEntityClass() {
        return SteamEngineBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SteamEngineBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.STEAM_ENGINE.get();
    }
}
