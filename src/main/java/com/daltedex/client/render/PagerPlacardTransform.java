/*
 * Moves an item from its block corner to the centre, turns it to face out from a placard on a
 * wall, floor or ceiling, pushes it back onto the placard surface and scales it.
 */
package com.daltedex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.world.level.block.state.properties.AttachFace;

/** Positions an item on a placard attached to a wall, floor or ceiling. */
public final class PagerPlacardTransform {
    private PagerPlacardTransform() {
    }

    public static void apply(PoseStack poses, AttachFace face, float yaw,
                             float scale, ItemTransform transform) {
        poses.translate(.5, .5, .5);
        // All three branches end at yaw modulo 360: floor and ceiling add 180 twice, and walls
        // cancel it. Only the pitch differs.
        float rotation = 180f + yaw;
        float pitch = 0f;
        if (face == AttachFace.CEILING) {
            rotation += 180f;
            pitch = 90f;
        } else if (face == AttachFace.FLOOR) {
            rotation += 180f;
            pitch = -90f;
        } else {
            rotation -= 180f;
        }
        poses.mulPose(Axis.YP.rotationDegrees(rotation));
        if (pitch != 0f) poses.mulPose(Axis.XP.rotationDegrees(pitch));
        // The push-back grows with the item's own z translation, less an eighth of its z scale,
        // multiplied by scale.
        double offset = transform.translation.z() + transform.scale.z() * -.125;
        poses.translate(0, 0, -.309375 - scale * offset);
        poses.scale(scale, scale, scale);
    }
}
