// Stand-in for Create: the stock link block, attached to a face of a packager, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class PackagerLinkBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public PackagerLinkBlock(Properties properties) {
        super(properties);
    }

    /** The direction from the link to the block it is attached to. */
    public static Direction getConnectedDirection(BlockState state) {
        AttachFace face = state.hasProperty(FACE) ? state.getValue(FACE) : AttachFace.WALL;
        return switch (face) {
            case CEILING -> Direction.UP;
            case FLOOR -> Direction.DOWN;
            default -> state.hasProperty(FACING) ? state.getValue(FACING).getOpposite() : Direction.DOWN;
        };
    }
}
