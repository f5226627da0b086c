// Stand-in for Create Radar: one radar a warning receiver hears, by its source id, position and type, bearing and signal strength, and whether it can lock, is in range, has locked exactly, engages or is friendly.
package com.happysg.radar.block.arad.rwr;

import net.minecraft.core.BlockPos;

public record RwrRadarContact(String sourceId, BlockPos radarPos, String radarTypeId, double bearingDegrees,
                              double signalStrength, boolean lockCapable, boolean withinRadarRange,
                              boolean exactLocked, boolean engaged, boolean friendly) {
}
