// Stand-in for Create: the table cloth block (a shop when it has a block entity), enough for the mod's code to run.
package com.simibubi.create.content.logistics.tableCloth;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TableClothBlock extends Block {
    public static final BooleanProperty HAS_BE = BooleanProperty.create("entity");

    public TableClothBlock(Properties properties) {
        super(properties);
    }
}
