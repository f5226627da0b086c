// Stand-in for Create: a train station's block entity, which holds its station on the graph, enough for the mod's code to run.
package com.simibubi.create.content.trains.station;

import java.util.List;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StationBlockEntity extends SmartBlockEntity {
    protected GlobalStation station;

    public StationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Empty in this stub; Create's station adds the track-targeting behaviour that holds its
     * station.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public GlobalStation getStation() {
        return station;
    }

    public void setStation(GlobalStation station) {
        this.station = station;
        if (station != null && level != null)
            station.blockEntityAdded(worldPosition, level.dimension());
    }

    /** Takes the schedule off the train (its runtime drops it). */
    public void dropSchedule(ServerPlayer player, Train train) {
        if (train == null)
            return;
        train.runtime.discardSchedule();
    }

    /** Applies the schedule item placed in the station to the train present (item handling is left out here). */
    public void applyAutoSchedule() {}
}
