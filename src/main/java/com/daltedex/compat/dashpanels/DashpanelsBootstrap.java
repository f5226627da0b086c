/*
 * Loads the Dashpanels adapter by reflection only when that mod is loaded, so its classes are not
 * touched otherwise.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.DalteDex;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

public final class DashpanelsBootstrap {
	private DashpanelsBootstrap() {}

	public static void register(IEventBus bus) {
		if (!ModList.get().isLoaded("dashpanels")) return;
		try {
			Class.forName("com.daltedex.compat.dashpanels.DashpanelsCompat")
				.getMethod("register", IEventBus.class).invoke(null, bus);
		} catch (ClassNotFoundException notBuilt) {
			DalteDex.LOGGER.info("[AFN] Optional Dashpanels integration skipped (adapter not built)");
		} catch (ReflectiveOperationException | LinkageError unavailable) {
			DalteDex.LOGGER.error("[AFN] Dashpanels integration could not initialize", unavailable);
			throw new IllegalStateException("AFN Dashpanels integration could not initialize", unavailable);
		}
	}
}
