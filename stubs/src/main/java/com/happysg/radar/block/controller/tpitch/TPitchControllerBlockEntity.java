// Stand-in for Create Radar: the T-pitch controller, a pitch controller for the mounts beside its crossbar, registered as create_radar:t_pitch.
package com.happysg.radar.block.controller.tpitch;

import com.happysg.radar.block.controller.pitch.AutoPitchControllerBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TPitchControllerBlockEntity extends AutoPitchControllerBlockEntity {
    public TPitchControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
