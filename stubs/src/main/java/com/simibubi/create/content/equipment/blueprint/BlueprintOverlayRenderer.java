// Stand-in for Create: the blueprint/shopping list overlay (drawing does nothing).
package com.simibubi.create.content.equipment.blueprint;

import java.util.ArrayList;
import java.util.List;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public class BlueprintOverlayRenderer {
    static List<Pair<ItemStack, Boolean>> ingredients = new ArrayList<>();

    /**
     * This stub draws nothing, whereas Create draws the stack and its count.
     */
    public static void drawItemStack(GuiGraphics graphics, Minecraft mc, int x, int y, ItemStack itemStack, String count) {
    }
}
