// Stand-in for Electro Energetics: the potentiometer, whose scroll value sets its resistance (in milliohms) and which keeps how far its knob is turned.
package com.george_vi.electroenergetics.content.potentiometer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PotentiometerBlockEntity extends SmartBlockEntity {
    protected ScrollValueBehaviour resistance;
    protected float progress;

    public PotentiometerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        resistance = new ScrollValueBehaviour(Component.literal("resistance"), this, null).between(0, 1_000_000_000);
        resistance.value = 1000;
        behaviours.add(resistance);
    }

    /** How far the knob is turned, 0..1. */
    public void setProgress(float progress) { this.progress = progress; }
}
