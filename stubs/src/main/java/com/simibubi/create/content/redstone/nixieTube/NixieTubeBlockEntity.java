// Stand-in for Create: the Nixie Tube's block entity, which shows a redstone level or custom text, enough for the mod's code to run.
package com.simibubi.create.content.redstone.nixieTube;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NixieTubeBlockEntity extends SmartBlockEntity {
    private String customText;
    private int nixieIndex;
    private int redstoneStrength;

    public NixieTubeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public void displayCustomText(String text, int nixiePositionInRow) {
        if (text == null)
            return;
        // The raw string is stored and every call notifies in this stub; Create parses it as a
        // JSON text component and skips unchanged text.
        customText = text;
        nixieIndex = nixiePositionInRow;
        notifyUpdate();
    }

    public void updateRedstoneStrength(int signalStrength) {
        customText = null;
        redstoneStrength = signalStrength;
        notifyUpdate();
    }

    public String getFullText() {
        return customText != null ? customText : String.valueOf(redstoneStrength);
    }

    public int getRedstoneStrength() {
        return redstoneStrength;
    }
}
