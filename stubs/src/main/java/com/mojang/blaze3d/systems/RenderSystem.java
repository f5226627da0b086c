// Stand-in for Minecraft's GL state facade: state calls do nothing, the shader colour is kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import org.joml.Matrix4f;

/**
 * Every GL state call here does nothing, assertOnRenderThread never throws and isOnRenderThread is
 * always true, unlike Minecraft, which checks the thread; only the shader colour is kept, and the
 * projection starts as identity with nothing here setting it.
 */
public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final Matrix4f PROJECTION = new Matrix4f();

    private RenderSystem() {
    }

    public static void assertOnRenderThread() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void blendFuncSeparate(int sourceRgb, int destRgb, int sourceAlpha, int destAlpha) {
    }

    public static void depthFunc(int func) {
    }

    public static void depthMask(boolean mask) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void setShaderTexture(int unit, net.minecraft.resources.ResourceLocation texture) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }

    public static boolean isOnRenderThread() {
        return true;
    }
}
