// Stand-in for Create: the train controls block.
package com.simibubi.create.content.contraptions.actors.trainControls;

import net.minecraft.world.level.block.Block;

public class ControlsBlock extends Block {
    public ControlsBlock(Properties properties) { super(properties); }
}
