/*
 * Supplies a Create display link with the name given to the logistics network of a stock ticker or
 * stock link. provideText reads the source block entity, takes its linked behaviour only when the
 * block matches this source's kind, and looks up that frequency's name in the server level's named
 * networks. A missing network gives an empty line, and a blank or missing name gives the
 * translated unnamed text.
 */
package com.daltedex.compat.create.display;

import com.daltedex.logistics.NamedLogisticsNetworks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.stockTicker.StockTickerBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A display source on the stock ticker or stock link that shows the name given to its
 * logistics network.
 */
public final class StockNetworkDisplaySource extends DisplaySource {
	private static final String UNNAMED_KEY = "create_afn.display_source.unnamed_network";

	/**
	 * Picks which block entity class is read; any other block gives an empty line.
	 */
	private final Kind kind;

	public enum Kind { TICKER, LINK }

	public StockNetworkDisplaySource(Kind kind) {
		this.kind = kind;
	}

	@Override
	public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
		try {
			Level level = context.level();
			if (level == null) return List.of(Component.empty());
			var blockEntity = level.getBlockEntity(context.getSourcePos());
			LogisticallyLinkedBehaviour behaviour = behaviourOf(blockEntity);
			if (behaviour == null || behaviour.freqId == null) return List.of(Component.empty());
			// Names are only looked up on a server level; elsewhere the unnamed text shows.
			NamedLogisticsNetworks networks = level instanceof ServerLevel server
				? NamedLogisticsNetworks.get(server) : null;
			String name = networks == null ? null : networks.nameFor(behaviour.freqId);
			if (name == null || name.isBlank())
				return List.of(Component.translatable(UNNAMED_KEY));
			return List.of(Component.literal(name));
		} catch (RuntimeException | LinkageError failure) {
			return List.of(Component.empty());
		}
	}

	private LogisticallyLinkedBehaviour behaviourOf(BlockEntity blockEntity) {
		if (kind == Kind.TICKER && blockEntity instanceof StockTickerBlockEntity ticker) return ticker.behaviour;
		if (kind == Kind.LINK && blockEntity instanceof PackagerLinkBlockEntity link) return link.behaviour;
		return null;
	}

	@Override
	public int getPassiveRefreshTicks() {
		// 40 ticks is two seconds at the standard 20 ticks per second, so a renamed network shows
		// within that time.
		return 40;
	}
}
