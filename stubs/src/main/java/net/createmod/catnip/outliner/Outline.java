// Stand-in for Catnip: a drawn outline with its parameters (drawing does nothing).
package net.createmod.catnip.outliner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.createmod.catnip.theme.Color;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector4f;

public abstract class Outline {
    protected final OutlineParams params = new OutlineParams();

    public OutlineParams getParams() { return params; }

    /**
     * Draws nothing here; Catnip writes the line's box vertices into the consumer.
     */
    public void bufferCuboidLine(PoseStack poseStack, VertexConsumer consumer, Vec3 camera, Vector3d start, Vector3d end,
            float width, Vector4f color, int lightmap, boolean disableNormals) {
    }

    public static class OutlineParams {
        protected Color color = new Color(0xFFFFFF);
        protected float lineWidth = 1 / 32f;
        protected boolean disableLineNormals;

        public OutlineParams colored(Color color) { this.color = color; return this; }
        public OutlineParams colored(int color) { this.color = new Color(color); return this; }
        public OutlineParams lineWidth(float width) { this.lineWidth = width; return this; }
        public OutlineParams disableLineNormals() { this.disableLineNormals = true; return this; }
        public Color getColor() { return color; }
        public float getLineWidth() { return lineWidth; }
    }
}
