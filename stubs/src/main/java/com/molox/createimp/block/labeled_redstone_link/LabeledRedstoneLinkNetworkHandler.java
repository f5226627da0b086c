// Stand-in for CreateImprove: the labeled-link networks of a level, grouped by frequency text.
package com.molox.createimp.block.labeled_redstone_link;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.world.level.LevelAccessor;

public class LabeledRedstoneLinkNetworkHandler {
    static final Map<LevelAccessor, LabeledRedstoneLinkNetworkHandler> INSTANCES = new WeakHashMap<>();
    final Map<String, Set<Object>> networks = new HashMap<>();

    public static LabeledRedstoneLinkNetworkHandler get(LevelAccessor level) {
        return INSTANCES.computeIfAbsent(level, l -> new LabeledRedstoneLinkNetworkHandler());
    }

    public void add(LabeledRedstoneLinkBlockEntity link) {
        networks.computeIfAbsent(link.getFrequencyText(), f -> new LinkedHashSet<>()).add(link);
        updateAll(link.getFrequencyText());
    }

    public void remove(LabeledRedstoneLinkBlockEntity link) {
        Set<Object> members = networks.get(link.getFrequencyText());
        if (members != null) members.remove(link);
        updateAll(link.getFrequencyText());
    }

    public java.util.List<LabeledRedstoneLinkBlockEntity> members(String frequency) {
        java.util.List<LabeledRedstoneLinkBlockEntity> links = new java.util.ArrayList<>();
        for (Object member : networks.getOrDefault(frequency, Set.of()))
            if (member instanceof LabeledRedstoneLinkBlockEntity link) links.add(link);
        return links;
    }

    /** Gives every receiver on the frequency the strongest signal its senders transmit. */
    void updateAll(String frequency) {
        Set<Object> members = networks.getOrDefault(frequency, Set.of());
        int power = 0;
        for (Object member : members)
            if (member instanceof LabeledRedstoneLinkBlockEntity link && !link.isReceiver()) power = Math.max(power, link.getTransmittedSignal());
        for (Object member : members)
            if (member instanceof LabeledRedstoneLinkBlockEntity link && link.isReceiver()) link.onReceivedSignal(power);
    }
}
