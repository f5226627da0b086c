/*
 * Draws quads and triangles clipped to a rectangle on a screen, passing every other primitive mode
 * straight to the wrapped buffer source. Each vertex's position is mapped back through the inverse
 * of the screen pose into screen-local x and y. Vertices are held per render type until a full
 * primitive has arrived. That primitive is then dropped if wholly outside, written unchanged if
 * wholly inside, or cut against the four edges with the cut polygon written as a triangle fan. A
 * primitive is processed when the next vertex of the same type starts, when any buffer is
 * requested, or on close().
 */
package com.daltedex.client.render;

import com.daltedex.bridge.BigBridgeScreenLayout;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class BridgeScreenClip implements MultiBufferSource, AutoCloseable {

    private final MultiBufferSource target;
    private final Matrix4f inverse;
    private final float left;
    private final float right;
    private final float bottom;
    private final float top;
    /**
     * One clipping consumer per render type, created on first request and reused for the life of
     * this object; insertion order fixes the order flush() processes them in.
     */
    private final Map<RenderType, ClippedConsumer> consumers = new LinkedHashMap<>();

    BridgeScreenClip(
        MultiBufferSource target,
        Matrix4f screenPose,
        BigBridgeScreenLayout.Rect area
    ) {
        this.target = target;
        // The constructor copies the pose before inverting it, because invert() works in place and
        // the caller's matrix must stay unchanged.
        inverse = new Matrix4f(screenPose).invert();
        // The bounds come from opposite edges: left is the local x of the area's right edge and
        // right is that of its left edge. distance() keeps points where left <= localX <= right.
        left = BigBridgeScreenLayout.localX(area.right());
        right = BigBridgeScreenLayout.localX(area.left());
        bottom = BigBridgeScreenLayout.localY(area.bottom());
        top = BigBridgeScreenLayout.localY(area.top());
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // A complete primitive waiting in any consumer is written to the target before another
        // buffer is handed out, so it is never left behind a later request.
        flush();
        // Only QUADS and TRIANGLES are clipped; other modes, such as lines, go to the target
        // unclipped.
        if (
            type.mode() != VertexFormat.Mode.QUADS
                && type.mode() != VertexFormat.Mode.TRIANGLES
        )
            return target.getBuffer(type);
        return consumers.computeIfAbsent(type, key -> new ClippedConsumer(key));
    }

    private void flush() {
        for (ClippedConsumer consumer : consumers.values())
            consumer.flushComplete();
    }

    @Override
    public void close() {
        flush();
    }

    private final class ClippedConsumer implements VertexConsumer {

        private final RenderType type;
        private final int primitiveSize;
        /**
         * input holds one primitive of at most four vertices; the two scratch arrays alternate as
         * source and output while clipping. A convex quad gains at most one vertex per edge, so it
         * ends with at most 8 of their 12 slots.
         */
        private final Vertex[] input = vertices(4);
        private final Vertex[] scratchA = vertices(12);
        private final Vertex[] scratchB = vertices(12);
        /**
         * Number of vertices of the current primitive in input; flushComplete() resets it to zero
         * once it reaches primitiveSize.
         */
        private int count;

        private ClippedConsumer(RenderType type) {
            this.type = type;
            primitiveSize = type.mode() == VertexFormat.Mode.QUADS ? 4 : 3;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The previous primitive is processed only now, not when its last vertex was added,
            // because setters for that last vertex arrive after addVertex returns.
            flushComplete();
            Vertex vertex = input[count++];
            vertex.reset(x, y, z);
            // Row 0 of the inverse applied to (x, y, z, 1) gives the local x, and row 1 below
            // gives the local y; local z is not needed for the edge tests.
            vertex.localX =
                inverse.m00() * x + inverse.m10() * y + inverse.m20() * z
                    + inverse.m30();
            vertex.localY =
                inverse.m01() * x + inverse.m11() * y + inverse.m21() * z
                    + inverse.m31();
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Every setter writes to the most recently added vertex, input[count - 1].
            Vertex v = input[count - 1];
            v.r = r;
            v.g = g;
            v.b = b;
            v.a = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            Vertex vertex = input[count - 1];
            vertex.u = u;
            vertex.v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            Vertex vertex = input[count - 1];
            vertex.overlayU = u;
            vertex.overlayV = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            Vertex vertex = input[count - 1];
            vertex.lightU = u;
            vertex.lightV = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            Vertex v = input[count - 1];
            v.nx = x;
            v.ny = y;
            v.nz = z;
            return this;
        }

        private void flushComplete() {
            // Does nothing until a whole primitive is buffered, so flush() and close() leave a
            // half-built primitive where it is.
            if (count != primitiveSize)
                return;
            count = 0;

            boolean inside = true;
            // Quick reject: if all vertices are outside the same edge, nothing can be visible and
            // the primitive is dropped. The same pass records whether every vertex is inside every
            // edge.
            for (int plane = 0; plane < 4; plane++) {
                boolean anyInside = false;
                for (int i = 0; i < primitiveSize; i++) {
                    boolean pointInside = distance(input[i], plane) >= 0f;
                    anyInside |= pointInside;
                    inside &= pointInside;
                }
                if (!anyInside)
                    return;
            }
            if (inside) {
                emit(input, primitiveSize);
                return;
            }

            // Clips against one edge at a time, each pass reading the previous pass's polygon. A
            // vertex on the inside of the edge is kept, and a new vertex is added where an edge of
            // the polygon crosses it.
            Vertex[] source = input;
            Vertex[] output = scratchA;
            int size = primitiveSize;
            for (int plane = 0; plane < 4; plane++) {
                int written = 0;
                Vertex previous = source[size - 1];
                float previousDistance = distance(previous, plane);
                for (int i = 0; i < size; i++) {
                    Vertex current = source[i];
                    float currentDistance = distance(current, plane);
                    // The crossing point lies at fraction prev / (prev - curr) from previous to
                    // current. With distances 2 and -1 that is 2 / 3, where the interpolated
                    // distance is 2 + (-3) * 2/3 = 0.
                    if ((previousDistance >= 0f) != (currentDistance >= 0f))
                        output[written++].interpolate(
                            previous,
                            current,
                            previousDistance / (previousDistance
                                - currentDistance)
                        );
                    // Interpolating a vertex with itself at fraction 0 copies all of its fields
                    // into the output slot.
                    if (currentDistance >= 0f)
                        output[written++].interpolate(current, current, 0f);
                    previous = current;
                    previousDistance = currentDistance;
                }
                // Fewer than three vertices enclose no area, so the primitive is dropped.
                if (written < 3)
                    return;
                source = output;
                // After the first pass, source and output swap between the two scratch arrays so
                // no pass writes over the polygon it is reading.
                output = output == scratchA ? scratchB : scratchA;
                size = written;
            }
            emit(source, size);
        }

        /**
         * Signed distance to edge 0 to 3 (left, right, bottom, top), zero or positive inside; e.g.
         * localX 3 with left 1 gives 2.
         */
        private float distance(Vertex vertex, int plane) {
            return switch (plane) {
                case 0 -> vertex.localX - left;
                case 1 -> right - vertex.localX;
                case 2 -> vertex.localY - bottom;
                default -> top - vertex.localY;
            };
        }

        private void emit(Vertex[] polygon, int size) {
            var output = target.getBuffer(type);
            // A polygon with the mode's own vertex count is written as is; otherwise it is fanned,
            // so a clipped triangle that came out as a four-sided polygon becomes two triangles.
            if (size == primitiveSize) {
                for (int i = 0; i < size; i++)
                    polygon[i].emit(output);
                return;
            }
            // Fan-triangulate the clipped polygon; quad modes repeat the last
            // vertex to form a degenerate quad per triangle.
            for (int i = 1; i < size - 1; i++) {
                // Fan around vertex 0: five vertices give triangles (0,1,2), (0,2,3) and (0,3,4),
                // each followed by a repeat of its last vertex in quad mode.
                polygon[0].emit(output);
                polygon[i].emit(output);
                polygon[i + 1].emit(output);
                if (primitiveSize == 4)
                    polygon[i + 1].emit(output);
            }
        }
    }

    private static Vertex[] vertices(int count) {
        Vertex[] result = new Vertex[count];
        for (int i = 0; i < count; i++)
            result[i] = new Vertex();
        return result;
    }

    private static final class Vertex {

        private float x, y, z, localX, localY;
        private float r, g, b, a, u, v, overlayU, overlayV, lightU, lightV;
        private float nx, ny, nz;

        private void reset(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
            // Defaults of opaque white, zero UV, overlay and light, and normal (0, 0, -1) mean a
            // vertex whose setters are never called still writes defined values.
            r = g = b = a = 255f;
            u = v = overlayU = overlayV = lightU = lightV = nx = ny = 0f;
            nz = -1f;
        }

        /**
         * Blends every attribute, the integer overlay and light ones included, as floats so cut
         * vertices get in-between values.
         */
        private void interpolate(Vertex from, Vertex to, float fraction) {
            x = mix(from.x, to.x, fraction);
            y = mix(from.y, to.y, fraction);
            z = mix(from.z, to.z, fraction);
            localX = mix(from.localX, to.localX, fraction);
            localY = mix(from.localY, to.localY, fraction);
            r = mix(from.r, to.r, fraction);
            g = mix(from.g, to.g, fraction);
            b = mix(from.b, to.b, fraction);
            a = mix(from.a, to.a, fraction);
            u = mix(from.u, to.u, fraction);
            v = mix(from.v, to.v, fraction);
            overlayU = mix(from.overlayU, to.overlayU, fraction);
            overlayV = mix(from.overlayV, to.overlayV, fraction);
            lightU = mix(from.lightU, to.lightU, fraction);
            lightV = mix(from.lightV, to.lightV, fraction);
            nx = mix(from.nx, to.nx, fraction);
            ny = mix(from.ny, to.ny, fraction);
            nz = mix(from.nz, to.nz, fraction);
        }

        /**
         * Integer attributes are rounded on output, so mixing colour 255 and 0 at 0.5 gives 127.5,
         * written as 128.
         */
        private void emit(VertexConsumer output) {
            output
                .addVertex(x, y, z)
                .setColor(
                    Math.round(r),
                    Math.round(g),
                    Math.round(b),
                    Math.round(a)
                )
                .setUv(u, v)
                .setUv1(Math.round(overlayU), Math.round(overlayV))
                .setUv2(Math.round(lightU), Math.round(lightV))
                .setNormal(nx, ny, nz);
        }
    }

    /**
     * Linear blend: fraction 0 returns from and 1 returns to.
     */
    private static float mix(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }
}
