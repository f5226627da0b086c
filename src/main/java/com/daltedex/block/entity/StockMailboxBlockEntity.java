/*
 * Server-side logic for a stock-reporting mailbox block. It samples item stock from a logistics
 * network or from the inventory behind the block, encodes the result as a channel value, and
 * transmits it on an output endpoint while a trigger endpoint receives a signal. tick drives the
 * work: it keeps both endpoints attached, polls trigger strength, retries budget-deferred scans
 * and long-signal registrations, fires periodic samples and releases output after short pulses.
 * sampleAndTransmit is the path from sample to output. When activation rules exist, it hands the
 * value to a SignalActivationRuntime, whose callback calls reconcileOutput to set the transmitted
 * strength. Player edits pass validEditor and board access checks before they change settings,
 * frequencies or the network, and write and read persist only server-side fields.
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
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.block.StockMailboxBlock;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.internal.channel.ManagedChannelEndpoint;
import com.daltedex.mailbox.SignalActivationRuntime;
import com.daltedex.remote.AFNRemoteRetryPolicy;
import com.daltedex.security.TerminalSecurity;
import com.daltedex.stock.StockMailboxData;
import com.daltedex.stock.StockMailboxSampler;
import com.daltedex.stock.StockMailboxScanBudget;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValueCodec;
import com.google.gson.JsonPrimitive;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.CapManipulationBehaviourBase;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class StockMailboxBlockEntity extends SmartBlockEntity {
    /**
     * Length in game ticks of the output pulse opened by a periodic sample or by a runtime pulse
     * while no trigger holds output on. For example, a pulse started at game time 100 ends at tick
     * 102.
     */
    private static final int PERIODIC_PULSE_TICKS = 2;

    /**
     * Text payload that encodeOutput substitutes when a MAP or JSON encoding exceeds the channel
     * text limits; it is package-visible.
     */
    static final String OVER_LIMIT_PAYLOAD = "超限";

    /**
     * validUuid rejects this value, so nonZero and nonZeroOr never return it as a device, channel
     * or network id.
     */
    private static final UUID NIL = new UUID(0L, 0L);
    /**
     * Keys for the server-only save data; write skips all of them for client packets and read
     * ignores them there.
     */
    private static final String DEVICE_TAG = "StockDevice";
    private static final String TRIGGER_CHANNEL_TAG = "StockTriggerChannel";
    private static final String OUTPUT_CHANNEL_TAG = "StockOutputChannel";
    private static final String NETWORK_TAG = "StockLogisticsNetwork";
    private static final String SETTINGS_TAG = "StockSettings";
    private static final String ACTIVATION_FIRST_TAG = "StockActivationFirst";
    private static final String ACTIVATION_SECOND_TAG = "StockActivationSecond";
    /**
     * Read only by readFrequencyReference as a fallback when the matching activation key is
     * absent, and removed from the tag on every save.
     */
    private static final String LEGACY_OUTPUT_FIRST_TAG = "StockOutputFirst";
    private static final String LEGACY_OUTPUT_SECOND_TAG = "StockOutputSecond";
    private static final String LONG_SIGNAL_TAG = "StockLongSignal";

    /**
     * Holds the two output frequency boards; its change callback clears the output frequency cache
     * and makes the endpoints retune.
     */
    private MailboxSlotLinkBehaviour frequencySlots;
    /**
     * Inventory on the side opposite the block's facing, read with sidedness bypassed; CONTAINER
     * sampling and the editor catalogue use it.
     */
    private InvManipulationBehaviour observedInventory;
    /**
     * Lets CONTAINER sampling reuse lastLocalSnapshot until the observed inventory reports a new
     * version.
     */
    private VersionedInventoryTrackerBehaviour inventoryVersionTracker;

    /**
     * Random defaults give a fresh block distinct ids, and read replaces them with saved non-nil
     * values. deviceId is paired with each channel id to form the endpoint identities.
     */
    private UUID deviceId = UUID.randomUUID();
    private UUID triggerChannelId = UUID.randomUUID();
    private UUID outputChannelId = UUID.randomUUID();
    /**
     * Null means no network is selected; AUTO then falls back to the attached inventory.
     */
    private UUID logisticsNetwork;
    /**
     * Activation (trigger) boards, always of count 1 or EMPTY, because every writer goes through
     * singleOrEmpty.
     */
    private ItemStack activationFirst = ItemStack.EMPTY;
    private ItemStack activationSecond = ItemStack.EMPTY;
    private StockMailboxData.Settings settings = StockMailboxData.Settings.defaults();
    /**
     * Lazily built pairs; null means stale, so each must be nulled whenever its source stacks
     * change.
     */
    private ChannelFrequencyPair activationFrequencyCache;
    private ChannelFrequencyPair outputFrequencyCache;
    /**
     * The trigger endpoint receives and the output endpoint sends; ensureEndpoints recreates
     * either one when it is null or closed.
     */
    private ChannelEndpoint triggerEndpoint;
    private ChannelEndpoint outputEndpoint;
    /**
     * Derived from trigger reception and never persisted; load, read, detach and an activation
     * frequency change all reset it to off.
     */
    private boolean triggerPowered;
    /**
     * Last trigger strength, clamped to 0..15 by pollTrigger.
     */
    private int triggerSignalStrength;
    /**
     * Persisted request to keep a long signal; it is cleared whenever the trigger endpoint reports
     * that the registration is gone.
     */
    private boolean longSignalEnabled;
    private LongSignalStatus longSignalStatus = LongSignalStatus.inactive();
    /**
     * Backoff state for retrying a long signal that is registered but not yet effective;
     * Long.MIN_VALUE in longSignalRetryAt means no retry is scheduled.
     */
    private int longSignalRetryAttempt;
    private long longSignalRetryAt = Long.MIN_VALUE;

    /**
     * Long.MIN_VALUE marks each of the tick deadlines below as unset.
     */
    private long nextPeriodicTick = Long.MIN_VALUE;
    private long periodicPulseUntil = Long.MIN_VALUE;
    /**
     * A periodic sample still owes its pulse; the flag survives a budget-deferred scan.
     */
    private boolean pendingPeriodicPulse;
    /**
     * Set when a periodic sample hands off to the activation runtime; the runtime callback
     * consumes it to open the pulse.
     */
    private boolean pendingRulePeriodicPulse;
    /**
     * Preview of the last encoded payload, used to detect changes; null makes the next sample
     * count as new rather than changed.
     */
    private String lastPayload;
    /**
     * Last encoded value. The activation runtime reads it as its root value, and reconcileOutput
     * transmits strength 0 while it is null.
     */
    private ChannelValue sampledValue;
    private SignalActivationRuntime activationRuntime;
    /**
     * True while a trigger or pulse wants the sampled value sent regardless of rule conditions.
     */
    private boolean normalOutputActive;
    /**
     * End tick of the short pulse requested by the activation runtime callback.
     */
    private long editPulseUntil = Long.MIN_VALUE;
    /**
     * Cached CONTAINER sample, reused while the inventory tracker still waits for a new version.
     */
    private StockMailboxSampler.Snapshot lastLocalSnapshot;
    /**
     * pendingScan means a scan lacked budget and tick will retry it. pendingScanActivation keeps
     * whether that retry should activate output. releaseAfterPendingScan asks the retry to release
     * output because the trigger dropped in the meantime.
     */
    private boolean pendingScan;
    private boolean pendingScanActivation;
    private boolean releaseAfterPendingScan;
    /**
     * Game tick at which releaseDeferredOutput clears output, provided nothing else holds it then.
     */
    private long releaseOutputAt = Long.MIN_VALUE;

    /**
     * Passes the registered block entity type to SmartBlockEntity and sets its lazy tick interval
     * to 20 ticks.
     */
    public StockMailboxBlockEntity(final BlockPos position, final BlockState state) {
        super(AFNBlockEntities.STOCK_MAILBOX.get(), position, state);
        this.setLazyTickRate(20);
    }

    /**
     * The three behaviour fields stay null until SmartBlockEntity calls this method, which is why
     * several methods null-check them.
     */
    @Override
    public void addBehaviours(final List<BlockEntityBehaviour> behaviours) {
        this.frequencySlots = new MailboxSlotLinkBehaviour(this, this::onOutputFrequenciesChanged);
        behaviours.add(this.frequencySlots);
        this.inventoryVersionTracker = new VersionedInventoryTrackerBehaviour(this);
        behaviours.add(this.inventoryVersionTracker);
        this.observedInventory = InvManipulationBehaviour.forExtraction(this,
                        CapManipulationBehaviourBase.InterfaceProvider.oppositeOfBlockFacing())
                .bypassSidedness();
        behaviours.add(this.observedInventory);
    }

    public MailboxSlotLinkBehaviour frequencySlots() {
        return this.frequencySlots;
    }

    public UUID deviceId() {
        return this.deviceId;
    }

    public UUID logisticsNetwork() {
        return this.logisticsNetwork;
    }

    /**
     * True only while the extraction behaviour already holds an inventory capability; this method
     * does not search for one.
     */
    public boolean hasAttachedInventory() {
        return this.observedInventory != null && this.observedInventory.hasInventory();
    }

    /**
     * Resolves the requested mode against what is actually available. AUTO prefers a network over
     * an attached inventory, and an explicit NETWORK or CONTAINER with nothing to read becomes
     * NONE. For example, AUTO with no network but a chest behind the block yields CONTAINER.
     */
    public StockMailboxData.SourceMode effectiveSourceMode() {
        final StockMailboxData.SourceMode requested = this.settings.sourceMode();
        if (requested == StockMailboxData.SourceMode.AUTO) {
            return this.logisticsNetwork != null ? StockMailboxData.SourceMode.NETWORK
                    : this.hasAttachedInventory() ? StockMailboxData.SourceMode.CONTAINER : StockMailboxData.SourceMode.NONE;
        }
        if (requested == StockMailboxData.SourceMode.NETWORK && this.logisticsNetwork == null) {
            return StockMailboxData.SourceMode.NONE;
        }
        if (requested == StockMailboxData.SourceMode.CONTAINER && !this.hasAttachedInventory()) {
            return StockMailboxData.SourceMode.NONE;
        }
        return requested;
    }

    public StockMailboxData.Settings settings() {
        return this.settings;
    }

    /**
     * Builds the editor's item list. It returns an empty catalogue on the client, after removal,
     * when the server scan budget is spent, or when sampling throws.
     */
    public StockMailboxSampler.Catalog captureEditorCatalog() {
        if (!(this.level instanceof ServerLevel level) || this.isRemoved()
                || !StockMailboxScanBudget.tryAcquire(level.getServer())) {
            return emptyEditorCatalog();
        }
        try {
            if (this.effectiveSourceMode() == StockMailboxData.SourceMode.NETWORK) {
                return StockMailboxSampler.catalogFromNetwork(this.logisticsNetwork);
            }
            if (this.effectiveSourceMode() == StockMailboxData.SourceMode.NONE) {
                return emptyEditorCatalog();
            }
            // Looks up the capability again when none is held, in case an inventory was placed
            // since the last lookup.
            if (this.observedInventory != null && !this.observedInventory.hasInventory()) {
                this.observedInventory.findNewCapability();
            }
            return StockMailboxSampler.catalogFromInventory(
                    this.observedInventory == null ? null : this.observedInventory.getInventory());
        } catch (RuntimeException | LinkageError exception) {
            // A failing attached inventory must not prevent the editor from opening.
            DalteDex.LOGGER.debug("Stock mailbox editor sampling failed at {}", this.worldPosition, exception);
            return emptyEditorCatalog();
        }
    }

    /**
     * The preview applies the current settings to the given catalogue; a null catalogue counts as
     * empty.
     */
    public EditorView editorView(final StockMailboxSampler.Catalog catalog) {
        final StockMailboxSampler.Catalog safeCatalog = catalog == null ? emptyEditorCatalog() : catalog;
        final StockMailboxSampler.Snapshot selected = StockMailboxSampler.select(safeCatalog, this.settings);
        final EncodedOutput encoded = encodeOutput(selected, this.settings);
        // Ids that resolve to null or air are dropped from the item list shown in the editor.
        final List<ItemStack> available = safeCatalog.snapshot().items().stream()
                .map(StockMailboxSampler.Entry::itemId)
                .map(BuiltInRegistries.ITEM::get)
                .filter(item -> item != null && item != Items.AIR)
                .map(ItemStack::new)
                .toList();
        // The preview is empty when encodeOutput yields null, for example for an empty snapshot or
        // an ARRAY of more than 128 items.
        return new EditorView(encoded == null ? "" : encoded.preview(), available, safeCatalog.truncated());
    }

    /**
     * Zero items, zero totals and not truncated.
     */
    private static StockMailboxSampler.Catalog emptyEditorCatalog() {
        return new StockMailboxSampler.Catalog(new StockMailboxSampler.Snapshot(List.of(), 0L, 0L), false);
    }

    /**
     * Returns a copy of the slot's stack, or EMPTY before the behaviours exist.
     */
    public ItemStack outputFrequencyStack(final boolean first) {
        return this.frequencySlots == null ? ItemStack.EMPTY
                : this.frequencySlots.getNetworkKey().get(first).getStack().copy();
    }

    /**
     * Any slot other than 0 reads the second board; callers check validSlot first.
     */
    public ItemStack activationFrequencyStack(final int slot) {
        return (slot == 0 ? this.activationFirst : this.activationSecond).copy();
    }

    /**
     * Built on first use; setActivationFrequency, onActivationFrequenciesChanged and read null the
     * cache so it is rebuilt.
     */
    public ChannelFrequencyPair activationFrequencies() {
        if (this.activationFrequencyCache == null) {
            this.activationFrequencyCache = ChannelFrequencyPair.of(this.activationFirst, this.activationSecond);
        }
        return this.activationFrequencyCache;
    }

    public ChannelFrequencyPair outputFrequencies() {
        if (this.outputFrequencyCache == null) {
            this.outputFrequencyCache = ChannelFrequencyPair.of(
                    this.outputFrequencyStack(true), this.outputFrequencyStack(false));
        }
        return this.outputFrequencyCache;
    }

    /**
     * Both the output terminal and the activation frequency domain must allow the player. With no
     * slot behaviour, only the activation side is checked.
     */
    public boolean canRead(final UUID playerId) {
        final boolean outputAccess = this.frequencySlots == null
                || TerminalSecurity.canReadTerminal(this.frequencySlots, playerId);
        return outputAccess && AFNChannelApi.accessFor(this.activationFrequencies(), playerId).canRead();
    }

    /**
     * Same rule as canRead, using write permissions on both sides.
     */
    public boolean canWrite(final UUID playerId) {
        final boolean outputAccess = this.frequencySlots == null
                || TerminalSecurity.canWriteTerminal(this.frequencySlots, playerId);
        return outputAccess && AFNChannelApi.accessFor(this.activationFrequencies(), playerId).canWrite();
    }

    /**
     * Rejects a player who fails validEditor, invalid settings, and activation rules whose syntax
     * breaks the structured snapshot limits. Equivalent settings return true without touching any
     * runtime state.
     */
    public boolean applySettings(
            final ServerPlayer player, final StockMailboxData.Settings requested) {
        if (!this.validEditor(player) || !StockMailboxData.valid(requested)
                || !requested.activation().validSyntax(StructuredRulesConfig.snapshotLimits())) {
            return false;
        }
        if (StockMailboxData.equivalent(this.settings, requested)) {
            return true;
        }
        final StockMailboxData.Settings before = this.settings;
        this.settings = requested;
        // The runtime is rebuilt from the new activation rules; ensureActivationRuntime creates
        // one only when rules or activate-on-change are set.
        this.closeActivationRuntime();
        this.ensureActivationRuntime();
        // Clearing nextPeriodicTick makes tickPeriodic re-arm from the new interval. Dropping the
        // cached sample and resetting the tracker make the next scan read fresh data.
        this.nextPeriodicTick = Long.MIN_VALUE;
        this.lastLocalSnapshot = null;
        if (this.inventoryVersionTracker != null) this.inventoryVersionTracker.reset();
        if (!this.settings.periodicEnabled()) this.resetPeriodicRuntime();
        // Once neither periodic sampling nor the trigger holds output, output is cleared. Scan
        // flags are kept when a deferred scan still has to release output.
        if (!this.settings.periodicEnabled() && !this.triggerPowered) {
            if (!this.releaseAfterPendingScan) {
                this.pendingScan = false;
                this.pendingScanActivation = false;
            }
            this.clearOutput();
        }
        // Clearing lastPayload makes the next sample count as new. A powered mailbox resamples and
        // activates at once, while an unpowered one with a runtime resamples without activating so
        // rules see current data.
        if (!StockMailboxData.equivalent(before, this.settings)) {
            this.lastPayload = null;
            this.setChanged();
            if (this.triggerPowered) this.sampleAndTransmit();
            else if (this.activationRuntime != null) this.sampleAndTransmit(false, false);
        }
        return true;
    }

    /**
     * A null or empty request is handled as a clear. Otherwise the stack must be a board, and it
     * is reduced to count 1 before the replacement check.
     */
    public boolean setActivationFrequencyFromMenu(
            final ServerPlayer player, final int slot, final ItemStack requested) {
        if (requested == null || requested.isEmpty()) {
            return this.clearActivationFrequencyFromMenu(player, slot);
        }
        if (!validSlot(slot) || !this.validEditor(player) || !validBoard(requested)) {
            return false;
        }
        final ItemStack current = this.activationFrequencyStack(slot);
        final ItemStack safe = single(requested);
        if (!this.mayReplaceInstalledBoard(player, current, safe, this.activationFrequencies())) {
            return false;
        }
        this.setActivationFrequency(slot, safe);
        return true;
    }

    public boolean clearActivationFrequencyFromMenu(final ServerPlayer player, final int slot) {
        if (!validSlot(slot) || !this.validEditor(player)) {
            return false;
        }
        final ItemStack current = this.activationFrequencyStack(slot);
        if (!this.mayClearInstalledBoard(player, current, this.activationFrequencies())) {
            return false;
        }
        this.setActivationFrequency(slot, ItemStack.EMPTY);
        return true;
    }

    /**
     * Edits a board in place. The slot must already hold a board, and the update must be the same
     * kind (auth or not) as the board it replaces.
     */
    public boolean updateActivationFrequencyFromEditor(
            final ServerPlayer player, final int slot, final ItemStack updated) {
        if (!validSlot(slot) || !this.validEditor(player) || !validBoard(updated)) return false;
        final ItemStack current = this.activationFrequencyStack(slot);
        if (!sameBoardKind(current, updated) || !this.mayEditBoard(player, current,
                this.activationFrequencies(), updated)) return false;
        this.setActivationFrequency(slot, single(updated));
        return true;
    }

    /**
     * The only writer of the activation slots; it nulls the cache before the change handler
     * rebuilds the endpoints.
     */
    private void setActivationFrequency(final int slot,
                                        final ItemStack stack) {
        if (slot == 0) this.activationFirst = singleOrEmpty(stack);
        else this.activationSecond = singleOrEmpty(stack);
        this.activationFrequencyCache = null;
        this.onActivationFrequenciesChanged();
        this.setChanged();
    }

    /**
     * Nil ids are rejected. The payload and local snapshot are dropped so the next sample counts
     * as fresh, and a powered mailbox resamples at once.
     */
    public boolean setLogisticsNetwork(final ServerPlayer player, final UUID network) {
        if (!this.validEditor(player) || !validUuid(network)) return false;
        this.logisticsNetwork = network;
        this.lastPayload = null;
        this.lastLocalSnapshot = null;
        this.setChanged();
        if (this.triggerPowered) this.sampleAndTransmit();
        return true;
    }

    /**
     * Same effect as setLogisticsNetwork but with no player check and no resample; the next
     * trigger or periodic sample picks up the network.
     */
    public void setLogisticsNetworkFromItem(final UUID network) {
        if (!validUuid(network)) return;
        this.logisticsNetwork = network;
        this.lastPayload = null;
        this.lastLocalSnapshot = null;
        this.setChanged();
    }

    /**
     * Also resets the inventory tracker, because AUTO may now fall back to the container.
     */
    public boolean clearLogisticsNetwork(final ServerPlayer player) {
        if (!this.validEditor(player)) return false;
        this.logisticsNetwork = null;
        this.lastPayload = null;
        this.lastLocalSnapshot = null;
        if (this.inventoryVersionTracker != null) this.inventoryVersionTracker.reset();
        this.setChanged();
        if (this.triggerPowered) this.sampleAndTransmit();
        return true;
    }

    public boolean longSignalEnabled() {
        return this.longSignalEnabled;
    }

    /**
     * On the server the status is refreshed from the trigger endpoint before it is returned; on
     * the client the stored value is returned unchanged.
     */
    public LongSignalStatus longSignalStatus() {
        if (this.level instanceof ServerLevel level && !this.isRemoved()) {
            this.ensureEndpoints(level);
            this.refreshLongSignalStatus();
        }
        return this.longSignalStatus;
    }

    /**
     * The enabled flag follows what the endpoint actually registered, not the request. For
     * example, an enable the endpoint refuses leaves longSignalEnabled false. The block is marked
     * dirty only when the flag flips.
     */
    public LongSignalStatus applyLongSignal(final ServerPlayer player, final boolean enabled) {
        if (!this.validEditor(player) || !(this.level instanceof ServerLevel level)) {
            return this.longSignalStatus;
        }
        this.ensureEndpoints(level);
        if (this.triggerEndpoint == null || this.triggerEndpoint.closed()) return this.longSignalStatus;
        final boolean before = this.longSignalEnabled;
        this.longSignalStatus = enabled ? this.triggerEndpoint.requestLongSignal(player)
                : this.triggerEndpoint.disableLongSignal();
        this.longSignalEnabled = this.longSignalStatus.registered();
        if (before != this.longSignalEnabled) {
            this.setChanged();
        }
        return this.longSignalStatus;
    }

    public void enableBlueprintLongSignal(
            final BlueprintRuntime.Admission admission) {
        if (!(this.level instanceof ServerLevel level) || this.isRemoved()) return;
        this.ensureEndpoints(level);
        // Blueprint admission goes only through a ManagedChannelEndpoint; any other endpoint type
        // leaves state unchanged.
        if (!(this.triggerEndpoint instanceof ManagedChannelEndpoint managed)) return;
        this.longSignalStatus = managed.requestBlueprintLongSignal(admission);
        this.longSignalEnabled = this.longSignalStatus.registered();
        this.setChanged();
    }

    /**
     * Public entry point: a non-periodic sample that activates output.
     */
    public boolean sampleAndTransmit() {
        return this.sampleAndTransmit(false);
    }

    private boolean sampleAndTransmit(final boolean periodicPulse) {
        return this.sampleAndTransmit(periodicPulse, true);
    }

    /**
     * Returns true only when a payload was encoded and passed to the runtime or the endpoint. A
     * false return with pendingScan set means the scan budget ran out, and tick retries with the
     * remembered flags.
     */
    private boolean sampleAndTransmit(final boolean periodicPulse, boolean activate) {
        if (!(this.level instanceof ServerLevel level) || this.isRemoved()) return false;
        // A deferred scan keeps any activation requested while it was waiting for budget.
        this.pendingScanActivation |= activate;
        activate = this.pendingScanActivation;
        // The periodic flag also survives a deferral, so the retried scan still emits the pulse.
        if (periodicPulse) this.pendingPeriodicPulse = true;
        this.ensureEndpoints(level);
        try {
            final StockMailboxData.SourceMode source = this.effectiveSourceMode();
            final StockMailboxSampler.Snapshot snapshot;
            // A network scan always costs budget; a container scan costs budget only when the
            // cached sample may be stale.
            if (source == StockMailboxData.SourceMode.NETWORK) {
                if (!this.takeScanBudget(level)) return false;
                snapshot = StockMailboxSampler.fromNetwork(this.logisticsNetwork, this.settings);
            } else if (source == StockMailboxData.SourceMode.CONTAINER) {
                // Reuses the last container sample while the tracker reports no new inventory
                // version.
                if (this.lastLocalSnapshot != null && this.observedInventory.hasInventory()
                        && this.inventoryVersionTracker.stillWaiting(this.observedInventory)) {
                    snapshot = this.lastLocalSnapshot;
                } else {
                    if (!this.takeScanBudget(level)) return false;
                    if (!this.observedInventory.hasInventory()) this.observedInventory.findNewCapability();
                    snapshot = StockMailboxSampler.fromInventory(this.observedInventory.getInventory(), this.settings);
                    this.lastLocalSnapshot = snapshot;
                    // The tracker is armed only when an inventory exists, so a missing inventory
                    // is rescanned on the next call.
                    if (this.observedInventory.hasInventory()) {
                        this.inventoryVersionTracker.awaitNewVersion(this.observedInventory);
                    }
                }
            } else {
                // NONE yields an empty snapshot, which encodeOutput turns into null and so clears
                // output.
                snapshot = new StockMailboxSampler.Snapshot(List.of(), 0L, 0L);
            }
            // Reached only after a sample was taken, so the deferred-scan flags are consumed here.
            this.pendingScan = false;
            this.pendingScanActivation = false;
            final EncodedOutput encoded = encodeOutput(snapshot, this.settings);
            // Nothing to send. The runtime is told the input changed without activation, output is
            // cleared, and any pending pulse or deferred release is dropped.
            if (encoded == null) {
                this.lastPayload = null;
                this.sampledValue = null;
                if (this.activationRuntime != null) {
                    this.activationRuntime.inputChanged(true, false);
                }
                this.clearOutput();
                this.pendingPeriodicPulse = false;
                this.periodicPulseUntil = Long.MIN_VALUE;
                this.releaseAfterPendingScan = false;
                return false;
            }
            final String payload = encoded.preview();
            // A first sample with lastPayload null never counts as changed, so activate-on-change
            // rules fire only on a later payload that differs.
            final boolean changed = this.lastPayload != null && !payload.equals(this.lastPayload);
            this.sampledValue = encoded.value();
            // The flag only rises here; a non-activating sample never turns off output that an
            // earlier trigger turned on. clearOutput is what resets it.
            this.normalOutputActive |= activate;
            this.ensureActivationRuntime();
            // With a runtime, transmission is left to its callback and reconcileOutput. Without
            // one, the endpoint is written directly: a new payload is resent, and an unchanged one
            // only has its strength restored after a clear.
            if (this.activationRuntime != null) {
                this.activationRuntime.inputChanged(true, changed && activate);
                this.lastPayload = payload;
            } else if (!payload.equals(this.lastPayload)) {
                this.outputEndpoint.setTransmission(this.defaultOutputStrength(), encoded.value());
                this.lastPayload = payload;
            } else if (this.outputEndpoint.transmittedStrength() == 0) {
                this.outputEndpoint.setTransmittedStrength(this.defaultOutputStrength());
            }
            // With a runtime, a periodic pulse is passed to the runtime callback through
            // pendingRulePeriodicPulse. Without one, it opens a two-tick pulse unless the trigger
            // already holds output.
            final boolean emitPeriodicPulse = this.pendingPeriodicPulse;
            this.pendingPeriodicPulse = false;
            if (emitPeriodicPulse && this.activationRuntime != null) {
                this.pendingRulePeriodicPulse = true;
            } else if (emitPeriodicPulse && !this.triggerPowered) {
                this.periodicPulseUntil = level.getGameTime() + PERIODIC_PULSE_TICKS;
                this.releaseOutputAt = Long.MIN_VALUE;
            }
            this.updatePoweredState();
            // When the trigger dropped while this scan waited for budget, output is released on
            // the next tick, so the fresh value is sent for one tick first.
            if (this.releaseAfterPendingScan && !this.triggerPowered && !emitPeriodicPulse) {
                this.releaseOutputAt = level.getGameTime() + 1L;
            }
            this.releaseAfterPendingScan = false;
            return true;
        } catch (final RuntimeException | LinkageError exception) {
            this.pendingScan = false;
            this.pendingScanActivation = false;
            this.pendingPeriodicPulse = false;
            this.releaseAfterPendingScan = false;
            DalteDex.LOGGER.warn("Stock mailbox sampling failed at {}", this.worldPosition, exception);
            return false;
        }
    }

    /**
     * Runs only on the server. Endpoints are ensured first so later steps can use them. Then come
     * rule upkeep, the end of an edit pulse, the long-signal retry, trigger polling, a deferred
     * scan and periodic sampling. The deferred output release runs last so it sees this tick's
     * state.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(this.level instanceof ServerLevel level)) {
            return;
        }
        this.ensureEndpoints(level);
        if (this.activationRuntime != null) this.activationRuntime.maintain();
        // The edit pulse has ended; reconcileOutput recomputes strength without it.
        if (this.editPulseUntil != Long.MIN_VALUE && level.getGameTime() >= this.editPulseUntil) {
            this.editPulseUntil = Long.MIN_VALUE;
            this.reconcileOutput();
        }
        this.retryDeferredLongSignal(level);
        this.pollTrigger();
        if (this.pendingScan) this.sampleAndTransmit(false, this.pendingScanActivation);
        this.tickPeriodic(level.getGameTime());
        this.releaseDeferredOutput(level.getGameTime());
    }

    /**
     * Starts from a known off state: the POWERED property is forced off and the trigger is polled
     * afresh. An unpowered mailbox with a runtime takes one non-activating sample so rule
     * conditions have data.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (!(this.level instanceof ServerLevel level)) {
            return;
        }
        this.triggerPowered = false;
        this.triggerSignalStrength = 0;
        this.forcePoweredOff();
        this.ensureEndpoints(level);
        this.ensureActivationRuntime();
        this.pollTrigger();
        if (!this.triggerPowered) {
            this.clearOutput();
        } else {
            this.updatePoweredState();
        }
        this.armPeriodic(level.getGameTime());
        if (!this.triggerPowered && this.activationRuntime != null) {
            this.sampleAndTransmit(false, false);
        }
    }

    /**
     * A chunk unload only detaches the endpoints and zeroes output, while removal in remove closes
     * them.
     */
    @Override
    public void onChunkUnloaded() {
        this.detachEndpoints();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        this.closeEndpoints();
        super.remove();
    }

    /**
     * Reads trigger strength clamped to 0..15. When the on/off state is unchanged, only a strength
     * change while on matters. If there is no strength rule or no runtime, output is reconciled so
     * the mirrored strength follows. For example, a change from 7 to 12 with no strength rule
     * resends at 12.
     */
    private void pollTrigger() {
        if (this.triggerEndpoint == null || this.triggerEndpoint.closed()) {
            return;
        }
        final int nextStrength = Math.max(0, Math.min(15, this.triggerEndpoint.reception().strength()));
        final boolean next = nextStrength > 0;
        final boolean strengthChanged = this.triggerSignalStrength != nextStrength;
        this.triggerSignalStrength = nextStrength;
        if (next == this.triggerPowered) {
            if (strengthChanged && next) {
                if (this.activationRuntime != null) this.activationRuntime.strengthChanged();
                if (this.settings.activation().strength().isEmpty() || this.activationRuntime == null) {
                    this.reconcileOutput();
                }
            }
            return;
        }
        // On a rising edge the mailbox samples and activates. On a falling edge output is cleared,
        // unless a periodic pulse still holds it or a pending scan takes over the release.
        this.triggerPowered = next;
        if (strengthChanged && this.activationRuntime != null) this.activationRuntime.strengthChanged();
        this.updatePoweredState();
        if (next) {
            this.sampleAndTransmit();
        } else if (!this.periodicPulseActive()) {
            if (this.pendingScan) this.releaseAfterPendingScan = true;
            else this.clearOutput();
        }
    }

    /**
     * First ends an expired pulse, clearing output only when the trigger is off. Then, with
     * periodic sampling enabled, it samples once the deadline is reached and schedules the next
     * sample one interval after the current tick. For example, interval 40 armed at tick 100
     * samples at 140 and then at 180.
     */
    private void tickPeriodic(final long gameTime) {
        if (this.periodicPulseUntil != Long.MIN_VALUE && gameTime >= this.periodicPulseUntil) {
            this.periodicPulseUntil = Long.MIN_VALUE;
            if (!this.triggerPowered) {
                this.clearOutput();
            }
        }
        if (!this.settings.periodicEnabled()) {
            return;
        }
        if (this.nextPeriodicTick == Long.MIN_VALUE) {
            this.armPeriodic(gameTime);
        }
        if (gameTime < this.nextPeriodicTick) {
            return;
        }
        this.sampleAndTransmit(true);
        this.nextPeriodicTick = gameTime + this.settings.intervalTicks();
    }

    /**
     * When no budget is left, the scan is marked pending instead of run now.
     */
    private boolean takeScanBudget(final ServerLevel level) {
        if (StockMailboxScanBudget.tryAcquire(level.getServer())) return true;
        this.pendingScan = true;
        return false;
    }

    /**
     * Clears output at the deferred tick unless the trigger or a periodic pulse holds it by then.
     */
    private void releaseDeferredOutput(final long gameTime) {
        if (this.releaseOutputAt == Long.MIN_VALUE || gameTime < this.releaseOutputAt) return;
        this.releaseOutputAt = Long.MIN_VALUE;
        if (!this.triggerPowered && !this.periodicPulseActive()) this.clearOutput();
    }

    private void armPeriodic(final long gameTime) {
        if (!this.settings.periodicEnabled()) {
            this.nextPeriodicTick = Long.MIN_VALUE;
            return;
        }
        this.nextPeriodicTick = gameTime + this.settings.intervalTicks();
    }

    private boolean periodicPulseActive() {
        return this.periodicPulseUntil != Long.MIN_VALUE;
    }

    private void resetPeriodicRuntime() {
        this.nextPeriodicTick = Long.MIN_VALUE;
        this.periodicPulseUntil = Long.MIN_VALUE;
        this.pendingPeriodicPulse = false;
    }

    /**
     * With a runtime, output is recomputed so rule conditions can keep it on. Without one, the
     * endpoint strength is zeroed directly.
     */
    private void clearOutput() {
        this.normalOutputActive = false;
        if (this.activationRuntime != null) {
            this.reconcileOutput();
            return;
        }
        if (this.outputEndpoint != null && !this.outputEndpoint.closed() && this.outputEndpoint.transmittedStrength() != 0) {
            this.outputEndpoint.setTransmittedStrength(0);
        }
        this.updatePoweredState();
    }

    /**
     * Uses only UPDATE_CLIENTS, so the state change reaches clients without neighbour block
     * updates.
     */
    private void forcePoweredOff() {
        final BlockState state = this.getBlockState();
        if (this.level != null && state.hasProperty(StockMailboxBlock.POWERED)
                && state.getValue(StockMailboxBlock.POWERED)) {
            this.level.setBlock(this.worldPosition, state.setValue(StockMailboxBlock.POWERED, false), Block.UPDATE_CLIENTS);
            this.refreshBlockState();
        }
    }

    /**
     * POWERED reflects either a live trigger or a non-zero transmission, and the block is
     * rewritten only when the value differs.
     */
    private void updatePoweredState() {
        final BlockState state = this.getBlockState();
        final boolean powered = this.triggerPowered
                || this.outputEndpoint != null && !this.outputEndpoint.closed()
                && this.outputEndpoint.transmittedStrength() > 0;
        if (this.level != null && state.hasProperty(StockMailboxBlock.POWERED)
                && state.getValue(StockMailboxBlock.POWERED) != powered) {
            this.level.setBlock(this.worldPosition, state.setValue(StockMailboxBlock.POWERED, powered), Block.UPDATE_CLIENTS);
            this.refreshBlockState();
        }
    }

    /**
     * Safe to call every tick. A missing or closed endpoint is recreated and attached. A live
     * endpoint is moved to the current position, retuned if its frequencies changed, and attached
     * again if attachment was never requested or it is configured but not attached.
     */
    private void ensureEndpoints(final ServerLevel level) {
        final ChannelFrequencyPair trigger = this.activationFrequencies();
        if (this.triggerEndpoint == null || this.triggerEndpoint.closed()) {
            this.triggerEndpoint = AFNChannelApi.createEndpoint(
                    level, this.worldPosition, trigger,
                    ChannelMode.RECEIVE,
                    new ChannelIdentity(this.deviceId, this.triggerChannelId));
            this.triggerEndpoint.attach();
            // A new trigger endpoint must restore a persisted long signal. If the channel no
            // longer registers it, the flag is dropped and the block is marked dirty.
            if (this.longSignalEnabled) {
                this.longSignalStatus = this.triggerEndpoint.restoreLongSignal();
                if (!this.longSignalStatus.registered()) {
                    this.longSignalEnabled = false;
                    this.setChanged();
                }
            }
        } else {
            this.triggerEndpoint.moveTo(level, this.worldPosition);
            if (!this.triggerEndpoint.frequencies().equals(trigger)) {
                this.triggerEndpoint.setFrequencies(trigger);
            }
            if (!this.triggerEndpoint.attachmentRequested()
                    || this.triggerEndpoint.configured() && !this.triggerEndpoint.attached()) {
                this.triggerEndpoint.attach();
            }
        }
        final ChannelFrequencyPair output = this.outputFrequencies();
        if (this.outputEndpoint == null || this.outputEndpoint.closed()) {
            this.outputEndpoint = AFNChannelApi.createEndpoint(
                    level, this.worldPosition, output,
                    ChannelMode.SEND,
                    new ChannelIdentity(this.deviceId, this.outputChannelId));
            this.outputEndpoint.attach();
            // A new output endpoint has not sent this payload, so the next sample must resend even
            // an unchanged one.
            lastPayload = null;
        } else {
            this.outputEndpoint.moveTo(level, this.worldPosition);
            if (!this.outputEndpoint.frequencies().equals(output)) {
                this.outputEndpoint.setFrequencies(output);
            }
            if (!this.outputEndpoint.attachmentRequested()
                    || this.outputEndpoint.configured() && !this.outputEndpoint.attached()) {
                this.outputEndpoint.attach();
            }
        }
        // Syncs the long-signal status and schedules a retry if it is registered but not yet
        // effective.
        this.refreshLongSignalStatus();
        this.armLongSignalRetryIfNeeded(level.getGameTime());
    }

    /**
     * Retuning the trigger invalidates everything derived from the old frequencies. Trigger state,
     * deferred scans and pulses are reset, and output is cleared unless a periodic pulse is
     * running. The trigger is then polled again on the new frequencies.
     */
    private void onActivationFrequenciesChanged() {
        this.activationFrequencyCache = null;
        this.triggerPowered = false;
        this.triggerSignalStrength = 0;
        this.pendingScan = false;
        this.pendingScanActivation = false;
        this.pendingPeriodicPulse = false;
        this.releaseAfterPendingScan = false;
        this.releaseOutputAt = Long.MIN_VALUE;
        if (!this.periodicPulseActive()) this.clearOutput();
        this.resetLongSignalRetry();
        if (this.level instanceof ServerLevel level) {
            this.ensureEndpoints(level);
            this.pollTrigger();
            this.updatePoweredState();
        }
        this.setChanged();
    }

    /**
     * Only the endpoint frequencies change here; no resample takes place.
     */
    private void onOutputFrequenciesChanged() {
        this.outputFrequencyCache = null;
        if (this.level instanceof ServerLevel level) {
            this.ensureEndpoints(level);
        }
    }

    /**
     * Keeps longSignalEnabled in line with the endpoint: a lost registration clears the flag and
     * its retry state.
     */
    private void refreshLongSignalStatus() {
        if (this.triggerEndpoint == null || this.triggerEndpoint.closed()) return;
        this.longSignalStatus = this.triggerEndpoint.longSignalStatus();
        if (this.longSignalEnabled && !this.longSignalStatus.registered()) {
            this.longSignalEnabled = false;
            this.resetLongSignalRetry();
            this.setChanged();
        }
    }

    /**
     * Acts only while a long signal is wanted but not yet effective and the retry tick has
     * arrived. An unregistered result turns the feature off, an effective result stops retrying,
     * and any other result or an exception schedules the next attempt with backoff.
     */
    private void retryDeferredLongSignal(final ServerLevel level) {
        if (!this.longSignalEnabled || this.triggerEndpoint == null || this.triggerEndpoint.closed()
                || this.longSignalStatus.effective()) return;
        final long now = level.getGameTime();
        if (this.longSignalRetryAt == Long.MIN_VALUE || now < this.longSignalRetryAt) return;
        try {
            this.longSignalStatus = this.triggerEndpoint.restoreLongSignal();
            if (!this.longSignalStatus.registered()) {
                this.longSignalEnabled = false;
                this.resetLongSignalRetry();
                this.setChanged();
            } else if (this.longSignalStatus.effective()) {
                this.resetLongSignalRetry();
            } else {
                this.scheduleLongSignalRetry(now);
            }
        } catch (final RuntimeException | LinkageError exception) {
            this.scheduleLongSignalRetry(now);
            DalteDex.LOGGER.debug("Deferred stock mailbox long-signal retry failed at {}",
                    this.worldPosition, exception);
        }
    }

    /**
     * Schedules only the first retry; later ones come from retryDeferredLongSignal.
     */
    private void armLongSignalRetryIfNeeded(final long now) {
        if (this.longSignalEnabled && this.longSignalStatus.registered()
                && !this.longSignalStatus.effective() && this.longSignalRetryAt == Long.MIN_VALUE) {
            this.scheduleLongSignalRetry(now);
        }
    }

    /**
     * The delay index is capped at 7 and the attempt counter at 8. Successive schedules therefore
     * use delayTicks(0), (1) and so on, and from the eighth schedule on every delay is
     * delayTicks(7).
     */
    private void scheduleLongSignalRetry(final long now) {
        final int attempt = Math.min(this.longSignalRetryAttempt, 7);
        this.longSignalRetryAt = now + AFNRemoteRetryPolicy.delayTicks(attempt);
        if (this.longSignalRetryAttempt < 8) this.longSignalRetryAttempt++;
    }

    private void resetLongSignalRetry() {
        this.longSignalRetryAttempt = 0;
        this.longSignalRetryAt = Long.MIN_VALUE;
    }

    /**
     * Puts the entity in an idle state without closing the endpoints. The runtime is closed,
     * output strength is zeroed before either endpoint detaches, and every trigger, pulse, payload
     * and deferred-scan field is reset.
     */
    private void detachEndpoints() {
        this.closeActivationRuntime();
        this.normalOutputActive = false;
        this.sampledValue = null;
        if (this.outputEndpoint != null && !this.outputEndpoint.closed()
                && this.outputEndpoint.transmittedStrength() != 0) {
            this.outputEndpoint.setTransmittedStrength(0);
        }
        if (this.triggerEndpoint != null && !this.triggerEndpoint.closed()
                && this.triggerEndpoint.attachmentRequested()) {
            this.triggerEndpoint.detach();
        }
        if (this.outputEndpoint != null && !this.outputEndpoint.closed()
                && this.outputEndpoint.attachmentRequested()) {
            this.outputEndpoint.detach();
        }
        this.resetLongSignalRetry();
        this.triggerPowered = false;
        this.triggerSignalStrength = 0;
        this.nextPeriodicTick = Long.MIN_VALUE;
        this.periodicPulseUntil = Long.MIN_VALUE;
        this.pendingPeriodicPulse = false;
        this.lastPayload = null;
        this.lastLocalSnapshot = null;
        this.pendingScan = false;
        this.pendingScanActivation = false;
        this.releaseAfterPendingScan = false;
        this.releaseOutputAt = Long.MIN_VALUE;
    }

    /**
     * A reference is dropped only once the endpoint reports itself closed; an endpoint that still
     * reports open is kept.
     */
    private void closeEndpoints() {
        this.closeActivationRuntime();
        if (this.triggerEndpoint != null) {
            this.triggerEndpoint.close();
            if (this.triggerEndpoint.closed()) {
                this.triggerEndpoint = null;
            }
        }
        if (this.outputEndpoint != null) {
            this.outputEndpoint.close();
            if (this.outputEndpoint.closed()) {
                this.outputEndpoint = null;
            }
        }
        this.resetLongSignalRetry();
    }

    /**
     * Client packets get nothing from this class. All four board keys are removed before empty
     * slots are skipped, so no board from an earlier save remains in the tag and the LEGACY keys
     * are never written back.
     */
    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (clientPacket) {
            return;
        }
        tag.putUUID(DEVICE_TAG, this.deviceId);
        tag.putUUID(TRIGGER_CHANNEL_TAG, this.triggerChannelId);
        tag.putUUID(OUTPUT_CHANNEL_TAG, this.outputChannelId);
        if (this.logisticsNetwork != null) tag.putUUID(NETWORK_TAG, this.logisticsNetwork);
        tag.put(SETTINGS_TAG, StockMailboxData.toTag(this.settings));
        tag.remove(ACTIVATION_FIRST_TAG);
        tag.remove(ACTIVATION_SECOND_TAG);
        tag.remove(LEGACY_OUTPUT_FIRST_TAG);
        tag.remove(LEGACY_OUTPUT_SECOND_TAG);
        if (!this.activationFirst.isEmpty()) tag.put(ACTIVATION_FIRST_TAG, this.activationFirst.saveOptional(registries));
        if (!this.activationSecond.isEmpty()) tag.put(ACTIVATION_SECOND_TAG, this.activationSecond.saveOptional(registries));
        tag.putBoolean(LONG_SIGNAL_TAG, this.longSignalEnabled);
    }

    /**
     * Ids fall back to their current values when missing or nil. Runtime and trigger state are
     * reset rather than restored, so output is rebuilt by onLoad and tick.
     */
    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            return;
        }
        this.deviceId = nonZeroOr(tag, DEVICE_TAG, this.deviceId);
        this.closeActivationRuntime();
        this.sampledValue = null;
        this.normalOutputActive = false;
        this.triggerChannelId = nonZeroOr(tag, TRIGGER_CHANNEL_TAG, this.triggerChannelId);
        this.outputChannelId = nonZeroOr(tag, OUTPUT_CHANNEL_TAG, this.outputChannelId);
        this.logisticsNetwork = tag.hasUUID(NETWORK_TAG) ? nonZero(tag.getUUID(NETWORK_TAG)) : null;
        // Missing or unparseable settings fall back to defaults.
        this.settings = tag.contains(SETTINGS_TAG, Tag.TAG_COMPOUND)
                ? StockMailboxData.fromPersistedTag(tag.getCompound(SETTINGS_TAG))
                .orElseGet(StockMailboxData.Settings::defaults)
                : StockMailboxData.Settings.defaults();
        this.activationFirst = readFrequencyReference(tag, registries,
                ACTIVATION_FIRST_TAG, LEGACY_OUTPUT_FIRST_TAG);
        this.activationSecond = readFrequencyReference(tag, registries,
                ACTIVATION_SECOND_TAG, LEGACY_OUTPUT_SECOND_TAG);
        this.activationFrequencyCache = null;
        this.outputFrequencyCache = null;
        this.longSignalEnabled = tag.getBoolean(LONG_SIGNAL_TAG);
        // Only the enabled flag is persisted; ensureEndpoints recomputes the status.
        this.longSignalStatus = LongSignalStatus.inactive();
        this.nextPeriodicTick = Long.MIN_VALUE;
        this.lastPayload = null;
        this.triggerPowered = false;
        this.triggerSignalStrength = 0;
    }

    /**
     * The player must be able to build, be in this block's level and hold write access, and a
     * removed block rejects every edit.
     */
    private boolean validEditor(final ServerPlayer player) {
        return player != null
                && player.mayBuild()
                && !this.isRemoved()
                && this.level == player.serverLevel()
                && this.canWrite(player.getUUID());
    }

    /**
     * Requires write access to the current activation domain. A locked installed board can only be
     * replaced by an identical stack, and an incoming auth board must have an owner and let this
     * player manage its ACL.
     */
    private boolean mayReplaceInstalledBoard(final ServerPlayer player, final ItemStack current,
                                             final ItemStack requested, final ChannelFrequencyPair domain) {
        final UUID playerId = player.getUUID();
        if (!AFNChannelApi.accessFor(domain, playerId).canWrite()) return false;
        if (BoardData.isInstallationLocked(current)
                && !ItemStack.isSameItemSameComponents(current, requested)) return false;
        if (AFNItems.isAuthBoard(requested)) {
            final BoardData incoming = BoardData.from(requested);
            return incoming.owner().isPresent() && incoming.canManageAcl(playerId);
        }
        return true;
    }

    /**
     * Clearing an empty slot is always allowed; otherwise the player needs write access and the
     * board must not be installation-locked.
     */
    private boolean mayClearInstalledBoard(final ServerPlayer player, final ItemStack current,
                                           final ChannelFrequencyPair domain) {
        return current.isEmpty() || AFNChannelApi.accessFor(domain, player.getUUID()).canWrite()
                && !BoardData.isInstallationLocked(current);
    }

    /**
     * Requires an installed board and write access to the current domain before the owner check.
     */
    private boolean mayEditBoard(final ServerPlayer player, final ItemStack current,
                                 final ChannelFrequencyPair domain, final ItemStack updated) {
        if (current.isEmpty() || !AFNChannelApi.accessFor(domain, player.getUUID()).canWrite()) return false;
        // An auth board may only be edited while it keeps its existing owner.
        if (!AFNItems.isAuthBoard(current)) return true;
        final BoardData before = BoardData.from(current);
        final BoardData after = BoardData.from(updated);
        // A board whose current owner is absent can never be edited, because the owner must be
        // present on the before side.
        return before.owner().isPresent() && before.owner().equals(after.owner());
    }

    private static boolean validBoard(final ItemStack stack) {
        return stack != null && !stack.isEmpty() && AFNItems.isBoard(stack);
    }

    /**
     * Both stacks must be boards and agree on whether they are auth boards.
     */
    private static boolean sameBoardKind(final ItemStack left, final ItemStack right) {
        return validBoard(left) && validBoard(right)
                && AFNItems.isAuthBoard(left) == AFNItems.isAuthBoard(right);
    }

    private static boolean validSlot(final int slot) {
        return slot == 0 || slot == 1;
    }

    private static boolean validUuid(final UUID value) {
        return value != null && !NIL.equals(value);
    }

    private static UUID nonZero(final UUID value) {
        return validUuid(value) ? value : null;
    }

    /**
     * A missing key and a nil UUID both yield the fallback.
     */
    private static UUID nonZeroOr(final CompoundTag tag, final String key, final UUID fallback) {
        final UUID value = tag.hasUUID(key) ? nonZero(tag.getUUID(key)) : null;
        return value == null ? fallback : value;
    }

    /**
     * Prefers key over legacyKey, accepts only compound entries, and reduces the parsed stack to
     * count 1.
     */
    private static ItemStack readFrequencyReference(final CompoundTag tag,
                                                    final HolderLookup.Provider registries,
                                                    final String key, final String legacyKey) {
        final String selected = tag.contains(key, Tag.TAG_COMPOUND) ? key
                : tag.contains(legacyKey, Tag.TAG_COMPOUND) ? legacyKey : null;
        return selected == null ? ItemStack.EMPTY
                : singleOrEmpty(ItemStack.parseOptional(registries, tag.getCompound(selected)));
    }

    /**
     * The argument must be non-null; it is left unchanged, and a copy with count 1 is returned.
     */
    private static ItemStack single(final ItemStack stack) {
        final ItemStack copy = stack.copy();
        copy.setCount(1);
        return copy;
    }

    private static ItemStack singleOrEmpty(final ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : single(stack);
    }

    /**
     * Creates the runtime only on the server, only when none exists, and only when rules or
     * activate-on-change are set. It receives a liveness check, a root provider exposing
     * sampledValue and trigger strength to rules, and a callback that applies rule results to
     * output.
     */
    private void ensureActivationRuntime() {
        if (this.activationRuntime != null
                || !(this.level instanceof ServerLevel level)
                || !(this.settings.activation().hasRules()
                || this.settings.activation().activateOnChange())) return;
        this.activationRuntime = new SignalActivationRuntime(level, this.settings.activation(),
                () -> !this.isRemoved() && this.activationRuntime != null,
                limits -> StructuredRootProvider.single(() -> {
                    // Before any sample exists, rules see an absent value.
                    if (this.sampledValue == null) return StructuredResolution.absent();
                    return switch (this.sampledValue) {
                        case ChannelValue.Text text -> StructuredValueCodec.viewText(text.value(), limits);
                        case ChannelValue.Real value -> StructuredValueCodec.viewReal(value.components(), limits);
                        case ChannelValue.Bool value -> StructuredValueCodec.viewBoolean(value.value());
                        default -> throw new MatchException(null, null);
                    };
                }, () -> this.triggerSignalStrength),
                periodicPulse -> {
                    // Consumes the periodic hand-off from sampleAndTransmit. With the trigger off,
                    // a two-tick pulse keeps output on; with it on, the trigger already holds
                    // output.
                    if (this.pendingRulePeriodicPulse) {
                        this.pendingRulePeriodicPulse = false;
                        if (!this.triggerPowered) {
                            this.normalOutputActive = true;
                            this.periodicPulseUntil = level.getGameTime() + PERIODIC_PULSE_TICKS;
                            this.releaseOutputAt = Long.MIN_VALUE;
                        }
                    }
                    // A pulse reported by the runtime holds output on for two ticks through
                    // editPulseUntil, which tick later clears.
                    if (periodicPulse) {
                        this.editPulseUntil = level.getGameTime() + PERIODIC_PULSE_TICKS;
                    }
                    this.reconcileOutput();
                });
    }

    /**
     * Also cancels the state owned by the old runtime, namely the pending rule pulse and the edit
     * pulse.
     */
    private void closeActivationRuntime() {
        if (this.activationRuntime != null) this.activationRuntime.close();
        this.activationRuntime = null;
        this.pendingRulePeriodicPulse = false;
        this.editPulseUntil = Long.MIN_VALUE;
    }

    /**
     * Output is active when normal output is on, a rule condition holds, or an edit pulse is
     * running. Strength is the mirrored default when no strength rule exists, otherwise the
     * runtime's strength. For example, a trigger at 9 with normal output on and no strength rule
     * gives 9, while no sample at all forces 0.
     */
    private void reconcileOutput() {
        if (this.outputEndpoint == null || this.outputEndpoint.closed()) return;
        final boolean active = this.normalOutputActive
                || this.activationRuntime != null && this.activationRuntime.conditionActive()
                || this.level != null && this.level.getGameTime() < this.editPulseUntil;
        int strength = active ? this.settings.activation().strength().isEmpty()
                ? this.defaultOutputStrength()
                : this.activationRuntime == null ? 0 : this.activationRuntime.strength() : 0;
        if (this.sampledValue == null) strength = 0;
        if (this.sampledValue != null) {
            this.outputEndpoint.setTransmission(strength, this.sampledValue);
        } else {
            this.outputEndpoint.setTransmittedStrength(0);
        }
        this.updatePoweredState();
    }

    /**
     * While triggered, output mirrors the trigger's 0..15 strength; an untriggered pulse sends
     * full strength 15.
     */
    private int defaultOutputStrength() {
        return this.triggerPowered ? Math.max(0, Math.min(15, this.triggerSignalStrength)) : 15;
    }

    /**
     * The compact constructor turns nulls into empty values and copies each stack, so the view
     * holds its own stacks.
     */
    public record EditorView(String preview,
                             List<ItemStack> availableItems,
                             boolean catalogueTruncated) {
        public EditorView {
            preview = preview == null ? "" : preview;
            availableItems = availableItems == null ? List.of() : availableItems.stream()
                    .map(ItemStack::copy)
                    .toList();
        }
    }

    /**
     * value is what gets transmitted; preview is its text form, used for change detection and the
     * editor.
     */
    record EncodedOutput(ChannelValue value, String preview) {
    }

    /**
     * Returns null when the snapshot or settings are null, the snapshot has no items, or an ARRAY
     * would have more than 128 items. ARRAY sends one number per item in snapshot order, while MAP
     * and JSON send text.
     */
    static EncodedOutput encodeOutput(
            final StockMailboxSampler.Snapshot snapshot,
            final StockMailboxData.Settings settings) {
        if (snapshot == null || settings == null) return null;
        if (snapshot.items().isEmpty()) return null;
        if (settings.outputFormat() == StockMailboxData.OutputFormat.ARRAY) {
            final List<StockMailboxSampler.Entry> items = snapshot.items();
            if (items.size() > 128) return null;
            final double[] components = new double[Math.max(1, items.size())];
            for (int index = 0; index < items.size(); index++) {
                components[index] = metric(items.get(index), settings.groups());
            }
            // For example, counts 5 and 12 give a two-component real value.
            final ChannelValue.Real value = ChannelValue.real(components);
            return new EncodedOutput(value, ChannelValue.asText(value));
        }
        String text = settings.outputFormat() == StockMailboxData.OutputFormat.MAP
                ? encodeMap(snapshot, settings.displayNames(), settings.groups())
                : encodeJson(snapshot, settings.displayNames(), settings.groups());
        // Oversized text is replaced by a fixed marker instead of being truncated into invalid syntax.
        if (!withinTextBounds(text)) text = OVER_LIMIT_PAYLOAD;
        return new EncodedOutput(ChannelValue.text(text), text);
    }

    /** Encodes with default options in the given format; returns the preview, or an empty string. */
    static String encodeBounded(
            final StockMailboxSampler.Snapshot snapshot, final StockMailboxData.OutputFormat format) {
        // Only the output format comes from the caller; every other constructor argument is fixed.
        final StockMailboxData.Settings options = new StockMailboxData.Settings(
                true, List.of(), false, 20, format, false, false);
        final EncodedOutput encoded = encodeOutput(snapshot, options);
        return encoded == null ? "" : encoded.preview();
    }

    /**
     * Builds the JSON by hand. Each entry becomes an object with an id or name, plus a count or
     * groups field, followed by the snapshot total and a constant truncated flag. For example, one
     * minecraft:stone entry with count 3 and total 3 gives
     * {"items":[{"id":"minecraft:stone","count":3}],"total":3,"truncated":false}.
     */
    private static String encodeJson(
            final StockMailboxSampler.Snapshot snapshot,
            final boolean displayNames,
            final boolean groups) {
        final long total = groups ? snapshot.groups() : snapshot.total();
        final String metricKey = groups ? "groups" : "count";
        final StringBuilder body = new StringBuilder("{\"items\":[");
        for (final StockMailboxSampler.Entry entry : snapshot.items()) {
            // The builder length equals the prefix only before the first row, so only later rows
            // get a leading comma.
            String row = (body.length() == "{\"items\":[".length() ? "" : ",") + "{";
            if (displayNames) {
                // JsonPrimitive prints the name as a quoted, escaped JSON string.
                row += "\"name\":" + new JsonPrimitive(
                        StockMailboxSampler.displayName(entry.itemId()));
            } else {
                row += "\"id\":" + new JsonPrimitive(entry.itemId().toString());
            }
            row += ",\"" + metricKey + "\":" + metric(entry, groups) + "}";
            body.append(row);
        }
        return body.append("],\"total\":").append(total).append(",\"truncated\":false}").toString();
    }

    /**
     * Keys are ids or display names, kept in insertion order, and entries sharing a key are summed
     * with saturation. For example, two entries named Stone with 4 and 6 give {"Stone":10}.
     */
    private static String encodeMap(
            final StockMailboxSampler.Snapshot snapshot,
            final boolean displayNames,
            final boolean groups) {
        final Map<String, Long> values = new LinkedHashMap<>();
        for (final StockMailboxSampler.Entry entry : snapshot.items()) {
            final String identity =
                    displayNames ? StockMailboxSampler.displayName(entry.itemId()) : entry.itemId().toString();
            values.merge(identity, metric(entry, groups),
                    StockMailboxBlockEntity::saturatingAdd);
        }
        final StringBuilder body = new StringBuilder("{");
        for (final Map.Entry<String, Long> entry : values.entrySet()) {
            // A length of 1 means only the opening brace is present, so the first row gets no
            // comma.
            final String row = (body.length() == 1 ? "" : ",") + new JsonPrimitive(entry.getKey()) + ":" + entry.getValue();
            body.append(row);
        }
        return body.append('}').toString();
    }

    private static long metric(final StockMailboxSampler.Entry entry, final boolean groups) {
        return groups ? entry.groups() : entry.count();
    }

    /**
     * Clamps to Long.MAX_VALUE instead of wrapping when a positive addend would overflow; for
     * example, Long.MAX_VALUE - 1 plus 5 gives Long.MAX_VALUE. Zero and negative addends are added
     * as normal.
     */
    private static long saturatingAdd(final long left, final long right) {
        return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Both limits apply, code points and UTF-8 bytes, so text with multi-byte names can exceed the
     * byte limit before the code-point limit.
     */
    private static boolean withinTextBounds(final String value) {
        return value.codePointCount(0, value.length()) <= ChannelTextLimits.maximumCodePoints()
                && value.getBytes(StandardCharsets.UTF_8).length <= ChannelTextLimits.maximumUtf8Bytes();
    }
}
