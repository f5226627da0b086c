/*
 * Runs a mailbox block that stores one sanitized text value with a typed wireless form and sends
 * it three ways: on its frequency pair, through a remote long-signal directory, and by direct
 * exact-payload delivery. It adopts values it receives by the same routes. Server ticks drive the
 * work in order: structured-rule upkeep, the activation runtime, wireless actor upkeep, timed
 * pulses, input polling and display automation. Every content change passes through
 * setStoredContent, which bumps the revisions that transmitters, remote emissions and machine
 * writes compare. An optional compiled output rule replaces the sent value with a derived one that
 * StructuredRuleScheduler evaluates later.
 */
package com.daltedex.block.entity;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.block.MailboxBlock;
import com.daltedex.block.MailboxKind;
import com.daltedex.block.MailboxMode;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.compat.createaddition.CreateAdditionAccumulatorReadout;
import com.daltedex.compat.propulsion.PropulsionConfigAdapters;
import com.daltedex.data.BoardData;
import com.daltedex.data.ChannelTextStorage;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigService;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigWriteSink;
import com.daltedex.mailbox.MailboxContentOrigin;
import com.daltedex.mailbox.SignalActivationRuntime;
import com.daltedex.mailbox.SignalActivationSettings;
import com.daltedex.mailbox.display.FlapDisplayBoardWriter;
import com.daltedex.mailbox.display.MailboxDisplayCaptureTarget;
import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.daltedex.mailbox.display.MailboxReadingModes;
import com.daltedex.mailbox.display.MailboxReadingsJson;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadArbitration;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.AFNWirelessValueCodec;
import com.daltedex.network.ManagedAfnReceiver;
import com.daltedex.network.ManagedAfnSpatialReceiver;
import com.daltedex.network.ManagedAfnTransmitter;
import com.daltedex.network.mailbox.MailboxSourceSelection;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteRetryPolicy;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.TerminalSecurity;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredOscillationGuard;
import com.daltedex.structured.StructuredProjection;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRuleScheduler;
import com.daltedex.structured.StructuredRuleWork;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValueCodec;
import com.simibubi.create.Create;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlock;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayBoardTarget;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Implements RemoteWakeTarget so the remote wake service can call acceptRemoteWake and
 * removeRemoteWake, and StructuredRuleWork so StructuredRuleScheduler, once this mailbox is
 * enqueued, drives afn$evaluateStructuredRules. The inherited display-link state (activeSource,
 * activeTarget and the source config) is borrowed and temporarily swapped by the input and output
 * automation below.
 */
public final class MailboxBlockEntity extends DisplayLinkBlockEntity implements
        AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    /**
     * Absolute bound that boundedRuleSource applies to rule source text: at most 1024 code points
     * and at most 4096 UTF-8 bytes, both checked. Stored content is instead capped by
     * sanitizeContent using the channel text limit.
     */
    public static final int MAX_CONTENT_CODE_POINTS = 1024;
    public static final int MAX_CONTENT_UTF8_BYTES = 4096;
    /**
     * Allowed reception range for modulating mailboxes. setReceptionRange and read both clamp
     * requested or saved values into 1..256, and the defaults of 8 and 64 apply when nothing was
     * saved.
     */
    public static final int MIN_RECEPTION_RANGE = 1;
    public static final int MAX_RECEPTION_RANGE = 256;
    public static final int DEFAULT_MINIMUM_RANGE = 8;
    public static final int DEFAULT_MAXIMUM_RANGE = 64;
    /**
     * Timed activation interval bounds in seconds. 0 is also valid and means the timer is off; see
     * validTimedIntervalSeconds.
     */
    public static final int MIN_TIMED_INTERVAL_SECONDS = 1;
    public static final int MAX_TIMED_INTERVAL_SECONDS = 600;
    /**
     * Output automation reruns at least this often even with no pending change, and
     * StoredContentSource reports this value as its passive refresh interval.
     */
    private static final int OUTPUT_RECOVERY_TICKS = 100;
    private static final int TIMED_PULSE_STRENGTH = 15;
    /**
     * Length in game ticks of a timed or edit pulse; it is also the duration handed to
     * AFNRemoteWakeService.emitPulse.
     */
    private static final int TIMED_PULSE_TICKS = 2;
    /**
     * pollSpatialWirelessInput samples the spatial receiver no more than once per this many ticks.
     */
    private static final int SPATIAL_SAMPLE_INTERVAL_TICKS = 2;
    /**
     * Cap on nested display-gatherer notifications per thread, used by
     * notifyDisplayGatherersSafely together with its visited set.
     */
    private static final int MAX_DISPLAY_PROPAGATION_DEPTH = 32;
    /**
     * NBT keys written by write and restored by read. All of them are server-side only except
     * AUTOMATION_TAG, which is also sent in client packets.
     */
    private static final String AUTOMATION_TAG = "MailboxAutomation";
    private static final String SOURCE_READINGS_TAG = "MailboxSourceReadings";
    private static final String SOURCE_CONFIGS_TAG = "MailboxSourceConfigs";
    private static final String CONTENT_TAG = "MailboxContent";
    private static final String CONTENT_REVISION_TAG = "MailboxContentRevision";
    private static final String CONTENT_VALUE_TAG = "MailboxContentValue";
    private static final String CONTENT_ORIGIN_TAG = "MailboxContentOrigin";
    private static final String WIRELESS_OWNER_TAG = "MailboxWirelessOwner";
    private static final String WIRELESS_CHANNEL_TAG = "MailboxWirelessChannel";
    private static final String INFINITE_RANGE_TAG = "MailboxInfiniteRange";
    private static final String REMOTE_DEVICE_ID_TAG = "MailboxRemoteDeviceId";
    private static final String REMOTE_OWNER_GENERATION_TAG = "MailboxRemoteOwnerGeneration";
    private static final String MINIMUM_RANGE_TAG = "MailboxMinimumRange";
    private static final String MAXIMUM_RANGE_TAG = "MailboxMaximumRange";
    private static final String TIMED_INTERVAL_TAG = "MailboxTimedIntervalSeconds";
    private static final String OUTPUT_RULE_SOURCE_TAG = "MailboxOutputRuleSource";
    private static final String OUTPUT_RULE_DIAGNOSTIC_TAG = "MailboxOutputRuleDiagnostic";
    private static final String OUTPUT_RULE_DETAIL_TAG = "MailboxOutputRuleDetail";
    private static final String WIRELESS_PAYLOAD_REVISION_TAG = "MailboxWirelessPayloadRevision";
    private static final String OUTPUT_RULE_OSCILLATION_LATCH_TAG = "MailboxOutputRuleOscillationLatch";
    private static final String OUTPUT_RULE_GUARD_VERSION_TAG = "MailboxOutputRuleGuardVersion";
    private static final String OUTPUT_RULE_OSCILLATION_FINGERPRINT_TAG =
            "MailboxOutputRuleOscillationFingerprint";
    /**
     * Upper bound in code points passed to MachineConfigService.boundCommand when the current
     * value is turned into a machine-config command.
     */
    public static final int MAX_WRITE_COMMAND_CODE_POINTS = 512;
    private static final String WRITE_DIRECTION_TAG = "WriteDirection";
    private static final String WRITE_FINGERPRINT_TAG = "WriteFingerprint";
    /**
     * Sentinel UUID meaning no owner generation. requireNonZero treats it like null, and
     * remoteCredential rejects an auth board whose owner equals it.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * A single shared source instance that runAutomation installs as activeSource while it pushes
     * stored content to a display target.
     */
    private static final DisplaySource STORED_CONTENT_SOURCE = new StoredContentSource();
    /**
     * Per-thread state, so gatherer notifications that re-enter other mailboxes on the same call
     * stack share one depth counter and one visited set.
     */
    private static final ThreadLocal<DisplayPropagation> DISPLAY_PROPAGATION =
            ThreadLocal.withInitial(DisplayPropagation::new);

    /**
     * Assigned in addBehaviours. While it is null, frequencyKey returns an empty pair and canRead
     * and canWrite allow every player.
     */
    private MailboxSlotLinkBehaviour frequencySlots;
    /**
     * NONE; INPUT, which reads display sources into content; or OUTPUT, which pushes content to a
     * display target and enables machine writes.
     */
    private AutomationMode automationMode = AutomationMode.NONE;
    /**
     * Readings chosen for INPUT automation, normalized and capped at 96 entries. In
     * applyConfiguration the first entry supplies the primary source id and mode.
     */
    private List<MailboxSourceSelection> selectedReadings = List.of();
    /**
     * Cached display-source config per source registry id, so each source keeps its own settings
     * when the mailbox switches between sources or samples several in turn. Entries are stored as
     * copies.
     */
    private final Map<String, CompoundTag> inputSourceConfigs = new HashMap<>();
    /**
     * Last sampled text and sample time for each selected reading, keyed by the selection record.
     * The map is cleared whenever the readings list changes.
     */
    private final Map<MailboxSourceSelection, InputSample> inputSamples = new HashMap<>();
    /**
     * Smallest passive refresh interval among the selected sources, at least 20 ticks. 0 means not
     * yet computed, and runAutomationIfDue then recomputes it.
     */
    private int inputRefreshIntervalTicks;
    /**
     * True while dispatchInputSourceEvent has swapped sources in. During that time tickSource and
     * updateGatheredData only set inputEventDirty, and the dispatcher reruns automation once at
     * the end.
     */
    private boolean inputEventDispatching;
    private boolean inputEventDirty;
    /**
     * Sanitized text form of the stored value. read keeps contentValue only when its text
     * projection sanitizes to exactly this string.
     */
    private String content = "";
    /**
     * Typed stored value. setContent and setExternalText store Text when the text changes, while
     * received payloads may store other value kinds.
     */
    private AFNWirelessValue contentValue = new AFNWirelessValue.Text("");
    /**
     * Records whether the stored value came from a local edit or from wireless reception. It gates
     * condition activation and edit pulses, and it decides whether a frequency pair is passed to
     * machine writes.
     */
    private MailboxContentOrigin contentOrigin = MailboxContentOrigin.LOCAL;
    /**
     * Counts changes to the stored value and stops at Long.MAX_VALUE. The machine-write sink
     * receives it with every observe call.
     */
    private long contentRevision;
    /**
     * Revision attached to outgoing payloads. It follows content when no rule is set and follows
     * derived-output changes when one is; read never loads it below contentRevision.
     */
    private long wirelessPayloadRevision;
    /**
     * Random per block entity until read restores a saved non-zero value. It identifies this
     * sender in payloads, and acceptExactPayload drops payloads carrying it as their origin.
     */
    private UUID wirelessOwnerId = UUID.randomUUID();
    /**
     * Random channel identity used in payloads and remote endpoint keys, and used to phase the
     * timed activation.
     */
    private UUID wirelessChannelId = UUID.randomUUID();
    /**
     * Null while no long-signal device is registered. syncRemoteDirectory assigns it lazily and
     * clears it once the device is removed.
     */
    private UUID remoteDeviceId;
    /**
     * NIL_UUID whenever long signal is off; otherwise the claim generation recorded when long
     * signal was enabled.
     */
    private UUID remoteOwnerGeneration = NIL_UUID;
    /**
     * Long-signal mode. Only kinds that support long signal and that have a remote credential keep
     * it on after read or syncRemoteDirectory.
     */
    private boolean infiniteRange;
    private int minimumRange = DEFAULT_MINIMUM_RANGE;
    private int maximumRange = DEFAULT_MAXIMUM_RANGE;
    /**
     * 0 disables the timer. Only STANDARD mailboxes may hold a non-zero value.
     */
    private int timedIntervalSeconds;
    /**
     * Rule text as set by applyOutputRule or loaded from the tag. Blank means no rule, so the
     * stored content is sent as is.
     */
    private String outputRuleSource = "";
    /**
     * Compiled form of outputRuleSource. It is null when the source is blank, when rules are
     * disabled, before the first compile after load, or after a failed compile.
     */
    private CompiledRule outputRule;
    private StructuredLimits outputRuleLimits;
    /**
     * Config revision at which the limits were snapshotted. Long.MIN_VALUE forces a recompile on
     * the next check.
     */
    private long outputRuleLimitsRevision = Long.MIN_VALUE;
    private StructuredDiagnostic outputRuleDiagnostic = StructuredDiagnostic.NONE;
    private String outputRuleDetail = "";
    /**
     * Sanitized text of the derived value, shown as a preview. It is empty whenever there is no
     * derived value.
     */
    private String outputRulePreviewText = "";
    /**
     * Value last produced by the rule. It is null until the scheduler evaluates the rule, and
     * again after the rule fails, projects nothing or latches the guard.
     */
    private AFNWirelessValue derivedOutputValue;
    /**
     * True only while derivedOutputValue was computed from the current content. Any content change
     * clears it, so machine writes then project the rule inline instead.
     */
    private boolean derivedInputCurrent;
    /**
     * Set when the rule must be evaluated again; evaluateStructuredRule clears it before it
     * evaluates.
     */
    private boolean outputRuleDirty;
    /**
     * Created lazily by outputRuleGuard. Once latched, it blocks evaluation and shows the
     * OSCILLATION_GUARD diagnostic until it is reset.
     */
    private StructuredOscillationGuard outputRuleOscillationGuard;
    /**
     * Cached SHA-256 hex digest of the rule configuration; null means it is recomputed on next
     * use.
     */
    private String outputRuleConfigurationFingerprint;
    /**
     * Null means machineWriteDirection falls back to the side opposite the facing.
     */
    private Direction writeDirection;
    /**
     * Receives the content revision, dedupe material and command on every observe call. Release
     * lets a later observe be evaluated afresh.
     */
    private final MachineConfigWriteSink writeSink = new MachineConfigWriteSink();
    private MachineConfigResult lastWriteResult;
    private String lastWriteTargetLabel = "";
    private String lastWriteStatusText = "";
    /**
     * Wireless actors created by ensureWirelessRuntime. The mailbox kind chooses which receiver is
     * used, and at most one of receiver and spatialReceiver is kept.
     */
    private ManagedAfnTransmitter transmitter;
    private ManagedAfnReceiver receiver;
    private ManagedAfnSpatialReceiver spatialReceiver;
    /**
     * Strength 0..15 that this mailbox sends on its frequency. It changes through
     * setLocalTransmittedStrength, except that reconcileWirelessRuntime and stopWirelessRuntime
     * set it to zero directly.
     */
    private int localTransmittedStrength;
    /**
     * Strength the activation runtime sees as its root input: local redstone when not receiving,
     * otherwise the raw received strength.
     */
    private int activationInputStrength;
    private SignalActivationSettings activationSettings =
            SignalActivationSettings.DEFAULT;
    private SignalActivationRuntime activationRuntime;
    /**
     * Game tick at which the edit pulse opened by the activation runtime ends; Long.MIN_VALUE
     * means no pulse is pending.
     */
    private long editPulseUntil = Long.MIN_VALUE;
    /**
     * Received strength after configuredReceivedStrength, in 0..15. It powers the block and gates
     * machine writes.
     */
    private int receivedStrength;

    public SignalActivationSettings activationSettings() { return activationSettings; }

    /**
     * A settings change restarts the activation runtime and recomputes the send strength from
     * redstone. It refreshes the wireless payload only if the transmitter is sending something
     * stale.
     */
    public void setActivationSettings(SignalActivationSettings requested) {
        if (!replaceActivationSettings(requested)) return;
        refreshRedstoneInput();
        if (localTransmittedStrength > 0 && wirelessInformationTransportNeedsRefresh())
            refreshWirelessInformationTransport();
        setChanged();
    }

    /**
     * Closes the old runtime before swapping the settings, so it cannot keep firing with the old
     * rules. Equal settings return false and leave everything untouched.
     */
    private boolean replaceActivationSettings(SignalActivationSettings requested) {
        if (activationSettings.equals(requested)) return false;
        closeActivationRuntime();
        activationSettings = requested;
        ensureActivationRuntime();
        return true;
    }

    /**
     * Creates the runtime only on the server, and only when the settings have rules or activate on
     * change. The liveness check stops callbacks after removal, a level change or close. A pulse
     * callback opens a two-tick edit pulse when the mailbox can send, recomputes the send strength
     * and emits a remote pulse. The closing inputChanged call seeds the runtime with whether
     * content is local, marked as unchanged.
     */
    private void ensureActivationRuntime() {
        if (activationRuntime != null ||
                !(level instanceof ServerLevel serverLevel) ||
                !activationSettings.hasRules() &&
                        !activationSettings.activateOnChange()) return;
        activationRuntime = new SignalActivationRuntime(serverLevel, activationSettings,
                () -> !isRemoved() && level == serverLevel && activationRuntime != null,
                this::activationRuleRootProvider, pulse -> {
            if (pulse && mailboxMode().canSend())
                editPulseUntil = serverLevel.getGameTime() +
                        TIMED_PULSE_TICKS;
            refreshRedstoneInput();
            if (pulse) publishRemoteEmission();
        });
        activationRuntime.inputChanged(contentOrigin == MailboxContentOrigin.LOCAL,
                false);
    }

    /**
     * editPulseUntil is reset along with the runtime, so no pulse from the closed runtime lingers.
     */
    private void closeActivationRuntime() {
        if (activationRuntime != null) activationRuntime.close();
        activationRuntime = null;
        editPulseUntil = Long.MIN_VALUE;
    }

    /**
     * Condition-driven activation applies only to locally originated content; wireless content
     * never holds the send strength up this way.
     */
    private boolean conditionActivation() {
        return activationRuntime != null &&
                activationRuntime.conditionActive() &&
                contentOrigin == MailboxContentOrigin.LOCAL;
    }

    /**
     * Continuous activation counts only in modes that can send.
     */
    private boolean continuousActivation() {
        return activationSettings.continuousActivation() && mailboxMode().canSend();
    }

    /**
     * Without a strength option in the settings, this returns the fallback, which is the
     * redstone-derived level. With one, it returns the runtime's strength, or 0 when no runtime
     * exists. Example: no strength option and a fallback of 7 gives 7.
     */
    private int configuredSendStrength(int fallback) {
        return activationSettings.strength().isEmpty() ? fallback :
                activationRuntime == null ? 0 : activationRuntime.strength();
    }

    /**
     * Next game tick on which the timer fires; Long.MIN_VALUE means the timer must be armed first.
     */
    private long nextTimedActivationTick = Long.MIN_VALUE;
    /**
     * End tick of the current timed pulse; Long.MIN_VALUE when no pulse is active.
     */
    private long timedPulseUntil = Long.MIN_VALUE;
    /**
     * Pulse end tick for which a remote pulse was already emitted, so publishRemoteEmission sends
     * each pulse only once.
     */
    private long lastTimedRemotePulseTick = Long.MIN_VALUE;
    private long lastSpatialSampleTick = Long.MIN_VALUE;
    /**
     * Guards refreshRedstoneInput against re-entry while neighbours are being notified of a
     * received-strength edge.
     */
    private boolean updatingReceivedOutput;
    /**
     * Set when transmission drops to zero; reconcileWirelessAfterTransmit consumes it on the
     * scheduled tick.
     */
    private boolean wirelessInputReconcileScheduled;
    /**
     * Last payload delivery version adopted from the receiver; -1 forces the next poll to adopt
     * whatever payload is present.
     */
    private long observedPayloadDelivery = -1L;
    /**
     * Origin and revision of the last exact payload. acceptExactPayload uses them to treat repeats
     * as strength-only updates.
     */
    private UUID exactPayloadOrigin;
    private long exactPayloadRevision = -1L;
    private int exactPayloadStrength;
    /**
     * Tick of the last automation run; Long.MIN_VALUE makes the next runAutomationIfDue run at
     * once.
     */
    private long lastAutomationTick = Long.MIN_VALUE;
    /**
     * In OUTPUT automation, marks a change that has not yet been pushed to the display target.
     */
    private boolean outputDirty;
    private boolean automationRunning;
    /**
     * Nesting depth of wireless reception commits. Machine writes requested inside a commit are
     * deferred until the depth returns to zero.
     */
    private int wirelessReceptionCommitDepth;
    private boolean pendingWirelessMachineWrite;
    /**
     * Latest strength and payload per remote source, set back to null rather than left empty.
     * pollWirelessInput uses the null to choose the ordinary polling path.
     */
    private Map<RemoteSourceId, RemoteReception> remoteReceptions;
    /**
     * Bumped on every change to remoteReceptions and compared with observedRemoteDelivery to
     * decide when payloads must be re-arbitrated.
     */
    private long remoteDeliveryVersion;
    private long observedRemoteDelivery = -1L;
    /**
     * At most one remote-directory retry is scheduled at a time, and the attempt count feeds
     * AFNRemoteRetryPolicy.
     */
    private boolean remoteSyncRetryScheduled;
    private int remoteSyncRetryAttempt;
    /**
     * Swapped in as activeTarget while a source is sampled, and captures the text that source
     * writes.
     */
    private final MailboxDisplayCaptureTarget captureTarget =
            new MailboxDisplayCaptureTarget();

    public MailboxBlockEntity(BlockPos pos, BlockState state) {
        super(AFNBlockEntities.MAILBOX.get(), pos, state);
        // Sets the inherited lazy tick interval to 20 ticks.
        setLazyTickRate(20);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // The slot behaviour receives onFrequenciesChanged as its change callback.
        behaviours.add(frequencySlots = new MailboxSlotLinkBehaviour(this, this::onFrequenciesChanged));
    }

    /**
     * Kinds without a configurable mode always report RECEIVE; a state lacking the MODE property
     * reports TRANSCEIVE.
     */
    public MailboxMode mailboxMode() {
        BlockState state = getBlockState();
        if (state.getBlock() instanceof MailboxBlock mailbox &&
                !mailbox.kind().configurableMode()) return MailboxMode.RECEIVE;
        return state.hasProperty(MailboxBlock.MODE)
                ? state.getValue(MailboxBlock.MODE) : MailboxMode.TRANSCEIVE;
    }

    /**
     * Blocks other than MailboxBlock report STANDARD.
     */
    public MailboxKind mailboxKind() {
        return getBlockState().getBlock() instanceof MailboxBlock mailbox
                ? mailbox.kind() : MailboxKind.STANDARD;
    }

    public int minimumRange() { return minimumRange; }

    public int maximumRange() { return maximumRange; }

    public int timedIntervalSeconds() { return timedIntervalSeconds; }

    /**
     * Accepts 0 (timer off) or 1..600. For example 0, 1 and 600 pass, while 601 and -5 fail.
     */
    public static boolean validTimedIntervalSeconds(int seconds) {
        return seconds == 0 || seconds >= MIN_TIMED_INTERVAL_SECONDS &&
                seconds <= MAX_TIMED_INTERVAL_SECONDS;
    }

    /**
     * Only modulating mailboxes on the server accept a range. Each bound is first clamped to
     * 1..256, and the pair is then rejected if the minimum exceeds the maximum: 0 and 300 store 1
     * and 256, while 100 and 50 return false. An unchanged range returns true with no side
     * effects. Resetting the observed delivery and the sample tick makes the following poll
     * resample at once and adopt the payload again under the new range.
     */
    public boolean setReceptionRange(int requestedMinimum, int requestedMaximum) {
        if (!(level instanceof ServerLevel) ||
                mailboxKind() != MailboxKind.MODULATING) return false;
        int nextMinimum = Math.max(MIN_RECEPTION_RANGE,
                Math.min(MAX_RECEPTION_RANGE, requestedMinimum));
        int nextMaximum = Math.max(MIN_RECEPTION_RANGE,
                Math.min(MAX_RECEPTION_RANGE, requestedMaximum));
        if (nextMinimum > nextMaximum) return false;
        if (minimumRange == nextMinimum && maximumRange == nextMaximum) return true;
        minimumRange = nextMinimum;
        maximumRange = nextMaximum;
        observedPayloadDelivery = -1L;
        lastSpatialSampleTick = Long.MIN_VALUE;
        pollWirelessInput();
        noteOutputRuleConfigurationChanged();
        setChanged();
        return true;
    }

    public AutomationMode automationMode() { return automationMode; }

    public String content() { return content; }

    public AFNWirelessValue contentValue() { return contentValue; }

    public String outputRuleSource() { return outputRuleSource; }

    public StructuredDiagnostic outputRuleDiagnostic() { return outputRuleDiagnostic; }

    public String outputRulePreviewText() { return outputRulePreviewText; }

    public AFNWirelessValue effectiveContentValue() { return effectiveWirelessValue(); }

    @Nullable
    public Direction writeDirection() { return writeDirection; }

    /**
     * A pending status text, such as the blank-command wait, wins over the last sink result. The
     * summary is empty when neither exists.
     */
    public String lastWriteResultSummary() {
        if (!lastWriteStatusText.isEmpty()) return lastWriteStatusText;
        MachineConfigResult result = writeSink.lastResult();
        return result == null ? "" : result.summary();
    }

    public String lastWriteTargetLabel() { return lastWriteTargetLabel; }

    /**
     * Returns false when nothing changes. A new direction discards sink state and the last result.
     * On the server while receiving, it writes to the new target at once instead of waiting for
     * the next strength edge.
     */
    public boolean setWriteDirection(@Nullable Direction requested) {
        if (Objects.equals(writeDirection, requested)) return false;
        writeDirection = requested;
        writeSink.clear();
        lastWriteResult = null;
        lastWriteTargetLabel = "";
        lastWriteStatusText = "";
        setChanged();
        if (level != null && !level.isClientSide && receivedStrength > 0)
            evaluateMachineWrite();
        return true;
    }

    /**
     * Defaults to the same side attachedPosition uses, opposite the facing. When no direction is
     * set, this requires the FACING property.
     */
    public Direction machineWriteDirection() {
        return writeDirection != null
                ? writeDirection
                : getBlockState().getValue(MailboxBlock.FACING).getOpposite();
    }

    /**
     * Machine writes happen only in OUTPUT automation.
     */
    private boolean machineWriteEnabled() {
        return automationMode == AutomationMode.OUTPUT;
    }

    /**
     * Works only in OUTPUT mode on a server level. The command is built from
     * machineWriteCommandText and bounded for the neighbour in the write direction; a blank
     * command releases the sink and records a waiting status. observe receives the content
     * revision, the dedupe material, whether the mailbox is active, and a frequency pair only for
     * wireless content. Any failure releases the sink and is logged at debug level.
     */
    private void evaluateMachineWrite() {
        ServerLevel serverLevel =
                MachineConfigTarget.serverLevelAtLocation(level, worldPosition);
        if (serverLevel == null) return;
        if (!machineWriteEnabled()) return;
        Direction direction = machineWriteDirection();
        String command = MachineConfigService.boundCommand(serverLevel,
                worldPosition.relative(direction), machineWriteCommandText(),
                MAX_WRITE_COMMAND_CODE_POINTS);
        if (command.isBlank()) {
            writeSink.release();
            noteWriteStatus("waiting_blank_command");
            return;
        }
        if (!isConfigurableTarget(serverLevel, direction)) {
            // No configurable target: release the sink but keep the last
            // write result and target label for display.
            writeSink.release();
            return;
        }
        try {
            var key = frequencyKey();
            MachineConfigResult result = writeSink.observe(contentRevision,
                    machineWriteDedupeMaterial(), command, serverLevel, worldPosition,
                    direction, activationStrength() > 0,
                    contentOrigin == MailboxContentOrigin.WIRELESS
                            ? ChannelFrequencyPair.of(
                            key.getFirst().getStack(), key.getSecond().getStack())
                            : ChannelFrequencyPair.empty());
            // Continuously driven adapters stand down once the signal is cut;
            // releasing the sink lets them be evaluated again.
            if (activationStrength() == 0 && result != null
                    && result.adapterId() != null
                    && (result.adapterId().startsWith("create_radar.")
                    || result.adapterId().equals("createbigcannons.cannon_mount")
                    || PropulsionConfigAdapters.isThruster(result.adapterId())))
                writeSink.release();
            // A null result leaves the previous result, label and status on display.
            if (result != null) {
                lastWriteResult = result;
                lastWriteStatusText = "";
                lastWriteTargetLabel = machineWriteTargetLabel(serverLevel, direction);
                setChanged();
            }
        } catch (RuntimeException | LinkageError exception) {
            writeSink.release();
            DalteDex.LOGGER.debug("Mailbox machine-config write failed at {}", worldPosition, exception);
        }
    }

    // True when the resolved neighbour is a permitted machine with configurable fields.
    private boolean isConfigurableTarget(ServerLevel level, Direction direction) {
        MachineConfigTarget.Resolved target = MachineConfigTarget.resolve(level, worldPosition, direction);
        return target != null && !MachineConfigTarget.isForbidden(target)
                && MachineConfigService.fieldHostFor(level, target.pos()) != null;
    }

    /**
     * Only a different status marks the block entity changed, so the same waiting status repeated
     * on every evaluation does not mark it again.
     */
    private void noteWriteStatus(String status) {
        if (status.equals(lastWriteStatusText)) return;
        lastWriteStatusText = status;
        setChanged();
    }

    /**
     * Joins kind, mode, content origin, selected source and channel with NUL separators. Changing
     * any of them gives the sink different material even when the command text is the same.
     */
    private String machineWriteDedupeMaterial() {
        return mailboxKind().name() + '\0' + mailboxMode().getSerializedName()
                + '\0' + contentOrigin.name() + '\0' + selectedSourceId()
                + '\0' + (wirelessChannelId == null ? "" : wirelessChannelId.toString());
    }

    /**
     * Without a rule the stored value is used. With a rule, the scheduled derived value is used
     * only when it was derived from the current content; otherwise the rule is projected inline.
     * When that also yields nothing, an empty string is returned. The chosen value's text is
     * sanitized before use.
     */
    private String machineWriteCommandText() {
        AFNWirelessValue value;
        if (outputRuleSource.isBlank()) value = contentValue;
        else {
            value = outputRule != null && outputRule.valid() && derivedInputCurrent
                    ? derivedOutputValue : null;
            if (value == null) value = projectStructuredRuleNow();
            if (value == null) return "";
        }
        return sanitizeContent(AFNWirelessValue.asText(value));
    }

    // Projects the output rule inline from the current input, for use when
    // the scheduled evaluation has not yet derived a value.
    private AFNWirelessValue projectStructuredRuleNow() {
        // Returns null off the server, with rules disabled, without a valid compiled rule or
        // limits, when the projection is absent, or when evaluation throws. It never touches
        // derivedOutputValue or the guard.
        if (!(level instanceof ServerLevel) ||
                !StructuredRulesConfig.enabled()) return null;
        CompiledRule rule = outputRule;
        StructuredLimits limits = outputRuleLimits;
        if (rule == null || !rule.valid() || limits == null) return null;
        try {
            CompiledRule.Evaluation measured =
                    rule.evaluateMeasured(structuredRootProvider(limits));
            StructuredProjection.Result projected = StructuredProjection
                    .toWireless(measured.resolution(), limits);
            return projected.present()
                    ? projected.value().orElse(null) : null;
        } catch (RuntimeException | LinkageError exception) {
            DalteDex.LOGGER.debug("Mailbox machine-config rule projection failed at {}",
                    worldPosition, exception);
            return null;
        }
    }

    /**
     * Uses the neighbour block's display name, or the resolved block id when that name is blank.
     * The label is empty when nothing resolves.
     */
    private String machineWriteTargetLabel(ServerLevel level, Direction direction) {
        MachineConfigTarget.Resolved target =
                MachineConfigTarget.resolve(level, worldPosition, direction);
        if (target == null) return "";
        String name = level.getBlockState(target.pos()).getBlock().getName().getString();
        return name.isBlank() ? target.blockId() : name;
    }

    /**
     * Permission is checked first: the player must be in this level, be allowed to build, and be
     * able to read and write the terminal. A refusal returns the current rule unchanged with a
     * no-permission key. An oversized source makes boundedRuleSource throw out of this method. The
     * previous effective value, and whether a derived value and preview existed, are captured
     * before any change so that publishEffectiveOutputMutation can tell whether anything
     * observable moved.
     */
    public RuleApplication applyOutputRule(ServerPlayer player, String source) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return new RuleApplication(false, outputRuleSource,
                    outputRuleDiagnostic, outputRulePreviewText,
                    "message.create_afn.no_write_permission");
        }
        if (player == null || player.level() != level || !player.mayBuild()
                || !canRead(player.getUUID()) || !canWrite(player.getUUID()))
            return new RuleApplication(false, outputRuleSource,
                    outputRuleDiagnostic, outputRulePreviewText,
                    "message.create_afn.no_write_permission");
        String safe = boundedRuleSource(source);
        boolean sourceChanged = !Objects.equals(outputRuleSource, safe);
        AFNWirelessValue previousEffective = effectiveWirelessValue();
        boolean previousDerivedPresent = derivedOutputValue != null;
        boolean previousPreviewPresent = !outputRulePreviewText.isEmpty();
        // The source is part of the guard fingerprint, so a new source drops the cached
        // fingerprint.
        if (sourceChanged) invalidateOutputRuleConfigurationFingerprint();
        outputRuleSource = safe;
        outputRuleDetail = "";
        // A blank source removes the rule entirely, including the oscillation guard.
        // previousDerivedPresent counts as a change because any derived value is now gone.
        if (safe.isBlank()) {
            outputRule = null;
            outputRuleLimits = null;
            outputRuleLimitsRevision = Long.MIN_VALUE;
            outputRuleDiagnostic = StructuredDiagnostic.NONE;
            outputRuleDirty = false;
            derivedOutputValue = null;
            outputRulePreviewText = "";
            if (outputRuleOscillationGuard != null) {
                outputRuleOscillationGuard.clear();
                outputRuleOscillationGuard = null;
            }
            publishEffectiveOutputMutation(previousEffective,
                    previousDerivedPresent, previousPreviewPresent, true);
            setChanged();
            return new RuleApplication(true, "", StructuredDiagnostic.NONE, "", "");
        }
        // With structured rules disabled, the source is kept but nothing is compiled; a changed
        // source still counts as guard activity.
        if (!StructuredRulesConfig.enabled()) {
            outputRule = null;
            outputRuleLimits = null;
            outputRuleLimitsRevision = Long.MIN_VALUE;
            outputRuleDiagnostic = StructuredDiagnostic.NONE;
            outputRuleDetail = "structured rules are disabled";
            outputRuleDirty = false;
            derivedOutputValue = null;
            outputRulePreviewText = "";
            if (sourceChanged)
                outputRuleGuard().activity(serverLevel.getGameTime());
            publishEffectiveOutputMutation(previousEffective,
                    previousDerivedPresent, previousPreviewPresent, true);
            setChanged();
            return new RuleApplication(true, outputRuleSource, outputRuleDiagnostic,
                    "", "");
        }
        // From here the rule is compiled against a fresh limits snapshot. An invalid rule keeps
        // its diagnostic and gets no derived value.
        compileOutputRule();
        if (outputRule == null || !outputRule.valid()) {
            derivedOutputValue = null;
            outputRulePreviewText = "";
            outputRuleDirty = false;
        } else {
            // The guard is told about the current configuration first. A latched guard stays
            // latched unless resetExplicit accepts the reset after the configured number of stable
            // ticks, in which case evaluation proceeds.
            long now = serverLevel.getGameTime();
            StructuredOscillationGuard guard = outputRuleGuard();
            String fingerprint = outputRuleConfigurationFingerprint();
            guard.configurationChanged(fingerprint, now);
            if (guard.latched() && !guard.resetExplicit(now, fingerprint,
                    StructuredRulesConfig.oscillationResetStableTicks())) {
                outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
                outputRuleDetail = "oscillation guard is latched; wait for "
                        + "stable input and save again";
                derivedOutputValue = null;
                outputRulePreviewText = "";
                outputRuleDirty = false;
            } else {
                // Saving the same source again keeps the old derived value visible until the
                // scheduler recomputes it, while a new source drops it at once.
                if (sourceChanged) {
                    derivedOutputValue = null;
                    outputRulePreviewText = "";
                }
                outputRuleDirty = true;
                StructuredRuleScheduler.enqueue(serverLevel, this);
            }
        }
        // The change flags compare presence before and after, so publishing happens only when the
        // derived value or preview appeared or vanished, or the effective value changed.
        publishEffectiveOutputMutation(previousEffective,
                previousDerivedPresent != (derivedOutputValue != null),
                previousPreviewPresent != !outputRulePreviewText.isEmpty(), true);
        setChanged();
        return new RuleApplication(true, outputRuleSource, outputRuleDiagnostic,
                outputRulePreviewText, "");
    }

    /**
     * Result of applyOutputRule: committed tells whether the request was accepted, and errorKey is
     * a translation key or empty. The compact constructor turns null fields into empty strings or
     * NONE.
     */
    public record RuleApplication(boolean committed, String source,
                                  StructuredDiagnostic diagnostic, String preview,
                                  String errorKey) {
        public RuleApplication {
            source = source == null ? "" : source;
            diagnostic = diagnostic == null ? StructuredDiagnostic.NONE : diagnostic;
            preview = preview == null ? "" : preview;
            errorKey = errorKey == null ? "" : errorKey;
        }
    }

    public long contentRevision() { return contentRevision; }

    // Revision of the effective wireless payload. Unlike contentRevision, it
    // also advances when an output rule's derived value changes.
    public long effectiveContentRevision() { return wirelessPayloadRevision; }

    public UUID wirelessOwnerId() { return wirelessOwnerId; }

    public boolean infiniteRange() { return infiniteRange; }

    @Override
    public UUID remoteDeviceId() { return remoteDeviceId; }

    /**
     * Only the primary auth-board owner sees the stored generation. Any other owner, or a mailbox
     * without a credential, gets NIL_UUID.
     */
    @Override
    public UUID remoteOwnerGeneration(UUID owner) {
        RemoteCredential credential = remoteCredential().orElse(null);
        return credential != null && owner != null && owner.equals(credential.primaryOwner())
                ? remoteOwnerGeneration : NIL_UUID;
    }

    /**
     * Any owner among the quota claims may switch long signal off. The device id is kept,
     * receptions are dropped, the rule configuration is marked changed, and clients get a block
     * update.
     */
    @Override
    public void clearLongSignalConfiguration(UUID owner) {
        RemoteCredential credential = remoteCredential().orElse(null);
        if (credential == null || owner == null ||
                !credential.quotaClaims().contains(owner)) return;
        infiniteRange = false;
        remoteOwnerGeneration = NIL_UUID;
        remoteSyncRetryScheduled = false;
        remoteSyncRetryAttempt = 0;
        clearRemoteReceptions();
        noteOutputRuleConfigurationChanged();
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public boolean remoteCredentialReady() { return remoteCredential().isPresent(); }

    /**
     * Generation fetched from the remote wake service for the current quota claims; NIL_UUID
     * without a credential or off the server.
     */
    public UUID currentRemoteOwnerGeneration() {
        RemoteCredential credential = remoteCredential().orElse(null);
        return credential == null || !(level instanceof ServerLevel serverLevel)
                ? NIL_UUID
                : AFNRemoteWakeService.currentClaimGeneration(serverLevel.getServer(),
                credential.quotaClaims());
    }

    /**
     * Returns an empty string on success or no-op, otherwise an error translation key. Kinds
     * without long signal switch it off if it is on, and report an error only when it was
     * requested. Enabling reuses the device id or draws a random one, checks that the claims may
     * take it, records the generation, then syncs the directory. If that sync fails, everything is
     * rolled back, the device is synced with an empty endpoint list, and its id is forgotten.
     */
    public String applyInfiniteRange(ServerPlayer player, boolean requested) {
        if (!(level instanceof ServerLevel) || player == null ||
                player.getServer() == null)
            return "message.create_afn.mailbox.remote_invalid_target";
        if (!player.mayBuild() || !canWrite(player.getUUID()))
            return "message.create_afn.no_write_permission";
        if (!mailboxKind().supportsLongSignal()) {
            if (infiniteRange) {
                infiniteRange = false;
                remoteOwnerGeneration = NIL_UUID;
                clearRemoteReceptions();
                syncRemoteDirectory();
                noteOutputRuleConfigurationChanged();
                setChanged();
            }
            return requested ? "message.create_afn.mailbox.remote_invalid_target" : "";
        }
        if (!requested) {
            if (!infiniteRange) return "";
            infiniteRange = false;
            remoteOwnerGeneration = NIL_UUID;
            remoteSyncRetryAttempt = 0;
            clearRemoteReceptions();
            syncRemoteDirectory();
            noteOutputRuleConfigurationChanged();
            setChanged();
            return "";
        }
        if (infiniteRange) return "";
        RemoteCredential credential = remoteCredential().orElse(null);
        if (credential == null) return "message.create_afn.mailbox.remote_auth_required";
        UUID candidateDevice = remoteDeviceId == null ? UUID.randomUUID() : remoteDeviceId;
        AFNRemoteWakeService.ReplacementValidation validation =
                AFNRemoteWakeService.validateClaimReplacement(player.getServer(),
                        candidateDevice, List.of(), credential.quotaClaims());
        if (!validation.accepted()) return validation.errorKey();
        remoteDeviceId = candidateDevice;
        remoteOwnerGeneration = safeRemoteOwnerGeneration(AFNRemoteWakeService.currentClaimGeneration(
                player.getServer(), credential.quotaClaims()));
        infiniteRange = true;
        if (!syncRemoteDirectory()) {
            infiniteRange = false;
            remoteOwnerGeneration = NIL_UUID;
            AFNRemoteWakeService.syncDevice(
                    level, remoteDeviceId, worldPosition, List.of(), this);
            remoteDeviceId = null;
            return "message.create_afn.bridge.remote_identity_conflict";
        }
        // Once registered, the current emission is pushed at once instead of waiting for the next
        // change.
        publishRemoteEmission();
        noteOutputRuleConfigurationChanged();
        setChanged();
        return "";
    }

    public int localTransmittedStrength() { return localTransmittedStrength; }

    /**
     * Enables long signal on behalf of a blueprint admission. The admission must allow the primary
     * owner at this position, and every quota claim must be the admission's owner. The prior
     * range, device and generation are kept. On sync failure, the candidate device is synced with
     * no endpoints, the prior state is restored and synced again if it had been on, and false is
     * returned.
     */
    public boolean enableBlueprintLongSignal(BlueprintRuntime.Admission admission) {
        if (!(level instanceof ServerLevel server) || admission == null ||
                isRemoved() || !mailboxKind().supportsLongSignal()) return false;
        RemoteCredential credential = remoteCredential().orElse(null);
        if (credential == null || !admission.allows(server, worldPosition, credential.primaryOwner()) ||
                credential.quotaClaims().stream().anyMatch(owner -> !admission.owner().equals(owner)))
            return false;
        UUID candidateDevice = remoteDeviceId == null ? UUID.randomUUID() : remoteDeviceId;
        if (!AFNRemoteWakeService.validateRegisteredClaimReplacement(
                server.getServer(), candidateDevice, credential.quotaClaims()).accepted()) return false;
        boolean previousRange = infiniteRange;
        UUID previousDevice = remoteDeviceId;
        UUID previousGeneration = remoteOwnerGeneration;
        remoteDeviceId = candidateDevice;
        remoteOwnerGeneration = admission.generation();
        infiniteRange = true;
        if (!syncRemoteDirectory()) {
            AFNRemoteWakeService.syncDevice(server, candidateDevice, worldPosition, List.of(), this);
            infiniteRange = previousRange;
            remoteDeviceId = previousDevice;
            remoteOwnerGeneration = previousGeneration;
            if (previousRange) syncRemoteDirectory();
            noteOutputRuleConfigurationChanged();
            setChanged();
            return false;
        }
        publishRemoteEmission();
        noteOutputRuleConfigurationChanged();
        setChanged();
        return true;
    }

    public int receivedStrength() { return receivedStrength; }

    public MailboxSlotLinkBehaviour frequencySlots() { return frequencySlots; }

    /**
     * Returns an EMPTY/EMPTY pair until the slot behaviour exists.
     */
    public Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey() {
        return frequencySlots == null
                ? Couple.create(RedstoneLinkNetworkHandler.Frequency.EMPTY,
                RedstoneLinkNetworkHandler.Frequency.EMPTY)
                : frequencySlots.getNetworkKey();
    }

    /**
     * Scans both slots, first then second. Non-auth items are skipped, but an auth board without
     * an owner, with the nil owner, or with an empty frequency voids the whole credential. The
     * first valid board becomes primary, and each valid board's owner is added to the claims, so
     * the list holds one or two entries and may repeat an owner. The compiled key must also be
     * active; an exception while compiling yields no credential.
     */
    private Optional<RemoteCredential> remoteCredential() {
        Couple<RedstoneLinkNetworkHandler.Frequency> key = frequencyKey();
        BoardData primary = null;
        UUID primaryOwner = null;
        List<UUID> claims = new ArrayList<>(2);
        for (boolean first : new boolean[] { true, false }) {
            ItemStack stack = key.get(first).getStack();
            if (!AFNItems.isAuthBoard(stack)) continue;
            BoardData data = BoardData.from(stack);
            UUID owner = data.owner().orElse(null);
            if (owner == null || owner.equals(NIL_UUID) || data.frequency().isEmpty())
                return Optional.empty();
            if (primary == null) {
                primary = data;
                primaryOwner = owner;
            }
            claims.add(owner);
        }
        if (primary == null) return Optional.empty();
        try {
            if (!AFNKey.compile(key).active()) return Optional.empty();
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
        return Optional.of(new RemoteCredential(primaryOwner, primary, List.copyOf(claims)));
    }

    /**
     * Both checks allow everyone until the slot behaviour is attached.
     */
    public boolean canRead(UUID player) { return frequencySlots == null ||
            TerminalSecurity.canReadTerminal(frequencySlots, player); }

    public boolean canWrite(UUID player) { return frequencySlots == null ||
            TerminalSecurity.canWriteTerminal(frequencySlots, player); }

    public boolean canExposeDisplaySource() { return !isRemoved(); }

    public boolean canAcceptDisplayTarget() { return !isRemoved(); }

    public void acceptExternalText(String value) { setExternalText(value); }

    /**
     * With no active source, the first selected reading's id is used; otherwise the active
     * source's registry id, or empty when that source is not registered.
     */
    public String selectedSourceId() {
        if (activeSource == null) {
            return selectedReadings.isEmpty() ? ""
                    : selectedReadings.getFirst().id();
        }
        ResourceLocation id = CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(activeSource);
        return id == null ? "" : id.toString();
    }

    public List<MailboxSourceSelection> selectedReadings() {
        return selectedReadings;
    }

    /**
     * Uses the first reading's mode when that reading is the selected source. Otherwise it reads
     * the mode key from the source config, clamped into the range of modes that source offers, and
     * returns 0 when the source has no mode key or no config.
     */
    public int selectedSourceMode() {
        if (!selectedReadings.isEmpty() &&
                selectedReadings.getFirst().id().equals(selectedSourceId()))
            return selectedReadings.getFirst().mode();
        CompoundTag config = getSourceConfig();
        String sourceId = selectedSourceId();
        String configKey = MailboxReadingModes.configKey(sourceId);
        return configKey.isEmpty() || config == null ? 0
                : Math.clamp(config.getInt(configKey), 0,
                MailboxReadingModes.count(sourceId) - 1);
    }

    /**
     * These overloads fill in defaults and reach the last one: the current timed interval, the
     * current mode when the source id is unchanged (else 0), a one-reading list from sourceId, and
     * the current activation settings.
     */
    public boolean applyConfiguration(MailboxMode mode, AutomationMode automation,
                                      String sourceId, String nextContent) {
        return applyConfiguration(mode, automation, sourceId, null, nextContent,
                timedIntervalSeconds);
    }

    public boolean applyConfiguration(MailboxMode mode, AutomationMode automation,
                                      String sourceId, CompoundTag requestedSourceConfig,
                                      String nextContent) {
        return applyConfiguration(mode, automation, sourceId, requestedSourceConfig,
                nextContent, timedIntervalSeconds);
    }

    public boolean applyConfiguration(MailboxMode mode, AutomationMode automation,
                                      String sourceId, CompoundTag requestedSourceConfig,
                                      String nextContent, int requestedTimedIntervalSeconds) {
        int requestedSourceMode = Objects.equals(sourceId, selectedSourceId())
                ? selectedSourceMode() : 0;
        return applyConfiguration(mode, automation, sourceId, requestedSourceConfig,
                nextContent, requestedTimedIntervalSeconds, requestedSourceMode,
                sourceId == null || sourceId.isBlank() ? List.of()
                        : List.of(new MailboxSourceSelection(
                        sourceId, requestedSourceMode)));
    }

    public boolean applyConfiguration(MailboxMode mode, AutomationMode automation,
                                      String sourceId,
                                      CompoundTag requestedSourceConfig,
                                      String nextContent,
                                      int requestedTimedIntervalSeconds,
                                      int requestedSourceMode) {
        List<MailboxSourceSelection> readings =
                sourceId == null || sourceId.isBlank()
                        ? List.of()
                        : List.of(new MailboxSourceSelection(
                        sourceId, requestedSourceMode));
        return applyConfiguration(mode, automation, sourceId, requestedSourceConfig,
                nextContent, requestedTimedIntervalSeconds, requestedSourceMode,
                readings);
    }

    public boolean applyConfiguration(MailboxMode mode, AutomationMode automation,
                                      String sourceId,
                                      CompoundTag requestedSourceConfig,
                                      String nextContent,
                                      int requestedTimedIntervalSeconds,
                                      int requestedSourceMode,
                                      List<MailboxSourceSelection> requestedReadings) {
        return applyConfiguration(mode, automation, sourceId, requestedSourceConfig,
                nextContent, requestedTimedIntervalSeconds, requestedSourceMode,
                requestedReadings, activationSettings);
    }

    /**
     * Validates before changing anything. It requires a server level and non-null modes, allows
     * only RECEIVE for fixed-mode kinds, requires a valid timer that is non-zero only on STANDARD,
     * and requires a source mode of 0..4. A false return leaves the mailbox unchanged, while true
     * means accepted even if nothing actually changed.
     */
    public boolean applyConfiguration(MailboxMode mode, AutomationMode automation,
                                      String sourceId,
                                      CompoundTag requestedSourceConfig,
                                      String nextContent,
                                      int requestedTimedIntervalSeconds,
                                      int requestedSourceMode,
                                      List<MailboxSourceSelection> requestedReadings,
                                      SignalActivationSettings requestedActivation) {
        if (!(level instanceof ServerLevel) || mode == null || automation == null ||
                (!mailboxKind().configurableMode() && mode != MailboxMode.RECEIVE) ||
                !validTimedIntervalSeconds(requestedTimedIntervalSeconds) ||
                mailboxKind() != MailboxKind.STANDARD &&
                        requestedTimedIntervalSeconds != 0 ||
                requestedSourceMode < 0 ||
                requestedSourceMode > 4) return false;
        // Only INPUT automation takes new readings; other modes keep the current list. Either way
        // the list must hold at most 96 entries.
        List<MailboxSourceSelection> readings =
                automation == AutomationMode.INPUT
                        ? normalizeReadings(requestedReadings)
                        : selectedReadings;
        if (readings.size() > 96) return false;
        // In INPUT mode the first reading decides the primary source and mode. Other modes ignore
        // the requested source and keep the current one.
        if (automation == AutomationMode.INPUT && !readings.isEmpty()) {
            sourceId = readings.getFirst().id();
            requestedSourceMode = readings.getFirst().mode();
        }
        if (automation != AutomationMode.INPUT) {
            sourceId = selectedSourceId();
            requestedSourceMode = selectedSourceMode();
        }
        // A requested INPUT source must be offered by the attached block, and each reading's mode
        // must be below its source's mode count.
        DisplaySource requestedSource = automation == AutomationMode.INPUT
                ? resolveAvailableSource(sourceId)
                : activeSource;
        if (automation == AutomationMode.INPUT &&
                sourceId != null && !sourceId.isBlank() && requestedSource == null)
            return false;
        if (requestedSourceMode >= MailboxReadingModes.count(
                sourceId == null ? "" : sourceId) ||
                automation == AutomationMode.INPUT && !validReadings(readings))
            return false;
        if (automation == AutomationMode.INPUT && !readings.isEmpty() &&
                requestedSource == null) return false;
        boolean changed = false;
        boolean wirelessModeChanged = false;
        boolean timedIntervalChanged = false;
        boolean structuredConfigurationChanged = false;
        // The block state is rewritten first, so later steps see the new mode.
        if (mailboxMode() != mode) {
            level.setBlock(worldPosition,
                    getBlockState().setValue(MailboxBlock.MODE, mode), Block.UPDATE_ALL);
            refreshBlockState();
            changed = true;
            wirelessModeChanged = true;
            structuredConfigurationChanged = true;
        }
        // A new interval discards any armed timer or running pulse.
        if (timedIntervalSeconds != requestedTimedIntervalSeconds) {
            timedIntervalSeconds = requestedTimedIntervalSeconds;
            resetTimedActivationRuntime();
            timedIntervalChanged = true;
            changed = true;
        }
        // Switching into OUTPUT marks output dirty, so the display target is filled on the next
        // server tick.
        if (automationMode != automation) {
            automationMode = automation;
            lastAutomationTick = Long.MIN_VALUE;
            outputDirty = automation == AutomationMode.OUTPUT;
            changed = true;
            structuredConfigurationChanged = true;
        }
        // The current source's config is cached before readings are prepared, so it survives the
        // swaps inside prepareInputSourceConfigs.
        if (automation == AutomationMode.INPUT) {
            cacheActiveSourceConfig();
            prepareInputSourceConfigs(readings, requestedSourceConfig);
        } else if (activeSource != null) cacheActiveSourceConfig();
        // A source switch loads the new source's cached or requested config. An unchanged source
        // only takes a requested config that differs, and that config is also stored under the
        // source's id.
        if (activeSource != requestedSource) {
            activeSource = requestedSource;
            setSourceConfig(sourceConfigFor(sourceId, requestedSourceConfig));
            lastAutomationTick = Long.MIN_VALUE;
            changed = true;
        } else if (requestedSourceConfig != null &&
                !Objects.equals(getSourceConfig(), requestedSourceConfig)) {
            setSourceConfig(requestedSourceConfig.copy());
            if (!sourceId.isBlank())
                inputSourceConfigs.put(sourceId, requestedSourceConfig.copy());
            lastAutomationTick = Long.MIN_VALUE;
            changed = true;
        }
        if (requestedSource == activeSource && requestedSource != null &&
                applySourceMode(sourceId, requestedSourceMode)) {
            lastAutomationTick = Long.MIN_VALUE;
            changed = true;
        }
        // A different readings list throws away all samples and the refresh interval, so both are
        // rebuilt for the new list.
        if (!selectedReadings.equals(readings)) {
            selectedReadings = readings;
            inputSamples.clear();
            inputRefreshIntervalTicks = 0;
            lastAutomationTick = Long.MIN_VALUE;
            changed = true;
        }
        // Any accepted change forces every reading to resample.
        if (automation == AutomationMode.INPUT) {
            if (changed) invalidateInputSamples();
            updateInputRefreshInterval();
        }
        boolean activationChanged =
                replaceActivationSettings(requestedActivation);
        changed |= activationChanged;
        // INPUT automation owns the content, so the requested content is applied only in other
        // modes.
        if (automation != AutomationMode.INPUT)
            changed |= setContent(nextContent);
        // Outside OUTPUT the sink is released, so a later switch back starts from a fresh
        // evaluation.
        if (machineWriteEnabled()) evaluateMachineWrite();
        else writeSink.release();
        if (changed) {
            setChanged();
            // A mode change rebuilds the wireless side in this order: timer reset, actor attach or
            // detach, remote endpoint (which records whether the mailbox can receive), send
            // strength from redstone, then the remote emission.
            if (wirelessModeChanged) {
                resetTimedActivationRuntime();
                reconcileWirelessRuntime();
                syncRemoteDirectory();
                refreshRedstoneInput();
                publishRemoteEmission();
            } else if (timedIntervalChanged || activationChanged)
                refreshRedstoneInput();
            // Activation settings feed continuousActivation, which changes how the emission is
            // filtered, so a stale payload is refreshed while the mailbox is sending.
            if (activationChanged && localTransmittedStrength > 0 &&
                    wirelessInformationTransportNeedsRefresh())
                refreshWirelessInformationTransport();
            if (structuredConfigurationChanged) noteOutputRuleConfigurationChanged();
        }
        return true;
    }

    /**
     * Works on a copy of the config. It returns true only when the source has a mode key and the
     * stored mode differed.
     */
    private boolean applySourceMode(String sourceId, int requestedMode) {
        String key = MailboxReadingModes.configKey(sourceId);
        if (key.isEmpty()) return false;
        CompoundTag current = getSourceConfig();
        CompoundTag config = current == null ? new CompoundTag() : current.copy();
        if (config.getInt(key) == requestedMode) return false;
        config.putInt(key, requestedMode);
        setSourceConfig(config);
        return true;
    }

    private static List<MailboxSourceSelection> normalizeReadings(
            List<MailboxSourceSelection> requested) {
        return MailboxSourceSelection.normalize(requested, "", 0);
    }

    /**
     * Each reading must name a source offered by the attached block and a mode below that source's
     * count. An empty list passes.
     */
    private boolean validReadings(List<MailboxSourceSelection> readings) {
        for (MailboxSourceSelection reading : readings) {
            DisplaySource source = resolveAvailableSource(reading.id());
            if (source == null || reading.mode() >=
                    MailboxReadingModes.count(reading.id())) return false;
        }
        return true;
    }

    /**
     * Copies the active source's config into the cache under its registry id; unregistered sources
     * and null configs are skipped.
     */
    private void cacheActiveSourceConfig() {
        if (activeSource == null) return;
        ResourceLocation id =
                CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(activeSource);
        CompoundTag config = getSourceConfig();
        if (id != null && config != null)
            inputSourceConfigs.put(id.toString(), config.copy());
    }

    /**
     * Drops cached configs of sources that are no longer selected. Each offered source without a
     * cache entry briefly becomes the active source with an empty config, so populateData can fill
     * in defaults, and the result is cached; a source that throws still gets an empty entry. The
     * original source and config are restored in finally. A requested primary config then replaces
     * the first reading's entry.
     */
    private void prepareInputSourceConfigs(List<MailboxSourceSelection> readings,
                                           @Nullable CompoundTag requestedPrimaryConfig) {
        inputSourceConfigs.keySet().removeIf(id -> readings.stream()
                .noneMatch(reading -> reading.id().equals(id)));
        DisplaySource oldSource = activeSource;
        CompoundTag oldConfig = getSourceConfig() == null
                ? new CompoundTag() : getSourceConfig().copy();
        DisplayLinkContext context = new DisplayLinkContext(level, this);
        try {
            for (MailboxSourceSelection reading : readings) {
                DisplaySource source = resolveAvailableSource(reading.id());
                if (source == null || inputSourceConfigs.containsKey(reading.id()))
                    continue;
                activeSource = source;
                setSourceConfig(new CompoundTag());
                try {
                    source.populateData(context);
                } catch (RuntimeException | LinkageError exception) {
                    DalteDex.LOGGER.debug(
                            "Mailbox display source initialization failed at {}",
                            worldPosition, exception);
                }
                CompoundTag populated = getSourceConfig();
                inputSourceConfigs.put(reading.id(), populated == null
                        ? new CompoundTag() : populated.copy());
            }
        } finally {
            activeSource = oldSource;
            setSourceConfig(oldConfig);
        }
        if (requestedPrimaryConfig != null && !readings.isEmpty())
            inputSourceConfigs.put(readings.getFirst().id(),
                    requestedPrimaryConfig.copy());
    }

    /**
     * A blank id gets an empty config. A requested config is cached as well, and both paths return
     * copies, so the caller can modify the result without touching the cache.
     */
    private CompoundTag sourceConfigFor(String sourceId,
                                        @Nullable CompoundTag requestedConfig) {
        if (sourceId == null || sourceId.isBlank()) return new CompoundTag();
        if (requestedConfig != null) {
            inputSourceConfigs.put(sourceId, requestedConfig.copy());
            return requestedConfig.copy();
        }
        CompoundTag saved = inputSourceConfigs.get(sourceId);
        return saved == null ? new CompoundTag() : saved.copy();
    }

    /**
     * Takes the smallest passive refresh among offered sources, each raised to at least 20 ticks,
     * or 20 when no source is offered. Example: sources refreshing every 10 and 40 ticks give
     * min(20, 40) = 20.
     */
    private void updateInputRefreshInterval() {
        int interval = Integer.MAX_VALUE;
        for (MailboxSourceSelection reading : selectedReadings) {
            DisplaySource source = resolveAvailableSource(reading.id());
            if (source != null)
                interval = Math.min(interval,
                        Math.max(20, source.getPassiveRefreshTicks()));
        }
        inputRefreshIntervalTicks = interval == Integer.MAX_VALUE ? 20 : interval;
    }

    /**
     * A sampledAt of Long.MIN_VALUE marks the sample as due. text holds the last reading and is
     * empty after a failed read.
     */
    private static final class InputSample {
        long sampledAt = Long.MIN_VALUE;
        String text = "";
    }

    /**
     * The kind check runs before the null check, so fixed-mode kinds turn any request, even null,
     * into RECEIVE. On a change, the same rebuild order as in applyConfiguration follows, plus the
     * powered state.
     */
    public void setMailboxMode(MailboxMode mode) {
        if (!mailboxKind().configurableMode()) mode = MailboxMode.RECEIVE;
        if (mode == null || level == null || level.isClientSide ||
                mailboxMode() == mode) return;
        level.setBlock(worldPosition, getBlockState().setValue(MailboxBlock.MODE, mode), Block.UPDATE_ALL);
        refreshBlockState();
        resetTimedActivationRuntime();
        reconcileWirelessRuntime();
        syncRemoteDirectory();
        refreshRedstoneInput();
        publishRemoteEmission();
        updatePoweredState();
        noteOutputRuleConfigurationChanged();
        setChanged();
    }

    /**
     * Handles a manual save. Unchanged text keeps its typed value, so saving received Real or Bool
     * content again keeps its type; changed text becomes a plain Text value. The origin comes from
     * afterManualSave, given whether the text changed.
     */
    public boolean setContent(String requested) {
        String safe = sanitizeContent(requested);
        MailboxContentOrigin origin = contentOrigin.afterManualSave(
                !content.equals(safe));
        AFNWirelessValue value = content.equals(safe) ? contentValue : new AFNWirelessValue.Text(safe);
        return setStoredContent(safe, value, true, origin);
    }

    private boolean adoptReceivedContent(AFNWirelessValue value) {
        return adoptReceivedContent(value, true);
    }

    /**
     * Stores the value's sanitized text projection as WIRELESS content without republishing it.
     * machineInput decides whether a machine write may follow.
     */
    private boolean adoptReceivedContent(AFNWirelessValue value,
                                         boolean machineInput) {
        if (value == null) return false;
        String projected = sanitizeContent(AFNWirelessValue.asText(value));
        return setStoredContent(projected, value, false,
                MailboxContentOrigin.WIRELESS, machineInput);
    }

    /**
     * Used for display-link text and input automation. The content is always LOCAL, Text-valued
     * and republished.
     */
    private boolean setExternalText(String requested) {
        String safe = sanitizeContent(requested);
        return setStoredContent(safe, new AFNWirelessValue.Text(safe), true, MailboxContentOrigin.LOCAL);
    }

    private boolean setStoredContent(String safe, AFNWirelessValue value, boolean publishWireless,
                                     MailboxContentOrigin origin) {
        return setStoredContent(safe, value, publishWireless, origin, true);
    }

    /**
     * Returns false when neither value nor origin changed. previousEmission is captured before
     * mutating, so an origin-only change can be compared afterwards. With a rule configured, a
     * switch to LOCAL that changed the value or found the derived output stale clears the derived
     * output. Otherwise, an origin change that alters the filtered emission bumps the payload
     * revision and refreshes transport.
     */
    private boolean setStoredContent(String safe, AFNWirelessValue value, boolean publishWireless,
                                     MailboxContentOrigin origin,
                                     boolean machineInput) {
        boolean valueChanged = !content.equals(safe) || !Objects.equals(contentValue, value);
        boolean originChanged = contentOrigin != origin;
        if (!valueChanged && !originChanged) return false;
        AFNWirelessValue previousEmission = wirelessEmissionValue();
        boolean configuredRule = !outputRuleSource.isBlank();
        boolean resetDerived = configuredRule && originChanged &&
                origin == MailboxContentOrigin.LOCAL &&
                (valueChanged || !derivedInputCurrent);
        content = safe;
        contentValue = value;
        contentOrigin = origin;
        // Any value change marks the derived output stale for machine writes, and contentRevision
        // advances, stopping at Long.MAX_VALUE.
        if (valueChanged) derivedInputCurrent = false;
        if (valueChanged && contentRevision < Long.MAX_VALUE) contentRevision++;
        // Without a rule the payload is the content, so its revision moves with it. With a rule,
        // the revision moves when the derived value changes instead.
        if (valueChanged && !configuredRule
                && wirelessPayloadRevision < Long.MAX_VALUE)
            wirelessPayloadRevision++;
        if (resetDerived) clearDerivedOutput(true);
        else if (configuredRule && originChanged &&
                !Objects.equals(previousEmission, wirelessEmissionValue())) {
            if (wirelessPayloadRevision < Long.MAX_VALUE)
                wirelessPayloadRevision++;
            if (wirelessInformationTransportNeedsRefresh())
                refreshWirelessInformationTransport();
        }
        // Only a value change, not an origin change, schedules an output push.
        if (valueChanged)
            outputDirty = automationMode == AutomationMode.OUTPUT;
        // Only content sent as is reaches the transmitter and remote emission here. Rule output is
        // published when the scheduler derives it.
        if (publishWireless && mailboxMode().canSend() &&
                localTransmittedStrength > 0 && !configuredRule) {
            updateTransmitterPayload();
            publishRemoteEmission();
        }
        setChanged();
        if (level != null && !level.isClientSide) {
            // The resetDerived path already went through publishEffectiveOutputMutation, which
            // notifies gatherers itself whenever the effective value or preview changed.
            if (valueChanged && !resetDerived) notifyDisplayGatherersSafely();
            if (publishWireless && localTransmittedStrength > 0 &&
                    mailboxMode().canSend() && !configuredRule)
                MailboxExactPayloadNetwork.refresh(this);
            if (valueChanged) markOutputRuleDirty();
            // The runtime is created on demand, then told whether the input is local and whether
            // it changed.
            ensureActivationRuntime();
            if (activationRuntime != null)
                activationRuntime.inputChanged(
                        origin == MailboxContentOrigin.LOCAL, valueChanged);
            // Only wireless values marked as machine input trigger a write, and inside a reception
            // commit the write is deferred.
            if (valueChanged && origin == MailboxContentOrigin.WIRELESS &&
                    machineInput && machineWriteEnabled())
                requestMachineWrite();
        }
        return true;
    }

    /**
     * Reception commits nest. Machine writes requested while any commit is open run once, when the
     * outermost one ends, after both content and strength are settled.
     */
    private void beginWirelessReceptionCommit() {
        wirelessReceptionCommitDepth++;
    }

    private void endWirelessReceptionCommit() {
        if (wirelessReceptionCommitDepth <= 0) return;
        wirelessReceptionCommitDepth--;
        if (wirelessReceptionCommitDepth != 0 || !pendingWirelessMachineWrite) return;
        pendingWirelessMachineWrite = false;
        if (machineWriteEnabled()) evaluateMachineWrite();
    }

    private void requestMachineWrite() {
        if (wirelessReceptionCommitDepth > 0) pendingWirelessMachineWrite = true;
        else evaluateMachineWrite();
    }

    /**
     * Null becomes empty. The source must fit within both 1024 code points and 4096 UTF-8 bytes,
     * otherwise IllegalArgumentException is thrown. For example, 1024 characters of three-byte
     * text make 3072 bytes and pass, while 1025 ASCII characters fail on the code-point count.
     */
    private String boundedRuleSource(String requested) {
        String safe = requested == null ? "" : requested;
        if (safe.codePointCount(0, safe.length()) <= MAX_CONTENT_CODE_POINTS &&
                safe.getBytes(StandardCharsets.UTF_8).length <=
                        MAX_CONTENT_UTF8_BYTES) return safe;
        throw new IllegalArgumentException("Mailbox output rule exceeds the absolute source boundary");
    }

    /**
     * Snapshots the current limits together with the config revision, so later checks detect a
     * config change by comparing revisions.
     */
    private void compileOutputRule() {
        long limitsRevision = StructuredRulesConfig.configurationRevision();
        StructuredLimits limits = StructuredRulesConfig.snapshotLimits();
        compileOutputRule(limits, limitsRevision);
    }

    /**
     * Stores the limits and revision even for a blank source. A compile that throws leaves no rule
     * and reports INVALID_EXPRESSION with a generic detail.
     */
    private void compileOutputRule(StructuredLimits limits, long limitsRevision) {
        outputRuleLimits = Objects.requireNonNull(limits, "structured limits");
        outputRuleLimitsRevision = limitsRevision;
        if (outputRuleSource.isBlank()) {
            outputRule = null;
            outputRuleDiagnostic = StructuredDiagnostic.NONE;
            outputRuleDetail = "";
            return;
        }
        try {
            outputRule = StructuredRuleCompiler.compileSingleInput(outputRuleSource, limits);
            outputRuleDiagnostic = outputRule.diagnostic();
            outputRuleDetail = outputRule.detail();
        } catch (RuntimeException | LinkageError exception) {
            outputRule = null;
            outputRuleDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
            outputRuleDetail = "rule compilation failed";
            DalteDex.LOGGER.debug("Mailbox structured rule compilation failed at {}",
                    worldPosition, exception);
        }
    }

    /**
     * Does nothing without a rule, off the server, or with rules disabled. Each call counts as
     * activity for the oscillation guard. A latched guard blocks evaluation and shows its
     * diagnostic; otherwise the mailbox is enqueued for the scheduler.
     */
    private void markOutputRuleDirty() {
        if (outputRuleSource.isBlank() || level == null || level.isClientSide ||
                !(level instanceof ServerLevel serverLevel) ||
                !StructuredRulesConfig.enabled()) return;
        StructuredOscillationGuard guard = outputRuleGuard();
        guard.activity(serverLevel.getGameTime());
        if (guard.latched()) {
            outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
            outputRuleDetail = "oscillation guard is latched";
            outputRuleDirty = false;
            return;
        }
        outputRuleDirty = true;
        StructuredRuleScheduler.enqueue(serverLevel, this);
    }

    /**
     * Restores a guard only when it was latched, saved with format version 3 or later, and belongs
     * to a non-blank rule. It uses tick 0 until onLoad restores it again with the real game time.
     * Without such a guard, a stale OSCILLATION_GUARD diagnostic from the save is cleared.
     */
    private void restoreOutputRuleGuard(CompoundTag tag) {
        outputRuleOscillationGuard = null;
        if (!outputRuleSource.isBlank() &&
                tag.getBoolean(OUTPUT_RULE_OSCILLATION_LATCH_TAG) &&
                tag.getInt(OUTPUT_RULE_GUARD_VERSION_TAG) >= 3) {
            outputRuleOscillationGuard = new StructuredOscillationGuard();
            outputRuleOscillationGuard.restore(true,
                    tag.getString(OUTPUT_RULE_OSCILLATION_FINGERPRINT_TAG), 0L);
            outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
            outputRuleDetail = "oscillation guard is latched";
        } else if (outputRuleDiagnostic == StructuredDiagnostic.OSCILLATION_GUARD) {
            outputRuleDiagnostic = StructuredDiagnostic.NONE;
            outputRuleDetail = "";
        }
    }

    /**
     * Created on first use; it is dropped only when the rule is removed or the guard state is
     * restored from a tag.
     */
    private StructuredOscillationGuard outputRuleGuard() {
        if (outputRuleOscillationGuard == null)
            outputRuleOscillationGuard = new StructuredOscillationGuard();
        return outputRuleOscillationGuard;
    }

    /**
     * Hashes with SHA-256 the rule source, kind, mode, automation mode, long-signal flag, both
     * range bounds and both frequency slot stacks, separated by NUL, into lower-case hex. Stacks
     * are serialized with the level's registries when a level exists, otherwise only their item is
     * used. The result is cached until invalidateOutputRuleConfigurationFingerprint runs.
     */
    private String outputRuleConfigurationFingerprint() {
        if (outputRuleConfigurationFingerprint != null)
            return outputRuleConfigurationFingerprint;
        StringBuilder material = new StringBuilder(outputRuleSource.length() + 256)
                .append(outputRuleSource).append('\0').append(mailboxKind().name())
                .append('\0').append(mailboxMode().getSerializedName())
                .append('\0').append(automationMode.getSerializedName())
                .append('\0').append(infiniteRange).append('\0')
                .append(minimumRange).append('\0').append(maximumRange).append('\0');
        var key = frequencyKey();
        for (boolean first : new boolean[] { true, false }) {
            ItemStack stack = key.get(first).getStack();
            if (level != null) material.append(stack.saveOptional(level.registryAccess()));
            else material.append(stack.getItem().toString());
            material.append('\0');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.toString().getBytes(StandardCharsets.UTF_8));
            outputRuleConfigurationFingerprint = HexFormat.of().formatHex(digest);
            return outputRuleConfigurationFingerprint;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private void invalidateOutputRuleConfigurationFingerprint() {
        outputRuleConfigurationFingerprint = null;
    }

    /**
     * Handles any change that could alter rule behaviour. The fingerprint is dropped and rebuilt,
     * the transport is refreshed, and the guard sees the new configuration. A latched guard clears
     * the derived output; otherwise the rule is queued again.
     */
    private void noteOutputRuleConfigurationChanged() {
        invalidateOutputRuleConfigurationFingerprint();
        if (outputRuleSource.isBlank() ||
                !(level instanceof ServerLevel serverLevel)) return;
        refreshWirelessInformationTransport();
        StructuredOscillationGuard guard = outputRuleGuard();
        guard.configurationChanged(outputRuleConfigurationFingerprint(), serverLevel.getGameTime());
        if (guard.latched()) {
            outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
            outputRuleDetail = "oscillation guard is latched";
            outputRuleDirty = false;
            clearDerivedOutput(true);
            return;
        }
        markOutputRuleDirty();
    }

    /**
     * Maps Text, Real and Bool content into a structured view within the limits; any other value
     * kind is absent to the rule.
     */
    private StructuredResolution structuredInputResolution(StructuredLimits limits) {
        if (contentValue instanceof AFNWirelessValue.Text text)
            return StructuredValueCodec.viewText(text.value(), limits);
        if (contentValue instanceof AFNWirelessValue.Real real)
            return StructuredValueCodec.viewReal(real.components(), limits);
        if (contentValue instanceof AFNWirelessValue.Bool bool)
            return StructuredValueCodec.viewBoolean(bool.value());
        return StructuredResolution.absent();
    }

    /**
     * The root is lazy, so content is converted only when the rule reads it. Root strength is
     * activationStrength for the output rule, while the activation runtime's provider below uses
     * activationInputStrength.
     */
    private StructuredRootProvider structuredRootProvider(StructuredLimits limits) {
        var root = new StructuredValueCodec.LazyView(() -> structuredInputResolution(limits));
        return StructuredRootProvider.single(root, this::activationStrength);
    }

    private StructuredRootProvider activationRuleRootProvider(
            StructuredLimits limits) {
        var root = new StructuredValueCodec.LazyView(() -> structuredInputResolution(limits));
        return StructuredRootProvider.single(root, () -> activationInputStrength);
    }

    /**
     * Clamps to 0..15 and tells the runtime only on a real change.
     */
    private void setActivationInputStrength(int value) {
        int normalized = Math.max(0, Math.min(15, value));
        if (activationInputStrength == normalized) return;
        activationInputStrength = normalized;
        if (activationRuntime != null) activationRuntime.strengthChanged();
    }

    /**
     * Example: sending at 0 while receiving 9 gives 9.
     */
    public int activationStrength() {
        return Math.max(localTransmittedStrength, receivedStrength);
    }

    /**
     * Only rules that read root strength are queued again when the combined strength moves.
     */
    private void noteRuleStrengthChange(int previous) {
        if (previous != activationStrength() && outputRule != null
                && outputRule.usesRootStrength()) markOutputRuleDirty();
    }

    /**
     * Returns a batch of rules done, node visits and whether work remains. The dirty flag is
     * cleared before evaluating, so a change arriving during evaluation marks it again. Disabled
     * rules, a latched guard and an invalid rule all clear the derived output, and a changed
     * config revision recompiles first. Reported node visits are capped at maxNodeVisits, and
     * setChanged always runs.
     */
    private StructuredRuleWork.Batch evaluateStructuredRule(int maxRules, int maxNodeVisits) {
        if (maxRules < 1 || maxNodeVisits < 1 || !outputRuleDirty || outputRuleSource.isBlank())
            return new StructuredRuleWork.Batch(0, 0, outputRuleDirty);
        outputRuleDirty = false;
        try {
            if (!StructuredRulesConfig.enabled()) {
                outputRuleDiagnostic = StructuredDiagnostic.NONE;
                outputRuleDetail = "structured rules are disabled";
                clearDerivedOutput(true);
                return new StructuredRuleWork.Batch(1, 0, false);
            }
            if (outputRuleGuard().latched()) {
                outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
                outputRuleDetail = "oscillation guard is latched";
                clearDerivedOutput(true);
                return new StructuredRuleWork.Batch(1, 0, false);
            }
            long limitsRevision = StructuredRulesConfig.configurationRevision();
            if (outputRuleLimits == null || outputRuleLimitsRevision != limitsRevision) {
                clearDerivedOutput(true);
                compileOutputRule(StructuredRulesConfig.snapshotLimits(), limitsRevision);
            }
            if (outputRule == null || !outputRule.valid()) {
                clearDerivedOutput(true);
                return new StructuredRuleWork.Batch(1, 0, false);
            }
            StructuredLimits limits = outputRuleLimits;
            int visits = 0;
            try {
                CompiledRule.Evaluation measured =
                        outputRule.evaluateMeasured(structuredRootProvider(limits));
                StructuredProjection.Result projected = StructuredProjection
                        .toWireless(measured.resolution(), limits);
                visits = Math.max(0, measured.nodeVisits());
                // A present value is reported to the guard together with whether it differs from
                // the last one. It is applied unless that observation latches the guard.
                if (projected.present()) {
                    AFNWirelessValue next = projected.value().orElse(null);
                    boolean semanticChange = !Objects.equals(derivedOutputValue, next);
                    StructuredOscillationGuard.Observation observation =
                            outputRuleGuard().observe(((ServerLevel) level).getGameTime(),
                                    semanticChange, outputRuleConfigurationFingerprint(),
                                    StructuredRulesConfig.oscillationPolicy());
                    if (observation.latched()) {
                        outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
                        outputRuleDetail = "derived output changed too frequently";
                        clearDerivedOutput(true);
                    } else {
                        outputRuleDiagnostic = StructuredDiagnostic.NONE;
                        outputRuleDetail = "";
                        applyDerivedOutput(next);
                    }
                } else {
                    outputRuleDiagnostic = projected.diagnostic();
                    outputRuleDetail = projected.detail();
                    boolean semanticChange = derivedOutputValue != null;
                    StructuredOscillationGuard.Observation observation =
                            outputRuleGuard().observe(((ServerLevel) level).getGameTime(),
                                    semanticChange, outputRuleConfigurationFingerprint(),
                                    StructuredRulesConfig.oscillationPolicy());
                    clearDerivedOutput(true);
                    if (observation.latched()) {
                        outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
                        outputRuleDetail = "derived output changed too frequently";
                    }
                }
            } catch (RuntimeException | LinkageError exception) {
                outputRuleDiagnostic = StructuredDiagnostic.INVALID_EXPRESSION;
                outputRuleDetail = "rule evaluation failed";
                clearDerivedOutput(true);
                visits = 0;
            }
            return new StructuredRuleWork.Batch(1, Math.min(visits, maxNodeVisits), false);
        } finally {
            setChanged();
        }
    }

    /**
     * The preview is the sanitized text of the value. derivedInputCurrent becomes true because the
     * value was just derived from the current content.
     */
    private void applyDerivedOutput(AFNWirelessValue next) {
        if (next == null) {
            clearDerivedOutput(true);
            return;
        }
        AFNWirelessValue previousEffective = effectiveWirelessValue();
        AFNWirelessValue previousDerived = derivedOutputValue;
        String preview = sanitizeContent(AFNWirelessValue.asText(next));
        boolean derivedChanged = !Objects.equals(previousDerived, next);
        boolean previewChanged = !Objects.equals(outputRulePreviewText, preview);
        derivedOutputValue = next;
        derivedInputCurrent = true;
        outputRulePreviewText = preview;
        publishEffectiveOutputMutation(previousEffective, derivedChanged, previewChanged, true);
    }

    /**
     * bumpRevision decides whether a visible change advances wirelessPayloadRevision; every caller
     * in this class passes true.
     */
    private void clearDerivedOutput(boolean bumpRevision) {
        AFNWirelessValue previousEffective = effectiveWirelessValue();
        boolean derivedChanged = derivedOutputValue != null;
        boolean previewChanged = !outputRulePreviewText.isEmpty();
        derivedOutputValue = null;
        derivedInputCurrent = false;
        outputRulePreviewText = "";
        publishEffectiveOutputMutation(previousEffective, derivedChanged, previewChanged, bumpRevision);
    }

    /**
     * Returns early when neither the emitted value, the derived value nor the preview changed. A
     * wireless change advances the payload revision, stopping at Long.MAX_VALUE, and refreshes the
     * transport only if it is stale. Any change marks output dirty in OUTPUT mode and, on the
     * server, notifies display gatherers.
     */
    private void publishEffectiveOutputMutation(AFNWirelessValue previousEffective,
                                                boolean derivedChanged,
                                                boolean previewChanged,
                                                boolean bumpRevision) {
        boolean effectiveChanged = !Objects.equals(previousEffective, effectiveWirelessValue());
        boolean wirelessChanged = effectiveChanged || derivedChanged;
        if (!wirelessChanged && !previewChanged) return;
        if (wirelessChanged && bumpRevision &&
                wirelessPayloadRevision < Long.MAX_VALUE)
            wirelessPayloadRevision++;
        if (wirelessChanged && wirelessInformationTransportNeedsRefresh())
            refreshWirelessInformationTransport();
        outputDirty = automationMode == AutomationMode.OUTPUT;
        setChanged();
        if (level != null && !level.isClientSide) notifyDisplayGatherersSafely();
    }

    /**
     * Pushes the emission to the local transmitter and the remote service, and refreshes exact
     * delivery only while actually sending.
     */
    private void refreshWirelessInformationTransport() {
        updateTransmitterPayload();
        publishRemoteEmission();
        if (localTransmittedStrength > 0 && mailboxMode().canSend())
            MailboxExactPayloadNetwork.refresh(this);
    }

    /**
     * Without a transmitter, a refresh is needed only for a registered long-signal device.
     * Otherwise the payload is stale when its presence differs from the desired emission, or when
     * its revision or value does not match. Example: same value but revision 4 against 5 means
     * stale.
     */
    private boolean wirelessInformationTransportNeedsRefresh() {
        AFNWirelessValue desired = wirelessEmissionValue();
        if (transmitter == null) return infiniteRange && remoteDeviceId != null;
        AFNWirelessPayload current = transmitter.afnWirelessPayload();
        if (desired == null) return current != null;
        return current == null || current.revision() != wirelessPayloadRevision
                || !Objects.equals(current.value(), desired);
    }

    /**
     * No rule: the stored value. Rule set but disabled or invalid: nothing is sent. Valid rule:
     * the derived value, which stays null until first evaluated.
     */
    private AFNWirelessValue effectiveWirelessValue() {
        if (outputRuleSource.isBlank()) return contentValue;
        if (!StructuredRulesConfig.enabled()) return null;
        return outputRule != null && outputRule.valid() ? derivedOutputValue : null;
    }

    /**
     * Plain content without continuous activation is emitted as is. Derived output, or any content
     * under continuous activation, passes through the content origin's filter, which is told
     * whether the mode can receive.
     */
    AFNWirelessValue wirelessEmissionValue() {
        AFNWirelessValue effective = effectiveWirelessValue();
        if (effective == null) return null;
        return outputRuleSource.isBlank() && !continuousActivation()
                ? effective
                : contentOrigin.filterDerivedWirelessEmission(
                mailboxMode().canReceive(), effective);
    }

    /**
     * The scheduler keeps this work only while the mailbox is on a server, not removed, has a
     * rule, and is flagged dirty.
     */
    @Override
    public boolean afn$isStructuredRuleWorkValid() {
        return level instanceof ServerLevel && !isRemoved() && !outputRuleSource.isBlank() && outputRuleDirty;
    }

    /**
     * A removed or client-side mailbox reports empty work.
     */
    @Override
    public StructuredRuleWork.Batch afn$evaluateStructuredRules(int maxRules, int maxNodeVisits) {
        if (!(level instanceof ServerLevel) || isRemoved()) return StructuredRuleWork.Batch.EMPTY;
        return evaluateStructuredRule(maxRules, maxNodeVisits);
    }

    /**
     * Uses an identity-based set, so each block entity object counts once regardless of equals.
     */
    private static final class DisplayPropagation {
        private final Set<MailboxBlockEntity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        private int depth;
    }

    // Bounds nested gatherer notifications between mailboxes that feed each other.
    private void notifyDisplayGatherersSafely() {
        // Only the outermost call clears the set, both before and after its work. Each mailbox is
        // notified at most once per outermost call, and nesting stops at depth 32. For example, A
        // notifying B, which notifies A, stops at the second A.
        DisplayPropagation propagation = DISPLAY_PROPAGATION.get();
        boolean root = propagation.depth == 0;
        if (root) propagation.visited.clear();
        if (propagation.depth >= MAX_DISPLAY_PROPAGATION_DEPTH || !propagation.visited.add(this)) return;
        propagation.depth++;
        try {
            DisplayLinkBlock.notifyGatherers(level, worldPosition);
        } finally {
            propagation.depth--;
            if (root) propagation.visited.clear();
        }
    }

    /**
     * Uses the channel text limit as the code-point cap.
     */
    public static String sanitizeContent(String requested) {
        return sanitizeContent(requested, ChannelTextLimits.maximumCodePoints());
    }

    /**
     * Skips the section sign, control characters other than newline, and format or lone surrogate
     * characters. It copies code points until the cap is reached or the UTF-8 size would pass four
     * bytes per allowed code point; each code point counts as 1 to 4 bytes, summed in long.
     * Example with maximum 3: a, section sign, b, tab, c, d becomes abc.
     */
    private static String sanitizeContent(String requested, int maximum) {
        if (requested == null || requested.isEmpty()) return "";
        StringBuilder result = new StringBuilder(Math.min(requested.length(), 256));
        int codePoints = 0;
        int utf8Bytes = 0;
        int offset = 0;
        while (offset < requested.length() && codePoints < maximum) {
            int codePoint = requested.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (codePoint == '\u00a7' || Character.isISOControl(codePoint) && codePoint != '\n'
                    || Character.getType(codePoint) == Character.FORMAT ||
                    Character.getType(codePoint) == Character.SURROGATE) continue;
            int byteCount = codePoint <= 0x7f ? 1 : codePoint <= 0x7ff ? 2 : codePoint <= 0xffff ? 3 : 4;
            if (utf8Bytes + (long) byteCount > Math.min(Integer.MAX_VALUE,
                    4L * maximum)) break;
            result.appendCodePoint(codePoint);
            codePoints++;
            utf8Bytes += byteCount;
        }
        return result.toString();
    }

    /**
     * Both the display source and the target position of this link are the block behind the
     * mailbox face.
     */
    public BlockPos getSourcePosition() { return attachedPosition(); }

    public BlockPos getTargetPosition() { return attachedPosition(); }

    /**
     * States without FACING default to north, which gives the south neighbour.
     */
    private BlockPos attachedPosition() {
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(MailboxBlock.FACING) ? state.getValue(MailboxBlock.FACING) : Direction.NORTH;
        return worldPosition.relative(facing.getOpposite());
    }

    /**
     * Server only. Rule upkeep runs first, so a changed config is recompiled and queued before
     * anything else. The wireless actors are ensured before timed pulses and polling use them, and
     * automation runs last on the freshest content.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel serverLevel)) return;
        maintainStructuredRuleRuntime();
        ensureActivationRuntime();
        if (activationRuntime != null) activationRuntime.maintain();
        ensureWirelessRuntime(serverLevel);
        tickTimedActivation(serverLevel.getGameTime());
        pollWirelessInput();
        runAutomationIfDue(serverLevel.getGameTime());
    }

    /**
     * Runs once for each flag set by setLocalTransmittedStrength when sending stopped. Only when
     * the mailbox is still idle and attached does it ask Create's link network to update this
     * receiver and poll again, so reception resumes after the mailbox's own transmission ends.
     */
    public void reconcileWirelessAfterTransmit() {
        if (!wirelessInputReconcileScheduled) return;
        wirelessInputReconcileScheduled = false;
        if (!(level instanceof ServerLevel serverLevel) || isRemoved() ||
                localTransmittedStrength > 0 || receiver == null || !receiver.attached()) return;
        Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(serverLevel, receiver);
        pollWirelessInput();
    }

    /**
     * First ends an expired edit pulse. The timer runs only on STANDARD mailboxes that can send;
     * otherwise any pulse or arming is reset. When due, it opens a two-tick pulse, schedules the
     * next firing interval times 20 ticks later, and pushes the pulse to redstone and remote.
     * Example: interval 5 firing at tick 1000 pulses until 1002 and fires again at 1100.
     */
    private void tickTimedActivation(long now) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (editPulseUntil != Long.MIN_VALUE && now >= editPulseUntil) {
            editPulseUntil = Long.MIN_VALUE;
            refreshRedstoneInput();
        }
        if (timedIntervalSeconds == 0) return;
        if (mailboxKind() != MailboxKind.STANDARD ||
                !mailboxMode().canSend()) {
            boolean hadPulse = timedPulseUntil != Long.MIN_VALUE;
            if (hadPulse || nextTimedActivationTick != Long.MIN_VALUE)
                resetTimedActivationRuntime();
            if (hadPulse) refreshRedstoneInput();
            return;
        }
        if (timedPulseUntil != Long.MIN_VALUE && now >= timedPulseUntil) {
            timedPulseUntil = Long.MIN_VALUE;
            refreshRedstoneInput();
        }
        if (nextTimedActivationTick == Long.MIN_VALUE) armTimedActivation(now);
        if (now < nextTimedActivationTick) return;
        timedPulseUntil = now + TIMED_PULSE_TICKS;
        nextTimedActivationTick = now + timedIntervalSeconds * 20L;
        refreshRedstoneInput();
        publishRemoteEmission();
    }

    /**
     * Delays the first firing by a phase taken from the channel id, so mailboxes with different
     * channel ids tend to fire on different ticks. The spread is the interval in ticks, capped at
     * 20, and floorMod keeps the phase non-negative. Example: interval 1 gives 20 ticks and a
     * spread of 20, so the phase is 0..19 and the first firing comes at now + phase + 1.
     */
    private void armTimedActivation(long now) {
        if (timedIntervalSeconds == 0 || !mailboxMode().canSend()) {
            nextTimedActivationTick = Long.MIN_VALUE;
            return;
        }
        long intervalTicks = timedIntervalSeconds * 20L;
        long spread = Math.max(1L, Math.min(20L, intervalTicks));
        long phase = Math.floorMod(wirelessChannelId.getLeastSignificantBits(), spread);
        nextTimedActivationTick = now + phase + 1L;
    }

    /**
     * Also cancels any pending remote pulse for this endpoint.
     */
    private void resetTimedActivationRuntime() {
        cancelTimedRemotePulse();
        nextTimedActivationTick = Long.MIN_VALUE;
        timedPulseUntil = Long.MIN_VALUE;
        lastTimedRemotePulseTick = Long.MIN_VALUE;
    }

    private boolean timedPulseActive(long now) {
        return timedPulseUntil != Long.MIN_VALUE && now < timedPulseUntil;
    }

    /**
     * Acts only while a long-signal device id exists.
     */
    private void cancelTimedRemotePulse() {
        if (remoteDeviceId != null && level != null) {
            AFNRemoteWakeService.cancelPulse(level,
                    new AFNRemoteWakeService.EndpointKey(remoteDeviceId, wirelessChannelId));
        }
    }

    /**
     * With rules disabled, drops the compiled rule and any derived output but keeps the source.
     * Otherwise a missing or outdated limits snapshot recompiles the rule and marks it dirty if
     * valid. A dirty rule is handed to the scheduler on every tick until it is evaluated.
     */
    private void maintainStructuredRuleRuntime() {
        if (outputRuleSource.isBlank()) return;
        if (!StructuredRulesConfig.enabled()) {
            if (derivedOutputValue != null || !outputRulePreviewText.isEmpty()) clearDerivedOutput(true);
            outputRule = null;
            outputRuleLimits = null;
            outputRuleLimitsRevision = Long.MIN_VALUE;
            outputRuleDirty = false;
            return;
        }
        long limitsRevision = StructuredRulesConfig.configurationRevision();
        if (outputRuleLimits == null || outputRuleLimitsRevision != limitsRevision) {
            clearDerivedOutput(true);
            compileOutputRule(StructuredRulesConfig.snapshotLimits(), limitsRevision);
            outputRuleDirty = outputRule != null && outputRule.valid();
        }
        if (outputRuleDirty) StructuredRuleScheduler.enqueue((ServerLevel) level, this);
    }

    /**
     * Resets the inherited refreshTicks counter. During a source event dispatch it only records
     * that a rerun is needed; otherwise, in INPUT mode, every reading is resampled right away.
     */
    public void tickSource() {
        refreshTicks = 0;
        if (inputEventDispatching) {
            inputEventDirty = true;
            return;
        }
        if (automationMode == AutomationMode.INPUT
                && level instanceof ServerLevel serverLevel) {
            invalidateInputSamples();
            runAutomation(serverLevel.getGameTime());
        }
    }

    /**
     * Handled the same way as tickSource, without touching refreshTicks.
     */
    public void updateGatheredData() {
        if (inputEventDispatching) {
            inputEventDirty = true;
            return;
        }
        if (automationMode == AutomationMode.INPUT
                && level instanceof ServerLevel serverLevel) {
            invalidateInputSamples();
            runAutomation(serverLevel.getGameTime());
        }
    }

    private void invalidateInputSamples() {
        // Forces every reading to be resampled on the next run, unless a run
        // is already in progress.
        if (!automationRunning)
            inputSamples.values().forEach(sample ->
                    sample.sampledAt = Long.MIN_VALUE);
    }

    /**
     * Runs only in INPUT mode on the server, never nested inside another dispatch or an automation
     * run. Each selected source offered by the attached block becomes active in turn, with its
     * cached config, while the callback runs. A config the callback changed is cached and marks
     * the block entity changed. The original source is restored in finally, and events that
     * arrived meanwhile trigger one rerun.
     */
    public void dispatchInputSourceEvent(Consumer<DisplayLinkBlockEntity> callback) {
        if (automationMode != AutomationMode.INPUT || inputEventDispatching ||
                automationRunning || !(level instanceof ServerLevel serverLevel)) return;
        List<DisplaySource> available = DisplaySource.getAll(level, attachedPosition());
        Set<String> sources = new LinkedHashSet<>();
        for (MailboxSourceSelection reading : selectedReadings) sources.add(reading.id());
        // With no readings, only the active source is dispatched.
        if (sources.isEmpty() && activeSource != null) sources.add(selectedSourceId());

        cacheActiveSourceConfig();
        DisplaySource originalSource = activeSource;
        CompoundTag originalConfig = getSourceConfig();
        inputEventDispatching = true;
        inputEventDirty = false;
        boolean configurationChanged = false;
        try {
            for (String id : sources) {
                ResourceLocation location = ResourceLocation.tryParse(id);
                DisplaySource source = location == null ? null : DisplaySource.get(location);
                if (source == null || !available.contains(source)) continue;
                activeSource = source;
                setSourceConfig(sourceConfigFor(id, null));
                try {
                    callback.accept(this);
                } catch (RuntimeException | LinkageError failure) {
                    DalteDex.LOGGER.debug("Mailbox display source event failed at {}: {}",
                            worldPosition, id, failure);
                } finally {
                    configurationChanged |= !Objects.equals(inputSourceConfigs.get(id), getSourceConfig());
                    cacheActiveSourceConfig();
                }
            }
        } finally {
            restoreInputSource(originalSource, originalConfig);
            inputEventDispatching = false;
        }
        if (configurationChanged) setChanged();
        if (inputEventDirty) {
            inputEventDirty = false;
            invalidateInputSamples();
            runAutomation(serverLevel.getGameTime());
        }
    }

    /**
     * Prefers the cached config for the restored source, since a callback may have updated it, but
     * copies the reading-mode value back from the original config. Sampling other modes therefore
     * never changes the selected one. Example: original mode 2 and cached mode 0 restore as mode
     * 2.
     */
    private void restoreInputSource(DisplaySource source, @Nullable CompoundTag config) {
        activeSource = source;
        ResourceLocation id = source == null ? null
                : CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(source);
        CompoundTag updated = id == null ? null : inputSourceConfigs.get(id.toString());
        CompoundTag restored = updated == null ? config : updated.copy();
        if (restored == null) restored = new CompoundTag();
        String key = id == null ? ""
                : MailboxReadingModes.configKey(id.toString());
        if (!key.isEmpty() && config != null)
            restored.putInt(key, config.getInt(key));
        setSourceConfig(restored);
    }

    /**
     * Runs when automation has never run, when the clock went backwards, or when the interval has
     * passed; OUTPUT also runs whenever it is dirty. Example: INPUT with a 20-tick interval, last
     * run at 100, is not due at 119 and is due at 120.
     */
    private void runAutomationIfDue(long now) {
        if (automationMode == AutomationMode.NONE || automationRunning) return;
        if (automationMode == AutomationMode.INPUT &&
                inputRefreshIntervalTicks == 0) updateInputRefreshInterval();
        int interval = automationMode == AutomationMode.INPUT
                ? inputRefreshIntervalTicks : OUTPUT_RECOVERY_TICKS;
        boolean due = lastAutomationTick == Long.MIN_VALUE
                || now < lastAutomationTick || now - lastAutomationTick >= interval;
        if ((automationMode == AutomationMode.OUTPUT && outputDirty) || due)
            runAutomation(now);
    }

    /**
     * Records the run time before the load check, so an unloaded attached block is retried only
     * after the interval. OUTPUT clears its dirty flag before transferring, so a RETRY from the
     * flap writer can set it again. The stored-content source is active only for the transfer, and
     * the previous source is restored afterwards.
     */
    private void runAutomation(long now) {
        if (automationMode == AutomationMode.NONE || automationRunning || level == null) return;
        lastAutomationTick = now;
        BlockPos attached = attachedPosition();
        if (!level.isLoaded(attached)) return;
        automationRunning = true;
        try {
            if (automationMode == AutomationMode.INPUT) {
                readSelectedSources(attached);
                return;
            }
            outputDirty = false;
            DisplayTarget target = DisplayTarget.get(level, attached);
            if (target != null) {
                DisplaySource selected = activeSource;
                activeSource = STORED_CONTENT_SOURCE;
                try {
                    STORED_CONTENT_SOURCE.transferData(
                            new DisplayLinkContext(level, this), target, targetLine);
                } finally {
                    activeSource = selected;
                }
            }
        } catch (RuntimeException exception) {
            DalteDex.LOGGER.debug("Mailbox display automation failed at {}", worldPosition, exception);
        } finally {
            automationRunning = false;
        }
    }

    /**
     * A mailbox with an active source but no readings list first promotes that source into a
     * one-entry list. Each offered reading is resampled when due: through
     * CreateAdditionAccumulatorReadout if that returns text, else through a raw source's text,
     * else from whatever the source writes into the capture target. Content is replaced only when
     * at least one reading was refreshed in this run. One reading is used verbatim, and several
     * are combined.
     */
    private void readSelectedSources(BlockPos attached) {
        List<DisplaySource> available = DisplaySource.getAll(level, attached);
        cacheActiveSourceConfig();
        if (selectedReadings.isEmpty()) {
            if (activeSource == null || !available.contains(activeSource)) return;
            selectedReadings = List.of(new MailboxSourceSelection(
                    selectedSourceId(), selectedSourceMode()));
            cacheActiveSourceConfig();
            updateInputRefreshInterval();
        }
        Map<String, String> values = new LinkedHashMap<>();
        long now = level.getGameTime();
        boolean refreshed = false;
        DisplaySource originalSource = activeSource;
        DisplayTarget originalTarget = activeTarget;
        CompoundTag originalConfig = getSourceConfig();
        try {
            activeTarget = captureTarget;
            for (MailboxSourceSelection reading : selectedReadings) {
                ResourceLocation id = ResourceLocation.tryParse(reading.id());
                DisplaySource source = id == null ? null : DisplaySource.get(id);
                if (source == null || !available.contains(source)) continue;
                InputSample sample = inputSamples.computeIfAbsent(reading, key -> new InputSample());
                int interval = Math.max(20, source.getPassiveRefreshTicks());
                // A sample is due when it was never taken, after the clock moved back, or after
                // the source's own refresh interval of at least 20 ticks.
                if (sample.sampledAt == Long.MIN_VALUE || now < sample.sampledAt
                        || now - sample.sampledAt >= interval) {
                    sample.sampledAt = now;
                    // Cleared first, so a failing read leaves empty text rather than the old
                    // reading.
                    sample.text = "";
                    refreshed = true;
                    activeSource = source;
                    CompoundTag config = sourceConfigFor(reading.id(), null);
                    String modeKey = MailboxReadingModes.configKey(reading.id());
                    // The reading's own mode overrides whatever mode the cached config holds.
                    if (!modeKey.isEmpty())
                        config.putInt(modeKey, reading.mode());
                    setSourceConfig(config);
                    captureTarget.reset();
                    try {
                        DisplayLinkContext context = new DisplayLinkContext(level, this);
                        String exactReading =
                                CreateAdditionAccumulatorReadout.readRaw(
                                        reading.id(), context);
                        if (exactReading != null) {
                            sample.text = MailboxRawDisplaySource.bounded(exactReading);
                        } else if (source instanceof MailboxRawDisplaySource raw) {
                            sample.text =
                                    MailboxRawDisplaySource.bounded(raw.readRaw(context));
                        } else {
                            source.transferData(context, captureTarget, 0);
                            sample.text = captureTarget.capturedText();
                        }
                        // Whatever the source wrote back into its config is cached for the next
                        // sample.
                        CompoundTag updated = getSourceConfig();
                        if (updated != null)
                            inputSourceConfigs.put(reading.id(), updated.copy());
                    } catch (RuntimeException | LinkageError failure) {
                        DalteDex.LOGGER.debug("Mailbox display source failed at {}: {}",
                                worldPosition, reading.id(), failure);
                    }
                }
                // Each reading is added under its source name and, when the mode has a label, its
                // translated field name.
                String labelKey =
                        MailboxReadingModes.labelKey(reading.id(), reading.mode());
                String field = labelKey.isEmpty() ? ""
                        : Component.translatable(labelKey).getString();
                MailboxReadingsJson.addReading(values,
                        source.getName().getString(), field, sample.text);
            }
        } finally {
            activeTarget = originalTarget;
            restoreInputSource(originalSource, originalConfig);
        }
        if (values.isEmpty() || !refreshed) return;
        setExternalText(selectedReadings.size() == 1 ? values.values().iterator().next()
                : MailboxReadingsJson.combine(values));
    }

    /**
     * Returns NOT_DECORATED when there is nothing to emit, and StoredContentSource then falls back
     * to ordinary text transfer.
     */
    public FlapDisplayBoardWriter.Result writeFlapBoard(DisplayLinkContext context,
                                                         DisplayTarget target,
                                                         int line) {
        AFNWirelessValue effective = effectiveWirelessValue();
        if (effective == null)
            return FlapDisplayBoardWriter.Result.NOT_DECORATED;
        return FlapDisplayBoardWriter.writeToTarget(context, target, line,
                AFNWirelessValue.asText(effective));
    }

    /**
     * Called back when a flap board write asks for a retry.
     */
    private void markOutputPending() {
        if (automationMode == AutomationMode.OUTPUT) outputDirty = true;
    }

    /**
     * A source counts only if its id parses, it is registered, and it is among the sources the
     * attached block offers.
     */
    private DisplaySource resolveAvailableSource(String sourceId) {
        if (sourceId == null || sourceId.isBlank() || level == null) return null;
        ResourceLocation id = ResourceLocation.tryParse(sourceId);
        DisplaySource source = DisplaySource.get(id);
        return source != null && DisplaySource.getAll(level, attachedPosition()).contains(source)
                ? source
                : null;
    }

    /**
     * Skipped while neighbours are notified of a received edge. Local redstone is read only in a
     * sending mode with no reception, and continuous, timed, edit or condition activation raises
     * the base to at least 15. Example: sending with no reception and neighbour power 7 gives 7,
     * or 15 during a timed pulse. Unless it is receiving without continuous activation, the
     * activation runtime sees the base. Continuous activation forces at least 1, and modes that
     * cannot send get 0.
     */
    public void refreshRedstoneInput() {
        if (updatingReceivedOutput || !(level instanceof ServerLevel serverLevel)) return;
        ensureWirelessRuntime(serverLevel);
        boolean timedPulse = mailboxMode().canSend() &&
                timedPulseActive(serverLevel.getGameTime());
        int redstoneInput = mailboxMode().canSend() && receivedStrength == 0
                ? sampleLocalInput(serverLevel) : 0;
        boolean editPulse = contentOrigin == MailboxContentOrigin.LOCAL &&
                serverLevel.getGameTime() < editPulseUntil;
        boolean continuous = continuousActivation();
        int base = continuous || timedPulse || editPulse ||
                conditionActivation()
                ? Math.max(15, redstoneInput) : redstoneInput;
        if (receivedStrength == 0 || continuous) setActivationInputStrength(base);
        int next = base > 0 ? configuredSendStrength(base) : 0;
        if (continuous) next = Math.max(1, next);
        if (!mailboxMode().canSend()) next = 0;
        setLocalTransmittedStrength(next);
    }

    private void notifyReceivedOutputEdge() {
        Block block = getBlockState().getBlock();
        // When the machine-config write owns a neighbour, that neighbour is
        // skipped in the direct notifications.
        BlockPos suppressed = suppressedReceivedOutputHost();
        if (suppressed == null) {
            level.updateNeighborsAt(worldPosition, block);
        } else {
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = worldPosition.relative(direction);
                if (!neighbor.equals(suppressed))
                    level.neighborChanged(neighbor, block, worldPosition);
            }
        }
        // The neighbours of the attached position are notified in every case.
        level.updateNeighborsAt(attachedPosition(), block);
    }

    // Uses the same target test as the machine-config write, so both agree on
    // which neighbour the write owns.
    private BlockPos suppressedReceivedOutputHost() {
        // Returns the neighbour in the write direction only when a machine write is enabled and
        // its target resolves.
        if (!machineWriteEnabled()) return null;
        ServerLevel serverLevel =
                MachineConfigTarget.serverLevelAtLocation(level, worldPosition);
        Direction direction = machineWriteDirection();
        return serverLevel != null && isConfigurableTarget(serverLevel, direction)
                ? worldPosition.relative(direction) : null;
    }

    /**
     * Clamps to 0..15 and does nothing when unchanged. The payload is updated before the strength
     * rises, so receivers see current content with the signal. When sending stops, the receiver is
     * refreshed and a tick is scheduled for reconcileWirelessAfterTransmit. Sending clears any
     * exact-payload reception, because acceptExactPayload ignores payloads while the mailbox is
     * sending.
     */
    private void setLocalTransmittedStrength(int requested) {
        int next = Math.max(0, Math.min(15, requested));
        if (localTransmittedStrength == next) return;
        int previousTransmittedStrength = localTransmittedStrength;
        int previousActivationStrength = activationStrength();
        localTransmittedStrength = next;
        noteRuleStrengthChange(previousActivationStrength);
        if (next > 0) updateTransmitterPayload();
        transmitter.setStrength(next);
        if (previousTransmittedStrength > 0 && next == 0 &&
                receiver != null && level instanceof ServerLevel serverLevel) {
            AFNNetworkRegistry.refreshReceiver(serverLevel, receiver);
            wirelessInputReconcileScheduled = true;
            serverLevel.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
        publishRemoteEmission();
        MailboxExactPayloadNetwork.refresh(this);
        if (next > 0) clearExactPayloadDelivery();
        pollWirelessInput();
        updatePoweredState();
    }

    /**
     * Maximum signal from the six neighbours, stopping early once it reaches 15.
     */
    private int sampleLocalInput(ServerLevel serverLevel) {
        int power = 0;
        for (Direction direction : Direction.values()) {
            power = Math.max(power, serverLevel.getSignal(worldPosition.relative(direction), direction));
            if (power >= 15) return 15;
        }
        return power;
    }

    /**
     * Returns true when any actor had to be created, in which case the runtime was already
     * reconciled. Spatial kinds hold a spatial receiver and others an ordinary one, and a kind
     * switch closes the unused one. Existing actors are reconciled when they moved, when their key
     * differs from the slots, or when their attachment disagrees with the mode. A key or mode
     * change also counts as a rule configuration change.
     */
    private boolean ensureWirelessRuntime(ServerLevel serverLevel) {
        boolean created = false;
        var key = frequencyKey();
        if (transmitter == null) {
            transmitter = new ManagedAfnTransmitter(serverLevel, worldPosition, key, wirelessOwnerId);
            created = true;
        }
        if (mailboxKind().spatialReceiver()) {
            if (receiver != null) {
                receiver.close();
                receiver = null;
            }
            if (spatialReceiver == null) {
                spatialReceiver = new ManagedAfnSpatialReceiver(
                        serverLevel, worldPosition, key, wirelessOwnerId);
                created = true;
            }
        } else {
            if (spatialReceiver != null) {
                spatialReceiver.close();
                spatialReceiver = null;
            }
            if (receiver == null) {
                receiver = new ManagedAfnReceiver(serverLevel, worldPosition, key, wirelessOwnerId);
                created = true;
            }
        }
        if (created) {
            updateTransmitterPayload();
            reconcileWirelessRuntime();
            return true;
        }
        boolean moved = !transmitter.isAt(serverLevel, worldPosition) ||
                !receiverIsAt(serverLevel, worldPosition);
        boolean keyChanged = !sameFrequencyKey(transmitter.getNetworkKey(), key) ||
                !sameFrequencyKey(receiverNetworkKey(), key);
        boolean modeChanged = transmitter.attached() != mailboxMode().canSend() ||
                receiverIsAttached() != mailboxMode().canReceive();
        if (moved || keyChanged || modeChanged) {
            reconcileWirelessRuntime();
            if (keyChanged || modeChanged) noteOutputRuleConfigurationChanged();
        }
        return false;
    }

    private boolean receiverIsAt(ServerLevel level, BlockPos pos) {
        return spatialReceiver != null ? spatialReceiver.isAt(level, pos)
                : receiver != null && receiver.isAt(level, pos);
    }

    private Couple<RedstoneLinkNetworkHandler.Frequency> receiverNetworkKey() {
        return spatialReceiver != null ? spatialReceiver.getNetworkKey()
                : receiver == null ? null : receiver.getNetworkKey();
    }

    private boolean receiverIsAttached() {
        return spatialReceiver != null ? spatialReceiver.attached()
                : receiver != null && receiver.attached();
    }

    /**
     * Null on either side counts as different.
     */
    private static boolean sameFrequencyKey(
            Couple<RedstoneLinkNetworkHandler.Frequency> first,
            Couple<RedstoneLinkNetworkHandler.Frequency> second) {
        return first != null && second != null &&
                first.get(true).equals(second.get(true)) &&
                first.get(false).equals(second.get(false));
    }

    /**
     * Falls back to ensureWirelessRuntime while any actor is missing. Both actors are detached
     * before moving and rekeying, so neither stays attached at an old position or key, then they
     * are reattached according to the mode. A mode that cannot send sets the strength to zero
     * directly, and one that cannot receive drops the exact and received strength.
     */
    private void reconcileWirelessRuntime() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (transmitter == null || receiver == null && spatialReceiver == null) {
            ensureWirelessRuntime(serverLevel);
            return;
        }
        var key = frequencyKey();
        transmitter.detach();
        if (spatialReceiver != null) spatialReceiver.detach();
        else receiver.detach();
        transmitter.moveTo(serverLevel, worldPosition);
        transmitter.setKey(key);
        if (spatialReceiver != null) {
            spatialReceiver.moveTo(serverLevel, worldPosition);
            spatialReceiver.setKey(key);
        } else {
            receiver.moveTo(serverLevel, worldPosition);
            receiver.setKey(key);
        }
        MailboxMode mode = mailboxMode();
        if (mode.canSend()) {
            transmitter.attach();
            transmitter.setStrength(localTransmittedStrength);
        } else {
            transmitter.setStrength(0);
            transmitter.detach();
            localTransmittedStrength = 0;
        }
        if (mode.canReceive()) {
            if (spatialReceiver != null) spatialReceiver.attach();
            else receiver.attach();
        } else {
            if (spatialReceiver != null) spatialReceiver.detach();
            else receiver.detach();
            exactPayloadStrength = 0;
            setReceivedStrength(0);
        }
        lastSpatialSampleTick = Long.MIN_VALUE;
        publishReceivedStrength();
        MailboxExactPayloadNetwork.refresh(this);
    }

    /**
     * A slot change checks long signal again against the new credential and drops it when invalid.
     * Delivery observations and the exact payload are reset, so the next poll adopts whatever the
     * new channel carries.
     */
    private void onFrequenciesChanged() {
        if (!(level instanceof ServerLevel)) return;
        if (infiniteRange) {
            RemoteCredential credential = remoteCredential().orElse(null);
            AFNRemoteWakeService.ReplacementValidation validation = credential == null ? null
                    : AFNRemoteWakeService.validateRegisteredClaimReplacement(
                    level.getServer(), remoteDeviceId, credential.quotaClaims());
            if (credential == null || validation == null || !validation.accepted()) {
                infiniteRange = false;
                remoteOwnerGeneration = NIL_UUID;
                clearRemoteReceptions();
            }
        }
        reconcileWirelessRuntime();
        syncRemoteDirectory();
        observedPayloadDelivery = -1L;
        lastSpatialSampleTick = Long.MIN_VALUE;
        observedRemoteDelivery = -1L;
        clearExactPayloadDelivery();
        pollWirelessInput();
        publishRemoteEmission();
        noteOutputRuleConfigurationChanged();
        setChanged();
    }

    /**
     * Sets a null payload when there is nothing to emit; otherwise the payload carries the owner,
     * the channel and the current payload revision.
     */
    private void updateTransmitterPayload() {
        if (transmitter == null) return;
        AFNWirelessValue effective = wirelessEmissionValue();
        transmitter.setPayload(effective == null ? null : new AFNWirelessPayload(
                wirelessOwnerId, wirelessChannelId, wirelessPayloadRevision, effective));
    }

    /**
     * Acts only for a registered long-signal device. Outside continuous activation, a running
     * timed or edit pulse is emitted once as a TIMED_PULSE_TICKS pulse. The steady emission then
     * uses the strength without the pulse boost: 15 under condition activation, else local
     * redstone when not receiving. Example, with no strength option: a timed pulse and no redstone
     * send one pulse at 15 plus a steady emission of 0 with no payload. The steady emission
     * carries a payload only above strength 0.
     */
    private void publishRemoteEmission() {
        if (!infiniteRange || remoteDeviceId == null || level == null) return;
        int strength = mailboxMode().canSend() ? localTransmittedStrength : 0;
        AFNWirelessValue effective = wirelessEmissionValue();
        if (!continuousActivation() && level instanceof ServerLevel serverLevel) {
            long now = serverLevel.getGameTime();
            long pulseEnd = Math.max(timedPulseUntil, editPulseUntil);
            if (now < pulseEnd && strength > 0 && lastTimedRemotePulseTick != pulseEnd) {
                AFNRemoteWakeService.emitPulse(level,
                        new AFNRemoteWakeService.EndpointKey(remoteDeviceId, wirelessChannelId),
                        strength,
                        effective == null ? null : new AFNWirelessPayload(
                                wirelessOwnerId, wirelessChannelId, wirelessPayloadRevision,
                                effective),
                        TIMED_PULSE_TICKS);
                lastTimedRemotePulseTick = pulseEnd;
            }
            if (now < pulseEnd) {
                int base = conditionActivation() ? 15 : receivedStrength == 0
                        ? sampleLocalInput(serverLevel) : 0;
                strength = base > 0 ? configuredSendStrength(base) : 0;
            }
        }
        AFNRemoteWakeService.emit(level,
                new AFNRemoteWakeService.EndpointKey(remoteDeviceId, wirelessChannelId),
                strength,
                strength > 0 && effective != null
                        ? new AFNWirelessPayload(
                        wirelessOwnerId, wirelessChannelId, wirelessPayloadRevision,
                        effective) : null);
    }

    /**
     * Returns whether the directory now matches the local state. With long signal off, the device
     * is removed by syncing no endpoints, and its id is forgotten on success. With long signal on
     * but no credential, long signal is switched off and the off branch runs. A missing device id
     * is drawn at random. If the physical structure cannot be resolved but one was registered
     * before, the device is withdrawn and a retry scheduled rather than registering it as
     * ordinary.
     */
    private boolean syncRemoteDirectory() {
        if (level == null) return false;
        if (!infiniteRange) {
            if (remoteDeviceId == null) {
                remoteSyncRetryAttempt = 0;
                return true;
            }
            boolean removed = AFNRemoteWakeService.syncDevice(level, remoteDeviceId, worldPosition,
                    List.of(), this);
            if (removed) {
                remoteDeviceId = null;
                remoteSyncRetryAttempt = 0;
                setChanged();
            }
            return removed;
        }
        RemoteCredential credential = remoteCredential().orElse(null);
        if (credential == null) {
            infiniteRange = false;
            remoteOwnerGeneration = NIL_UUID;
            clearRemoteReceptions();
            noteOutputRuleConfigurationChanged();
            setChanged();
            // This recursion runs once, since infiniteRange is now false.
            return syncRemoteDirectory();
        }
        if (remoteDeviceId == null) {
            remoteDeviceId = UUID.randomUUID();
            setChanged();
        }
        ServerLevel physicalRoot = AFNPhysicalStructureAdapter.rootLevel(level);
        UUID knownPhysical = physicalRoot == null
                ? null
                : AFNRemoteWakeService.registeredPhysicalStructure(
                        physicalRoot, remoteDeviceId).orElse(null);
        AFNPhysicalStructureAdapter.Resolution resolution =
                AFNPhysicalStructureAdapter.resolve(level, worldPosition);
        if (!resolution.resolvedSafely() && knownPhysical != null) {
            AFNRemoteWakeService.syncDevice(level, remoteDeviceId,
                    worldPosition, List.of(), this);
            clearRemoteReceptions();
            scheduleRemoteSyncRetry();
            return false;
        }
        // The endpoint advertises the channel, primary owner, frequency key, primary board,
        // whether the mailbox can receive, this chunk, and the physical structure when it
        // resolved.
        AFNRemoteWakeService.EndpointSpec endpoint = new AFNRemoteWakeService.EndpointSpec(
                wirelessChannelId, credential.primaryOwner(), frequencyKey(),
                credential.primary(), mailboxMode().canReceive(), List.of(new ChunkPos(worldPosition)),
                resolution.resolvedSafely() ? resolution.physical().orElse(null) : null);
        if (AFNRemoteWakeService.diagnosticsEnabled() && !resolution.resolvedSafely())
            AFNRemoteWakeService.diagnostic(
                    "mailbox.remote.physical_lookup unresolved=true knownPhysical={} action=ordinary",
                    knownPhysical);
        boolean synced = AFNRemoteWakeService.syncDevice(level,
                remoteDeviceId, worldPosition, List.of(endpoint), this);
        // A failed sync withdraws the device and drops receptions before a retry is scheduled.
        if (!synced) {
            AFNRemoteWakeService.syncDevice(level,
                    remoteDeviceId, worldPosition, List.of(), this);
            clearRemoteReceptions();
            scheduleRemoteSyncRetry();
        } else {
            remoteSyncRetryAttempt = 0;
        }
        return synced;
    }

    /**
     * Acts only when a retry was scheduled. A retry that fails without scheduling another, while
     * long signal is still on, gives up and disables long signal.
     */
    public void retryRemoteDirectory() {
        if (!remoteSyncRetryScheduled) return;
        remoteSyncRetryScheduled = false;
        if (!infiniteRange || remoteDeviceId == null || level == null || isRemoved()) {
            remoteSyncRetryAttempt = 0;
            return;
        }
        if (!syncRemoteDirectory() && infiniteRange && !remoteSyncRetryScheduled)
            disableRemoteAfterRetryFailure();
    }

    /**
     * Keeps at most one retry pending. Once the policy reports the attempts exhausted, long signal
     * is disabled instead. The attempt counter advances with each scheduled retry and is reset
     * after a successful sync.
     */
    private void scheduleRemoteSyncRetry() {
        if (level == null || level.isClientSide || isRemoved() || !infiniteRange ||
                remoteDeviceId == null || remoteSyncRetryScheduled) return;
        if (AFNRemoteRetryPolicy.exhausted(remoteSyncRetryAttempt)) {
            disableRemoteAfterRetryFailure();
            return;
        }
        int delay = AFNRemoteRetryPolicy.delayTicks(remoteSyncRetryAttempt++);
        remoteSyncRetryScheduled = true;
        level.scheduleTick(worldPosition, getBlockState().getBlock(), delay);
    }

    /**
     * Turns long signal off, drops receptions, and removes the device, forgetting its id only if
     * the removal succeeds.
     */
    private void disableRemoteAfterRetryFailure() {
        infiniteRange = false;
        remoteOwnerGeneration = NIL_UUID;
        remoteSyncRetryAttempt = 0;
        clearRemoteReceptions();
        noteOutputRuleConfigurationChanged();
        if (remoteDeviceId != null && level != null && AFNRemoteWakeService.syncDevice(level,
                remoteDeviceId, worldPosition, List.of(), this))
            remoteDeviceId = null;
        setChanged();
    }

    /**
     * Ignores a wake unless long signal is on, the target channel is this one, every source field
     * is set, strength is 1..15, the mode can receive, a credential exists, and this key accepts
     * the source key. Receptions are kept per source device and channel. Only a reception that
     * differs from the stored one bumps the delivery version and polls.
     */
    @Override
    public void acceptRemoteWake(UUID targetChannelId, UUID sourceDeviceId, UUID sourceChannelId,
                                 UUID sourceOwner, Couple<RedstoneLinkNetworkHandler.Frequency> sourceKey,
                                 int strength, AFNWirelessPayload payload) {
        if (!(level instanceof ServerLevel) || !infiniteRange ||
                !wirelessChannelId.equals(targetChannelId) ||
                sourceDeviceId == null || sourceChannelId == null ||
                sourceOwner == null || sourceKey == null || strength < 1 ||
                strength > 15 || !mailboxMode().canReceive() ||
                remoteCredential().isEmpty()) return;
        try {
            if (!AFNKey.compile(frequencyKey()).accepts(AFNKey.compile(sourceKey))) return;
        } catch (RuntimeException | LinkageError ignored) {
            return;
        }
        if (remoteReceptions == null) remoteReceptions = new HashMap<>();
        RemoteSourceId source = new RemoteSourceId(sourceDeviceId, sourceChannelId);
        RemoteReception next = new RemoteReception(strength, payload);
        if (!next.equals(remoteReceptions.put(source, next))) {
            remoteDeliveryVersion++;
            pollWirelessInput();
        }
    }

    /**
     * Removing the last reception sets the map back to null, so polling returns to the ordinary
     * path.
     */
    @Override
    public void removeRemoteWake(UUID targetChannelId, UUID sourceDeviceId, UUID sourceChannelId) {
        if (remoteReceptions == null || !wirelessChannelId.equals(targetChannelId) ||
                sourceDeviceId == null || sourceChannelId == null) return;
        if (remoteReceptions.remove(new RemoteSourceId(sourceDeviceId, sourceChannelId)) != null) {
            remoteDeliveryVersion++;
            if (remoteReceptions.isEmpty()) remoteReceptions = null;
            pollWirelessInput();
        }
    }

    /**
     * The poll that follows drops any received strength that came only from remote sources.
     */
    private void clearRemoteReceptions() {
        if (remoteReceptions == null) return;
        remoteReceptions = null;
        remoteDeliveryVersion++;
        observedRemoteDelivery = -1L;
        if (level instanceof ServerLevel) pollWirelessInput();
    }

    /**
     * Spatial kinds poll their own receiver; ordinary receivers use the combined path only while
     * remote receptions exist.
     */
    private void pollWirelessInput() {
        if (spatialReceiver != null) {
            pollSpatialWirelessInput();
            return;
        }
        if (receiver == null) return;
        if (remoteReceptions == null) {
            pollOrdinaryWirelessInput();
            return;
        }
        pollWirelessAndRemoteInput();
    }

    /**
     * Samples at most every two ticks, and at once if the clock moved back. Directional mailboxes
     * sample along their facing, modulating ones within their range, and other kinds receive
     * nothing. A new delivery version adopts the payload inside one commit, flagged as machine
     * input only when some strength is present. Strength is the larger of spatial and exact
     * reception.
     */
    private void pollSpatialWirelessInput() {
        if (!(level instanceof ServerLevel serverLevel) || spatialReceiver == null) return;
        if (!mailboxMode().canReceive()) {
            setReceivedStrength(0);
            return;
        }
        long now = serverLevel.getGameTime();
        if (lastSpatialSampleTick != Long.MIN_VALUE && now >= lastSpatialSampleTick &&
                now - lastSpatialSampleTick < SPATIAL_SAMPLE_INTERVAL_TICKS) return;
        lastSpatialSampleTick = now;
        if (mailboxKind() == MailboxKind.DIRECTIONAL) {
            spatialReceiver.sampleDirectional(getBlockState().getValue(MailboxBlock.FACING));
        } else if (mailboxKind() == MailboxKind.MODULATING) {
            spatialReceiver.sampleModulating(minimumRange, maximumRange);
        } else {
            setReceivedStrength(0);
            return;
        }
        long delivery = spatialReceiver.payloadDeliveryVersion();
        if (delivery != observedPayloadDelivery) {
            observedPayloadDelivery = delivery;
            AFNWirelessPayloadSnapshot snapshot = spatialReceiver.payloadSnapshot();
            beginWirelessReceptionCommit();
            try {
                if (snapshot.present())
                    adoptReceivedContent(snapshot.payload().value(),
                            spatialReceiver.receivedStrength() > 0 ||
                                    exactPayloadStrength > 0);
                setReceivedStrength(configuredReceivedStrength(
                        Math.max(spatialReceiver.receivedStrength(),
                                exactPayloadStrength)));
            } finally {
                endWirelessReceptionCommit();
            }
            return;
        }
        setReceivedStrength(configuredReceivedStrength(
                Math.max(spatialReceiver.receivedStrength(), exactPayloadStrength)));
    }

    /**
     * While the mailbox is sending, received strength is 0 and payloads are not adopted. The
     * observed version stays old, so the payload is adopted once sending stops.
     */
    private void pollOrdinaryWirelessInput() {
        int raw = mailboxMode().canReceive()
                ? Math.max(receiver.receivedStrength(), exactPayloadStrength) : 0;
        int next = localTransmittedStrength > 0 ? 0 : configuredReceivedStrength(raw);
        beginWirelessReceptionCommit();
        try {
            long delivery = receiver.payloadDeliveryVersion();
            if (delivery != observedPayloadDelivery && localTransmittedStrength == 0) {
                observedPayloadDelivery = delivery;
                AFNWirelessPayloadSnapshot snapshot = receiver.payloadSnapshot();
                if (snapshot.present())
                    adoptReceivedContent(snapshot.payload().value(), raw > 0);
            }
            setReceivedStrength(next);
        } finally {
            endWirelessReceptionCommit();
        }
    }

    /**
     * Remote strength counts only with long signal on. When either delivery version moved, the
     * ordinary payload and each remote reception are compared with AFNWirelessPayloadArbitration,
     * and the preferred payload is adopted. Strength is the larger of ordinary and remote.
     */
    private void pollWirelessAndRemoteInput() {
        int ordinaryStrength = mailboxMode().canReceive()
                ? Math.max(receiver.receivedStrength(), exactPayloadStrength) : 0;
        int remoteStrength = 0;
        if (infiniteRange && mailboxMode().canReceive()) {
            for (RemoteReception reception : remoteReceptions.values())
                remoteStrength = Math.max(remoteStrength, reception.strength());
        }
        int next = localTransmittedStrength > 0 ? 0
                : configuredReceivedStrength(Math.max(ordinaryStrength, remoteStrength));
        if (localTransmittedStrength > 0) {
            setReceivedStrength(0);
            return;
        }
        beginWirelessReceptionCommit();
        try {
            long delivery = receiver.payloadDeliveryVersion();
            if (delivery != observedPayloadDelivery || remoteDeliveryVersion != observedRemoteDelivery) {
                observedPayloadDelivery = delivery;
                observedRemoteDelivery = remoteDeliveryVersion;
                AFNWirelessPayloadSnapshot ordinary = receiver.payloadSnapshot();
                int bestStrength = ordinary.present() ? ordinary.sourceStrength() : 0;
                AFNWirelessPayload bestPayload = ordinary.payload();
                if (infiniteRange && mailboxMode().canReceive()) {
                    for (RemoteReception reception : remoteReceptions.values()) {
                        if (AFNWirelessPayloadArbitration.preferred(reception.strength(), reception.payload(),
                                bestStrength, bestPayload)) {
                            bestStrength = reception.strength();
                            bestPayload = reception.payload();
                        }
                    }
                }
                AFNWirelessPayloadSnapshot selected = AFNWirelessPayloadSnapshot.of(bestPayload, bestStrength);
                if (selected.present())
                    adoptReceivedContent(selected.payload().value(),
                            Math.max(ordinaryStrength, remoteStrength) > 0);
            }
            setReceivedStrength(next);
        } finally {
            endWirelessReceptionCommit();
        }
    }

    /**
     * Clamps to 0..15 and acts only on change. A rule that reads strength is queued again if the
     * combined strength moved. The block state and neighbours are updated with the re-entry guard
     * set, and a drop to 0 in a sending mode resumes local redstone sampling. Machine writes
     * release at 0, write on a rising edge, and write again on a level change only for a valid
     * rule that reads strength. Example: 0 to 6 writes, while 6 to 9 writes only with such a rule.
     */
    private void setReceivedStrength(int value) {
        int normalized = Math.max(0, Math.min(15, value));
        if (receivedStrength == normalized) return;
        int previousReceivedStrength = receivedStrength;
        boolean resumeLocalSampling = previousReceivedStrength > 0
                && normalized == 0 && mailboxMode().canSend();
        int previousActivationStrength = activationStrength();
        receivedStrength = normalized;
        noteRuleStrengthChange(previousActivationStrength);
        updatePoweredState();
        if (level != null && !level.isClientSide) {
            updatingReceivedOutput = true;
            try {
                notifyReceivedOutputEdge();
            } finally {
                updatingReceivedOutput = false;
            }
        }
        if (resumeLocalSampling) refreshRedstoneInput();
        if (machineWriteEnabled()) {
            if (normalized == 0) writeSink.release();
            else if (previousReceivedStrength == 0) requestMachineWrite();
            else if (previousReceivedStrength != normalized && outputRule != null
                    && outputRule.valid() && outputRule.usesRootStrength())
                requestMachineWrite();
        }
    }

    // Accepts a payload delivered directly to this mailbox. A repeat of the
    // same origin and revision only updates the received strength.
    void acceptExactPayload(UUID origin, long revision, AFNWirelessValue value,
                            int strength) {
        // Ignores payloads carrying this mailbox's own owner id, non-positive strengths, and any
        // payload while sending or unable to receive. Strength is capped at 15. A new origin or
        // revision is adopted as machine input inside one commit.
        if (origin == null || origin.equals(wirelessOwnerId) || strength <= 0
                || localTransmittedStrength > 0 || !mailboxMode().canReceive())
            return;
        int clampedStrength = Math.min(15, strength);
        if (origin.equals(exactPayloadOrigin) && revision == exactPayloadRevision) {
            if (exactPayloadStrength != clampedStrength) {
                exactPayloadStrength = clampedStrength;
                publishReceivedStrength();
            }
            return;
        }
        beginWirelessReceptionCommit();
        try {
            exactPayloadOrigin = origin;
            exactPayloadRevision = revision;
            exactPayloadStrength = clampedStrength;
            adoptReceivedContent(value, true);
            publishReceivedStrength();
        } finally {
            endWirelessReceptionCommit();
        }
    }

    /**
     * Clears the exact reception, publishing strength again only if it contributed any.
     */
    void clearExactPayloadDelivery() {
        boolean hadStrength = exactPayloadStrength > 0;
        exactPayloadOrigin = null;
        exactPayloadRevision = -1L;
        exactPayloadStrength = 0;
        if (hadStrength) publishReceivedStrength();
    }

    /**
     * Received strength is 0 when the mode cannot receive or the mailbox is sending, and the
     * activation input is set to 0 as well unless continuous activation holds it. Otherwise the
     * maximum of ordinary, spatial, remote and exact strengths goes raw into the activation input,
     * and through configuredReceivedStrength into the received strength.
     */
    private void publishReceivedStrength() {
        if (!(level instanceof ServerLevel)) return;
        if (!mailboxMode().canReceive()) {
            if (!continuousActivation()) setActivationInputStrength(0);
            setReceivedStrength(0);
            return;
        }
        if (localTransmittedStrength > 0) {
            if (!continuousActivation()) setActivationInputStrength(0);
            setReceivedStrength(0);
            return;
        }
        int sampled = receiver == null ? 0 : receiver.receivedStrength();
        if (spatialReceiver != null)
            sampled = Math.max(sampled, spatialReceiver.receivedStrength());
        if (remoteReceptions != null) {
            for (RemoteReception reception : remoteReceptions.values())
                sampled = Math.max(sampled, reception.strength());
        }
        sampled = Math.max(sampled, exactPayloadStrength);
        setActivationInputStrength(sampled);
        setReceivedStrength(configuredReceivedStrength(sampled));
    }

    /**
     * Without a strength option, the clamped sender strength passes through, so 9 stays 9. With
     * one, any positive input yields the runtime's strength, or 0 without a runtime.
     */
    private int configuredReceivedStrength(int senderStrength) {
        int clamped = Math.max(0, Math.min(15, senderStrength));
        if (clamped <= 0) return 0;
        if (activationSettings.strength().isEmpty()) return clamped;
        return activationRuntime == null ? 0
                : Math.max(0, Math.min(15, activationRuntime.strength()));
    }

    /**
     * POWERED is true while sending or receiving. Only a change rewrites the state, and it sends a
     * client update only.
     */
    private void updatePoweredState() {
        if (level == null) return;
        BlockState state = getBlockState();
        if (!state.hasProperty(MailboxBlock.POWERED)) return;
        boolean powered = localTransmittedStrength > 0 || receivedStrength > 0;
        if (state.getValue(MailboxBlock.POWERED) != powered) {
            level.setBlock(worldPosition, state.setValue(MailboxBlock.POWERED, powered), Block.UPDATE_CLIENTS);
            refreshBlockState();
        }
    }

    /**
     * Package-visible views of the wireless actors and their attachment.
     */
    boolean transmitterAttached() { return transmitter != null && transmitter.attached(); }
    boolean receiverAttached() { return receiver != null && receiver.attached(); }
    ManagedAfnTransmitter transmitterActor() { return transmitter; }
    ManagedAfnReceiver receiverActor() { return receiver; }

    /**
     * Alive only on a server, not removed, with its chunk present, and still the block entity at
     * its position. Shifting block coordinates right by 4 gives chunk coordinates, so x 37 is
     * chunk 2.
     */
    boolean isWirelessRuntimeAlive() {
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) return false;
        if (!serverLevel.hasChunk(worldPosition.getX() >> 4, worldPosition.getZ() >> 4)) return false;
        return serverLevel.getBlockEntity(worldPosition) == this;
    }

    /**
     * On load the activation runtime starts, and the rule is compiled and queued unless its
     * restored guard is latched; a latched guard is restored again with the current game time.
     * Then the wireless actors are ensured or reconciled, send strength and reception are
     * recomputed, and the remote directory and emission are refreshed.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (!(level instanceof ServerLevel serverLevel)) return;
        ensureActivationRuntime();
        if (!outputRuleSource.isBlank() &&
                StructuredRulesConfig.enabled()) {
            compileOutputRule();
            if (outputRuleOscillationGuard != null &&
                    outputRuleOscillationGuard.latched()) {
                outputRuleOscillationGuard.restore(true,
                        outputRuleOscillationGuard.latchedFingerprint(),
                        serverLevel.getGameTime());
                outputRuleDiagnostic = StructuredDiagnostic.OSCILLATION_GUARD;
                outputRuleDetail = "oscillation guard is latched";
                outputRuleDirty = false;
            } else outputRuleDirty = outputRule != null && outputRule.valid();
            if (outputRuleDirty) StructuredRuleScheduler.enqueue(serverLevel, this);
        }
        if (!ensureWirelessRuntime(serverLevel)) reconcileWirelessRuntime();
        refreshRedstoneInput();
        pollWirelessInput();
        updatePoweredState();
        syncRemoteDirectory();
        publishRemoteEmission();
    }

    /**
     * Unload keeps the actors but detaches them, while removal and invalidation below close them.
     * All three release the sink, close the activation runtime, leave the rule scheduler and the
     * live remote registration, and drop remote receptions before handing over to the superclass.
     */
    @Override
    public void onChunkUnloaded() {
        writeSink.release();
        closeActivationRuntime();
        if (level instanceof ServerLevel serverLevel) StructuredRuleScheduler.remove(serverLevel, this);
        unregisterRemoteLive();
        clearRemoteReceptions();
        stopWirelessRuntime(false);
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        writeSink.release();
        closeActivationRuntime();
        if (level instanceof ServerLevel serverLevel) StructuredRuleScheduler.remove(serverLevel, this);
        unregisterRemoteLive();
        clearRemoteReceptions();
        stopWirelessRuntime(true);
        super.remove();
    }

    @Override
    public void invalidate() {
        writeSink.release();
        closeActivationRuntime();
        if (level instanceof ServerLevel serverLevel) StructuredRuleScheduler.remove(serverLevel, this);
        unregisterRemoteLive();
        clearRemoteReceptions();
        stopWirelessRuntime(true);
        super.invalidate();
    }

    /**
     * Removes the device from the remote service outright, rather than only unregistering it as
     * live, and clears all long-signal state.
     */
    public void clearForBlockRemoval() {
        if (remoteDeviceId != null && level != null) {
            AFNRemoteWakeService.removeDevice(level, remoteDeviceId, worldPosition);
            remoteDeviceId = null;
        }
        infiniteRange = false;
        remoteOwnerGeneration = NIL_UUID;
        remoteSyncRetryScheduled = false;
        remoteSyncRetryAttempt = 0;
        clearRemoteReceptions();
    }

    private void unregisterRemoteLive() {
        if (remoteDeviceId != null && level != null)
            AFNRemoteWakeService.unregisterLive(level, remoteDeviceId);
    }

    /**
     * Detaches from exact delivery, sets the transmitter to zero, then closes or only detaches
     * each actor. Strengths and timers are reset directly, with no neighbour updates.
     */
    private void stopWirelessRuntime(boolean close) {
        MailboxExactPayloadNetwork.detach(this);
        if (transmitter != null) {
            transmitter.setStrength(0);
            if (close) { transmitter.close(); transmitter = null; }
            else transmitter.detach();
        }
        if (receiver != null) {
            if (close) { receiver.close(); receiver = null; }
            else receiver.detach();
        }
        if (spatialReceiver != null) {
            if (close) {
                spatialReceiver.close();
                spatialReceiver = null;
            } else spatialReceiver.detach();
        }
        localTransmittedStrength = 0;
        receivedStrength = 0;
        resetTimedActivationRuntime();
        observedPayloadDelivery = -1L;
        lastSpatialSampleTick = Long.MIN_VALUE;
        clearExactPayloadDelivery();
    }

    /**
     * Client packets carry only the automation mode beyond the superclass data. Server saves first
     * cache the active source config, so the saved configs include it. Only non-Text values go in
     * CONTENT_VALUE_TAG, since Text is rebuilt from content. Ranges are written only for
     * modulating mailboxes and the interval only when set, and a latched guard is marked with
     * version 3 so that restoreOutputRuleGuard accepts it.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (!clientPacket) cacheActiveSourceConfig();
        super.write(tag, registries, clientPacket);
        tag.putString(AUTOMATION_TAG, automationMode.getSerializedName());
        if (!clientPacket) {
            ListTag readings = new ListTag();
            for (MailboxSourceSelection reading : selectedReadings) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Source", reading.id());
                entry.putInt("Mode", reading.mode());
                readings.add(entry);
            }
            tag.put(SOURCE_READINGS_TAG, readings);
            CompoundTag configs = new CompoundTag();
            inputSourceConfigs.forEach((id, config) -> configs.put(id, config.copy()));
            tag.put(SOURCE_CONFIGS_TAG, configs);
            tag.put("MailboxActivation", activationSettings.toTag());
            if (mailboxKind() == MailboxKind.MODULATING) {
                tag.putInt(MINIMUM_RANGE_TAG, minimumRange);
                tag.putInt(MAXIMUM_RANGE_TAG, maximumRange);
            }
            tag.remove(TIMED_INTERVAL_TAG);
            if (timedIntervalSeconds > 0)
                tag.putInt(TIMED_INTERVAL_TAG, timedIntervalSeconds);
            ChannelTextStorage.put(tag, CONTENT_TAG, content);
            tag.putString(CONTENT_ORIGIN_TAG, contentOrigin.name());
            tag.putLong(CONTENT_REVISION_TAG, contentRevision);
            tag.putLong(WIRELESS_PAYLOAD_REVISION_TAG,
                    wirelessPayloadRevision);
            if (!(contentValue instanceof AFNWirelessValue.Text))
                tag.put(CONTENT_VALUE_TAG,
                        AFNWirelessValueCodec.toTag(contentValue));
            if (!outputRuleSource.isEmpty())
                tag.putString(OUTPUT_RULE_SOURCE_TAG, outputRuleSource);
            if (outputRuleDiagnostic != StructuredDiagnostic.NONE)
                tag.putString(OUTPUT_RULE_DIAGNOSTIC_TAG,
                        outputRuleDiagnostic.name());
            if (!outputRuleDetail.isEmpty())
                tag.putString(OUTPUT_RULE_DETAIL_TAG,
                        sanitizeContent(outputRuleDetail));
            if (outputRuleOscillationGuard != null &&
                    outputRuleOscillationGuard.latched()) {
                tag.putBoolean(OUTPUT_RULE_OSCILLATION_LATCH_TAG, true);
                tag.putInt(OUTPUT_RULE_GUARD_VERSION_TAG, 3);
                tag.putString(OUTPUT_RULE_OSCILLATION_FINGERPRINT_TAG,
                        outputRuleOscillationGuard.latchedFingerprint());
            }
            if (writeDirection != null)
                tag.putString(WRITE_DIRECTION_TAG, writeDirection.getSerializedName());
            else tag.remove(WRITE_DIRECTION_TAG);
            writeSink.save(tag, WRITE_FINGERPRINT_TAG);
            tag.putUUID(WIRELESS_OWNER_TAG, wirelessOwnerId);
            tag.putUUID(WIRELESS_CHANNEL_TAG, wirelessChannelId);
            if (infiniteRange) tag.putBoolean(INFINITE_RANGE_TAG, true);
            if (remoteDeviceId != null) tag.putUUID(REMOTE_DEVICE_ID_TAG, remoteDeviceId);
            if (!NIL_UUID.equals(remoteOwnerGeneration))
                tag.putUUID(REMOTE_OWNER_GENERATION_TAG, remoteOwnerGeneration);
        }
    }

    /**
     * Server reads rebuild the saved state from the tag and repair it where needed, and every
     * read, client packets included, resets the transient automation and remote bookkeeping at the
     * end.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (!clientPacket) {
            closeActivationRuntime();
            try {
                activationSettings = SignalActivationSettings
                        .fromTag(tag.getCompound("MailboxActivation"));
            } catch (IllegalArgumentException malformed) {
                activationSettings = SignalActivationSettings.DEFAULT;
            }
        }
        automationMode = AutomationMode.fromSerializedName(tag.getString(AUTOMATION_TAG));
        if (!clientPacket) {
            selectedReadings = List.of();
            // At most 96 readings are read, and malformed entries are skipped. An empty result
            // falls back to the active source as a single reading.
            ListTag readings = tag.getList(SOURCE_READINGS_TAG, Tag.TAG_COMPOUND);
            List<MailboxSourceSelection> loadedReadings = new ArrayList<>();
            for (int index = 0; index < Math.min(readings.size(), 96); index++) {
                CompoundTag entry = readings.getCompound(index);
                try {
                    loadedReadings.add(new MailboxSourceSelection(
                            entry.getString("Source"), entry.getInt("Mode")));
                } catch (IllegalArgumentException ignored) {}
            }
            selectedReadings = normalizeReadings(loadedReadings);
            if (selectedReadings.isEmpty() && !selectedSourceId().isBlank())
                selectedReadings = List.of(new MailboxSourceSelection(
                        selectedSourceId(), selectedSourceMode()));
            inputSourceConfigs.clear();
            inputSamples.clear();
            // Only keys that parse as resource locations are kept, at most 96 of them.
            CompoundTag configs = tag.getCompound(SOURCE_CONFIGS_TAG);
            for (String id : configs.getAllKeys()) {
                if (inputSourceConfigs.size() >= 96) break;
                if (ResourceLocation.tryParse(id) != null)
                    inputSourceConfigs.put(id, configs.getCompound(id).copy());
            }
            cacheActiveSourceConfig();
            inputRefreshIntervalTicks = 0;
            invalidateOutputRuleConfigurationFingerprint();
            // After clamping, the maximum is raised to at least the minimum: saved 50 and 20 load
            // as 50 and 50.
            int savedMinimum = tag.contains(MINIMUM_RANGE_TAG)
                    ? tag.getInt(MINIMUM_RANGE_TAG) : DEFAULT_MINIMUM_RANGE;
            int savedMaximum = tag.contains(MAXIMUM_RANGE_TAG)
                    ? tag.getInt(MAXIMUM_RANGE_TAG) : DEFAULT_MAXIMUM_RANGE;
            minimumRange = Math.max(MIN_RECEPTION_RANGE,
                    Math.min(MAX_RECEPTION_RANGE, savedMinimum));
            maximumRange = Math.max(minimumRange, Math.max(MIN_RECEPTION_RANGE,
                    Math.min(MAX_RECEPTION_RANGE, savedMaximum)));
            // A saved interval survives only on STANDARD mailboxes and only if it is valid.
            int savedTimedInterval = tag.contains(TIMED_INTERVAL_TAG)
                    ? tag.getInt(TIMED_INTERVAL_TAG) : 0;
            timedIntervalSeconds =
                    mailboxKind() == MailboxKind.STANDARD &&
                            validTimedIntervalSeconds(savedTimedInterval)
                            ? savedTimedInterval : 0;
            resetTimedActivationRuntime();
            // Loaded content is filtered but not shortened by the current code-point limit.
            content = sanitizeContent(ChannelTextStorage.get(tag, CONTENT_TAG),
                    Integer.MAX_VALUE);
            contentOrigin = MailboxContentOrigin
                    .fromStoredName(tag.getString(CONTENT_ORIGIN_TAG));
            contentRevision = Math.max(0L,
                    tag.getLong(CONTENT_REVISION_TAG));
            // The payload revision never loads below the content revision.
            wirelessPayloadRevision = Math.max(contentRevision,
                    tag.contains(WIRELESS_PAYLOAD_REVISION_TAG)
                            ? tag.getLong(WIRELESS_PAYLOAD_REVISION_TAG)
                            : contentRevision);
            // A saved typed value is used only if its sanitized text equals the loaded content;
            // otherwise content is rebuilt as Text.
            contentValue = tag.contains(CONTENT_VALUE_TAG, Tag.TAG_COMPOUND)
                    ? AFNWirelessValueCodec.fromTag(
                            tag.getCompound(CONTENT_VALUE_TAG))
                    .filter(value -> sanitizeContent(
                            AFNWirelessValue.asText(value)).equals(content))
                    .orElseGet(() -> new AFNWirelessValue.Text(content))
                    : new AFNWirelessValue.Text(content);
            // A zero saved id keeps the current random one, and a zero device id loads as none.
            if (tag.hasUUID(WIRELESS_OWNER_TAG))
                wirelessOwnerId = requireNonZero(
                        tag.getUUID(WIRELESS_OWNER_TAG), wirelessOwnerId);
            if (tag.hasUUID(WIRELESS_CHANNEL_TAG))
                wirelessChannelId = requireNonZero(
                        tag.getUUID(WIRELESS_CHANNEL_TAG), wirelessChannelId);
            // Long signal loads off for kinds without support or without a credential, and its
            // generation is then cleared.
            infiniteRange = tag.getBoolean(INFINITE_RANGE_TAG);
            if (!mailboxKind().supportsLongSignal()) infiniteRange = false;
            remoteDeviceId = tag.hasUUID(REMOTE_DEVICE_ID_TAG)
                    ? requireNonZero(tag.getUUID(REMOTE_DEVICE_ID_TAG), null) : null;
            remoteOwnerGeneration = tag.hasUUID(REMOTE_OWNER_GENERATION_TAG)
                    ? safeRemoteOwnerGeneration(tag.getUUID(REMOTE_OWNER_GENERATION_TAG)) : NIL_UUID;
            if (infiniteRange && remoteCredential().isEmpty()) infiniteRange = false;
            if (!infiniteRange) remoteOwnerGeneration = NIL_UUID;
            // An oversized saved rule is dropped and reported as BUDGET_EXCEEDED; otherwise the
            // saved diagnostic and detail are restored. The compiled rule and derived output are
            // reset and left for onLoad to rebuild.
            String savedRuleSource = tag.getString(OUTPUT_RULE_SOURCE_TAG);
            outputRuleDiagnostic = StructuredDiagnostic.NONE;
            outputRuleDetail = "";
            try {
                outputRuleSource = boundedRuleSource(savedRuleSource);
            } catch (IllegalArgumentException malformedRule) {
                outputRuleSource = "";
                outputRuleDiagnostic = StructuredDiagnostic.BUDGET_EXCEEDED;
                outputRuleDetail = "persisted rule source exceeds the absolute boundary";
            }
            outputRule = null;
            outputRuleLimits = null;
            outputRuleLimitsRevision = Long.MIN_VALUE;
            if (outputRuleDiagnostic != StructuredDiagnostic.BUDGET_EXCEEDED) {
                outputRuleDiagnostic = parseDiagnostic(
                        tag.getString(OUTPUT_RULE_DIAGNOSTIC_TAG));
                outputRuleDetail = sanitizeContent(
                        tag.getString(OUTPUT_RULE_DETAIL_TAG));
            }
            outputRulePreviewText = "";
            derivedOutputValue = null;
            derivedInputCurrent = false;
            // An unknown or empty direction name yields null, which means the default side.
            writeDirection = Direction.byName(tag.getString(WRITE_DIRECTION_TAG));
            writeSink.load(tag, WRITE_FINGERPRINT_TAG);
            lastWriteResult = null;
            lastWriteTargetLabel = "";
            lastWriteStatusText = "";
            restoreOutputRuleGuard(tag);
        }
        // These run for client packets too: automation timing restarts, remote receptions are
        // dropped, and a rule is dirty unless its guard is latched.
        lastAutomationTick = Long.MIN_VALUE;
        outputDirty = automationMode == AutomationMode.OUTPUT;
        remoteReceptions = null;
        remoteDeliveryVersion = 0L;
        observedRemoteDelivery = -1L;
        remoteSyncRetryScheduled = false;
        remoteSyncRetryAttempt = 0;
        outputRuleDirty = !outputRuleSource.isBlank() &&
                (outputRuleOscillationGuard == null ||
                        !outputRuleOscillationGuard.latched());
    }

    /**
     * Blank means NONE, and an unrecognised name becomes INVALID_EXPRESSION.
     */
    private static StructuredDiagnostic parseDiagnostic(String value) {
        if (value == null || value.isBlank()) return StructuredDiagnostic.NONE;
        try {
            return StructuredDiagnostic.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return StructuredDiagnostic.INVALID_EXPRESSION;
        }
    }

    /**
     * Null and the nil UUID both give the fallback.
     */
    private static UUID requireNonZero(UUID candidate, UUID fallback) {
        return candidate == null || candidate.equals(NIL_UUID) ? fallback : candidate;
    }

    private static UUID safeRemoteOwnerGeneration(UUID generation) {
        return generation == null ? NIL_UUID : generation;
    }

    /**
     * primary is the first valid auth board, and quotaClaims lists the owner of each valid auth
     * board, one or two entries.
     */
    private record RemoteCredential(
            UUID primaryOwner, BoardData primary, List<UUID> quotaClaims) {}

    /**
     * Key for remote receptions: one entry per source device and channel.
     */
    private record RemoteSourceId(UUID deviceId, UUID channelId) {}

    /**
     * Record equality compares strength and payload, so acceptRemoteWake skips repeats.
     */
    private record RemoteReception(
            int strength, AFNWirelessPayload payload) {}

    /**
     * fromSerializedName maps unknown or empty names to NONE.
     */
    public enum AutomationMode implements StringRepresentable {
        NONE("none"), INPUT("input"), OUTPUT("output");

        private final String serializedName;

        AutomationMode(String serializedName) { this.serializedName = serializedName; }

        @Override
        public String getSerializedName() { return serializedName; }

        public static AutomationMode fromSerializedName(String value) {
            for (AutomationMode mode : values()) if (mode.serializedName.equals(value)) return mode;
            return NONE;
        }
    }

    /**
     * Display boards take a direct flap write: RETRY marks output pending and returns, and APPLIED
     * finishes. Any other result, or any other target, falls back to the default transfer through
     * provideText.
     */
    private static final class StoredContentSource extends DisplaySource {
        @Override
        public void transferData(DisplayLinkContext context, DisplayTarget activeTarget, int line) {
            if (activeTarget instanceof DisplayBoardTarget &&
                    context.blockEntity() instanceof MailboxBlockEntity mailbox) {
                FlapDisplayBoardWriter.Result result = mailbox.writeFlapBoard(context,
                        activeTarget, line);
                if (result == FlapDisplayBoardWriter.Result.RETRY) {
                    mailbox.markOutputPending();
                    return;
                }
                if (result == FlapDisplayBoardWriter.Result.APPLIED) return;
            }
            super.transferData(context, activeTarget, line);
        }

        /**
         * Splits the effective text on newlines, keeping trailing empty lines, and keeps at most
         * the target's row count, with a minimum of 1. Example: a, newline, b, newline splits into
         * a, b and an empty line, and with 2 rows only a and b are kept. With nothing to emit or
         * no lines, EMPTY is returned.
         */
        public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
            if (context.blockEntity() instanceof MailboxBlockEntity mailbox) {
                AFNWirelessValue effective = mailbox.effectiveWirelessValue();
                if (effective == null) return EMPTY;
                int rows = Math.max(1, stats.maxRows());
                String[] rawLines = AFNWirelessValue.asText(effective).split("\n", -1);
                ArrayList<MutableComponent> result = new ArrayList<>(Math.min(rows, rawLines.length));
                for (int index = 0; index < rawLines.length && index < rows; index++)
                    result.add(Component.literal(rawLines[index]));
                return result.isEmpty() ? EMPTY : List.copyOf(result);
            }
            return EMPTY;
        }

        @Override
        public int getPassiveRefreshTicks() { return OUTPUT_RECOVERY_TICKS; }
    }
}
