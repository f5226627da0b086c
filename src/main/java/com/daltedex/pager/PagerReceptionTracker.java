/*
 * Filters channel receptions so each new value from another device is reported once. Receptions
 * whose change version is unchanged are skipped, power loss forgets every source, and the last
 * revision is kept per origin device and channel.
 */
package com.daltedex.pager;

import com.daltedex.api.channel.ChannelReceivedValue;
import com.daltedex.api.channel.ChannelReception;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class PagerReceptionTracker {
    private static final int MAX_SOURCES = 128;

    private final Map<Source, Long> received = new LinkedHashMap<>();
    /**
     * -1 means no reception seen yet; reset restores it so the next reception is processed.
     */
    private long receptionVersion = -1;

    boolean accept(ChannelReception reception, UUID ownDevice) {
        if (reception.changeVersion() == this.receptionVersion) return false;
        this.receptionVersion = reception.changeVersion();
        if (!reception.powered()) {
            this.received.clear();
            return false;
        }

        ChannelReceivedValue received = reception.value().orElse(null);
        if (received == null || ownDevice.equals(received.originDeviceId())) return false;
        Source source = new Source(received.originDeviceId(), received.originChannelId());
        Long previous = this.received.get(source);
        // Only a strictly higher revision counts, so repeats and older values return false.
        if (previous != null && previous >= received.revision()) return false;

        this.received.put(source, received.revision());
        // Evict the oldest sources once the limit is exceeded.
        while (this.received.size() > MAX_SOURCES) this.received.remove(this.received.keySet().iterator().next());
        return true;
    }

    void reset() {
        this.received.clear();
        this.receptionVersion = -1;
    }

    private record Source(UUID deviceId, UUID channelId) {
    }
}
