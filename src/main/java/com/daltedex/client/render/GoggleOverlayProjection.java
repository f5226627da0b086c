package com.daltedex.client.render;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Reduces a clip-space transform to a flat plane in GUI pixels: where the local origin lands and
 * how the local X and Y axes map onto the screen.
 */
public final class GoggleOverlayProjection {
    private GoggleOverlayProjection() {}

    /** Project one model-view-projection into GUI pixels, or {@code null} when it is off-screen or degenerate. */
    public static Plane project(Matrix4fc clipTransform, int screenWidth, int screenHeight) {
        // A zero-size screen has no pixel plane, so it is rejected before any division.
        if (screenWidth <= 0 || screenHeight <= 0) return null;
        float clipW = clipTransform.m33();
        // Rejects a non-positive or non-finite w at the local origin (behind the camera), and a
        // clip z outside [-w, w], which is outside the depth range.
        if (!Float.isFinite(clipW) || clipW <= 1.0E-6f
            || !Float.isFinite(clipTransform.m32())
            || clipTransform.m32() < -clipW || clipTransform.m32() > clipW) return null;

        float invW = 1f / clipW;
        float ndcX = clipTransform.m30() * invW;
        float ndcY = clipTransform.m31() * invW;
        float halfWidth = screenWidth * 0.5f;
        float halfHeight = screenHeight * 0.5f;
        float x = (ndcX + 1f) * halfWidth;
        // GUI Y grows downward, so NDC Y is flipped: NDC 1 maps to pixel 0.
        float y = (1f - ndcY) * halfHeight;
        // Axis columns use the derivative of the perspective divide at the origin, so they hold
        // only near the origin and skew for large local offsets.
        float xx = (clipTransform.m00() - ndcX * clipTransform.m03()) * invW * halfWidth;
        float xy = -(clipTransform.m01() - ndcY * clipTransform.m03()) * invW * halfHeight;
        float yx = (clipTransform.m10() - ndcX * clipTransform.m13()) * invW * halfWidth;
        float yy = -(clipTransform.m11() - ndcY * clipTransform.m13()) * invW * halfHeight;
        // A non-positive determinant means a collapsed or mirrored plane, for example one seen
        // edge-on or from behind; it is rejected like off-screen.
        if (!Float.isFinite(x) || !Float.isFinite(y)
            || !Float.isFinite(xx) || !Float.isFinite(xy)
            || !Float.isFinite(yx) || !Float.isFinite(yy)
            || xx * yy - xy * yx <= 1.0E-12f) return null;
        return new Plane(x, y, xx, xy, yx, yy);
    }

    public record Plane(float x, float y,
                        float xx, float xy,
                        float yx, float yy) {
        /** A GUI matrix that maps local coordinates onto this plane. */
        public Matrix4f guiPose() {
            return new Matrix4f()
                .m00(xx).m01(xy)
                .m10(yx).m11(yy)
                .m30(x).m31(y);
        }

        public boolean intersectsViewport(float projectedWidth, float projectedHeight,
                                          int screenWidth, int screenHeight) {
            // Adds the absolute axis contributions, a generous extent check on both sides of the
            // origin rather than an exact bounding box.
            float visibleWidth = Math.abs(xx) * projectedWidth + Math.abs(yx) * projectedHeight;
            float visibleHeight = Math.abs(xy) * projectedWidth + Math.abs(yy) * projectedHeight;
            return x + visibleWidth >= 0 && x - visibleWidth <= screenWidth
                && y + visibleHeight >= 0 && y - visibleHeight <= screenHeight;
        }
    }
}
