package com.daltedex.bridge;
import com.daltedex.AFNItems;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.PortPosition;
import com.daltedex.bridge.model.RedstoneBinding;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNKey;
import com.daltedex.network.bridge.BridgePackets;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BridgeBlockEntity extends BlockEntity
        implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
        AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private ItemStack authBoard = ItemStack.EMPTY;
    private String credentialDisplayName = "";
    private boolean credentialDisplayCustomTitle;
    private String credentialDisplayFrequency = "";
    private boolean credentialDisplayInspectable;
    private BridgeState state = new BridgeState();

    private final LinkedHashSet<Integer> computerWhitelist = new LinkedHashSet<>();
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private final Map<UUID, InformationWriteStamp> informationWriteStamps = new HashMap<>();
    private UUID remoteDeviceId;
    private final Map<UUID, UUID> remoteOwnerGenerations = new LinkedHashMap<>();
    private Map<UUID, BridgeRemoteCredential> remoteCredentials = Map.of();

    private long clientLockFeedbackUntil = Long.MIN_VALUE;
    private boolean screenInteractionLocked;
    private List<BridgeScreenPlacement> screenPlacements = List.of();
    private boolean adaptiveRuntimeReady;
    private boolean topologyMigration;

    private record BridgeRemoteCredential(UUID owner, BoardData credential,
            Couple<RedstoneLinkNetworkHandler.Frequency> key, AFNKey compiledKey, List<UUID> claims) {
    }

    public boolean installBlueprintConfiguration(CompoundTag configuration,
            Rotation rotation,
            Mirror mirror) {
        if (!(level instanceof ServerLevel server) || isRemoved()) return false;
        if (this instanceof AdaptiveBridgeBlockEntity adaptive) {
            // Defer until every member of the captured rectangle is loaded and in place.
            BridgeState captured = BridgeState.fromTag(configuration.getCompound("BridgeState"), bridgeFront());
            boolean business = configuration.contains("AuthBoard", Tag.TAG_COMPOUND)
                    || !captured.channels().isEmpty() || !captured.screenEnabled()
                    || configuration.getBoolean("ScreenInteractionLocked")
                    || configuration.contains("ComputerRead", Tag.TAG_BYTE)
                    && !configuration.getBoolean("ComputerRead")
                    || configuration.contains("ComputerActivate", Tag.TAG_BYTE)
                    && !configuration.getBoolean("ComputerActivate")
                    || configuration.getBoolean("ComputerConfigure")
                    || configuration.getIntArray("ComputerWhitelist").length > 0;
            if (!business) return true;
            // Captured width and height come from the tag but are clamped to 1..16, so a missing
            // or out-of-range value yields a 1 to 16 block rectangle rather than an empty or huge
            // scan.
            int width = Math.max(1, Math.min(16,
                    configuration.contains("StructureWidth") ? configuration.getInt("StructureWidth") : 1));
            int height = Math.max(1, Math.min(16,
                    configuration.contains("StructureHeight") ? configuration.getInt("StructureHeight") : 1));
            // This block's cell inside the captured rectangle is clamped into range; with width 4,
            // a stored StructureX of 7 becomes 3.
            int x = Math.max(0, Math.min(width - 1, configuration.getInt("StructureX")));
            int y = Math.max(0, Math.min(height - 1, configuration.getInt("StructureY")));
            boolean reflected = mirror != null && mirror != Mirror.NONE;
            // A mirrored paste flips the column index: in a width 4 rectangle, column 0 becomes
            // column 3 and column 1 becomes column 2.
            if (reflected) x = width - 1 - x;
            Direction facing = getBlockState().getValue(AdaptiveBridgeBlock.FACING);
            Direction right = AdaptiveBridgeBlock.screenRightFor(facing);
            // The origin is the top-left member as seen from the front: step left by x columns and
            // up by y rows from this block.
            BlockPos expectedOrigin = worldPosition.relative(right.getOpposite(), x).relative(Direction.UP, y);
            for (int row = 0; row < height; row++)
                for (int column = 0; column < width; column++) {
                    // Members are walked rightward along the screen and downward by row, so every
                    // cell of the rectangle must be a loaded adaptive bridge with the same facing
                    // before anything is applied.
                    BlockPos memberPos = expectedOrigin.relative(right, column).relative(Direction.DOWN, row);
                    if (!server.hasChunkAt(memberPos)) return false;
                    BlockState member = server.getBlockState(memberPos);
                    if (!(member.getBlock() instanceof AdaptiveBridgeBlock) || member.getValue(AdaptiveBridgeBlock.FACING) != facing
                            || !(server.getBlockEntity(memberPos) instanceof AdaptiveBridgeBlockEntity)) return false;
                }
            // Without a pending blueprint token there is nothing to install yet, so the call
            // reports not done and will be asked again.
            String token = getPersistentData().getString("AFNBlueprintPending");
            if (token.isEmpty()) return false;
            // The prepared token makes the import run once per paste: the first call imports and
            // returns false, and later calls only check whether the controller has finished
            // applying it.
            if (!token.equals(getPersistentData().getString("AFNBlueprintBridgePrepared"))) {
                CompoundTag prepared = configuration.copy();
                prepared.putInt("StructureX", x); prepared.putInt("StructureY", y);
                prepared.putInt("StructureWidth", width); prepared.putInt("StructureHeight", height);
                // Reflection rewrites the captured state inside the copied tag, so the stored
                // blueprint configuration itself is left unmirrored.
                if (reflected) reflectBlueprintConfiguration(prepared, captured, width);
                // The adaptive runtime is paused before the structure and state change, and the
                // refresh request afterwards lets the controller rebuild from the new layout.
                pauseAdaptiveRuntime();
                adaptive.setStructure(x, y, width, height);
                importAdaptiveState(prepared);
                getPersistentData().putString("AFNBlueprintBridgePrepared", token);
                setChanged(); AdaptiveBridgeBlock.requestRefresh(server, worldPosition);
                return false;
            }
            BridgeBlockEntity controller = controllerBridge();
            // A controller that is missing or not ready yet means the multiblock is still forming;
            // the refresh request lets a later call find it settled.
            if (controller == null || !controller.adaptiveRuntimeReady) {
                AdaptiveBridgeBlock.requestRefresh(server, worldPosition);
                return false;
            }
            // Installation is complete once every captured channel exists on the controller
            // and the installed credential has the saved owner.
            for (BridgeChannel channel : captured.channels())
                if (controller.state.find(channel.id()).isEmpty()) {
                    AdaptiveBridgeBlock.requestRefresh(server, worldPosition); return false;
                }
            ItemStack expectedBoard = configuration.contains("AuthBoard", Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(server.registryAccess(), configuration.getCompound("AuthBoard"))
                    : ItemStack.EMPTY;
            // Success requires the controller's installed credential owner to match the saved
            // board's owner; with no saved board both sides compare against the owner of an empty
            // stack.
            return Objects.equals(BoardData.from(expectedBoard).owner(),
                    controller.authData().owner());
        }
        // For a plain bridge the blueprint keys are laid over this entity's full current save, and
        // the position keys are rewritten so the loaded tag always points at this block's own
        // location.
        CompoundTag loaded = saveWithFullMetadata(server.registryAccess());
        for (String key : configuration.getAllKeys()) loaded.put(key, configuration.get(key).copy());
        loaded.putInt("x", worldPosition.getX());
        loaded.putInt("y", worldPosition.getY());
        loaded.putInt("z", worldPosition.getZ());
        loadWithComponents(loaded, server.registryAccess());
        setChanged();
        return true;
    }

    /**
     * Mirroring swaps LEFT and RIGHT redstone sides, reflects the Synaxis port positions, and
     * moves each screen placement so its right edge becomes its left edge.
     */
    private void reflectBlueprintConfiguration(CompoundTag prepared, BridgeState captured, int width) {
        for (BridgeChannel channel : captured.channels()) {
            List<RedstoneBinding> bindings = channel.redstoneBindings().stream()
                    .map(binding -> new RedstoneBinding(binding.side() == RedstoneBinding.LocalSide.LEFT
                            ? RedstoneBinding.LocalSide.RIGHT
                            : binding.side() == RedstoneBinding.LocalSide.RIGHT
                                    ? RedstoneBinding.LocalSide.LEFT : binding.side(), binding.strength()))
                    .toList();
            captured.replace(channel.toBuilder().redstoneBindings(bindings)
                    .synaxisReceivePosition(reflectBlueprintPort(channel.synaxisReceivePosition()))
                    .synaxisPublishPosition(reflectBlueprintPort(channel.synaxisPublishPosition()))
                    .synaxisActivationPosition(reflectBlueprintPort(channel.synaxisActivationPosition()))
                    .build());
        }
        prepared.put("BridgeState", captured.toTag());
        ListTag placements = prepared.getList("ScreenPlacements", Tag.TAG_COMPOUND);
        for (int index = 0; index < placements.size(); index++) {
            CompoundTag placement = placements.getCompound(index);
            // With width 4, a placement at X 0 with Width 1 moves to X 3, and one at X 1 with
            // Width 2 moves to X 1.
            placement.putInt("X", width - placement.getInt("X") - placement.getInt("Width"));
        }
    }

    private static PortPosition reflectBlueprintPort(PortPosition position) {
        // Port x positions are reflected around 112, so 0 maps to 112 and 30 maps to 82; y is
        // unchanged.
        return new PortPosition(112 - position.x(), position.y());
    }

    /**
     * Checks the blueprint admission for this position and forwards the long-signal request
     * to the controller.
     */
    public boolean enableBlueprintLongSignal(BlueprintRuntime.Admission admission,
            ListTag requestedChannels) {
        // At most 64 channels are accepted per request, and the admission must allow its own owner
        // at this position.
        if (!(level instanceof ServerLevel server) || admission == null
                || requestedChannels == null || requestedChannels.size() > 64
                || !admission.allows(server, worldPosition, admission.owner())) return false;
        BridgeBlockEntity controller = controllerBridge();
        return controller != null && controller.enableBlueprintLongSignalAtController(admission, requestedChannels);
    }

    private boolean enableBlueprintLongSignalAtController(BlueprintRuntime.Admission admission,
            ListTag requestedChannels) {
        // On an adaptive bridge only the ready controller may apply the change, because the
        // long-signal state lives on the controller.
        if (!(level instanceof ServerLevel server) || isRemoved()
                || isAdaptiveBridge() && (!adaptiveRuntimeReady || controllerBridge() != this)) return false;
        // Changes are made on a copy made through a tag round trip, so a rejected request leaves
        // the live state untouched.
        BridgeState candidate = BridgeState.fromTag(state.toTag(), bridgeFront());
        for (int index = 0; index < requestedChannels.size(); index++) {
            CompoundTag request = requestedChannels.getCompound(index);
            // A request names its channel by id when it has one and by name otherwise; an unknown
            // channel has no credential and fails the whole request.
            BridgeChannel channel = request.hasUUID("id")
                    ? candidate.find(request.getUUID("id")).orElse(null)
                    : candidate.find(request.getString("name")).orElse(null);
            BridgeRemoteCredential credential = remoteCredential(channel);
            // Every claim on the channel's credential must belong to the admitted owner.
            if (credential == null || credential.claims().stream().anyMatch(owner -> !admission.owner().equals(owner)))
                return false;
            // Every request must apply; one failed mutation rejects the whole batch.
            if (candidate.replace(channel.toBuilder().infiniteRange(true).build())
                    != BridgeState.MutationResult.OK) return false;
        }
        Set<UUID> nextIds = infiniteRangeChannelIds(candidate);
        // The resulting set of long-range channels must be non-empty and within the per-device
        // limit from AFNRemoteConfig.
        if (nextIds.isEmpty() || nextIds.size() > AFNRemoteConfig.maxChannelsPerDevice()) return false;

        // A bridge with no device id gets a fresh random one, which is kept only if the directory
        // sync succeeds.
        UUID candidateDevice = remoteDeviceId == null ? UUID.randomUUID() : remoteDeviceId;
        // The quota check runs before any live field changes, so a rejected claim needs no
        // rollback.
        if (!AFNRemoteWakeService.validateRegisteredClaimReplacement(
                server.getServer(), candidateDevice, remoteQuotaClaims(candidate)).accepted()) return false;
        BridgeState previous = state;
        UUID previousDevice = remoteDeviceId;
        Map<UUID, UUID> previousGenerations = new LinkedHashMap<>(remoteOwnerGenerations);
        // The candidate's revision continues from the live state's revision, so observers see it
        // advance.
        candidate.advanceRevisionFrom(previous.configurationRevision());
        state = candidate;
        remoteDeviceId = candidateDevice;
        remoteOwnerGenerations.put(admission.owner(), safeRemoteOwnerGeneration(admission.generation()));
        // Roll back to the previous state when the remote directory rejects the change.
        if (!syncRemoteDirectory()) {
            if (previousDevice == null) {
                // When the device id was created just for this attempt, it is synced with no
                // channels, so the failed attempt leaves no registration behind.
                AFNRemoteWakeService.syncDevice(server, candidateDevice, worldPosition, List.of(), this);
            }
            state = previous;
            remoteDeviceId = previousDevice;
            remoteOwnerGenerations.clear();
            remoteOwnerGenerations.putAll(previousGenerations);
            // After restoring the previous fields, the directory is synced again and the
            // transmitters are rebuilt so the remote view matches the restored state.
            syncRemoteDirectory();
            rebuildAllTransmitters();
            changedAndSync();
            return false;
        }
        rebuildAllTransmitters();
        changedAndSync();
        return true;
    }

    // Remote device and claim projection for AFNRemoteWakeService.

    @Override
    public UUID remoteDeviceId() {
        return remoteDeviceId;
    }

    @Override
    public UUID remoteOwnerGeneration(UUID owner) {
        // A null or unknown owner maps to the all-zero UUID and is never a null result.
        return owner == null ? NIL_UUID : remoteOwnerGenerations.getOrDefault(owner, NIL_UUID);
    }

    @Override
    public UUID remoteChannelOwnerGeneration(UUID channelId, UUID owner) {
        BridgeRemoteCredential credential = remoteCredential(state.find(channelId).orElse(null));
        // A channel's generation is only given for the owner recorded on its credential; every
        // other caller gets the all-zero UUID.
        return credential != null && credential.owner().equals(owner)
                ? AFNRemoteWakeService.claimGeneration(credential.claims(), this::remoteOwnerGeneration)
                : NIL_UUID;
    }

    @Override
    public void clearLongSignalConfiguration(UUID owner) {
        // Turns off long signal on every channel whose credential is claimed by the owner.
        if (owner == null) return;
        boolean changed = false;
        // The loop walks a copy of the channel list because replace mutates the live state.
        for (BridgeChannel channel : List.copyOf(state.channels())) {
            if (!channel.infiniteRange()) continue;
            BridgeRemoteCredential credential = remoteCredential(channel);
            if (credential != null && credential.claims().contains(owner))
                changed |= state.replace(channel.toBuilder().infiniteRange(false).build())
                        == BridgeState.MutationResult.OK;
        }
        // The owner's generation is dropped even when no channel changed, so a later claim starts
        // afresh.
        remoteOwnerGenerations.remove(owner);
        if (!changed) return;
        // Only credentials the owner does not claim are kept, and receptions are then trimmed to
        // the remaining channel ids.
        remoteCredentials = remoteCredentials.entrySet().stream()
                .filter(entry -> !entry.getValue().claims().contains(owner))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
        clearRemoteSyncRetry();
        retainRemoteReceptions(remoteCredentials.keySet());
        rebuildAllTransmitters();
        changedAndSync();
    }

    @Override
    public void clearLongSignalChannelConfiguration(UUID channelId, UUID owner) {
        BridgeChannel channel = state.find(channelId).orElse(null);
        if (channel == null || !channel.infiniteRange()) return;
        if (state.replace(channel.toBuilder().infiniteRange(false).build())
                != BridgeState.MutationResult.OK) return;
        remoteCredentials = remoteCredentials.entrySet().stream()
                .filter(entry -> !channelId.equals(entry.getKey()))
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
        // Owner generations are kept only for owners still claiming some remaining credential.
        Set<UUID> retainedOwners = new LinkedHashSet<>();
        remoteCredentials.values().forEach(credential -> retainedOwners.addAll(credential.claims()));
        remoteOwnerGenerations.keySet().retainAll(retainedOwners);
        clearRemoteSyncRetry();
        retainRemoteReceptions(remoteCredentials.keySet());
        rebuildAllTransmitters();
        changedAndSync();
    }

    public String credentialDisplayName() {
        return credentialDisplayName;
    }

    public boolean credentialDisplayCustomTitle() {
        return credentialDisplayCustomTitle;
    }

    public long revision() {
        return state.configurationRevision();
    }

    public boolean screenInteractionLocked() {
        return screenInteractionLocked;
    }

    public void showClientLockFeedback() {
        // Lock feedback exists only on the client and lasts 10 game ticks.
        if (level != null && level.isClientSide) clientLockFeedbackUntil = level.getGameTime() + 10L;
    }

    public boolean clientLockFeedbackVisible() {
        return level != null && level.isClientSide && level.getGameTime() < clientLockFeedbackUntil;
    }

    @Override
    public BoardData afn$credentialSecurityData() {
        return authData();
    }

    @Override
    public String afn$credentialDisplayFrequency() {
        return credentialDisplayFrequency;
    }

    @Override
    public boolean afn$credentialDisplayInspectable() {
        // The credential is inspectable only while a display frequency is set.
        return credentialDisplayInspectable && !credentialDisplayFrequency.isEmpty();
    }

    public void installCredential(ServerPlayer player, ItemStack held) {
        // Installation is refused for spectators, players who may not build, a bridge that already
        // holds a credential, or an item that is not an auth board.
        if (player.isSpectator() || !player.mayBuild() || hasCredential() || !AFNItems.isAuthBoard(held)) return;
        BoardData data = BoardData.from(held);
        if (data.owner().isEmpty() || data.frequency().isEmpty()) {
            player.displayClientMessage(Component.translatable("message.create_afn.device.not_initialized"), true);
            return;
        }
        if (!data.canWrite(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return;
        }
        // One item from the held stack is stored as a copy; this method does not shrink the held
        // stack.
        authBoard = held.copyWithCount(1);
        credentialDisplayName = credentialVisualLabel(data);
        credentialDisplayCustomTitle = data.hasCustomTitle();
        // Temporary authenticated transmitters and computer sources outside the whitelist are
        // cleared before rules and transmitters are rebuilt under the new credential.
        clearTemporaryAuthenticatedTransmitters();
        clearComputerSourcesExcept(computerWhitelist);
        rebuildStructuredRules(true);
        rebuildAllTransmitters();
        notifyComputerPolicies();
        changedAndSync();
    }

    public void removeCredentialAssociation(ServerPlayer player) {
        if (!player.mayBuild() || !hasCredential()) return;
        BoardData data = authData();
        if (data.installationLocked()) {
            player.displayClientMessage(Component.translatable("message.create_afn.device.auth_board_fixed"), true);
            return;
        }
        // Auth-secured channels lose long signal together with the credential.
        for (BridgeChannel channel : List.copyOf(state.channels()))
            if (channel.infiniteRange() && channel.secondaryMode() == SecondaryMode.AUTH)
                state.replace(channel.toBuilder().infiniteRange(false).build());
        // Remote receptions are cleared and the directory is synced before the board is removed,
        // so the directory sees the AUTH channels' long signal turned off.
        clearRemoteReceptions();
        syncRemoteDirectory();
        authBoard = ItemStack.EMPTY;
        credentialDisplayName = "";
        credentialDisplayCustomTitle = false;
        credentialDisplayFrequency = "";
        credentialDisplayInspectable = false;
        clearTemporaryAuthenticatedTransmitters();
        rebuildStructuredRules(true);
        rebuildAllTransmitters();
        notifyComputerPolicies();
        changedAndSync();
    }

    public void clearForBlockRemoval() {
        // State is kept while the bridge is migrating to another topology.
        if (topologyMigration) return;
        // On a real removal, the Synaxis runtime is unloaded and the remote registration, retries,
        // credentials and receptions are dropped before the runtime stops.
        synaxisRuntime.unloaded(this);
        removeRemoteDeviceRegistration();
        clearRemoteSyncRetry();
        remoteOwnerGenerations.clear();
        remoteCredentials = Map.of();
        clearRemoteReceptions();
        stopRuntime();
        informationWriteStamps.clear();
        authBoard = ItemStack.EMPTY;
        setChanged();
    }

    public void openManagement(ServerPlayer player) {
        BridgePackets.openMenu(player, this);
    }

    public boolean setScreenInteractionLocked(ServerPlayer player, boolean locked) {
        // Screen lock changes apply only to adaptive bridges and players who may build; a refusal
        // sends a message only when a player is present.
        if (!isAdaptiveBridge() || player == null || !player.mayBuild()) {
            if (player != null)
                player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return false;
        }
        // Setting the lock to the value it already has counts as success and does not mark the
        // block changed.
        if (screenInteractionLocked == locked) return true;
        screenInteractionLocked = locked;
        changedAndSync();
        return true;
    }

    public boolean toggleScreenInteractionLocked(ServerPlayer player) {
        return setScreenInteractionLocked(player, !screenInteractionLocked);
    }

    public boolean toggleBigScreenPower(ServerPlayer player) {
        if (!isAdaptiveBridge() || player == null || !player.mayBuild()) {
            if (player != null)
                player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return false;
        }
        state.setScreenEnabled(!state.screenEnabled());
        changedAndSync();
        return true;
    }

    public boolean handleAdaptiveScreenTouch(ServerPlayer player, double screenX, double screenY) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) return false;
        // Touches on any member are forwarded to the controller, which owns the screen placements.
        if (controller != this) return controller.handleAdaptiveScreenTouch(player, screenX, screenY);
        // Non-finite touch coordinates are rejected before the region lookup.
        if (!Double.isFinite(screenX) || !Double.isFinite(screenY)) return false;
        int screenWidth = adaptiveScreenWidth();
        int screenHeight = adaptiveScreenHeight();
        // The first placement whose region contains the point takes the touch, so in overlapping
        // regions the earlier placement wins.
        for (BridgeScreenPlacement placement : screenPlacements()) {
            AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(
                    placement, screenWidth, screenHeight);
            if (!region.contains(screenX, screenY)) continue;
            double u = region.visualU(screenX);
            double v = region.visualV(screenY);
            return handleAdaptiveScreenTouch(player, placement.channelId(), u, v);
        }
        return false;
    }

    /**
     * Dispatches one press at normalized coordinates on the channel's screen region.
     */
    public boolean handleAdaptiveScreenTouch(ServerPlayer player, UUID channelId, double u, double v) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) return false;
        if (controller != this) return controller.handleAdaptiveScreenTouch(player, channelId, u, v);
        // The placement is looked up by channel id; u and v must be finite and within 0..1
        // inclusive.
        BridgeScreenPlacement placement = screenPlacements.stream()
                .filter(candidate -> candidate.channelId().equals(channelId)).findFirst().orElse(null);
        if (!isAdaptiveBridge() || !Double.isFinite(u) || !Double.isFinite(v)
                || u < 0.0 || v < 0.0 || u > 1.0 || v > 1.0 || placement == null) return false;
        AdaptiveBridgeScreenLayout.Region region = AdaptiveBridgeScreenLayout.region(
                placement, adaptiveScreenWidth(), adaptiveScreenHeight());
        // The press is given in the region's own pixel size, with the origin at 0,0 and the
        // normalized u and v.
        return handleScreenChannelTouchPress(
                player, channelId, 0.0, 0.0, region.width(), region.height(), true, u, v);
    }

}
