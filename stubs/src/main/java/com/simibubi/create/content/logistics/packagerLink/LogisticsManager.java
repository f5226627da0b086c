// Stand-in for Create: stock summaries of a logistics network and the routing of orders to its packagers, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

public class LogisticsManager {
    private static final Random r = new Random();

    public static final Cache<UUID, InventorySummary> SUMMARIES =
        CacheBuilder.newBuilder().expireAfterWrite(java.time.Duration.ofSeconds(1)).build();
    public static final Cache<UUID, InventorySummary> ACCURATE_SUMMARIES =
        CacheBuilder.newBuilder().expireAfterWrite(java.time.Duration.ofMillis(250)).build();

    public static InventorySummary getSummaryOfNetwork(UUID freqId, boolean accurate) {
        Cache<UUID, InventorySummary> cache = accurate ? ACCURATE_SUMMARIES : SUMMARIES;
        InventorySummary cached = cache.getIfPresent(freqId);
        if (cached != null)
            return cached;
        InventorySummary summaryOfLinks = new InventorySummary();
        for (LogisticallyLinkedBehaviour link : LogisticallyLinkedBehaviour.getAllPresent(freqId, false)) {
            InventorySummary summary = link.getSummary(null);
            if (summary != InventorySummary.EMPTY)
                summaryOfLinks.contributingLinks++;
            summaryOfLinks.add(summary);
        }
        cache.put(freqId, summaryOfLinks);
        return summaryOfLinks;
    }

    public static int getStockOf(UUID freqId, net.minecraft.world.item.ItemStack stack, IdentifiedInventory ignoredHandler) {
        int sum = 0;
        for (LogisticallyLinkedBehaviour link : LogisticallyLinkedBehaviour.getAllPresent(freqId, false))
            sum += link.getSummary(ignoredHandler).getCountOf(stack);
        return sum;
    }

    public static boolean broadcastPackageRequest(UUID freqId, LogisticallyLinkedBehaviour.RequestType type,
        PackageOrderWithCrafts order, IdentifiedInventory ignoredHandler, String address) {
        if (order.isEmpty())
            return false;
        Multimap<PackagerBlockEntity, PackagingRequest> requests =
            findPackagersForRequest(freqId, order, ignoredHandler, address);
        for (PackagerBlockEntity packager : requests.keySet())
            if (packager.isTooBusyFor(type))
                return false;
        performPackageRequests(requests);
        return true;
    }

    /**
     * Splits the order over the network's packagers: each link in priority order takes what its
     * packager's inventory holds, until every stack of the order is covered.
     */
    public static Multimap<PackagerBlockEntity, PackagingRequest> findPackagersForRequest(UUID freqId,
        PackageOrderWithCrafts order, IdentifiedInventory ignoredHandler, String address) {
        List<BigItemStack> stacks = new ArrayList<>();
        for (BigItemStack stack : order.stacks())
            if (!stack.stack.isEmpty() && stack.count > 0)
                stacks.add(stack);

        Multimap<PackagerBlockEntity, PackagingRequest> requests = ArrayListMultimap.create();
        Collection<LogisticallyLinkedBehaviour> availableLinks = LogisticallyLinkedBehaviour.getAllPresent(freqId, true);
        List<LogisticallyLinkedBehaviour> usedLinks = new ArrayList<>();
        int orderId = r.nextInt();

        for (BigItemStack entry : stacks) {
            int remainingCount = entry.count;
            for (LogisticallyLinkedBehaviour link : availableLinks) {
                if (remainingCount <= 0)
                    break;
                if (!(link.blockEntity instanceof PackagerLinkBlockEntity plbe))
                    continue;
                PackagerBlockEntity packager = plbe.getPackager();
                if (packager == null)
                    continue;
                int available = link.getSummary(ignoredHandler).getCountOf(entry.stack);
                if (available <= 0)
                    continue;
                int toTake = Math.min(remainingCount, available);
                remainingCount -= toTake;
                if (!usedLinks.contains(link))
                    usedLinks.add(link);
                requests.put(packager, PackagingRequest.create(entry.stack, toTake, address,
                    usedLinks.indexOf(link), false, 0, orderId, order));
            }
        }

        PackagingRequest last = null;
        for (PackagingRequest request : requests.values())
            last = request;
        if (last != null)
            last.setFinalLink(true);
        return requests;
    }

    public static void performPackageRequests(Multimap<PackagerBlockEntity, PackagingRequest> requests) {
        for (var entry : requests.asMap().entrySet()) {
            List<PackagingRequest> queued = new ArrayList<>(entry.getValue());
            entry.getKey().flashLink();
            entry.getKey().attemptToSend(queued);
            entry.getKey().triggerStockCheck();
            entry.getKey().notifyUpdate();
        }
        SUMMARIES.invalidateAll();
        ACCURATE_SUMMARIES.invalidateAll();
    }
}
