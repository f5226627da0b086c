// Stand-in for Propulsion: the liquid-fuel thruster, with its fuel tank.
package dev.propulsionteam.propulsionsimulated.content.thruster.thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ThrusterBlockEntity extends AbstractThrusterBlockEntity {
    private int fuelAmountMb;
    private final int fuelCapacityMb = 200;

    public ThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getFuelAmountMb() { return fuelAmountMb; }
    public int getFuelCapacityMb() { return fuelCapacityMb; }
    public void setFuelAmountMb(int amount) { fuelAmountMb = Math.max(0, Math.min(fuelCapacityMb, amount)); }
}
