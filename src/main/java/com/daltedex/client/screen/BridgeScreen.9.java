package com.daltedex.client.screen;

import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.model.UnifiedChannelValueInput;
import com.daltedex.client.ContainerBoardPointerHost;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class BridgeScreen extends AbstractSimiContainerScreen<BridgeMenu>
        implements LongSignalConfirmationOverlay.Host, ContainerBoardPointerHost {
    private final List<BridgeScreenDraft.DraftChannel> channels = new ArrayList<>();
    private final Map<String, List<ItemStack>> draftFrequencyBoards = new HashMap<>();

    /**
     * This is true only when exactly two boards are stored and the second one hides its
     * configuration.
     */
    private boolean hiddenSecondaryBoard(BridgeScreenDraft.DraftChannel channel) {
        List<ItemStack> boards = draftFrequencyBoards.get(channel.id);
        return boards != null && boards.size() == 2 && BoardData.from(boards.get(1)).hiddenConfiguration();
    }

    /**
     * Checks the draft channels and returns a translated message for the first
     * problem found, or null when every channel is valid.
     */
    private Component validateDraft() {
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (BridgeScreenDraft.DraftChannel channel : channels) {
            // The infinite range credential is checked first, so a channel missing it reports that
            // error ahead of any other problem.
            if (channel.infiniteRange && !credentialReadyForInfiniteRange(channel)) {
                return Component.translatable("gui.create_afn.bridge.infinite_range.auth_required");
            }
            String nameKey = channel.name.trim().toLowerCase(Locale.ROOT);
            // Ids must be nonblank and unique exactly, while names are compared trimmed and
            // lowercased in the root locale, so " Pump" and "pump" count as duplicates.
            if (channel.id.isBlank() || !ids.add(channel.id) || nameKey.isEmpty() || !names.add(nameKey)) return Component.translatable("gui.create_afn.bridge.validation.channel_name");
            if (!channel.primaryFrequency.isBlank() && !BoardSettings.validate(channel.primaryFrequency, false, List.of()).valid()) return Component.translatable("message.create_afn.invalid_frequency");
            // A manual secondary frequency is only required when the second board does not hide
            // its configuration.
            if (channel.secondaryMode == SecondaryMode.MANUAL && !hiddenSecondaryBoard(channel) && (channel.secondaryFrequency.isBlank() || !BoardSettings.validate(channel.secondaryFrequency, false, List.of()).valid())) return Component.translatable("gui.create_afn.bridge.validation.secondary_frequency");
            if (!validTimedActivation(channel.timedActivationInput)) return Component.translatable("gui.create_afn.bridge.validation.timed_activation");
            // The validate calls fill in the valid flag and detail text read on the next line, so
            // they must run before it.
            channel.validateActivationCondition();
            if (!channel.activationConditionValid) return Component.translatable("gui.create_afn.bridge.activation_condition.invalid", channel.activationConditionDetail);
            channel.validateOutputSignalStrength();
            if (!channel.outputSignalStrengthValid) return Component.translatable("gui.create_afn.bridge.output_signal_strength.invalid", channel.outputSignalStrengthDetail);
            try {
                // This first call runs only so that a malformed preset list throws and is reported
                // as a preset error, before any logistics group is decoded.
                channel.displayPresets();
                if (isLogisticsInteraction(channel.appearance) && channel.displayPresets().stream().anyMatch(reference -> BridgeLogisticsPresets.decode(reference).isEmpty())) return Component.translatable("gui.create_afn.bridge.logistics.invalid_group");
            } catch (IllegalArgumentException exception) {
                return Component.translatable("gui.create_afn.bridge.validation.presets");
            }
            // Read-only legacy values are skipped so that they can still be saved even when they
            // do not parse.
            try { if (!channel.legacyValueReadOnly) UnifiedChannelValueInput.parse(channel.valueInput); } catch (IllegalArgumentException exception) { return Component.translatable("gui.create_afn.bridge.validation.unified_value"); }
            // The minimum <= maximum check lets equal bounds through, but a real chart needs a
            // strict, nonempty span whose width is finite; for example minimum -1e308 and maximum
            // 1e308 are each finite, yet their difference overflows to infinity.
            if (!Double.isFinite(channel.minimum) || !Double.isFinite(channel.maximum) || channel.minimum > channel.maximum || (isRealChart(channel.appearance) && (!(channel.minimum < channel.maximum) || !Double.isFinite(channel.maximum - channel.minimum)))) return Component.translatable("gui.create_afn.bridge.validation.real_range");
            if (channel.chartComponents.size() > 8) return Component.translatable("gui.create_afn.bridge.chart.component_limit");
            for (BridgeScreenDraft.DraftChartComponent component : channel.chartComponents) if (isRealChart(channel.appearance) && !validRealChartRange(component.minimum, component.maximum)) return Component.translatable("gui.create_afn.bridge.validation.chart_component_range");
            if (channel.mapFavorites.size() > 16) return Component.translatable("gui.create_afn.bridge.map.favorite_limit");
            // Favorites are compared by point, so two favorites at the same coordinates count as
            // duplicates even when their other fields differ.
            Set<BridgeMapPoint> favoritePoints = new HashSet<>();
            for (BridgeScreenDraft.DraftMapFavorite favorite : channel.mapFavorites) {
                BridgeMapPoint point = favorite.point().orElse(null);
                if (point == null) return Component.translatable("gui.create_afn.bridge.map.favorite_coordinates_invalid");
                if (!favoritePoints.add(point)) return Component.translatable("gui.create_afn.bridge.map.favorite_duplicate");
            }
        }
        return null;
    }

    private static boolean validTimedActivation(String input) {
        // An empty input means no timed activation; otherwise it must be a whole number of seconds
        // from 0 to 600.
        if (input == null || input.isBlank()) return true;
        try { int seconds = Integer.parseInt(input); return seconds >= 0 && seconds <= 600; }
        catch (NumberFormatException exception) { return false; }
    }
}
