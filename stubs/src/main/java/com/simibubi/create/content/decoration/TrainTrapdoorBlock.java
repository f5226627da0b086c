// Stand-in for Create: the train trapdoor block.
package com.simibubi.create.content.decoration;

import net.minecraft.world.level.block.Block;

public class TrainTrapdoorBlock extends Block {
    public TrainTrapdoorBlock(Properties properties) { super(properties); }
}
