// Stand-in for Electro Energetics: the redstone variac, whose scroll value picks its output ratio from its ratio table, and which keeps how far the redstone signal turns it.
package com.george_vi.electroenergetics.content.variac;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneVariacBlockEntity extends SmartBlockEntity {
    protected static final double[] ratios = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2};

    protected ScrollValueBehaviour ratio;
    protected float progress;

    public RedstoneVariacBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        ratio = new ScrollValueBehaviour(Component.literal("ratio"), this, null).between(0, ratios.length - 1);
        ratio.value = 9;
        behaviours.add(ratio);
    }

    protected static double indexToRatio(int index) { return ratios[index]; }

    /** How far the knob is turned, 0..1. */
    public void setProgress(float progress) { this.progress = progress; }
}
