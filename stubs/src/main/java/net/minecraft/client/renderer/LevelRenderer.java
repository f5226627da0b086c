// Stand-in for Minecraft's world renderer: light lookup without a lighting engine gives full brightness.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public void close() {
    }
}
