/*
 * Lets ModuleConfigScreen act as an AFNPanelTextInput.Host by returning its private final
 * moduleToConfigure field, which gives text-input code the module the screen is configuring.
 */
package com.daltedex.mixin.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.client.AFNPanelTextInput;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.gui.ModuleConfigScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ModuleConfigScreen.class, remap = false)
public abstract class PanelModuleTextInputMixin implements AFNPanelTextInput.Host {
	@Shadow
	@Final
	private Module moduleToConfigure;

	@Override
	public Module afnConfiguredModule() {
		return moduleToConfigure;
	}
}
