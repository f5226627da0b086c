/*
 * Keeps an in-memory set of hidden channel ids for each terminal. toggle flips a channel between
 * hidden and shown and keeps at most 16 hidden channels per terminal and 32 terminals.
 */
package com.daltedex.client.map;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PortableMapChannelDisplay {
    /**
     * The map is access-ordered, so each get or computeIfAbsent marks a terminal as recently used,
     * and the eviction loop drops the least recently used terminal first.
     */
    private final Map<UUID, Set<UUID>> hiddenChannels = new LinkedHashMap<>(16, 0.75F, true);

    public boolean visible(UUID terminalId, UUID channelId) {
        Set<UUID> hidden = hiddenChannels.get(terminalId);
        return hidden == null || !hidden.contains(channelId);
    }

    public void toggle(UUID terminalId, UUID channelId) {
        if (terminalId == null || channelId == null) {
            return;
        }
        Set<UUID> hidden = hiddenChannels.computeIfAbsent(terminalId, ignored -> new LinkedHashSet<>());
        // If the remove succeeds, the channel was hidden and is now shown; otherwise it becomes
        // hidden.
        if (!hidden.remove(channelId)) {
            hidden.add(channelId);
        }
        // The set keeps insertion order, so the channel hidden longest ago is shown again first.
        while (hidden.size() > 16) {
            hidden.remove(hidden.iterator().next());
        }
        while (hiddenChannels.size() > 32) {
            hiddenChannels.remove(hiddenChannels.keySet().iterator().next());
        }
    }

    public void show(UUID terminalId, UUID channelId) {
        Set<UUID> hidden = hiddenChannels.get(terminalId);
        if (hidden != null) {
            hidden.remove(channelId);
        }
    }
}
