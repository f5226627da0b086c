/*
 * Adds the portable map terminal's controls help to its tooltip on the client. While Shift is up,
 * the tooltip gets only a dark-gray hint that names the localized Shift key. While Shift is down,
 * it gets a gold title and then gray help lines in the order of HELP_LINES. The "long_signal"
 * entry has no translation key of its own; it is replaced by whatever lines LongSignalTooltip
 * builds for the hovered stack.
 */
package com.daltedex.client;

import com.daltedex.AFNItems;
import com.daltedex.client.screen.LongSignalTooltip;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Adds Shift-activated controls help to the portable map terminal tooltip. */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNPortableTerminalTooltipEvents {
    /**
     * Order here is display order; each entry except "long_signal" becomes the key
     * "tooltip.create_afn.portable_terminal.help." plus the entry.
     */
    private static final List<String> HELP_LINES = List.of(
            "config", "map", "target", "channels",
            "map_controls", "map_tools", "inventory", "long_signal");

    private AFNPortableTerminalTooltipEvents() {}

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // Other items, and empty or null stacks, get no help lines, so this handler adds nothing
        // to any other tooltip.
        if (stack == null || stack.isEmpty() || stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) return;
        List<Component> tooltip = event.getToolTip();
        if (!Screen.hasShiftDown()) {
            Component shift = Component.translatable("key.keyboard.left.shift")
                    .withStyle(ChatFormatting.YELLOW);
            tooltip.add(Component.translatable(
                            "tooltip.create_afn.portable_terminal.hold_shift", shift)
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.add(Component.translatable("tooltip.create_afn.portable_terminal.help.title")
                .withStyle(ChatFormatting.GOLD));
        for (String line : HELP_LINES) {
            if (line.equals("long_signal")) {
                for (Component component : LongSignalTooltip.lines(stack)) {
                    // copy() gives a mutable component to restyle, so the components that were
                    // returned are not changed themselves.
                    tooltip.add(component.copy().withStyle(ChatFormatting.GRAY));
                }
            } else tooltip.add(Component.translatable(
                            "tooltip.create_afn.portable_terminal.help." + line)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
