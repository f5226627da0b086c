// Stand-in for Propulsion: the ion thruster, with the energy (FE) it stores.
package dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class IonThrusterBlockEntity extends AbstractThrusterBlockEntity {
    private int energyStoredFe;
    private final int energyCapacityFe = 100_000;

    public IonThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int getEnergyStoredFe() { return energyStoredFe; }
    public int getTotalEnergyCapacityForComputer() { return energyCapacityFe; }
    public void setEnergyStoredFe(int energy) { energyStoredFe = Math.max(0, Math.min(energyCapacityFe, energy)); }
}
