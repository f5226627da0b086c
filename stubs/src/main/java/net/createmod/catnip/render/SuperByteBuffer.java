// Stand-in for Catnip: a cached model buffer to transform and draw (drawing does nothing).
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class SuperByteBuffer {
    protected int light;

    public SuperByteBuffer light(int light) { this.light = light; return this; }

    /**
     * Writes no vertices here; Catnip's writes the transformed model into the consumer.
     */
    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
    }
}
