// Stand-in for Create Radar: the radar warning receiver, holding the radar contacts it hears and giving a full redstone signal while it hears any.
package com.happysg.radar.block.arad.rwr;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RadarWarningReceiverBlockEntity extends BlockEntity {
    private final List<RwrRadarContact> contacts = new ArrayList<>();

    public RadarWarningReceiverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<RwrRadarContact> getRadarContacts(ServerLevel level) { return List.copyOf(contacts); }

    /** What the receiver hears now. */
    public void setRadarContacts(List<RwrRadarContact> heard) {
        contacts.clear();
        contacts.addAll(heard);
    }

    public int getRedstoneSignal() { return contacts.isEmpty() ? 0 : 15; }
}
