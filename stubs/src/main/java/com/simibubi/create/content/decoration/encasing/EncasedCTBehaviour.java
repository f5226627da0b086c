// Stand-in for Create: connected textures for encased blocks.
package com.simibubi.create.content.decoration.encasing;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class EncasedCTBehaviour extends ConnectedTextureBehaviour {
    private final CTSpriteShiftEntry shift;

    public EncasedCTBehaviour(CTSpriteShiftEntry shift) { this.shift = shift; }

    @Override
    public CTSpriteShiftEntry getShift(BlockState state, Direction direction) {
        return shift;
    }
}
