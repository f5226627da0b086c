// Stand-in for NetMusic: the music player block and its loop (cycle disable) property.
package com.github.tartaricacid.netmusic.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BlockMusicPlayer extends Block {
    public static final BooleanProperty CYCLE_DISABLE = BooleanProperty.create("cycle_disable");

    public BlockMusicPlayer() {
        super(Properties.of());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CYCLE_DISABLE);
    }
}
