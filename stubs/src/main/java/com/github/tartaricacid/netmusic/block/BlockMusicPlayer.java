// Stand-in for NetMusic: the music player block, carrying the player block entity, and its loop (cycle disable) property.
package com.github.tartaricacid.netmusic.block;

import com.github.tartaricacid.netmusic.tileentity.TileEntityMusicPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BlockMusicPlayer extends Block implements EntityBlock {
    public static final BooleanProperty CYCLE_DISABLE = BooleanProperty.create("cycle_disable");

    public BlockMusicPlayer() {
        super(Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TileEntityMusicPlayer(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CYCLE_DISABLE);
    }
}
