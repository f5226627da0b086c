package com.daltedex.item;

import com.daltedex.menu.TicketStorageMenu;
import com.daltedex.ticket.TicketStorageTransfer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Base item for ticket storage carriers; using it opens the storage menu. */
public class TicketStorageItem extends Item {
	/** Keybind that opens the wallet. */
	public static final String OPEN_WALLET_KEY = "key.create_afn.open_belt_wallet";

	public TicketStorageItem(Properties properties) {
		super(properties);
	}

	/** Shows the keybind that opens the wallet. */
	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable("tooltip.create_afn.ticket_wallet.open",
				Component.keybind(OPEN_WALLET_KEY)).withStyle(ChatFormatting.GRAY));
	}

	/** Right-clicking this item with ticket paper deposits the paper. */
	@Override public boolean overrideOtherStackedOnMe(ItemStack storage, ItemStack paper, Slot slot,
			ClickAction action, Player player, SlotAccess cursor) {
		// Only right-click onto a pickable slot applies, and only outside spectator mode.
		if (action != ClickAction.SECONDARY || player.isSpectator() || !slot.mayPickup(player)) return false;
		if (paper.getItem() instanceof TicketItem) {
			// Deposit shrinks the cursor stack itself; an emptied stack is replaced with the EMPTY
			// constant.
			if (TicketStorageTransfer.deposit(storage, paper, -1, "", null, -1).success()) {
				if (paper.isEmpty()) cursor.set(ItemStack.EMPTY);
				slot.setChanged();
			}
			// Paper always consumes the click, even when the deposit fails, so the normal swap
			// does not happen.
			return true;
		}
		return false;
	}

	/** Opens the storage menu for the item in this hand. */
	@Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		// The menu is opened only on the server; the client just reports success.
		if (player instanceof ServerPlayer server && !player.isSpectator()) {
			// Off-hand is inventory slot 40; otherwise the selected hotbar slot.
			int slot = hand == InteractionHand.OFF_HAND ? 40 : server.getInventory().selected;
			TicketStorageMenu.openInventory(server, slot);
		}
		return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
	}
}
