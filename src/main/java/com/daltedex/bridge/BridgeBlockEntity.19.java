package com.daltedex.bridge;
import com.daltedex.AFNItems;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeLogisticsPresets;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.bridge.synaxis.SynaxisEndpointSnapshot;
import com.daltedex.bridge.synaxis.SynaxisPortDescriptor;
import com.daltedex.bridge.synaxis.SynaxisSignal;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.security.TerminalClientSyncSecurity;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class BridgeBlockEntity extends BlockEntity
        implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
        AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {

    private static final int MAX_DISPLAY_NAME = 64;
    private static final int MAX_MAP_VIEWPORTS = 64;
    private static final int MAX_SCREEN_PLACEMENTS = 64;
    private static final double MAX_VIEWPORT_COORDINATE = 1.0E15D;
    private static final int MAX_MAP_POSITION_FINGERPRINT = 128;

    private @Nullable ItemStack authBoard = ItemStack.EMPTY;
    private String credentialDisplayName = "";
    private boolean credentialDisplayCustomTitle;
    private String credentialDisplayFrequency = "";
    private boolean credentialDisplayInspectable;
    private BridgeState state = new BridgeState();
    private @Nullable Map<UUID, MapViewportCenter> mapViewportCenters;
    private @Nullable UUID clientMapSelectedChannel;
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private @Nullable BigTouchPending bigTouchPending;

    private @Nullable DisplayedChannelView clientDisplayView; private
    boolean clientScreenEnabled = true; private boolean screenInteractionLocked; private
    List<BridgeScreenPlacement> screenPlacements = List.of();
    private final Map<UUID, DisplayedChannelView> clientDisplayViews = new HashMap<>();

    /**
     * Reads screen placements one at a time. Each one is kept only if the list built so far plus
     * that placement still passes validScreenPlacements. A placement that conflicts with an
     * earlier one, or fails its own constructor check, is dropped and the rest are still read.
     * Reading stops after MAX_SCREEN_PLACEMENTS entries.
     */
    private void loadScreenPlacements(CompoundTag tag) {
        List<BridgeScreenPlacement> loaded = new ArrayList<>();
        if (tag.contains("ScreenPlacements", Tag.TAG_LIST)) {
            ListTag list = tag.getList("ScreenPlacements", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size() && i < MAX_SCREEN_PLACEMENTS; i++) {
                CompoundTag value = list.getCompound(i);
                if (!value.hasUUID("Channel")) {
                    continue;
                }
                try {
                    BridgeScreenPlacement placement = new BridgeScreenPlacement(
                            value.getUUID("Channel"), value.getInt("X"), value.getInt("Y"),
                            value.getInt("Width"), value.getInt("Height"));
                    // Testing a copy leaves the already accepted list unchanged when the new
                    // placement is rejected.
                    List<BridgeScreenPlacement> candidate = new ArrayList<>(loaded);
                    candidate.add(placement);
                    if (validScreenPlacements(candidate)) {
                        loaded.add(placement);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } else {
            state.selectedDisplayId().ifPresent(channelId ->
                    loaded.add(new BridgeScreenPlacement(channelId, 0, 0, 1, 1)));
        }
        screenPlacements = List.copyOf(loaded);
    }

    /**
     * Writes the saved map centres of map-interaction channels into the "MapViewports" list,
     * capped at MAX_MAP_VIEWPORTS entries. With currentDisplayOnly set, an adaptive bridge keeps
     * only channels that have a screen placement, and any other bridge keeps only the channel
     * being displayed. When nothing qualifies, no key is written at all.
     */
    private void saveMapViewports(CompoundTag tag, boolean currentDisplayOnly) {
        if (mapViewportCenters == null || mapViewportCenters.isEmpty()) {
            return;
        }
        // A pending big touch overrides the selected display, so the viewport of the channel being
        // touched is the one kept.
        UUID currentDisplay = bigTouchPending == null
                ? state.selectedDisplayId().orElse(null)
                : bigTouchPending.channelId();
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, MapViewportCenter> entry : mapViewportCenters.entrySet()) {
            BridgeChannel channel = state.find(entry.getKey()).orElse(null);
            if (channel == null || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
                continue;
            }
            if (currentDisplayOnly && (isAdaptiveBridge()
                    ? screenPlacements.stream().noneMatch(placement ->
                    placement.channelId().equals(entry.getKey()))
                    : !entry.getKey().equals(currentDisplay))) {
                continue;
            }
            CompoundTag value = new CompoundTag();
            value.putUUID("Channel", entry.getKey());
            value.putDouble("CenterX", entry.getValue().x());
            value.putDouble("CenterZ", entry.getValue().z());
            entries.add(value);
            // The cap counts written entries, not map entries. Skipped channels do not use up the
            // 64 slots.
            if (entries.size() >= MAX_MAP_VIEWPORTS) {
                break;
            }
        }
        if (!entries.isEmpty()) {
            tag.put("MapViewports", entries);
        }
    }

    /**
     * Rebuilds the viewport map from the tag and replaces the previous contents, leaving null when
     * no entry survives. Entries without a channel id or without numeric centre fields are
     * skipped. A centre that the MapViewportCenter constructor rejects is also skipped.
     */
    private void loadMapViewports(CompoundTag tag, boolean validateChannels) {
        mapViewportCenters = null;
        ListTag entries = tag.getList("MapViewports", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size() && i < MAX_MAP_VIEWPORTS; i++) {
            CompoundTag value = entries.getCompound(i);
            if (!value.hasUUID("Channel")
                    || !value.contains("CenterX", Tag.TAG_ANY_NUMERIC) || !value.contains("CenterZ", Tag.TAG_ANY_NUMERIC)) {
                continue;
            }
            UUID channelId = value.getUUID("Channel");
            // Server loads pass validateChannels so that viewports for unknown or non-map channels
            // are discarded. Client updates pass false because the client does not hold the
            // channel state.
            if (validateChannels && state.find(channelId)
                    .filter(channel -> BridgeChannel.isMapInteraction(channel.interactionMode()))
                    .isEmpty()) {
                continue;
            }
            try {
                MapViewportCenter center = new MapViewportCenter(
                        value.getDouble("CenterX"), value.getDouble("CenterZ"));
                if (mapViewportCenters == null) {
                    mapViewportCenters = new HashMap<>();
                }
                mapViewportCenters.put(channelId, center);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * A map centre must be finite and within plus or minus 1.0E15 on both axes. Any other value
     * throws IllegalArgumentException, which the loaders catch so the entry is dropped.
     */
    private record MapViewportCenter(double x, double z) {
        MapViewportCenter {
            if (!Double.isFinite(x) || !Double.isFinite(z)
                    || Math.abs(x) > MAX_VIEWPORT_COORDINATE
                    || Math.abs(z) > MAX_VIEWPORT_COORDINATE) {
                throw new IllegalArgumentException("Invalid bridge world-map centre");
            }
        }
    }

    /**
     * Turns null or blank into "". Longer input is cut to the first 128 chars, so a 200-char
     * fingerprint keeps 128.
     */
    private static String boundedStructuredFingerprint(@Nullable String fingerprint) {
        if (fingerprint == null || fingerprint.isBlank()) {
            return "";
        }
        return fingerprint.length() <= MAX_MAP_POSITION_FINGERPRINT
                ? fingerprint : fingerprint.substring(0, MAX_MAP_POSITION_FINGERPRINT);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("SynaxisEndpointId", synaxisRuntime.endpointId());
        tag.putBoolean("HasAuthBoard", hasCredential());
        tag.putBoolean("ScreenEnabled", state.screenEnabled());
        tag.putBoolean("ScreenInteractionLocked", screenInteractionLocked);
        if (hasCredential()) {
            BoardData data = authData();
            tag.putString("AuthLabel", credentialVisualLabel(data));
            tag.putBoolean("AuthCustom", data.hasCustomTitle());
            ServerPlayer recipient = TerminalClientSyncSecurity.currentRecipient();
            boolean inspectFrequency = recipient != null && data.canRead(recipient.getUUID());
            tag.putBoolean("AuthInspectable", inspectFrequency);
            if (inspectFrequency) {
                tag.putString("AuthFrequency", data.frequency());
            }
        }
        DisplayedChannelView display = state.screenEnabled() ? displayedChannelViewServer() : null;
        if (display != null) {
            tag.put("PublicDisplay", display.toTag());
        }
        BigTouchPending currentMap = currentBigTouchPending(gameTime());
        UUID selected = currentMap == null
                ? state.selectedDisplayId().orElse(null)
                : currentMap.channelId();
        if (selected != null) {
            tag.putUUID("MapSelectedChannel", selected);
        }
        // Only viewports of channels currently on the screen are sent to clients.
        saveMapViewports(tag, true);
        // Adaptive bridges also send their placements and one view per placement. A placement
        // whose channel yields no view is left out of PublicDisplays, while its placement entry is
        // still sent.
        if (isAdaptiveBridge()) {
            saveScreenPlacements(tag);
            ListTag adaptiveDisplays = new ListTag();
            if (state.screenEnabled()) {
                for (BridgeScreenPlacement placement : screenPlacements) {
                    DisplayedChannelView placedView = displayedChannelViewServer(placement.channelId());
                    if (placedView == null) {
                        continue;
                    }
                    CompoundTag item = placedView.toTag();
                    item.putUUID("Channel", placement.channelId());
                    adaptiveDisplays.add(item);
                }
            }
            tag.put("PublicDisplays", adaptiveDisplays);
        }
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        applyVisual(tag);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        applyVisual(packet.getTag());
    }

    /**
     * Client side of the sync. Every field is overwritten from the tag, so a missing key resets
     * that field instead of keeping the old value.
     */
    private void applyVisual(CompoundTag tag) {
        if (tag.hasUUID("SynaxisEndpointId")) {
            synaxisRuntime.restoreEndpointId(tag.getUUID("SynaxisEndpointId"));
        }
        // The client only needs to know that a board is present, so it holds a plain board item
        // rather than the server's stack.
        authBoard = tag.getBoolean("HasAuthBoard")
                ? new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()) : ItemStack.EMPTY;
        credentialDisplayName = cleanLabel(tag.getString("AuthLabel"));
        credentialDisplayCustomTitle = tag.getBoolean("AuthCustom");
        credentialDisplayInspectable = tag.getBoolean("AuthInspectable");
        credentialDisplayFrequency = credentialDisplayInspectable
                ? FrequencyExpression.normalize(tag.getString("AuthFrequency")) : "";
        // An older tag without ScreenEnabled is treated as screen on.
        clientScreenEnabled = !tag.contains("ScreenEnabled", Tag.TAG_BYTE)
                || tag.getBoolean("ScreenEnabled");
        screenInteractionLocked = tag.getBoolean("ScreenInteractionLocked");
        clientDisplayView = tag.contains("PublicDisplay", Tag.TAG_COMPOUND)
                ? DisplayedChannelView.fromTag(tag.getCompound("PublicDisplay")) : null;
        clientMapSelectedChannel = tag.hasUUID("MapSelectedChannel") ? tag.getUUID("MapSelectedChannel") : null;
        loadMapViewports(tag, false);
        if (isAdaptiveBridge()) {
            // Placements are applied even while the screen is off; the display views are sent separately.
            List<BridgeScreenPlacement> rendered = new ArrayList<>();
            ListTag placements = tag.getList("ScreenPlacements", Tag.TAG_COMPOUND);
            // Unlike the server load, client placements are not checked against one another. The
            // server's list is taken as it is, up to the same cap.
            for (int index = 0; index < placements.size() && index < MAX_SCREEN_PLACEMENTS; index++) {
                CompoundTag value = placements.getCompound(index);
                if (value.hasUUID("Channel")) {
                    try {
                        rendered.add(new BridgeScreenPlacement(
                                value.getUUID("Channel"), value.getInt("X"), value.getInt("Y"),
                                value.getInt("Width"), value.getInt("Height")));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            screenPlacements = List.copyOf(rendered);
            clientDisplayViews.clear();
            ListTag displays = tag.getList("PublicDisplays", Tag.TAG_COMPOUND);
            for (int index = 0; index < displays.size() && index < MAX_SCREEN_PLACEMENTS; index++) {
                CompoundTag value = displays.getCompound(index);
                if (!value.hasUUID("Channel")) {
                    continue;
                }
                DisplayedChannelView view = DisplayedChannelView.fromTag(value);
                if (view != null) {
                    clientDisplayViews.put(value.getUUID("Channel"), view);
                }
            }
        }
    }

    /**
     * Non-controller bridges forward to their controller, and null is returned when there is none.
     * The client uses the last synced view with this block's own device point attached. The server
     * builds the view live.
     */
    public @Nullable DisplayedChannelView displayedChannelView() {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return null;
        }
        if (controller != this) {
            return controller.displayedChannelView();
        }
        if (level != null && level.isClientSide) {
            return clientDisplayView == null ? null : clientDisplayView.withDevicePoint(mapDevicePoint());
        }
        return displayedChannelViewServer();
    }

    public @Nullable DisplayedChannelView displayedChannelView(@Nullable UUID channelId) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null || channelId == null) {
            return null;
        }
        if (controller != this) {
            return controller.displayedChannelView(channelId);
        }
        if (level != null && level.isClientSide) {
            DisplayedChannelView view = clientDisplayViews.get(channelId);
            return view == null ? null : view.withDevicePoint(mapDevicePoint());
        }
        return displayedChannelViewServer(channelId);
    }

    /**
     * Bit 1 means entities are visible and bit 2 means hostiles are visible. For example, a
     * channel showing both gives 3. The result is 0 when the screen is off, or when the channel is
     * missing, not displayed, or not a map channel.
     */
    public int mapEntityDisplayMask(@Nullable UUID channelId) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null || channelId == null) {
            return 0;
        }
        if (controller != this) {
            return controller.mapEntityDisplayMask(channelId);
        }
        if (!state.screenEnabled()) {
            return 0;
        }
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel == null || !channel.displayEnabled()
                || !BridgeChannel.isMapInteraction(channel.interactionMode())) {
            return 0;
        }
        return (BridgeChannel.mapEntitiesVisible(channel.mapSourceMask()) ? 1 : 0)
                | (BridgeChannel.mapHostilesVisible(channel.mapSourceMask()) ? 2 : 0);
    }

    public boolean screenEnabled() {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return false;
        }
        if (controller != this) {
            return controller.screenEnabled();
        }
        return level != null && level.isClientSide ? clientScreenEnabled : state.screenEnabled();
    }

    private @Nullable DisplayedChannelView displayedChannelViewServer() {
        return displayedChannelViewServer(null);
    }

    /**
     * With no requested channel this renders the selected display channel. A pending touch takes
     * priority, but only when it is for the requested channel. A touch for some other channel is
     * ignored here.
     */
    private @Nullable DisplayedChannelView displayedChannelViewServer(@Nullable UUID requestedChannel) {
        if (!state.screenEnabled()) {
            return null;
        }
        long now = gameTime();
        List<BridgeChannel> displayChannels = state.displayChannels();
        BigTouchPending contact = currentBigTouchPending(now);
        if (requestedChannel != null && contact != null && !requestedChannel.equals(contact.channelId())) {
            contact = null;
        }
        BridgeChannel channel = contact == null
                ? (requestedChannel == null ? state.selectedDisplayChannel()
                : state.find(requestedChannel)).orElse(null)
                : state.find(contact.channelId()).orElse(null);
        if (channel == null || !channel.displayEnabled()) {
            return null;
        }
        // A pending touch keeps its channel on the screen even when it is not among the display channels.
        if (displayChannels.stream().noneMatch(candidate -> candidate.id().equals(channel.id()))) {
            if (contact == null) {
                return null;
            }
            List<BridgeChannel> withContact = new ArrayList<>(displayChannels);
            withContact.add(channel);
            displayChannels = List.copyOf(withContact);
        }
        int selectedIndex = 0;
        for (int index = 0; index < displayChannels.size(); index++) {
            if (displayChannels.get(index).id().equals(channel.id())) {
                selectedIndex = index;
                break;
            }
        }
        // When displayOutputSyntax is set, the value shown is the effective (computed) one.
        // Otherwise the channel's stored value is shown, if it has one.
        int effectiveStrength = effectiveStrength(channel, now);
        InformationValue current = channel.displayOutputSyntax()
                ? effectiveInformationValue(channel).orElse(null)
                : channel.hasInformationValue() ? channel.informationValue() : null;
        // During a touch, the touch's own value and its presence replace the channel value.
        boolean contactValuePresent = contact == null ? current != null : contact.valuePresent();
        InformationValue contactValue = contactValuePresent
                ? contact == null ? current : contact.value() : null;
        List<String> presetItems = adaptiveTextItems(channel);
        int presetCount = presetItems.size();
        // An explicit preset index from a touch wins over the stored index. A negative index means
        // there is none.
        int presetIndex = presetCount <= 0 ? 0
                : contact != null && contact.presetIndex() >= 0
                ? contact.presetIndex()
                : adaptiveTextItemIndex(channel.id(), presetCount);
        String rawType = contactValuePresent ? contactValue.subtype().serializedName() : "";
        InformationValue.RealValue realValue = contactValue instanceof InformationValue.RealValue v ? v : null;
        int realLimit = BridgeScreenValuePolicy.realComponentLimit(channel.displayAppearance());
        // A real value with more components than the appearance can render is flagged overwide.
        // Its text and map point are then blanked, and realValues is cut to realLimit.
        boolean overwideRealValue = realValue != null
                && !BridgeScreenValuePolicy.isRenderableRealWidth(realValue.values().size(), channel.displayAppearance());
        String text = contactValuePresent && !overwideRealValue
                ? publicInformationValue(contactValue)
                : "";
        double real = realValue == null ? 0.0D : realValue.value();
        List<Double> realValues = realValue == null ? List.of() :
                List.copyOf(realValue.values().subList(0, Math.min(realLimit, realValue.values().size())));
        boolean bool = contactValue instanceof InformationValue.BooleanValue booleanValue && booleanValue.value();
        BridgeMapPoint devicePoint = mapDevicePoint();
        // Logistics displays decode the selected text item as a preset and index by preset instead of by channel.
        String presetText = BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) && presetCount > 0
                ? presetItems.get(presetIndex) : "";
        BridgeLogisticsPresets.Preset logisticsPreset =
                BridgeLogisticsPresets.decode(presetText).orElse(null);
        // The index and count fields report position among the display channels only for the
        // unrequested, non-logistics case. Otherwise they report the preset position and preset
        // count.
        return new DisplayedChannelView(channel.name(), rawType, text, effectiveStrength,
                effectiveStrength > 0, requestedChannel == null && logisticsPreset == null
                ? selectedIndex : presetIndex,
                requestedChannel == null && logisticsPreset == null ? displayChannels.size() : presetCount,
                channel.displayAppearance(), channel.displayMinimum(), channel.displayMaximum(), real, bool,
                realValues, channel.mapBackgroundHidden(), devicePoint,
                contactValue == null || overwideRealValue
                        ? null : BridgeMapPoint.fromInformation(contactValue).orElse(null),
                contact == null ? channel.mapZoom() : contact.mapZoom(),
                contact == null ? channel.mapRotation() : contact.mapRotation(),
                contact == null ? channel.mapWorldSpan() : contact.mapWorldSpan(),
                contact == null ? channel.mapFavorites() : contact.mapFavoriteEntries().stream()
                        .map(BridgeMapFavorite::point).toList(),
                contact == null ? channel.mapFavoriteEntries() : contact.mapFavoriteEntries(),
                contact != null, channel.chartComponents(), overwideRealValue,
                channel.interactionEnabled(), channel.showName(),
                contact == null ? 0.5D : contact.touchU(),
                contact == null ? 0.5D : contact.touchV(), channel.mapSourceMask(), channel.showIdle(),
                logisticsPreset == null ? "" : logisticsPreset.name(),
                logisticsPreset == null ? "" : logisticsPreset.statement(),
                channel.barHorizontal(),
                channel.controlPalette(),
                channel.backgroundPalette()).withDisplayColors(
                channel.controlColor(), channel.backgroundColor()).withOtherColor(
                channel.otherColor()).withScreenColors(channel.screenColors())
                .withDisplayPresets(BridgeChannel.isLogisticsInteraction(channel.displayAppearance()) ? List.of()
                        : presetItems)
                .withDialogueMessages(dialogueMessages(channel, contactValue, now));
    }

    private BridgeMapPoint mapDevicePoint() {
        Vec3 devicePosition = AFNLinkRange.projectedCenter(level, worldPosition);
        return new BridgeMapPoint(devicePosition.x, devicePosition.y, devicePosition.z);
    }

    private static String publicInformationValue(InformationValue value) {
        return switch (value) {
            case InformationValue.RealValue real -> real.asText();
            case InformationValue.TextValue text -> text.value();
            case InformationValue.BooleanValue bool -> Boolean.toString(bool.value());
            case InformationValue.CoordinateValue coordinate -> coordinate.dimension()
                    + "\n" + coordinate.x() + ", " + coordinate.y() + ", " + coordinate.z();
            case InformationValue.PlayerValue player -> player.cachedName();
        };
    }

    private void changedAndSync() {
        // Drops a touch that has expired before saving, so it is neither persisted nor synced.
        if (bigTouchPending != null && currentBigTouchPending(gameTime()) == null) {
            bigTouchPending = null;
        }
        setChanged();
        syncPublicVisual();
    }

    private void syncPublicVisual() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private long gameTime() {
        return level == null ? 0L : level.getGameTime();
    }

    private static String credentialVisualLabel(BoardData data) {
        return cleanLabel(data.hasCustomTitle() ? data.customTitle() : data.ownerName());
    }

    /**
     * Removes ISO control characters and keeps at most 64 of the remaining chars. A null label
     * becomes "".
     */
    private static String cleanLabel(@Nullable String value) {
        if (value == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(Math.min(value.length(), MAX_DISPLAY_NAME));
        for (int index = 0; index < value.length() && result.length() < MAX_DISPLAY_NAME; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                result.append(character);
            }
        }
        return result.toString();
    }

    public SynaxisEndpointSnapshot synaxisPortSnapshot() {
        return synaxisRuntime.snapshot();
    }

    public boolean submitSynaxisInput(String portKey, SynaxisSignal value) {
        return synaxisRuntime.submit(portKey, value);
    }

    public boolean clearSynaxisInput(String portKey) {
        return synaxisRuntime.submit(portKey, SynaxisSignal.Missing.INSTANCE);
    }

    /**
     * An unknown port returns Invalid. A known port whose channel is gone, is not published, has a
     * format different from the port, has no value, or does not convert returns the port's default
     * instead.
     */
    public SynaxisSignal readSynaxisOutput(String portKey) {
        SynaxisPortDescriptor port = synaxisRuntime.snapshot().publish(portKey).orElse(null);
        if (port == null) {
            return SynaxisSignal.Invalid.INSTANCE;
        }
        BridgeChannel channel = state.find(port.channelId()).orElse(null);
        if (channel == null || !channel.synaxisPublish() || channel.synaxisPublishFormat() != port.format()) {
            return safeSynaxisDefault(port);
        }
        InformationValue current = effectiveInformationValue(channel).orElse(null);
        if (current == null) {
            return safeSynaxisDefault(port);
        }
        SynaxisSignal signal = SynaxisSignal.fromInformation(port.format(), current);
        return signal instanceof SynaxisSignal.Invalid ? safeSynaxisDefault(port) : signal;
    }
}
