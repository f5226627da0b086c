// Stand-in for Electro Energetics: the transformer, whose scroll value picks a ratio (step-down ratios, 1:1, then step-up ratios) from its ratio table, with its measured primary and secondary voltage and power.
package com.george_vi.electroenergetics.content.transmission_distribution.transformer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TransformerBlockEntity extends SmartBlockEntity {
    /** The step-up ratios; index n of the scroll value is 1:1, below it the inverse ratios step down. */
    protected static final double[] ratios = {1.25, 1.5, 2, 2.5, 3, 4, 5, 8, 10, 12.5, 16, 20, 25, 40, 50};

    protected ScrollValueBehaviour ratio;
    protected double primaryVoltage;
    protected double secondaryVoltage;
    protected double power;

    public TransformerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        ratio = new ScrollValueBehaviour(Component.literal("ratio"), this, null).between(0, ratios.length * 2);
        ratio.value = ratios.length;
        behaviours.add(ratio);
    }

    protected static double indexToRatio(int index) {
        int n = ratios.length;
        if (index == n) return 1;
        return index < n ? 1 / ratios[n - 1 - index] : ratios[index - n - 1];
    }

    public void setMeasured(double primaryVoltage, double secondaryVoltage, double power) {
        this.primaryVoltage = primaryVoltage;
        this.secondaryVoltage = secondaryVoltage;
        this.power = power;
    }
}
