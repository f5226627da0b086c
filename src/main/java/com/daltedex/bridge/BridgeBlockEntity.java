package com.daltedex.bridge;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.BridgeState;
import com.daltedex.bridge.model.ChannelLeases;
import com.daltedex.bridge.model.ChannelType;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.synaxis.BridgeSynaxisRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNKey;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.pager.PagerMessage;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredValueCodec;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BridgeBlockEntity extends BlockEntity implements AuthBoardVisualAccess, AuthBoardSecurityAccess,
        BridgeComputerAccess, AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {

    private record DeferredMapReceptionFit(
            UUID channelId,
            long informationRevision,
            InformationValue value,
            BridgeMapGeometry.Viewport viewport) {
    }

    private record DialogueProjection(
            long revision,
            String wire,
            List<PagerMessage> durable,
            List<PagerMessage> messages) {
    }

    private record BridgeRemoteCredential(
            UUID owner,
            BoardData credential,
            Couple<RedstoneLinkNetworkHandler.Frequency> key,
            AFNKey compiledKey,
            List<UUID> claims) {
    }

    /**
     * Rejects NaN, infinite values and coordinates beyond 1E15 in absolute value. A stored map
     * centre is therefore always a finite, bounded number.
     */
    private record MapViewportCenter(double x, double z) {
        private MapViewportCenter {
            if (!Double.isFinite(x) || !Double.isFinite(z)
                    || Math.abs(x) > 1E15
                    || Math.abs(z) > 1E15) {
                throw new IllegalArgumentException("Invalid bridge world-map centre");
            }
        }
    }

    private record ComputerDisplayCache(
            BridgeChannel channel,
            BridgeBlockEntity.MapViewportCenter center,
            Map<String, Object> snapshot) {
    }

    private record StrengthRuleTarget(StrengthRuleKind kind, UUID channelId) {
    }

    private record SourceStamp(long revision, boolean present) {
        private static final SourceStamp MISSING = new SourceStamp(0L, false);
    }

    private record EventBaseline(
            int strength,
            long informationRevision,
            boolean valuePresent,
            InformationValue value,
            ChannelType type,
            String name) {
    }

    // Remote strengths and payloads received for one channel, keyed by their source.
    private static final class RemoteChannelReception {
        private final Map<RemoteSourceId, RemoteReception> sources = new HashMap<>();
        private long deliveryVersion = 1L;

        /**
         * The delivery version stops at Long.MAX_VALUE instead of wrapping to negative, so a newer
         * delivery is never mistaken for an older one.
         */
        private void changed() {
            if (deliveryVersion < Long.MAX_VALUE) {
                deliveryVersion++;
            }
        }

        /**
         * Stops scanning early at 15 because no source can report a higher strength. With no
         * sources, the result is 0.
         */
        private int maximumStrength() {
            int maximum = 0;
            for (RemoteReception reception : sources.values()) {
                maximum = Math.max(maximum, reception.strength);
                if (maximum == 15) {
                    return maximum;
                }
            }
            return maximum;
        }
    }

    private record TemporaryTransmission(
            String sourceId,
            ManagedAfnTransmitter transmitter,
            long expiresAt,
            boolean attachAuth) {
        // Long.MAX_VALUE marks a transmission that never expires.
        boolean expired(long now) {
            return expiresAt != Long.MAX_VALUE && now >= expiresAt;
        }
    }

    private record TimedActivation(int intervalTicks, long nextTick) {
        private TimedActivation {
            // The period must be between 20 and 12000 ticks, that is 1 second to 10 minutes at 20
            // ticks per second. The next tick must be non-negative.
            if (intervalTicks < 20 || intervalTicks > 12000 || nextTick < 0L) {
                throw new IllegalArgumentException("Invalid periodic bridge activation");
            }
        }
    }

    private static final class ScreenEditActivation {
        private final long informationRevision;
        private final boolean valuePresent;
        private final InformationValue value;
        private final long ruleRevision;
        private final BridgeRuleRuntime rule;
        private final long requestedAt;
        private boolean outputReady;
        private long pulseStartedAt = Long.MIN_VALUE;
        private boolean remotePublished;

        /**
         * Captures the channel's value and rule revision at request time. When there is no rule,
         * the output counts as ready immediately.
         */
        private ScreenEditActivation(BridgeChannel channel, BridgeRuleRuntime rule, long requestedAt) {
            this.informationRevision = channel.informationRevision();
            this.valuePresent = channel.hasInformationValue();
            this.value = channel.informationValue();
            this.ruleRevision = channel.outputRuleRevision();
            this.rule = rule;
            this.requestedAt = requestedAt;
            this.outputReady = rule == null;
        }

        /**
         * Long.MIN_VALUE in pulseStartedAt means the activation pulse has not started yet.
         */
        private boolean waiting() {
            return pulseStartedAt == Long.MIN_VALUE;
        }
    }

    private record InformationWriteStamp(long tick, InformationWritePriority priority) {
    }

    private static final String AUTH_BOARD_TAG = "AuthBoard";
    private static final String STATE_TAG = "BridgeState";
    private static final String HAS_AUTH_BOARD_VISUAL_TAG = "HasAuthBoard";
    private static final String AUTH_LABEL_TAG = "AuthLabel";
    private static final String AUTH_CUSTOM_TAG = "AuthCustom";
    private static final String AUTH_FREQUENCY_TAG = "AuthFrequency";
    private static final String AUTH_INSPECTABLE_TAG = "AuthInspectable";
    private static final String PUBLIC_DISPLAY_TAG = "PublicDisplay";
    private static final String PUBLIC_DISPLAYS_TAG = "PublicDisplays";
    private static final String SCREEN_PLACEMENTS_TAG = "ScreenPlacements";
    private static final String MAP_VIEWPORTS_TAG = "MapViewports";
    private static final String MAP_SELECTED_CHANNEL_TAG = "MapSelectedChannel";
    private static final String SCREEN_ENABLED_TAG = "ScreenEnabled";
    private static final String SCREEN_INTERACTION_LOCKED_TAG = "ScreenInteractionLocked";
    private static final String SYNAXIS_ENDPOINT_ID_TAG = "SynaxisEndpointId";
    private static final String REMOTE_DEVICE_ID_TAG = "RemoteDeviceId";
    private static final String REMOTE_OWNER_GENERATION_TAG = "RemoteOwnerGeneration";
    private static final String REMOTE_OWNER_GENERATIONS_TAG = "RemoteOwnerGenerations";
    private static final String COMPUTER_WHITELIST_TAG = "ComputerWhitelist";
    private static final String STRUCTURED_RESULTS_TAG = "StructuredRuleResults";
    private static final String STRUCTURED_CHANNEL_TAG = "Channel";
    private static final String STRUCTURED_REVISION_TAG = "ResultRevision";
    private static final String STRUCTURED_LATCH_TAG = "OscillationLatched";
    private static final String STRUCTURED_FINGERPRINT_TAG = "LatchFingerprint";
    private static final String STRUCTURED_GUARD_VERSION_TAG = "OscillationGuardVersion";
    /**
     * Raising this version changes the saved oscillation guard format.
     */
    private static final int STRUCTURED_GUARD_VERSION = 3;
    private static final String DIALOGUE_REVISIONS_TAG = "DialogueDispatchRevisions";
    private static final String DIALOGUE_HISTORY_TAG = "DialogueHistory";
    private static final int MAX_DIALOGUE_DEVICE_MESSAGES = 256;
    private static final int MAX_DIALOGUE_DEVICE_BYTES = 128 * 1024;
    /**
     * An all-zero UUID is kept distinct from any id created by UUID.randomUUID.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final int MAX_VISUAL_LABEL = 64;
    private static final int MAX_TEMPORARY_TRANSMITTERS = 32;
    private static final int BIG_TOUCH_PENDING_TTL = 200;
    private static final int TIMED_ACTIVATION_PULSE_TICKS = 2;
    private static final String TIMED_ACTIVATION_SOURCE = "periodic";
    private static final int SCREEN_EDIT_ACTIVATION_PULSE_TICKS = 2;
    private static final String SCREEN_EDIT_ACTIVATION_SOURCE = "screen-edit";
    private static final int SCREEN_EDIT_RULE_WAIT_TICKS = 200;
    private static final String LOGISTICS_DISPATCH_SOURCE = "screen-logistics";
    private static final int LOGISTICS_RULE_WAIT_TICKS = 200;
    private ItemStack authBoard = ItemStack.EMPTY;
    private String credentialDisplayName = "";
    private boolean credentialDisplayCustomTitle;
    private String credentialDisplayFrequency = "";
    private boolean credentialDisplayInspectable;
    private BridgeState state = new BridgeState();
    private final Map<UUID, ChannelLeases> leases = new HashMap<>();
    private Map<UUID, TimedActivation> timedActivations;
    private Map<UUID, Long> strengthWaitingTimers;
    /**
     * Long.MAX_VALUE means no timed activation is scheduled.
     */
    private long nextTimedActivationTick = Long.MAX_VALUE;
    private final Map<UUID, ManagedAfnTransmitter> transmitters = new HashMap<>();
    private final Map<UUID, ManagedAfnReceiver> receivers = new HashMap<>();
    private Map<UUID, Integer> adaptiveTextItemIndices;
    private Map<UUID, MapViewportCenter> mapViewportCenters;
    private UUID clientMapSelectedChannel;

    private record WorldMapPanSession(
            long gestureId,
            UUID channelId,
            MapPanCanvas canvas,
            BridgeMapGeometry.Viewport base,
            double baseSpan,
            double hitX,
            double hitY,
            int sequence,
            double totalU,
            double totalV,
            long expiresAt) {
    }
    private Map<UUID, WorldMapPanSession> mapPanSessions;
    private Map<UUID, BridgeMapPoint> mapDeviceSamples;

    private DeferredMapReceptionFit deferredMapReceptionFit;
    private Map<UUID, LogisticsDispatch> logisticsDispatches;
    private Map<UUID, Long> dialogueDispatchRevisions;
    private Map<UUID, BridgeDialogueHistory> dialogueHistories;
    private Map<UUID, DialogueProjection> dialogueProjections;
    private Map<UUID, ScreenEditActivation> screenEditActivations;
    private final Map<UUID, WirelessChannelRuntime> wirelessRuntime = new HashMap<>();
    private Map<UUID, RemoteChannelReception> remoteReceptions;
    private final Set<UUID> dirtyWirelessPayloads = new HashSet<>();
    private final Map<String, TemporaryTransmission> temporaryTransmitters = new HashMap<>();
    private final Map<String, Consumer<ComputerEvent>> computerEventListeners = new HashMap<>();
    private final Map<UUID, EventBaseline> computerEventBaselines = new HashMap<>();
    private UUID computerEventDisplayId;
    private static final int MAX_COMPUTER_EVENT_LISTENERS = 32;
    private boolean computerEventBaselineReady;
    private final Map<UUID, String> lastErrors = new HashMap<>();
    private Map<UUID, BridgeRuleRuntime> structuredRules;
    private Map<UUID, List<UUID>> structuredDependents;
    private Set<UUID> structuredReferencedChannels;
    private Map<UUID, SourceStamp> structuredObservedSources;
    private Map<UUID, StructuredValueCodec.LazyView> structuredViewCache;
    private ArrayDeque<UUID> structuredDirtyQueue;
    private Set<UUID> structuredDirtyMembership;
    private Map<UUID, BridgeRuleRuntime> activationConditions;
    private Map<UUID, List<UUID>> conditionDependents;
    private ArrayDeque<UUID> conditionDirtyQueue;
    private Set<UUID> conditionDirtyMembership;
    private boolean conditionQueueTurn;
    private Map<UUID, BridgeRuleRuntime> outputStrengthRules;
    private Map<UUID, List<UUID>> outputStrengthDependents;
    private ArrayDeque<UUID> outputStrengthDirtyQueue;
    private Set<UUID> outputStrengthDirtyMembership;
    private boolean outputStrengthQueueTurn;
    private Map<UUID, List<StrengthRuleTarget>> structuredStrengthDependents;
    private Map<UUID, Integer> structuredObservedStrengths;
    private static final String CONDITION_ACTIVATION_SOURCE = "afn:condition";
    private Map<UUID, Long> structuredResultRevisions;
    private Map<UUID, String> structuredOscillationLatches;
    private boolean structuredRulesConfigured;
    private boolean structuredRuntimeConfigEnabled;
    private StructuredLimits structuredRuntimeLimits;
    /**
     * Long.MIN_VALUE never equals a real revision, so the first configuration check always applies
     * the configuration.
     */
    private long structuredRuntimeConfigRevision = Long.MIN_VALUE;
    private final int[] lastSidePower = new int[Direction.values().length];
    private final BlockPos.MutableBlockPos redstoneProbe = new BlockPos.MutableBlockPos();
    private boolean computerRead = true;
    private Map<UUID, ComputerDisplayCache> computerDisplayCache;

    private Map<String, Map<String, Object>> computerDisplaySnapshotCache = Map.of();

    private List<BridgeScreenPlacement> computerPlacementCacheSource;
    private List<Map<String, Object>> computerPlacementCacheRows = List.of();
    private boolean computerActivate = true;
    private boolean computerConfigure;
    private final LinkedHashSet<Integer> computerWhitelist = new LinkedHashSet<>();
    private final Map<Integer, Set<ComputerPolicyListener>> computerPolicyListeners = new HashMap<>();
    private final BridgeSynaxisRuntime synaxisRuntime = new BridgeSynaxisRuntime();
    private final Map<UUID, InformationWriteStamp> informationWriteStamps = new HashMap<>();
    private BigTouchPending bigTouchPending;

    private boolean bigTouchDragging;
    private UUID bigTouchDraggingPlayer;
    private long bigTouchDraggingUntil;

    private UUID remoteDeviceId;

    private final Map<UUID, UUID> remoteOwnerGenerations = new LinkedHashMap<>();

    private Map<UUID, BridgeRemoteCredential> remoteCredentials = Map.of();
    private boolean remoteSyncRetryScheduled;
    private int remoteSyncRetryAttempt;
    private long remoteSyncRetryAt = Long.MIN_VALUE;

    private boolean remoteSyncDeferred;

    private boolean remoteChannelLimitMigrationPending;
    private DisplayedChannelView clientDisplayView;
    private boolean clientScreenEnabled = true;
    private long clientLockFeedbackUntil = Long.MIN_VALUE;
    private boolean screenInteractionLocked;
    private List<BridgeScreenPlacement> screenPlacements = List.of();
    private final Map<UUID, DisplayedChannelView> clientDisplayViews = new HashMap<>();

    private boolean adaptiveRuntimeReady;
    private boolean topologyMigration;

    public BridgeBlockEntity(BlockPos pos, BlockState state) {
        this(AFNBlockEntities.BRIDGE.get(), pos, state);
    }

    /**
     * Fills the last-seen side power with -1 so the first redstone reading on every side differs
     * from the stored value, even when that reading is 0.
     */
    protected BridgeBlockEntity(BlockEntityType<? extends BridgeBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Uses -1 because valid redstone power is 0 to 15, so -1 can never equal a real reading.
        java.util.Arrays.fill(lastSidePower, -1);
    }

    /**
     * An adaptive bridge reports its loaded controller, which may be null. A plain bridge is its
     * own controller.
     */
    public BridgeBlockEntity controllerBridge() {
        if (this instanceof AdaptiveBridgeBlockEntity adaptive) {
            return adaptive.loadedController();
        }
        return this;
    }

    public boolean isAdaptiveBridge() {
        return this instanceof AdaptiveBridgeBlockEntity;
    }

    /**
     * Runs only on the server side of the controller of an adaptive structure. The ready flag
     * makes repeated calls start the runtime only once.
     */
    final void resumeAdaptiveRuntime() {
        if (!(isAdaptiveBridge() && level != null && !level.isClientSide && controllerBridge() == this)) {
            return;
        }
        if (adaptiveRuntimeReady) {
            return;
        }
        adaptiveRuntimeReady = true;
        topologyMigration = false;
        startBridgeRuntime();
        changedAndSync();
    }

    /**
     * Reverses resumeAdaptiveRuntime. It marks a topology migration in progress and tears down
     * structured rules, remote registration and receptions, the synaxis endpoint and the runtime,
     * in that order.
     */
    final void pauseAdaptiveRuntime() {
        adaptiveRuntimeReady = false;
        topologyMigration = true;
        clearStructuredRuntime();
        unregisterRemoteLive();

        clearRemoteReceptions();
        synaxisRuntime.unloaded(this);
        stopRuntime();
    }

    /**
     * Saves the full block entity state through saveAdditional so it can be moved to another block
     * of the same structure. The level must be non-null.
     */
    final CompoundTag exportAdaptiveState() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, level.registryAccess());

        // Structure geometry is not part of the exported state.
        tag.remove("StructureX");
        tag.remove("StructureY");
        tag.remove("StructureWidth");
        tag.remove("StructureHeight");
        return tag;
    }

    /**
     * The topologyMigration flag is held only while loadAdditional runs, so the load code can tell
     * a migration import apart from a normal chunk load.
     */
    final void importAdaptiveState(CompoundTag tag) {
        topologyMigration = true;
        loadAdditional(tag, level.registryAccess());
        topologyMigration = false;
        setChanged();
    }

    /**
     * True when any setting differs from a freshly placed bridge. Note that computerRead and
     * computerActivate default to true and screenEnabled counts only when false.
     */
    final boolean hasAdaptiveBusinessState() {
        return hasCredential()
                || !state.channels().isEmpty()
                || remoteDeviceId != null
                || !state.screenEnabled()
                || screenInteractionLocked
                || !computerRead
                || !computerActivate
                || computerConfigure
                || !computerWhitelist.isEmpty();
    }

    /**
     * When identity is not carried over, the remote device registration is removed first. Loading
     * an empty tag then resets all state, and a fresh random endpoint id keeps this block from
     * reusing the old synaxis identity.
     */
    final void discardMigratedState(boolean transferredIdentity) {
        if (!transferredIdentity) {
            removeRemoteDeviceRegistration();
        }
        importAdaptiveState(new CompoundTag());
        synaxisRuntime.restoreEndpointId(UUID.randomUUID());
    }

    /**
     * Non-controller blocks report their controller's placements. When no controller is loaded,
     * the list is empty.
     */
    public List<BridgeScreenPlacement> screenPlacements() {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return List.of();
        }
        if (controller != this) {
            return controller.screenPlacements();
        }
        return screenPlacements;
    }

    /**
     * Returns a translation key on failure and an empty string on success. Non-controller blocks
     * forward the call to their controller, so placements are only ever stored on the controller.
     */
    public String applyScreenPlacements(
            ServerPlayer player, long expectedRevision, List<BridgeScreenPlacement> requested) {
        BridgeBlockEntity controller = controllerBridge();
        if (controller == null) {
            return "message.create_afn.no_write_permission";
        }
        if (controller != this) {
            return controller.applyScreenPlacements(player, expectedRevision, requested);
        }
        if (player == null || !player.mayBuild()) {
            return "message.create_afn.no_write_permission";
        }
        // The caller must echo the current revision. A request built against an older state is
        // refused instead of overwriting newer changes.
        if (expectedRevision != revision()) {
            return "message.create_afn.bridge.stale_revision";
        }
        if (!validScreenPlacements(requested)) {
            return "message.create_afn.bridge.invalid_display_order";
        }

        List<UUID> displayed = requested.stream()
                .map(BridgeScreenPlacement::channelId)
                .toList();
        // Placements and the custom display channel order are replaced together, so the state's
        // displayed channel list always matches the placement order.
        BridgeState replacement = state.withCustomDisplayChannels(displayed).orElse(null);
        if (replacement == null) {
            return "message.create_afn.bridge.invalid_display_order";
        }
        state = replacement;
        screenPlacements = List.copyOf(requested);
        // Pending big-touch input and any drag are dropped, because their coordinates refer to the
        // old layout.
        bigTouchPending = null;
        clearBigTouchDrag();
        changedAndSync();
        return "";
    }

    private boolean validScreenPlacements(List<BridgeScreenPlacement> requested) {
        return validScreenPlacements(requested, state);
    }

    private boolean validScreenPlacements(
            List<BridgeScreenPlacement> requested, BridgeState candidateState) {
        // Rejects null and more than 64 placements. Each placement must name a distinct channel
        // that exists in candidateState, start at a non-negative x and y, and fit inside the
        // adaptive screen grid.
        if (requested == null || requested.size() > 64) {
            return false;
        }
        Set<UUID> seen = new HashSet<>();
        for (int index = 0; index < requested.size(); index++) {
            BridgeScreenPlacement placement = requested.get(index);
            // The x + width and y + height sums are widened to long so a huge width or height
            // cannot overflow int and pass the bound check. For example, x = 2147483000 with width
            // 1000 wraps negative in int but stays above the limit in long.
            if (placement == null
                    || placement.channelId() == null
                    || !seen.add(placement.channelId())
                    || candidateState.find(placement.channelId()).isEmpty()
                    || placement.x() < 0
                    || placement.y() < 0
                    || placement.width() < 1
                    || placement.width() > adaptiveScreenWidth()
                    || placement.height() < 1
                    || placement.height() > adaptiveScreenHeight()
                    || (long) placement.x() + placement.width() > adaptiveScreenWidth()
                    || (long) placement.y() + placement.height() > adaptiveScreenHeight()) {
                return false;
            }
            // Placements must not overlap any earlier one.
            for (int before = 0; before < index; before++) {
                BridgeScreenPlacement other = requested.get(before);
                if (placement.x() < other.x() + other.width()
                        && other.x() < placement.x() + placement.width()
                        && placement.y() < other.y() + other.height()
                        && other.y() < placement.y() + placement.height()) {
                    return false;
                }
            }
        }
        return true;
    }

    public int adaptiveScreenWidth() {
        return this instanceof AdaptiveBridgeBlockEntity adaptive ? adaptive.structureWidth() : 1;
    }

    public int adaptiveScreenHeight() {
        return this instanceof AdaptiveBridgeBlockEntity adaptive ? adaptive.structureHeight() : 1;
    }

    final boolean adaptiveRuntimeReady() {
        return adaptiveRuntimeReady;
    }

    /**
     * Returns a copy so callers cannot change the stored board stack.
     */
    public ItemStack authBoard() {
        return authBoard.copy();
    }

    public BoardData authData() {
        return BoardData.from(authBoard);
    }

    public boolean hasCredential() {
        return AFNItems.isAuthBoard(authBoard);
    }

    /**
     * A credential is usable only when a board is inserted, has an owner, and has a non-empty
     * frequency.
     */
    public boolean credentialReady() {
        BoardData data = authData();
        return hasCredential() && data.owner().isPresent() && !data.frequency().isEmpty();
    }

}
