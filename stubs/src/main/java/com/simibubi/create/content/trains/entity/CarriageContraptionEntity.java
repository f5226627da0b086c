// Stand-in for Create: the entity that carries a train carriage's contraption, enough for the mod's code to run.
package com.simibubi.create.content.trains.entity;

import java.util.Collection;
import java.util.UUID;

import com.simibubi.create.content.contraptions.OrientedContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CarriageContraptionEntity extends OrientedContraptionEntity {
    public UUID trainId;
    public int carriageIndex;
    private Carriage carriage;

    public CarriageContraptionEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        if (compound.hasUUID("TrainId"))
            trainId = compound.getUUID("TrainId");
        carriageIndex = compound.getInt("CarriageIndex");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        if (trainId != null)
            compound.putUUID("TrainId", trainId);
        compound.putInt("CarriageIndex", carriageIndex);
    }

    @Override
    public void tick() {
        super.tick();
    }

    public boolean control(BlockPos controlsLocalPos, Collection<Integer> heldControls, Player player) {
        // Held controls are ignored and control is always kept in this stub; Create's entity turns
        // them into the train's speed, steering and horn.
        return true;
    }

    public Carriage getCarriage() {
        return carriage;
    }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
        if (carriage != null && carriage.train != null) {
            this.trainId = carriage.train.id;
            this.carriageIndex = carriage.train.carriages.indexOf(carriage);
        }
    }

    /** Turns a position local to the contraption into a world position (no rotation kept here). */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        return localVec.add(position());
    }
}
