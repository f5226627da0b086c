// Stand-in for Propulsion: the coral generator, with the coral fluid (mB) it holds and the energy (FE) it stores.
package dev.propulsionteam.propulsionsimulated.content.platinum;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CoralGeneratorBlockEntity extends SmartBlockEntity {
    private int coralAmountMb;
    private int coralCapacityMb;
    private int energyStoredFe;
    private int energyCapacityFe;

    public CoralGeneratorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public int getCoralAmountMb() { return coralAmountMb; }
    public int getCoralCapacityMb() { return coralCapacityMb; }
    /** Sets the tank size, then the coral in it (kept within the size). */
    public void setCoral(int amountMb, int capacityMb) {
        coralCapacityMb = Math.max(0, capacityMb);
        coralAmountMb = Math.max(0, Math.min(coralCapacityMb, amountMb));
    }

    public int getEnergyStoredFe() { return energyStoredFe; }
    public int getEnergyCapacityFe() { return energyCapacityFe; }
    /** Sets the buffer size, then the energy in it (kept within the size). */
    public void setEnergy(int storedFe, int capacityFe) {
        energyCapacityFe = Math.max(0, capacityFe);
        energyStoredFe = Math.max(0, Math.min(energyCapacityFe, storedFe));
    }
}
