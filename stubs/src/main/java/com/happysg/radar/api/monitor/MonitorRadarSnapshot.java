// Stand-in for Create Radar: what a monitor shows of one radar of its network, its position and whether it runs.
package com.happysg.radar.api.monitor;

import net.minecraft.core.BlockPos;

public record MonitorRadarSnapshot(BlockPos radarPos, boolean running) {
}
