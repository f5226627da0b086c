/*
 * Implements a Create smart block entity for a mailbox that turns typed statements, a rising
 * redstone edge or commands received over a wireless channel into item requests submitted to a
 * bound Create logistics network. Two frequency slots, held by a slot-link behaviour, choose a
 * receive-mode channel endpoint. ensureWirelessRuntime creates, moves, re-tunes or reattaches that
 * endpoint, and tick, onLoad, long-signal calls and frequency changes run it before reading the
 * endpoint. Each server tick ensures the endpoint, retries a deferred long signal with a capped
 * backoff, polls reception for power and commands, and every fourth tick rechecks neighbour
 * redstone. Player-facing setters require build rights and terminal security checks on the
 * installed boards, and persistent state is written to saved NBT only, never to client packets.
 */
package com.daltedex.block.entity;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.block.LogisticsMailboxBlock;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.data.InputSymbols;
import com.daltedex.internal.channel.ManagedChannelEndpoint;
import com.daltedex.logistics.CreateLogisticsFacade;
import com.daltedex.logistics.LogisticsItemResolver;
import com.daltedex.logistics.LogisticsMailboxData;
import com.daltedex.logistics.LogisticsMailboxWirelessInput;
import com.daltedex.remote.AFNRemoteRetryPolicy;
import com.daltedex.security.TerminalSecurity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public final class LogisticsMailboxBlockEntity extends SmartBlockEntity {

    /**
     * Network ids and saved ids equal to this value are treated as absent, both by the setters and
     * by nonZero during load.
     */
    private static final UUID NIL = new UUID(0L, 0L);
    private static final String NETWORK_TAG = "LogisticsNetwork";
    private static final String DEVICE_TAG = "LogisticsDevice";
    private static final String CHANNEL_TAG = "LogisticsChannel";
    private static final String OWNER_TAG = "LogisticsOwner";
    private static final String REDSTONE_TAG = "LogisticsRedstonePowered";
    private static final String DATA_TAG = "LogisticsDispatchData";
    private static final String LONG_SIGNAL_TAG = "LogisticsLongSignal";
    private static final String COMMAND_FINGERPRINT_TAG = "LogisticsCommandFingerprint";

    /**
     * Assigned in addBehaviours, so it can be null before behaviours are built; the accessors
     * below fall back to empty frequencies and open access while it is null.
     */
    private LogisticsMailboxSlotLinkBehaviour frequencySlots;
    /**
     * These ids are random on construction but replaced by saved values in read unless the saved
     * value is missing or nil, so the endpoint identity survives reloads.
     */
    private UUID deviceId = UUID.randomUUID();
    private UUID wirelessChannelId = UUID.randomUUID();
    private UUID wirelessOwnerId = UUID.randomUUID();
    @Nullable
    private UUID logisticsNetwork;
    private LogisticsMailboxData.Draft draft = LogisticsMailboxData.Draft.empty();
    @Nullable
    private ChannelEndpoint endpoint;
    /**
     * Persisted wish for a long signal; it is cleared whenever the endpoint reports the long
     * signal as no longer registered.
     */
    private boolean longSignalEnabled;
    private LongSignalStatus longSignalStatus = LongSignalStatus.inactive();
    /**
     * Backoff state for retryDeferredLongSignal; Long.MIN_VALUE in longSignalRetryAt means no
     * retry is scheduled.
     */
    private int longSignalRetryAttempt;
    private long longSignalRetryAt = Long.MIN_VALUE;
    private final LogisticsMailboxWirelessInput wirelessInput = new LogisticsMailboxWirelessInput();
    /**
     * Redstone and wireless power are tracked separately and ORed into the block's POWERED
     * property by updatePoweredState.
     */
    private boolean redstonePowered;
    private boolean wirelessPowered;
    /**
     * Short text result of the last action; statusTicks is set to 20 or 40 when it changes and
     * counted down by one on each status() call.
     */
    private String status = "unbound";
    private int statusTicks;

    public LogisticsMailboxBlockEntity(BlockPos position, BlockState state) {
        super(AFNBlockEntities.LOGISTICS_MAILBOX.get(), position, state);
        // Sets Create's lazy tick interval to 20 ticks.
        setLazyTickRate(20);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // Registers the two-slot frequency behaviour and keeps it in the field; a change to a slot
        // calls onFrequenciesChanged to re-tune the endpoint.
        behaviours.add(frequencySlots = new LogisticsMailboxSlotLinkBehaviour(this, this::onFrequenciesChanged));
    }

    public LogisticsMailboxSlotLinkBehaviour frequencySlots() {
        return frequencySlots;
    }

    /**
     * Returns a copy of the board in the first or second slot, or an empty stack before behaviours
     * exist, so callers can't alter the installed board through it.
     */
    public ItemStack frequencyStack(boolean first) {
        return frequencySlots == null
                ? ItemStack.EMPTY
                : frequencySlots.getNetworkKey().get(first).getStack().copy();
    }

    public Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey() {
        return frequencySlots == null
                ? Couple.create(RedstoneLinkNetworkHandler.Frequency.EMPTY, RedstoneLinkNetworkHandler.Frequency.EMPTY)
                : frequencySlots.getNetworkKey();
    }

    public UUID deviceId() {
        return deviceId;
    }

    public @Nullable UUID logisticsNetwork() {
        return logisticsNetwork;
    }

    public LogisticsMailboxData.Draft draft() {
        return draft;
    }

    public boolean longSignalEnabled() {
        return longSignalEnabled;
    }

    public LongSignalStatus longSignalStatus() {
        // On the server the endpoint is ensured and its status re-read first, so the result
        // reflects the live endpoint; on the client the cached value is returned.
        if (level instanceof ServerLevel serverLevel && !isRemoved()) {
            ensureWirelessRuntime(serverLevel);
            refreshLongSignalStatus();
        }
        return longSignalStatus;
    }

    public LongSignalStatus applyLongSignal(@Nullable ServerPlayer actor, boolean enabled) {
        // The actor must exist, be in this same level, be allowed to build and allowed to write;
        // otherwise the current status comes back unchanged.
        if (!(level instanceof ServerLevel serverLevel)
                || actor == null
                || actor.serverLevel() != serverLevel
                || !actor.mayBuild()
                || !canWrite(actor.getUUID())
                || isRemoved()) {
            return longSignalStatus;
        }
        ensureWirelessRuntime(serverLevel);
        if (endpoint == null || endpoint.closed()) {
            return longSignalStatus;
        }

        boolean previous = longSignalEnabled;
        // The enabled flag follows what the endpoint reports as registered, not the requested
        // value, so a denied request leaves it false.
        longSignalStatus = enabled ? endpoint.requestLongSignal(actor) : endpoint.disableLongSignal();
        longSignalEnabled = longSignalStatus.registered();
        // Marks the block dirty only when the persisted flag actually flips.
        if (previous != longSignalEnabled) {
            setChanged();
        }
        return longSignalStatus;
    }

    public void enableBlueprintLongSignal(BlueprintRuntime.Admission admission) {
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) {
            return;
        }
        ensureWirelessRuntime(serverLevel);
        // Blueprint admission is applied only on managed endpoints; any other endpoint type leaves
        // the long signal as it was.
        if (endpoint instanceof ManagedChannelEndpoint managed) {
            longSignalStatus = managed.requestBlueprintLongSignal(admission);
            longSignalEnabled = longSignalStatus.registered();
            setChanged();
        }
    }

    public String status() {
        if (statusTicks > 0) statusTicks--;
        return status;
    }

    public boolean canRead(UUID actor) {
        // With no behaviour yet, access is granted; otherwise the terminal security rules for the
        // installed boards decide.
        return frequencySlots == null || TerminalSecurity.canReadTerminal(frequencySlots, actor);
    }

    public boolean canWrite(UUID actor) {
        return frequencySlots == null || TerminalSecurity.canWriteTerminal(frequencySlots, actor);
    }

    public boolean setFrequencyFromMenu(ServerPlayer actor, boolean first, ItemStack requested) {
        if (actor == null
                || !actor.mayBuild()
                || frequencySlots == null
                || requested == null
                || requested.isEmpty()
                || !AFNItems.isBoard(requested)) {
            return false;
        }
        // A single-count copy is installed, so the caller's stack is never stored or changed here.
        ItemStack safeRequested = requested.copy();
        safeRequested.setCount(1);
        ItemStack current = frequencyStack(first);
        UUID actorId = actor.getUUID();
        // Installing or replacing an auth board needs bind permission; a new auth board must also
        // have an owner whose ACL this actor may manage, and an installation-locked board can only
        // be swapped for the same item with the same components. Plain boards just need write
        // access.
        if (AFNItems.isAuthBoard(current) || AFNItems.isAuthBoard(safeRequested)) {
            if (!TerminalSecurity.canBindTerminal(frequencySlots, actorId)) return false;
            BoardData incoming = BoardData.from(safeRequested);
            if (AFNItems.isAuthBoard(safeRequested)
                    && (incoming.owner().isEmpty() || !incoming.canManageAcl(actorId))) return false;
            if (BoardData.isInstallationLocked(current)
                    && !ItemStack.isSameItemSameComponents(current, safeRequested)) return false;
        } else if (!canWrite(actorId)) {
            return false;
        }
        frequencySlots.setFrequency(first, safeRequested);
        return true;
    }

    public boolean clearFrequencyFromMenu(ServerPlayer actor, boolean first) {
        if (actor == null || !actor.mayBuild() || frequencySlots == null) return false;
        ItemStack current = frequencyStack(first);
        // Clearing an empty slot counts as success with no change.
        if (current.isEmpty()) return true;
        // Installation-locked boards can't be removed through the menu, whatever the actor's
        // rights.
        if (BoardData.isInstallationLocked(current)) return false;
        if (AFNItems.isAuthBoard(current)) {
            if (!TerminalSecurity.canRemoveFromTerminal(frequencySlots, actor.getUUID())) return false;
        } else if (!canWrite(actor.getUUID())) {
            return false;
        }
        frequencySlots.setFrequency(first, ItemStack.EMPTY);
        return true;
    }

    public boolean updateFrequencyFromEditor(ServerPlayer actor, boolean first, ItemStack updated) {
        if (actor == null || !actor.mayBuild() || frequencySlots == null
                || updated == null || updated.isEmpty() || !AFNItems.isBoard(updated)) return false;
        ItemStack current = frequencyStack(first);
        // Edits must target a filled slot and keep the board kind, so an auth board can't become a
        // plain one or the reverse.
        if (current.isEmpty() || AFNItems.isAuthBoard(current) != AFNItems.isAuthBoard(updated)) return false;
        if (AFNItems.isAuthBoard(current)) {
            BoardData currentData = BoardData.from(current);
            BoardData updatedData = BoardData.from(updated);
            UUID actorId = actor.getUUID();
            // An unowned auth board needs bind rights and an owned one needs write rights; an
            // owned board's owner must also stay the same in the edited copy, so an edit can't
            // transfer ownership.
            boolean allowed = currentData.owner().isEmpty()
                    ? TerminalSecurity.canBindTerminal(frequencySlots, actorId)
                    : TerminalSecurity.canWriteTerminal(frequencySlots, actorId);
            if (!allowed || (currentData.owner().isPresent() && !currentData.owner().equals(updatedData.owner()))) {
                return false;
            }
        } else if (!canWrite(actor.getUUID())) {
            return false;
        }
        TerminalSecurity.updateBoardData(frequencySlots, first, updated);
        return true;
    }

    public boolean setLogisticsNetwork(ServerPlayer actor, UUID network) {
        if (actor == null || !actor.mayBuild() || !canWrite(actor.getUUID()) || network == null || network.equals(NIL)) {
            return false;
        }
        // validBefore lets an already powered mailbox fire its default request at the moment
        // binding completes the defaults, instead of waiting for the next rising edge.
        boolean validBefore = hasValidRedstoneDefaults();
        logisticsNetwork = network;
        status = "bound";
        statusTicks = 40;
        setChanged();
        if (redstonePowered && !validBefore && hasValidRedstoneDefaults()) {
            triggerDefaultRequest();
        }
        return true;
    }

    /**
     * Item-driven binding skips the actor checks and otherwise matches setLogisticsNetwork, with a
     * shorter status display.
     */
    public void setLogisticsNetworkFromItem(UUID network) {
        if (network == null || network.equals(NIL)) return;
        boolean validBefore = hasValidRedstoneDefaults();
        logisticsNetwork = network;
        status = "bound";
        statusTicks = 20;
        setChanged();
        if (redstonePowered && !validBefore && hasValidRedstoneDefaults()) {
            triggerDefaultRequest();
        }
    }

    public boolean clearLogisticsNetwork(@Nullable ServerPlayer actor) {
        if (actor == null || !actor.mayBuild() || !canWrite(actor.getUUID())) return false;
        logisticsNetwork = null;
        status = "unbound";
        statusTicks = 40;
        setChanged();
        return true;
    }

    /**
     * Requires a server level and a draft that LogisticsMailboxData accepts as editable; as with
     * binding, a powered mailbox whose defaults only now became valid fires once.
     */
    public boolean applyDraft(@Nullable ServerPlayer actor, LogisticsMailboxData.Draft requested) {
        if (!(level instanceof ServerLevel) || actor == null || !actor.mayBuild()
                || !canWrite(actor.getUUID()) || !LogisticsMailboxData.validateEditableDraft(requested)) {
            return false;
        }
        boolean validBefore = hasValidRedstoneDefaults();
        draft = requested;
        status = logisticsNetwork == null ? "unbound" : "bound";
        statusTicks = 20;
        setChanged();
        if (redstonePowered && !validBefore && hasValidRedstoneDefaults()) {
            triggerDefaultRequest();
        }
        return true;
    }

    public void refreshRedstoneInput() {
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) {
            return;
        }
        // Any neighbour signal above zero counts as powered, and only the unpowered-to-powered
        // change fires, so a held signal fires once. Example: readings 0, 7, 15 trigger only on
        // the 7.
        int signal = serverLevel.getBestNeighborSignal(worldPosition);
        boolean powered = signal > 0;
        boolean rising = powered && !redstonePowered;
        redstonePowered = powered;
        updatePoweredState();
        if (rising) {
            triggerDefaultRequest();
        }
    }

    public boolean hasValidRedstoneDefaults() {
        // Defaults are valid only with a bound network and a draft default request that reports
        // itself usable.
        if (logisticsNetwork == null) return false;
        return LogisticsMailboxData.defaultRequest(draft)
                .map(LogisticsMailboxData.Request::usable)
                .orElse(false);
    }

    public void triggerDefaultRequest() {
        if (!(level instanceof ServerLevel) || !hasValidRedstoneDefaults()) {
            return;
        }
        // The blank statement makes executeStatement fall back to the draft's default request.
        executeStatement("", "redstone", draft);
    }

    /**
     * Falls back to a request with no entries when the draft has no default.
     */
    private LogisticsMailboxData.Request defaultRequest() {
        return LogisticsMailboxData.defaultRequest(draft)
                .orElseGet(() -> new LogisticsMailboxData.Request(List.of()));
    }

    public boolean executeStatement(String statement, String source) {
        return executeStatement(statement, source, draft);
    }

    public boolean executeStatement(String statement, String source, LogisticsMailboxData.Draft executionDraft) {
        // The binding check comes first, so an unbound mailbox reports unbound whatever the
        // statement says.
        if (!(level instanceof ServerLevel serverLevel) || logisticsNetwork == null) {
            status = "unbound";
            statusTicks = 40;
            return false;
        }
        // The supplied draft supplies parse defaults only if it validates; otherwise the stored
        // draft does.
        LogisticsMailboxData.Draft parseDefaults = LogisticsMailboxData.validateDraft(executionDraft)
                ? executionDraft : draft;
        // A null statement becomes empty, then input symbols are mapped to ASCII and whitespace is
        // trimmed before the blank check.
        String normalizedStatement = InputSymbols.toAscii(statement == null ? "" : statement).trim();

        LogisticsMailboxData.Request request = normalizedStatement.isBlank()
                ? defaultRequest()
                : LogisticsMailboxData.parseStatement(normalizedStatement, parseDefaults).orElse(null);
        // Parse failures and unusable requests both end as invalid without submitting anything.
        if (request == null || !request.usable()) {
            status = "invalid";
            statusTicks = 40;
            return false;
        }

        List<CreateLogisticsFacade.RequestLine> lines = new ArrayList<>();
        // Every entry is resolved before submission, so one unresolvable or empty item aborts the
        // whole request and no partial lines reach the network.
        for (LogisticsMailboxData.Entry entry : request.entries()) {
            ItemStack item;
            // LinkageError is caught too, so a resolver failing on missing classes is reported as
            // invalid rather than escaping the tick.
            try {
                item = LogisticsItemResolver.resolve(serverLevel.getServer(), entry.item());
            } catch (RuntimeException | LinkageError exception) {
                DalteDex.LOGGER.debug("Logistics item selector could not be resolved at {}: {}",
                        worldPosition, entry.item(), exception);
                status = "invalid";
                statusTicks = 40;
                return false;
            }
            if (item.isEmpty()) {
                status = "invalid";
                statusTicks = 40;
                return false;
            }
            lines.add(new CreateLogisticsFacade.RequestLine(item, entry.count(), entry.address()));
        }

        boolean submitted;
        // A thrown failure is logged and treated like a false result, giving status unavailable;
        // true gives submitted.
        try {
            submitted = CreateLogisticsFacade.submit(serverLevel, logisticsNetwork, lines);
        } catch (RuntimeException | LinkageError exception) {
            DalteDex.LOGGER.warn("Logistics mailbox request failed at {}", worldPosition, exception);
            submitted = false;
        }
        status = submitted ? "submitted" : "unavailable";
        statusTicks = 40;
        return submitted;
    }

    /**
     * Callers pass true to take the current reception as a baseline and false to let a command
     * already present run; any command run goes through executeStatement with source channel.
     */
    private void pollWirelessInput(boolean clearStaleFingerprint) {
        if (endpoint == null || endpoint.closed()) {
            return;
        }
        ChannelReception reception = endpoint.reception();
        // Any reception strength above zero counts as wireless power.
        boolean newWirelessPowered = reception.strength() > 0;
        if (wirelessPowered != newWirelessPowered) {
            wirelessPowered = newWirelessPowered;
            updatePoweredState();
        }

        // Comparing the fingerprint digest before and after observing marks the block dirty only
        // when the saved command fingerprint changed.
        String beforeDigest = wirelessInput.activeFingerprintDigest();
        wirelessInput.observe(reception, clearStaleFingerprint, statement -> executeStatement(statement, "channel"));
        if (!Objects.equals(beforeDigest, wirelessInput.activeFingerprintDigest())) {
            setChanged();
        }
    }

    /**
     * With no live endpoint a new receive endpoint is created for the slot frequencies, attached,
     * and a saved long signal restored; otherwise the existing one is moved here, re-tuned if the
     * slots changed and reattached if needed. Both paths clear the retry when the long signal is
     * effective and arm one when it is registered but not yet effective.
     */
    private void ensureWirelessRuntime(ServerLevel serverLevel) {
        ChannelFrequencyPair desiredFrequencies = currentFrequencies();
        if (endpoint == null || endpoint.closed()) {
            endpoint = AFNChannelApi.createEndpoint(
                    serverLevel, worldPosition, desiredFrequencies, ChannelMode.RECEIVE,
                    new ChannelIdentity(deviceId, wirelessChannelId));
            endpoint.attach();
            boolean acceptRestoredRemoteCommand = false;
            // A restore the endpoint does not register turns the saved flag off.
            if (longSignalEnabled) {
                longSignalStatus = endpoint.restoreLongSignal();
                if (!longSignalStatus.registered()) {
                    longSignalEnabled = false;
                    setChanged();
                } else {
                    // An effective restored long signal without a saved fingerprint may act on the current command.
                    acceptRestoredRemoteCommand = longSignalStatus.effective()
                            && wirelessInput.activeFingerprintDigest() == null;
                }
            } else {
                longSignalStatus = endpoint.longSignalStatus();
            }
            // Forgetting the observed version makes the next poll see the current reception
            // afresh.
            wirelessInput.forgetObservedVersion();
            pollWirelessInput(!acceptRestoredRemoteCommand);
            resetLongSignalRetryIfEffective();
            armLongSignalRetryIfNeeded(serverLevel.getGameTime());
            return;
        }
        endpoint.moveTo(serverLevel, worldPosition);
        boolean frequenciesChanged = !endpoint.frequencies().equals(desiredFrequencies);
        if (frequenciesChanged) {
            endpoint.setFrequencies(desiredFrequencies);
        }
        boolean attachedNow = false;
        // Attaches when attachment was never requested, as after detachWireless on chunk unload,
        // or when the endpoint is configured but not attached.
        if (!endpoint.attachmentRequested() || (endpoint.configured() && !endpoint.attached())) {
            endpoint.attach();
            attachedNow = true;
        }
        if (frequenciesChanged || attachedNow) {
            refreshLongSignalStatus();
            // Only a reattach on unchanged frequencies with an effective long signal and no saved
            // fingerprint may act on the command already present; otherwise it is taken as a baseline.
            boolean acceptRestoredRemoteCommand = attachedNow
                    && !frequenciesChanged
                    && longSignalEnabled
                    && longSignalStatus.effective()
                    && wirelessInput.activeFingerprintDigest() == null;
            // New frequencies discard the saved fingerprint entirely; a plain reattach keeps it
            // and only forgets the observed version.
            if (frequenciesChanged) {
                wirelessInput.reset();
            } else {
                wirelessInput.forgetObservedVersion();
            }
            pollWirelessInput(!acceptRestoredRemoteCommand);
        }
        resetLongSignalRetryIfEffective();
        armLongSignalRetryIfNeeded(serverLevel.getGameTime());
    }

    /**
     * Called by the slot behaviour on a slot change; after ensuring the endpoint it resets the
     * input, polls so a present command may run, and restarts the retry backoff.
     */
    private void onFrequenciesChanged() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        ensureWirelessRuntime(serverLevel);
        wirelessInput.reset();
        pollWirelessInput(false);
        resetLongSignalRetry();
        setChanged();
    }

    private ChannelFrequencyPair currentFrequencies() {
        return ChannelFrequencyPair.of(frequencyStack(true), frequencyStack(false));
    }

    /**
     * Keeps longSignalEnabled in step with the endpoint: a long signal no longer registered clears
     * the flag and its retry state.
     */
    private void refreshLongSignalStatus() {
        if (endpoint == null || endpoint.closed()) return;
        longSignalStatus = endpoint.longSignalStatus();
        if (longSignalEnabled && !longSignalStatus.registered()) {
            longSignalEnabled = false;
            resetLongSignalRetry();
            setChanged();
        }
    }

    /**
     * Retries only while the flag is set, the endpoint is open with attachment requested, and the
     * signal isn't yet effective. A first pass with no schedule only arms one; when the scheduled
     * tick comes the status is re-read, a restore is tried if still registered but not effective,
     * and no success or an exception reschedules with the next delay.
     */
    private void retryDeferredLongSignal(ServerLevel serverLevel) {
        if (!longSignalEnabled || endpoint == null || endpoint.closed() || !endpoint.attachmentRequested()) return;
        long currentTick = serverLevel.getGameTime();
        if (longSignalStatus != null && longSignalStatus.effective()) {
            return;
        }
        if (longSignalRetryAt != Long.MIN_VALUE && currentTick < longSignalRetryAt) {
            return;
        }

        if (longSignalRetryAt == Long.MIN_VALUE
                && longSignalStatus != null && longSignalStatus.registered()) {
            scheduleLongSignalRetry(currentTick);
            return;
        }

        LongSignalStatus snapshot = endpoint.longSignalStatus();
        longSignalStatus = snapshot;
        if (!snapshot.registered()) {
            longSignalEnabled = false;
            resetLongSignalRetry();
            setChanged();
            return;
        }
        if (snapshot.effective()) {
            resetLongSignalRetry();
            return;
        }
        try {
            LongSignalStatus next = endpoint.restoreLongSignal();
            longSignalStatus = next;
            if (!next.registered()) {
                longSignalEnabled = false;
                resetLongSignalRetry();
                setChanged();
            } else if (next.effective()) {
                resetLongSignalRetry();
            } else {
                scheduleLongSignalRetry(currentTick);
            }
        } catch (RuntimeException | LinkageError exception) {
            scheduleLongSignalRetry(currentTick);
            DalteDex.LOGGER.debug("Deferred logistics long-signal retry failed at {}", worldPosition, exception);
        }
    }

    private void scheduleLongSignalRetry(long currentTick) {
        // The delay index is capped at 7 and the counter at 8. Example: attempts 0 to 7 use
        // delayTicks(0) to delayTicks(7); every later attempt reuses delayTicks(7).
        int attempt = Math.min(longSignalRetryAttempt, 7);
        longSignalRetryAt = currentTick + AFNRemoteRetryPolicy.delayTicks(attempt);
        if (longSignalRetryAttempt < 8) {
            longSignalRetryAttempt++;
        }
    }

    private void resetLongSignalRetryIfEffective() {
        if (longSignalStatus != null && longSignalStatus.effective()) {
            resetLongSignalRetry();
        }
    }

    /**
     * Arms only a registered, not yet effective long signal with no retry pending, so repeated
     * calls don't push back an existing schedule.
     */
    private void armLongSignalRetryIfNeeded(long currentTick) {
        if (!longSignalEnabled
                || longSignalStatus == null
                || !longSignalStatus.registered()
                || longSignalStatus.effective()
                || longSignalRetryAt != Long.MIN_VALUE) {
            return;
        }
        scheduleLongSignalRetry(currentTick);
    }

    private void resetLongSignalRetry() {
        longSignalRetryAttempt = 0;
        longSignalRetryAt = Long.MIN_VALUE;
    }

    private void updatePoweredState() {
        // Nothing happens when the block state lacks the POWERED property.
        if (level == null || !getBlockState().hasProperty(LogisticsMailboxBlock.POWERED)) {
            return;
        }
        boolean shouldBePowered = redstonePowered || wirelessPowered;
        // Writes the state only on an actual change, using the client-update flag only.
        if (getBlockState().getValue(LogisticsMailboxBlock.POWERED) != shouldBePowered) {
            level.setBlock(worldPosition,
                    getBlockState().setValue(LogisticsMailboxBlock.POWERED, shouldBePowered), Block.UPDATE_CLIENTS);
            refreshBlockState();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The endpoint is ensured before the retry and the poll so both act on the current
        // frequencies and attachment.
        ensureWirelessRuntime(serverLevel);
        retryDeferredLongSignal(serverLevel);
        pollWirelessInput(false);
        // Neighbour redstone is rechecked every fourth game tick, at game times 0, 4, 8 and so on.
        if ((serverLevel.getGameTime() & 3L) == 0L) {
            refreshRedstoneInput();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel serverLevel) {
            ensureWirelessRuntime(serverLevel);
            refreshRedstoneInput();
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Chunk unload only detaches the endpoint so a later load can reattach it; remove closes
        // it instead.
        detachWireless();
        resetLongSignalRetry();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        closeWireless();
        super.remove();
    }

    private void closeWireless() {
        if (endpoint != null) {
            endpoint.close();
            // The reference is dropped only once the endpoint reports itself closed.
            if (endpoint.closed()) {
                endpoint = null;
            }
        }
        wirelessInput.forgetObservedVersion();
        resetLongSignalRetry();
    }

    private void detachWireless() {
        if (endpoint != null && !endpoint.closed() && endpoint.attachmentRequested()) {
            endpoint.detach();
            longSignalStatus = endpoint.longSignalStatus();
        }
        wirelessInput.forgetObservedVersion();
        resetLongSignalRetry();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Client sync packets carry none of this state; it goes only into saved data.
        if (clientPacket) return;
        if (logisticsNetwork != null) tag.putUUID(NETWORK_TAG, logisticsNetwork);
        if (deviceId != null) tag.putUUID(DEVICE_TAG, deviceId);
        if (wirelessChannelId != null) tag.putUUID(CHANNEL_TAG, wirelessChannelId);
        if (wirelessOwnerId != null) tag.putUUID(OWNER_TAG, wirelessOwnerId);
        tag.putBoolean(REDSTONE_TAG, redstonePowered);
        tag.putBoolean(LONG_SIGNAL_TAG, longSignalEnabled);
        String commandFingerprint = wirelessInput.activeFingerprintDigest();
        // An absent or empty fingerprint is not written.
        if (commandFingerprint != null && !commandFingerprint.isEmpty()) {
            tag.putString(COMMAND_FINGERPRINT_TAG, commandFingerprint);
        }
        tag.put(DATA_TAG, LogisticsMailboxData.toTag(draft));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (!clientPacket) {
            // A missing or nil network id loads as unbound.
            logisticsNetwork = tag.hasUUID(NETWORK_TAG) ? nonZero(tag.getUUID(NETWORK_TAG)) : null;
            deviceId = nonZeroOr(tag, DEVICE_TAG, deviceId);
            wirelessChannelId = nonZeroOr(tag, CHANNEL_TAG, wirelessChannelId);
            wirelessOwnerId = nonZeroOr(tag, OWNER_TAG, wirelessOwnerId);
            redstonePowered = tag.getBoolean(REDSTONE_TAG);
            longSignalEnabled = tag.getBoolean(LONG_SIGNAL_TAG);
            wirelessInput.restoreActiveFingerprintDigest(tag.getString(COMMAND_FINGERPRINT_TAG));
            draft = LogisticsMailboxData.fromTag(tag.getCompound(DATA_TAG)).orElseGet(LogisticsMailboxData.Draft::empty);
        } else {
            // Client reads only reset the wireless input.
            wirelessInput.reset();
        }
        // The cached long-signal status is reset on every load; ensureWirelessRuntime later reads
        // the live value from the endpoint.
        longSignalStatus = LongSignalStatus.inactive();
    }

    private static @Nullable UUID nonZero(UUID value) {
        return value == null || NIL.equals(value) ? null : value;
    }

    private static UUID nonZeroOr(CompoundTag tag, String key, UUID fallback) {
        // Returns the stored UUID unless it is missing or nil, in which case fallback is returned.
        return !tag.hasUUID(key) ? fallback : nonZero(tag.getUUID(key)) == null ? fallback : tag.getUUID(key);
    }
}
