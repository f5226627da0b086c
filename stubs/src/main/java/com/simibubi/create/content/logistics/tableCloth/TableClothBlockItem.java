// Stand-in for Create: the table cloth's item, enough for the mod's code to run.
package com.simibubi.create.content.logistics.tableCloth;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

public class TableClothBlockItem extends BlockItem {
    public TableClothBlockItem(Block block, Properties properties) {
        super(block, properties);
    }
}
