// Stand-in for Create: the level view a contraption's blocks see.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.level.Level;

public abstract class ContraptionWorld extends Level {
    final Contraption contraption;

    protected ContraptionWorld(Level world, Contraption contraption) {
        super(world.isClientSide, null);
        this.contraption = contraption;
    }
}
