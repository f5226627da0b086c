// Stand-in for Minecraft's view frustum: everything counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /**
     * Culls nothing, unlike Minecraft.
     */
    public boolean isVisible(AABB box) {
        return true;
    }
}
