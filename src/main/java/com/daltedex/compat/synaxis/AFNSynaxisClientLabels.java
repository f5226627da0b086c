/*
 * Builds client-side text for the Synaxis wand when it hovers or selects a port that belongs to
 * the "AFN Bridge" endpoint and has an internal port key. Hovering decodes the port's preview,
 * records the decoded channel for that port key, and formats a translated line. Selection later
 * reads that recorded channel back, or shows "?" if the key was never hovered. The role text comes
 * from the port key's direction, or from the caller's input flag when the key has no direction.
 * The shared map is only touched through the two synchronized helpers.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.synaxis.SynaxisPortDirection;
import com.daltedex.bridge.synaxis.SynaxisPortKeys;
import com.verr1.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.verr1.synaxis.foundation.cimulink.view.client.ClientCimulinkViewStore;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class AFNSynaxisClientLabels {

    private static final String ENDPOINT_NAME = "AFN Bridge";
    /**
     * Upper bound on RECENT_LABELS; inserting the 129th distinct key evicts the least recently
     * used one.
     */
    private static final int MAX_RECENT_LABELS = 128;

    /**
     * The third constructor argument, true, makes iteration order follow access order, so both put
     * and getOrDefault refresh an entry and eviction drops the least recently used key.
     */
    private static final Map<String, String> RECENT_LABELS = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Runs after every insertion; returning true removes the eldest entry, which keeps the
            // map at no more than MAX_RECENT_LABELS entries.
            return size() > MAX_RECENT_LABELS;
        }
    };

    private AFNSynaxisClientLabels() {
    }

    /**
     * Returns null when nothing is hovered or the port is not an AFN internal port. As a side
     * effect it records the channel, which later selectionLabel calls for the same key depend on.
     */
    public static String hoverLine(ClientCimulinkViewStore.HoveredPort hovered, boolean includeDevice) {
        if (hovered == null || !isAfnPort(hovered.endpoint(), hovered.port())) {
            return null;
        }
        AFNSynaxisPortPreview.Decoded preview = AFNSynaxisPortPreview.decode(hovered.port().preview());
        remember(hovered.port().name(), preview.channel());
        String value = preview.value();
        // A missing or blank preview value is shown as "-" instead of an empty slot.
        if (value == null || value.isBlank()) {
            value = "-";
        }
        String role = portLabel(hovered.port().name(), hovered.port().input());
        // Both translation keys receive the same three arguments: channel, role and value.
        String key = includeDevice ? "gui.create_afn.bridge.synaxis.wand_hover_device" : "gui.create_afn.bridge.synaxis.wand_hover";
        return Component.translatable(key, preview.channel(), role, value).getString();
    }

    public static String selectionLabel(String endpointName, String portName, boolean input) {
        if (!ENDPOINT_NAME.equals(endpointName) || !isInternalPortKey(portName)) {
            return null;
        }
        // The channel comes from the hover cache, so it reads "?" until this port key has been
        // hovered with a real channel.
        return Component.translatable("gui.create_afn.bridge.synaxis.wand_selection", recentChannel(portName), portLabel(portName, input)).getString();
    }

    public static String selectionRole(String endpointName, String portName, boolean input) {
        if (!ENDPOINT_NAME.equals(endpointName) || !isInternalPortKey(portName)) {
            return null;
        }
        // Uses the same gate as selectionLabel but returns only the role text.
        return portLabel(portName, input);
    }

    private static boolean isAfnPort(CimulinkViewSnapshot.EndpointSummary endpoint, CimulinkViewSnapshot.PortSummary port) {
        return endpoint != null && port != null
            && ENDPOINT_NAME.equals(endpoint.displayName())
            && isInternalPortKey(port.name());
    }

    private static boolean isInternalPortKey(String portName) {
        return SynaxisPortKeys.isInternal(portName);
    }

    private static String portLabel(String portName, boolean inputEndpoint) {
        SynaxisPortDirection direction = SynaxisPortKeys.direction(portName).orElse(null);
        // This switch handles a null direction through case null, so a key with no direction does
        // not throw. It has no default branch, so a new SynaxisPortDirection constant would have
        // to be added here before the code compiles.
        String key = switch (direction) {
            // With no direction in the key, the caller's input flag chooses the generic input or
            // output label.
            case null -> inputEndpoint ? "gui.create_afn.bridge.synaxis.port_input" : "gui.create_afn.bridge.synaxis.port_output";
            case ACTIVATE -> "gui.create_afn.bridge.synaxis.port_activation_input";
            case RECEIVE -> "gui.create_afn.bridge.synaxis.port_value_input";
            case PUBLISH -> "gui.create_afn.bridge.synaxis.port_value_output";
        };
        return Component.translatable(key).getString();
    }

    private static synchronized void remember(String portKey, String channel) {
        // Null, blank and "?" channels are skipped, so a placeholder never overwrites a real
        // channel that was already recorded.
        if (!isInternalPortKey(portKey) || channel == null || channel.isBlank() || channel.equals("?")) {
            return;
        }
        RECENT_LABELS.put(portKey, channel);
    }

    private static synchronized String recentChannel(String portKey) {
        return RECENT_LABELS.getOrDefault(portKey, "?");
    }
}
