/*
 * Holds two partial models for a conductor's headwear. A blaze gets the visor model, and any other
 * living entity gets the cap model.
 */
package com.daltedex.trading.ui.client;

import com.daltedex.DalteDex;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;

public final class TradeConductorVisuals {
	public static final PartialModel HAT = PartialModel.of(DalteDex.id("entity/trader_cap"));
	public static final PartialModel VISOR = PartialModel.of(DalteDex.id("entity/trader_visor"));

	public static PartialModel hatFor(LivingEntity conductor) {
		return conductor instanceof Blaze ? VISOR : HAT;
	}

	private TradeConductorVisuals() {}
}
