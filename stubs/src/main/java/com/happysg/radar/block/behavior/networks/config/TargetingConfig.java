// Stand-in for Create Radar: what a weapon network may target, and whether it fires.
package com.happysg.radar.block.behavior.networks.config;

public record TargetingConfig(boolean player, boolean contraption, boolean mob, boolean animal, boolean projectile,
                              boolean autoTarget, boolean autoFire, boolean lineOfSight, boolean preferHighArc) {
    public static final TargetingConfig DEFAULT = new TargetingConfig(false, true, true, true, true, false, false, true, false);
}
