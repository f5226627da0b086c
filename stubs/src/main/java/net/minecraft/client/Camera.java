// Stand-in for Minecraft's camera: position and rotation are kept.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private Entity entity;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return BlockPos.containing(position);
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180.0), -xRot * (float) (Math.PI / 180.0), 0.0F);
    }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation);
    }

    public Vector3f getUpVector() {
        return new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation);
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /**
     * Nothing here sets entity, so this always gives false; Minecraft's camera gives true once it
     * has been set up.
     */
    public boolean isInitialized() {
        return entity != null;
    }
}
