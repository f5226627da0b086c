/*
 * Lets the board-access code treat the panel link menu's two ghost slots as one editable board
 * group. Each host method first maps the clicked menu slot to a ghost offset, and clicks outside
 * those slots yield null, an empty list or false.
 */
package com.daltedex.mixin.compat.dashpanels;

import com.daltedex.compat.dashpanels.PanelLinkBoardAccess;
import com.daltedex.network.MenuBoardAccess;
import com.daltedex.network.MenuBoardHost;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import java.util.List;

import moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkMenu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = PanelLinkMenu.class, remap = false)
public abstract class PanelLinkMenuMixin implements MenuBoardHost {
	@Unique
	private int create_afn$ghostSlot(final int slot) {
		final var menu = (PanelLinkMenu) (Object) this;
		for (int offset = 0; offset < 2; offset++)
			if (MenuBoardAccess.menuSlotForGhost((GhostItemMenu) menu, offset) == slot)
				return offset;
		return -1;
	}

	@Override
	public BoardGroup afnBoardGroup(final int clickedSlot) {
		final int offset = create_afn$ghostSlot(clickedSlot);
		return offset < 0 ? null : new BoardGroup(0, 2);
	}

	@Override
	public List<ItemStack> afnBoardGroupStacks(final int clickedSlot) {
		final var menu = (PanelLinkMenu) (Object) this;
		// The stacks are returned in ghost order, slot 0 then slot 1, matching the group.
		return afnBoardGroup(clickedSlot) == null
				? List.of()
				: List.of(menu.ghostInventory.getStackInSlot(0), menu.ghostInventory.getStackInSlot(1));
	}

	@Override
	public boolean afnCanEditBoard(final int clickedSlot, final Player player) {
		// Editing also requires that the player's open container is this very menu, so a player
		// cannot edit through a menu they no longer have open.
		return afnBoardGroup(clickedSlot) != null
				&& !player.isSpectator()
				&& PanelLinkBoardAccess.canEdit((PanelLinkMenu) (Object) this)
				&& player.containerMenu == (Object) this;
	}

	@Override
	public boolean afnSetBoard(final int clickedSlot, final ItemStack stack, final Player player) {
		// Once this check passes, the clicked slot is one of the two ghost slots, so the offset
		// used below is 0 or 1 and never -1. The stack is copied so the caller keeps ownership of
		// its own instance.
		if (!afnCanEditBoard(clickedSlot, player)) return false;
		((PanelLinkMenu) (Object) this).ghostInventory
				.setStackInSlot(create_afn$ghostSlot(clickedSlot), stack.copy());
		return true;
	}
}
