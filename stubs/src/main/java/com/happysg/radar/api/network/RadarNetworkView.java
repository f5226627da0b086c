// Stand-in for Create Radar: a read-only view of one radar network's endpoints.
package com.happysg.radar.api.network;

import java.util.List;
import net.minecraft.core.BlockPos;

public record RadarNetworkView(BlockPos controllerPos, List<BlockPos> radarPositions, List<BlockPos> monitorPositions,
                               List<BlockPos> weaponEndpointPositions) {
}
