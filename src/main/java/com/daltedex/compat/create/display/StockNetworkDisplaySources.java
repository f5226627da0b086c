package com.daltedex.compat.create.display;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the stock network display sources and binds them to the stock ticker and
 * stock link block entities.
 */
public final class StockNetworkDisplaySources {
	private static final DeferredRegister<DisplaySource> SOURCES =
		DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");

	private static final DeferredHolder<DisplaySource, StockNetworkDisplaySource> STOCK_TICKER =
		SOURCES.register("stock_ticker_network",
			() -> new StockNetworkDisplaySource(StockNetworkDisplaySource.Kind.TICKER));

	private static final DeferredHolder<DisplaySource, StockNetworkDisplaySource> STOCK_LINK =
		SOURCES.register("stock_link_network",
			() -> new StockNetworkDisplaySource(StockNetworkDisplaySource.Kind.LINK));

	private static boolean registered;
	private static boolean attached;

	private StockNetworkDisplaySources() {
	}

	/** Registers the display sources on the mod bus, once. */
	public static void register(IEventBus modBus) {
		// The flag stops a second call from registering the deferred register on the bus twice.
		if (registered) return;
		SOURCES.register(modBus);
		registered = true;
	}

	/** Binds the display sources to their block entity types, once. */
	public static void attachToBlocks() {
		// Must run after registries are populated, since both holders are resolved with get; the
		// flag keeps the bindings from being added twice.
		if (attached) return;
		// The raw cast lets Create's block entity type be used as the map key.
		DisplaySource.BY_BLOCK_ENTITY.add((BlockEntityType) AllBlockEntityTypes.STOCK_TICKER.get(), STOCK_TICKER.get());
		DisplaySource.BY_BLOCK_ENTITY.add((BlockEntityType) AllBlockEntityTypes.PACKAGER_LINK.get(), STOCK_LINK.get());
		attached = true;
	}
}
