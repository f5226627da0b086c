/*
 * While Shift is held, adds gray frequency lines to the tooltips of ticket items and card holders
 * whose stack decodes to TicketData. A legacy ticket shows its single frequency as slot 1. Other
 * tickets get one line for each present first or second entry, numbered 1 and 2.
 */
package com.daltedex.client;

import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketData;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class TicketTooltip {
	private TicketTooltip() {}

	@SubscribeEvent
	public static void addFrequency(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		Item item = stack.getItem();
		// Checking Shift first skips decoding the ticket data for every ordinary tooltip.
		if (!Screen.hasShiftDown()
			|| !(item instanceof TicketItem || item instanceof TicketCardHolderItem))
			return;
		TicketData.fromStack(stack)
			.ifPresent(ticket -> appendFrequencies(ticket, event.getToolTip()::add));
	}

	private static void appendFrequencies(TicketData ticket, Consumer<Component> tooltip) {
		if (ticket.legacy()) {
			add(tooltip, 1, ticket.frequency());
			return;
		}
		if (ticket.first() != null)
			add(tooltip, 1, ticket.first().settings().frequency());
		if (ticket.second() != null)
			add(tooltip, 2, ticket.second().settings().frequency());
	}

	/**
	 * The translation key receives the slot number and the frequency string as its two arguments.
	 */
	private static void add(Consumer<Component> tooltip, int slot, String path) {
		tooltip.accept(Component.translatable("tooltip.create_afn.ticket.frequency", slot, path)
			.withStyle(ChatFormatting.GRAY));
	}
}
