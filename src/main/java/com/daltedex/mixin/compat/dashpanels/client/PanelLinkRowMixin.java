/*
 * An accessor interface mixed into PanelLinkScreen's nested ModuleEntryWidget class. It exposes
 * the private entry and edit fields through PanelLinkRowAccess, so other code can read a row's
 * module entry and edit button.
 */
package com.daltedex.mixin.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.client.PanelLinkRowAccess;
import com.simibubi.create.foundation.gui.widget.IconButton;

import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkScreen$ModuleEntryWidget", remap = false)
public interface PanelLinkRowMixin extends PanelLinkRowAccess {
	/**
	 * Mixin generates the body that returns the widget's entry field.
	 */
	@Override
	@Accessor("entry")
	ModuleLinkEntries.ModuleEntry afnEntry();

	@Override
	@Accessor("edit")
	IconButton afnEditButton();
}
