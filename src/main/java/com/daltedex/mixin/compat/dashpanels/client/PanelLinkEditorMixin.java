/*
 * Before the panel-link entry editor starts editing a module entry, this hook passes the owning
 * PanelLinkScreen and that entry to PanelLinkBoardGui.select, so board selection is set up first.
 */
package com.daltedex.mixin.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.client.PanelLinkBoardGui;

import java.util.function.Consumer;

import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;
import moth.boxxed.panels.compat.create.panel_link.screen.EntryEditorScreen;
import moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntryEditorScreen.class, remap = false)
public abstract class PanelLinkEditorMixin {
	/**
	 * Shadow of the target screen's final parent field, so the hook can pass along the
	 * PanelLinkScreen that opened this editor.
	 */
	@Shadow
	@Final
	private PanelLinkScreen parent;

	/**
	 * A HEAD injection runs before any of startModification's own code; the save callback is
	 * received but never used here.
	 */
	@Inject(method = "startModification", at = @At("HEAD"))
	private void create_afn$selectBoards(ModuleLinkEntries.ModuleEntry entry, Consumer<ModuleLinkEntries.ModuleEntry> save, CallbackInfoReturnable<?> cir) {
		PanelLinkBoardGui.select(parent, entry);
	}
}
