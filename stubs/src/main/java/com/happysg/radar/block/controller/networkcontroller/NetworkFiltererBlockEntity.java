// Stand-in for Create Radar: the network filterer, holding the three filter items, the safe zones and the selected target.
package com.happysg.radar.block.controller.networkcontroller;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.behavior.networks.SafeZone;
import com.happysg.radar.block.radar.track.RadarTrack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class NetworkFiltererBlockEntity extends BlockEntity {
    private final ItemStackHandler inventory = new ItemStackHandler(3);
    private List<SafeZone> safeZones = new ArrayList<>();
    private boolean selectedWasAuto;

    public NetworkFiltererBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStackHandler getItemHandler() {
        return inventory;
    }

    public void updateSafeZones(List<SafeZone> zones) {
        safeZones = new ArrayList<>(zones == null ? List.of() : zones);
        setChanged();
    }

    public void receiveSelectedTargetFromMonitor(RadarTrack track, List<SafeZone> zones) {
        if (!(getLevel() instanceof ServerLevel level)) return;
        updateSafeZones(zones);
        selectedWasAuto = false;
        NetworkData.get(level).getOrCreateGroup(level.dimension(), getBlockPos()).selectedTargetId =
                track == null ? null : track.getId();
        setChanged();
    }

    public boolean isSelectedTargetAutomatic() {
        return selectedWasAuto;
    }
}
