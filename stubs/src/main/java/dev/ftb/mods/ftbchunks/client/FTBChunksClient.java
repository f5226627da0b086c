// Stand-in for FTB Chunks: the client half, whose HUD pass lays the minimap out around the player; it draws nothing.
package dev.ftb.mods.ftbchunks.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

public class FTBChunksClient {
    /** A 64-pixel minimap in the top left corner at zoom 1, north up. */
    public void renderHud(GuiGraphics graphics, DeltaTracker tickDelta) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        double playerX = player.getX();
        double playerZ = player.getZ();
        float zoom = 1.0F;
        float scale = 1.0F;
        float minimapRotation = 0.0F;
        int size = (int) (64.0F * scale);
        int x = 0;
        int y = 0;
        PoseStack pose = graphics.pose();
        pose.pushPose();
        RenderSystem.defaultBlendFunc();
        pose.popPose();
    }
}
