// Stand-in for Minecraft's sign renderer: computes the darkened text colour of a sign.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.util.FastColor;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.SignText;

public class SignRenderer {
    public static int getDarkColor(SignText text) {
        int color = text.getColor().getTextColor();
        if (color == DyeColor.BLACK.getTextColor() && text.hasGlowingText()) {
            return -988212;
        }
        int r = (int) (FastColor.ARGB32.red(color) * 0.4);
        int g = (int) (FastColor.ARGB32.green(color) * 0.4);
        int b = (int) (FastColor.ARGB32.blue(color) * 0.4);
        return FastColor.ARGB32.color(0, r, g, b);
    }
}
