/*
 * Exposes a list row's module entry and its edit button to the board hooks.
 */
package com.daltedex.compat.dashpanels.client;

import com.simibubi.create.foundation.gui.widget.IconButton;

import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;

public interface PanelLinkRowAccess {
    ModuleLinkEntries.ModuleEntry afnEntry();
    IconButton afnEditButton();
}
