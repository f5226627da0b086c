// Stand-in for Propulsion: the vector thruster, which aims its thrust at a target vector (x, y in -1..1) and turns its current vector towards it, with the energy (FE) it stores.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VectorThrusterBlockEntity extends AbstractThrusterBlockEntity {
    private float targetVectorX;
    private float targetVectorY;
    private float currentVectorX;
    private float currentVectorY;
    private int energyStoredFe;
    private final int energyCapacityFe = 100_000;

    public VectorThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getTargetVectorX() { return targetVectorX; }
    public float getTargetVectorY() { return targetVectorY; }

    public void setVectorCoordinates(float x, float y) {
        targetVectorX = Math.max(-1, Math.min(1, x));
        targetVectorY = Math.max(-1, Math.min(1, y));
    }

    public float getCurrentVectorX() { return currentVectorX; }
    public float getCurrentVectorY() { return currentVectorY; }

    /** Where the nozzle points now, on its way to the target. */
    public void setCurrentVector(float x, float y) {
        currentVectorX = x;
        currentVectorY = y;
    }

    public int getEnergyStoredFe() { return energyStoredFe; }
    public int getTotalEnergyCapacityForComputer() { return energyCapacityFe; }
    public void setEnergyStoredFe(int energy) { energyStoredFe = Math.max(0, Math.min(energyCapacityFe, energy)); }
}
