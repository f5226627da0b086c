// Stand-in for Create: a contraption entity that faces a direction, turned by yaw and pitch.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class OrientedContraptionEntity extends AbstractContraptionEntity {
    protected Direction initialOrientation = Direction.SOUTH;
    public float yaw;
    public float pitch;
    public float prevYaw;
    public float prevPitch;
    protected boolean stalled;

    public OrientedContraptionEntity(EntityType<?> type, Level world) {
        super(type, world);
    }

    public Direction getInitialOrientation() { return initialOrientation; }

    public boolean isStalled() { return stalled; }

    public void setStalled(boolean stalled) { this.stalled = stalled; }

    @Override
    public Vec3 getAnchorVec() { return position().subtract(.5, 0, .5); }

    /** Turns the local vector about the block centre by yaw, then places it at the anchor. */
    @Override
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        // Only yaw is used here; Create's also turns the vector by pitch.
        float angle = prevYaw + (yaw - prevYaw) * partialTicks;
        double rad = Math.toRadians(angle);
        double x = localVec.x - .5, z = localVec.z - .5;
        double cos = Math.cos(rad), sin = Math.sin(rad);
        Vec3 rotated = new Vec3(x * cos + z * sin + .5, localVec.y, z * cos - x * sin + .5);
        return rotated.add(getAnchorVec());
    }
}
