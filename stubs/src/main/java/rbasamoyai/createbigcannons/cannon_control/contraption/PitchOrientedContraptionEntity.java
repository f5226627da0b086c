// Stand-in for Create Big Cannons: the entity carrying a mounted cannon, turned in yaw and pitch within its limits.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.OrientedContraptionEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;

public class PitchOrientedContraptionEntity extends OrientedContraptionEntity {
    protected ControlPitchContraption controller;
    protected float maxDepression = 30;
    protected float maxElevation = 60;

    public PitchOrientedContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    /**
     * Synced data is not defined, and save data is neither written nor read, because these bodies
     * are empty in this stub, unlike the real entity.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    public void setController(ControlPitchContraption controller) { this.controller = controller; }
    public boolean canBeTurnedByController(ControlPitchContraption control) { return control != null && control == controller; }
    public float maximumDepression() { return maxDepression; }
    public float maximumElevation() { return maxElevation; }
}
