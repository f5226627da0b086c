// Stand-in for Create: the table cloth block (a shop when it has a block entity), enough for the mod's code to run.
package com.simibubi.create.content.logistics.tableCloth;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class TableClothBlock extends Block {
    public static final BooleanProperty HAS_BE = BooleanProperty.create("entity");

    public TableClothBlock(Properties properties) {
        super(properties);
    }

    /** A click on a shop cloth away from its price tag buys: the shop adds its order to the held shopping list. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
        InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !(level.getBlockEntity(pos) instanceof TableClothBlockEntity cloth)
            || !cloth.isShop() || cloth.targetsPriceTag(player, hit))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide)
            return ItemInteractionResult.SUCCESS;
        return cloth.useShop(player) == InteractionResult.SUCCESS ? ItemInteractionResult.SUCCESS
            : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
