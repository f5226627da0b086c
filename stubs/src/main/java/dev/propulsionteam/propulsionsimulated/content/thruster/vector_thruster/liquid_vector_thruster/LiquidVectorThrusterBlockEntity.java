// Stand-in for Propulsion: the liquid vector thruster, a vector thruster with a fuel tank.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.liquid_vector_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LiquidVectorThrusterBlockEntity extends VectorThrusterBlockEntity {
    private int fuelAmountMb;
    private final int fuelCapacityMb = 200;

    public LiquidVectorThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getFuelAmountMb() { return fuelAmountMb; }
    public int getFuelCapacityMb() { return fuelCapacityMb; }
    public void setFuelAmountMb(int amount) { fuelAmountMb = Math.max(0, Math.min(fuelCapacityMb, amount)); }
}
