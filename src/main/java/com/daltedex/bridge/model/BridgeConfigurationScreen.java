/*
 * Writes a screen's placements and colour palette into a Properties profile as numbered keys, and
 * reads them back against a target board. importLayout rebuilds placements in two passes. The
 * first takes exported entries whose channel maps through channelIds to a retained id. The second
 * takes local placements. Each is accepted only if fits finds it on the board and clear of those
 * already taken. Colours round-trip per slot, with a presence marker that tells an exported empty
 * palette apart from none at all.
 */
package com.daltedex.bridge.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/** Exports and imports screen layout and colour settings through configuration properties. */
public final class BridgeConfigurationScreen {
    private BridgeConfigurationScreen() {
    }

    public static void exportLayout(final Properties properties, final int width, final int height,
            final List<BridgeScreenPlacement> placements) {
        properties.setProperty("screenLayout.width", Integer.toString(width));
        properties.setProperty("screenLayout.height", Integer.toString(height));
        // At most 64 placements are written and later ones are dropped; importLayout treats a
        // count above 64 as incompatible.
        final var count = Math.min(placements.size(), 64);
        properties.setProperty("screenLayout.count", Integer.toString(count));
        for (var index = 0; index < count; index++) {
            final var placement = placements.get(index);
            final var prefix = "screenLayout." + index + '.';
            properties.setProperty(prefix + "channel", placement.channelId().toString());
            properties.setProperty(prefix + "x", Integer.toString(placement.x()));
            properties.setProperty(prefix + "y", Integer.toString(placement.y()));
            properties.setProperty(prefix + "width", Integer.toString(placement.width()));
            properties.setProperty(prefix + "height", Integer.toString(placement.height()));
        }
    }

    /** Restores exported placements of retained channels that fit the board, then adds fitting local ones. */
    public static List<BridgeScreenPlacement> importLayout(final Properties properties,
            final Map<String, String> channelIds, final Set<UUID> retainedIds,
            final List<BridgeScreenPlacement> local, final int width, final int height) {
        int requested;
        try {
            // A missing or malformed count becomes -1. That marks the export as incompatible, so
            // only local placements are used.
            requested = Integer.parseInt(properties.getProperty("screenLayout.count", "-1"));
        } catch (final NumberFormatException ignored) {
            requested = -1;
        }
        final var result = new ArrayList<BridgeScreenPlacement>();
        final Set<UUID> positioned = new HashSet<>();
        final var compatible = requested >= 0 && requested <= 64;
        if (compatible) {
            for (var index = 0; index < requested; index++) {
                final var prefix = "screenLayout." + index + '.';
                // channelIds maps the exported channel string to the string form of a local
                // channel id. Unmapped, unparsable or unretained entries are skipped.
                final var original = channelIds.get(properties.getProperty(prefix + "channel", ""));
                if (original == null) {
                    continue;
                }
                final UUID channelId;
                try {
                    channelId = UUID.fromString(original);
                } catch (final IllegalArgumentException ignored) {
                    continue;
                }
                if (!retainedIds.contains(channelId)) {
                    continue;
                }
                // The channel is marked as listed before its placement is checked. So a listed
                // channel whose placement is malformed or does not fit gets no local placement
                // either.
                positioned.add(channelId);
                try {
                    final var candidate = new BridgeScreenPlacement(channelId,
                            integer(properties, prefix + "x"), integer(properties, prefix + "y"),
                            integer(properties, prefix + "width"),
                            integer(properties, prefix + "height"));
                    if (fits(candidate, result, width, height)) {
                        result.add(candidate);
                    }
                } catch (final IllegalArgumentException ignored) {
                    // Malformed authored layout data must not discard the surrounding profile.
                }
            }
        }
        // When the exported layout is compatible, local placements are only added for channels the
        // export did not list; otherwise every retained local one may be added, up to 64.
        for (final var placement : local) {
            if (retainedIds.contains(placement.channelId())
                    && (!compatible || !positioned.contains(placement.channelId()))
                    && result.size() < 64
                    && fits(placement, result, width, height)) {
                result.add(placement);
            }
        }
        return List.copyOf(result);
    }

    /**
     * A missing key parses the empty string and throws NumberFormatException. importLayout catches
     * it as an IllegalArgumentException.
     */
    private static int integer(final Properties properties, final String key) {
        return Integer.parseInt(properties.getProperty(key, ""));
    }

    /** A placement fits when it stays on the board, overlaps nothing and its channel is not placed yet. */
    private static boolean fits(final BridgeScreenPlacement candidate,
            final List<BridgeScreenPlacement> accepted, final int width, final int height) {
        // Sums are taken in long so that x plus width cannot overflow int. Only the right and
        // bottom edges are checked here.
        if (candidate.x() + (long) candidate.width() > width
                || candidate.y() + (long) candidate.height() > height) {
            return false;
        }
        for (final var other : accepted) {
            // Rectangles are half-open: one at x 0 with width 4 and another at x 4 do not overlap,
            // because 4 >= 0 + 4. A second placement for the same channel is rejected even without
            // overlap.
            if (candidate.channelId().equals(other.channelId())
                    || !(candidate.x() >= other.x() + (long) other.width()
                    || other.x() >= candidate.x() + (long) candidate.width()
                    || candidate.y() >= other.y() + (long) other.height()
                    || other.y() >= candidate.y() + (long) candidate.height())) {
                return false;
            }
        }
        return true;
    }

    public static void exportColors(final Properties properties, final String prefix,
            final Map<BridgeScreenColorSlot, Integer> colors) {
        // The marker is written even for an empty map, so importColors then replaces the local
        // palette instead of keeping it.
        properties.setProperty(prefix + "screenColors.present", "true");
        colors.forEach((slot, color) -> properties.setProperty(
                prefix + "screenColors." + slot.id(), Integer.toString(color)));
    }

    /** Without exported colour data the local palette is kept. */
    public static Map<BridgeScreenColorSlot, Integer> importColors(final Properties properties,
            final String prefix, final Map<BridgeScreenColorSlot, Integer> local) {
        if (!properties.containsKey(prefix + "screenColors.present")) {
            return Map.copyOf(local);
        }
        // Once the marker exists, local colours are not merged in. Slots that are missing,
        // non-numeric or outside 0..MAX_RGB, including the inherited value -1, are left out of the
        // result.
        final Map<BridgeScreenColorSlot, Integer> result = new LinkedHashMap<>();
        for (final var slot : BridgeScreenColorSlot.values()) {
            final var value = properties.getProperty(
                    prefix + "screenColors." + slot.id());
            if (value == null) {
                continue;
            }
            try {
                final var color = Integer.parseInt(value);
                if (color < 0 || color > BridgeDisplayColors.MAX_RGB) {
                    continue;
                }
                result.put(slot, color);
            } catch (final NumberFormatException ignored) {
                // A malformed colour is skipped.
            }
        }
        return Map.copyOf(result);
    }
}
