// Stand-in for Create: Create's mod class: its id, logger and global managers.
package com.simibubi.create;

import com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager;
import com.simibubi.create.content.logistics.stockTicker.StockTickerInteractionHandler;
import com.simibubi.create.content.redstone.link.LinkHandler;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Create {
    public static final String ID = "create";
    public static final Logger LOGGER = LoggerFactory.getLogger("Create");
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
    public static final GlobalLogisticsManager LOGISTICS = new GlobalLogisticsManager();

    // Create's own game-event handlers, joined to the game bus once Create is in use.
    static {
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, LinkHandler::onBlockActivated);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteractSpecific.class,
            StockTickerInteractionHandler::interactWithLogisticsManager);
    }

    public static ResourceLocation asResource(String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }

    /** Enters one of Create's blocks, items or block entity types into the game's registry under its id, once. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // A taken id keeps its first value and the new one is returned unregistered, where
        // Registry.register alone would throw.
        if (!registry.containsKey(id))
            Registry.register(registry, id, value);
        return value;
    }
}
