// Stand-in for Create: the cart assembler block.
package com.simibubi.create.content.contraptions.mounted;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A plain block here, while Create's cart assembler is a rail block.
 */
public class CartAssemblerBlock extends Block implements IBE<CartAssemblerBlockEntity> {
    public CartAssemblerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<CartAssemblerBlockEntity> getBlockEntityClass() {
        return CartAssemblerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CartAssemblerBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.CART_ASSEMBLER.get();
    }
}
