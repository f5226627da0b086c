// Stand-in for Minecraft: a piston's base block (facing, extended).
package net.minecraft.world.level.block.piston;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * There is no redstone handling here, so the piston never extends or retracts by itself, unlike
 * Minecraft.
 */
public class PistonBaseBlock extends DirectionalBlock {
    public static final BooleanProperty EXTENDED = BooleanProperty.create("extended");
    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, Properties properties) {
        super(properties);
        this.isSticky = sticky;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends PistonBaseBlock> codec() {
        // This always decodes a non-sticky piston, while Minecraft's codec reads the sticky flag.
        return simpleCodec(p -> new PistonBaseBlock(false, p));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EXTENDED);
    }
}
