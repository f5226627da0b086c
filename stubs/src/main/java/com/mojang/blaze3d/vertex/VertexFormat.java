// Stand-in for Minecraft's vertex layout description; only its draw modes are used.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /**
     * Modes carry no data here, unlike Minecraft's, which hold primitive sizes.
     */
    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
