/*
 * Adds tooltip lines to the hidden channel configurator item on the client. Without Shift held,
 * one dark gray hint names the left Shift key; with Shift held, four gray lines follow for create,
 * configure, copy and remove. The item is matched by its registry id, so tooltips of other items
 * are left unchanged.
 */
package com.daltedex.client;

import com.daltedex.DalteDex;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class HiddenTerminalTooltipEvents {
    private static final ResourceLocation CONFIGURATOR = DalteDex.id("hidden_channel_configurator");

    private HiddenTerminalTooltipEvents() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        // Empty stacks are skipped before the registry lookup, and every other item returns here.
        if (event.getItemStack().isEmpty()
                || !CONFIGURATOR.equals(BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()))) {
            return;
        }
        if (!Screen.hasShiftDown()) {
            event.getToolTip().add(Component.translatable(
                            "tooltip.create_afn.hidden_terminal.hold_shift",
                            Component.translatable("key.keyboard.left.shift")
                                    .withStyle(ChatFormatting.YELLOW))
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // Each suffix forms a key such as tooltip.create_afn.hidden_terminal.create, and the lines
        // are added in this order.
        for (String line : new String[]{"create", "configure", "copy", "remove"}) {
            event.getToolTip().add(Component.translatable("tooltip.create_afn.hidden_terminal." + line)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
