/*
 * Keeps one channel receiver per filtering block position and rewrites a dynamic filter's rules
 * from text received on its frequencies. On each server tick of a filtering behaviour, the
 * receiver is released if the filter is not a dynamic filter with a frequency. Otherwise, every
 * fifth game tick, the code makes sure a live endpoint exists for the current frequencies and
 * reads its reception. A new change version that carries a value is parsed by DynamicFilterRules
 * and written back to the behaviour as an updated filter stack with a status line. The static
 * RECEIVERS map is the shared state, and release closes and drops its entries.
 */
package com.daltedex.dynamicfilter;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReceivedValue;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.logistics.filter.AttributeFilterWhitelistMode;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class DynamicFilterService {
    /**
     * Game ticks between polls; with 5, receptions are read at game times 0, 5, 10 and so on.
     */
    private static final int RECEIVE_INTERVAL = 5;

    /**
     * Keyed by dimension and position, so equal positions in different dimensions get separate
     * receivers.
     */
    private static final Map<Key, Receiver> RECEIVERS = new HashMap<>();

    private DynamicFilterService() {}

    private record Key(ResourceKey<Level> dimension, BlockPos pos) {}

    private static final class Receiver {
        private ChannelEndpoint endpoint;
        private String signature = "";
        /**
         * MIN_VALUE so that the first reception of a new receiver counts as a change.
         */
        private long lastVersion = Long.MIN_VALUE;
        private String lastStatus = "";
    }

    public static void onBehaviourTick(FilteringBehaviour behaviour) {
        Level rawLevel = behaviour.blockEntity.getLevel();
        if (!(rawLevel instanceof ServerLevel level) || level.isClientSide) {
            return;
        }
        BlockPos pos = behaviour.blockEntity.getBlockPos();
        Key key = new Key(level.dimension(), pos);
        ItemStack filter = behaviour.getFilter();
        // Checked on every tick, before the interval test, so a swapped-out filter is released at
        // once rather than at the next poll.
        if (!(filter.getItem() instanceof DynamicFilterItem) || !DynamicFilterData.hasFrequency(filter)) {
            release(key);
            return;
        }
        if (level.getGameTime() % RECEIVE_INTERVAL != 0L) {
            return;
        }
        try {
        Receiver receiver = RECEIVERS.get(key);
        String signature = signature(filter);
        // The endpoint is rebuilt when none exists, when it was closed, or when the frequency
        // signature changed; the old one is closed first so it is not left attached.
        if (receiver == null || receiver.endpoint == null || receiver.endpoint.closed() || !receiver.signature.equals(signature)) {
            if (receiver != null && receiver.endpoint != null) {
                receiver.endpoint.close();
            }
            ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(
                level, pos, DynamicFilterData.frequencies(filter), ChannelMode.RECEIVE, ChannelIdentity.random());
            endpoint.attach();
            // A fresh Receiver also resets lastVersion and lastStatus, so the current reception is
            // applied again after a rebuild.
            receiver = new Receiver();
            receiver.endpoint = endpoint;
            receiver.signature = signature;
            RECEIVERS.put(key, receiver);
        }

        ChannelReception reception = receiver.endpoint.reception();
        // An unchanged version means nothing new. The version is recorded even when the value is
        // empty, so an empty reception is not checked again.
        if (reception.changeVersion() == receiver.lastVersion) {
            return;
        }
        receiver.lastVersion = reception.changeVersion();
        Optional<ChannelReceivedValue> received = reception.value();
        if (received.isEmpty()) {
            return;
        }
        apply(level, behaviour, filter, ChannelValue.asText(received.get().value()), receiver);
        } catch (RuntimeException ignored) {
            release(key);
        }
    }

    /**
     * The filtering block was broken or its chunk unloaded: its receiver is released, and a later
     * tick of a filter there builds a new one.
     */
    public static void onBehaviourRemoved(FilteringBehaviour behaviour) {
        if (behaviour.blockEntity.getLevel() instanceof ServerLevel level) {
            release(new Key(level.dimension(), behaviour.blockEntity.getBlockPos()));
        }
    }

    private static void apply(ServerLevel level, FilteringBehaviour behaviour, ItemStack filter, String text,
        Receiver receiver) {
        // Works on a copy; the behaviour only gets the new stack through setFilter.
        ItemStack updated = filter.copy();
        String status;
        try {
            DynamicFilterRules.Document document = DynamicFilterRules.parse(text, level.registryAccess());
            // Quota documents clear the attributes and the name, item and tag lists, and force
            // WHITELIST_DISJ. For example, 3 quotas with total 10 give "accepted: quota 3 total
            // 10", and a negative total leaves out the total part.
            if (document.isQuota()) {
                updated.set(AllDataComponents.ATTRIBUTE_FILTER_WHITELIST_MODE,
                    AttributeFilterWhitelistMode.WHITELIST_DISJ);
                updated.remove(AllDataComponents.ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES);
                DynamicFilterData.setLists(updated, List.of(), List.of(), List.of());
                DynamicFilterData.setQuotas(updated, document.quotas(), document.totalLimit());
                status = "accepted: quota " + document.quotas().size()
                    + (document.totalLimit() < 0 ? "" : " total " + document.totalLimit());
            } else {
                // A null mode or attribute list keeps the filter's current value instead of
                // clearing it.
                if (document.mode() != null) {
                    updated.set(AllDataComponents.ATTRIBUTE_FILTER_WHITELIST_MODE, document.mode());
                }
                if (document.attributes() != null) {
                    updated.set(AllDataComponents.ATTRIBUTE_FILTER_MATCHED_ATTRIBUTES, document.attributes());
                }
                DynamicFilterData.setLists(updated, document.names(), document.items(), document.tags());
                DynamicFilterData.clearQuotas(updated);
                // For example, 2 attributes, 1 name, 2 items and no tags read "accepted: 2 + 3
                // rules".
                status = "accepted: " + (document.attributes() == null ? 0 : document.attributes().size()) + " + "
                    + (document.names().size() + document.items().size() + document.tags().size()) + " rules";
            }
        } catch (DynamicFilterRules.SyntaxException exception) {
            status = "rejected: " + exception.getMessage();
            // A rejection keeps the old rules and only sets the status on a copy of the original.
            // Repeating the same message is skipped, so an unchanged bad text does not rewrite the
            // filter on every change.
            if (!status.equals(receiver.lastStatus)) {
                receiver.lastStatus = status;
                ItemStack rejected = filter.copy();
                DynamicFilterData.setStatus(rejected, status);
                behaviour.setFilter(rejected);
            }
            return;
        }
        DynamicFilterData.setStatus(updated, status);
        // setFilter runs only when the result differs from the current stack, so an identical
        // document causes no write.
        if (!ItemStack.matches(updated, filter)) {
            receiver.lastStatus = status;
            behaviour.setFilter(updated);
        }
    }

    private static String signature(ItemStack filter) {
        ChannelFrequencyPair pair = DynamicFilterData.frequencies(filter);
        // Combines the frequency description with the pair's hash; a change in either forces a new
        // endpoint.
        return DynamicFilterData.frequencyDescription(filter) + "|" + pair.hashCode();
    }

    private static void release(Key key) {
        Receiver receiver = RECEIVERS.remove(key);
        if (receiver != null && receiver.endpoint != null) {
            receiver.endpoint.close();
        }
    }
}
