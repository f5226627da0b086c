/*
 * Makes PanelLinkScreen both a board-GUI host and a container board draft host. The head of render
 * records the scroll value for that frame. afnHoveredBoard later passes a mouse position, with
 * that recorded scroll and the row count, to PanelLinkBoardLayout.hit to find a row widget and a
 * ghost slot. Both tooltip paths are silenced: renderTooltip is overridden empty, and the explicit
 * item tooltip call in render is wrapped without calling through. afnBoardSaveSubmitted writes a
 * submitted board into the matching ghost inventory slot while the entry editor is open.
 */
package com.daltedex.mixin.compat.dashpanels.client;

import com.daltedex.client.ContainerBoardDraftHost;
import com.daltedex.compat.dashpanels.client.PanelLinkBoardGui;
import com.daltedex.compat.dashpanels.client.PanelLinkBoardLayout;
import com.daltedex.compat.dashpanels.client.PanelLinkRowAccess;
import com.daltedex.network.MenuBoardAccess;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import java.util.List;

import moth.boxxed.panels.compat.create.panel_link.screen.EntryEditorScreen;
import moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkMenu;
import moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkScreen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PanelLinkScreen.class, remap = false)
public abstract class PanelLinkScreenMixin extends AbstractSimiContainerScreen<PanelLinkMenu> implements PanelLinkBoardGui.Host, ContainerBoardDraftHost {
	@Shadow
	public EntryEditorScreen editorScreen;
	@Shadow
	private List<?> entryWidgets;
	@Shadow
	private float scrollLerp;
	/**
	 * Scroll offset as it stood when the latest frame began drawing, so hover hit tests use the
	 * same offset as the rows on screen.
	 */
	@Unique
	private float create_afn$drawnScroll;

	protected PanelLinkScreenMixin(PanelLinkMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
	}

	@Inject(method = "render", at = @At("HEAD"))
	private void create_afn$rememberScroll(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		this.create_afn$drawnScroll = this.scrollLerp;
	}

	/**
	 * Empty override, so the screen draws no default hover tooltip.
	 */
	@Override
	protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
	}

	/**
	 * Drops the GuiGraphics.renderTooltip(font, stack, x, y) call in render, because original is
	 * never invoked; require = 0 lets the mixin apply even if render has no such call.
	 */
	@WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;renderTooltip(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;II)V"), require = 0)
	private void create_afn$deferExplicitTooltip(GuiGraphics graphics, Font font, ItemStack stack, int mouseX, int mouseY,
												 Operation<Void> original) {
	}

	/**
	 * Returns null while the editor overlay is active, before the widget list exists, when the
	 * position hits no row, or when the row widget lacks PanelLinkRowAccess. Ghost slot 0 pairs
	 * with the entry's first item stack and any other slot with its second; for example, a hit on
	 * row 2, slot 1 yields row 2's widget with secondItemStack.
	 */
	@Override
	public PanelLinkBoardGui.Hovered afnHoveredBoard(double mouseX, double mouseY) {
		if (editorScreen.active || entryWidgets == null) {
			return null;
		}

		PanelLinkBoardLayout.Hit hit = PanelLinkBoardLayout.hit(
				mouseX, mouseY,
				leftPos, topPos,
				create_afn$drawnScroll, entryWidgets.size());

		if (hit == null || !(entryWidgets.get(hit.row()) instanceof PanelLinkRowAccess row))
			return null;

		return new PanelLinkBoardGui.Hovered(row, hit.ghostSlot(), hit.ghostSlot() == 0 ? row.afnEntry().firstItemStack() : row.afnEntry().secondItemStack());
	}

	/**
	 * Acts only while the editor is open. Each of ghost slots 0 and 1 is mapped through
	 * MenuBoardAccess.menuSlotForGhost. The board is copied into the first slot whose menu slot
	 * equals ghostMenuSlot, and if none match nothing changes. The copy keeps the caller's stack
	 * apart from the ghost inventory.
	 */
	@Override
	public void afnBoardSaveSubmitted(int ghostMenuSlot, ItemStack board) {
		if (!editorScreen.active)
			return;

		for (int ghostSlot = 0; ghostSlot < 2; ghostSlot++) {
			if (MenuBoardAccess.menuSlotForGhost((GhostItemMenu) menu, ghostSlot) == ghostMenuSlot) {
				menu.ghostInventory.setStackInSlot(ghostSlot, board.copy());
				return;
			}
		}
	}
}
