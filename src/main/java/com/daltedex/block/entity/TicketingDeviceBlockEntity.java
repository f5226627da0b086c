/*
 * Runs one block entity that serves several ticketing device kinds, with behaviour chosen from the
 * block's DeviceKind. Two frequency-board slots, authBoard and secondBoard, supply the Create
 * redstone-link frequencies that make up the receiver and transmitter key. credentialReady() gates
 * wireless registration, pulses and the card reader's remote endpoint. Player clicks go through
 * handleItemInteraction or handleEmptyHandInteraction to ticket validation, board editing or
 * menus. writeFrequencySlot tears down wireless under the old key, replaces the slot, rebuilds
 * keys and restarts. serverTick turns remote rising edges into activate() and expires the
 * game-time deadlines for pulse and feedback.
 */
package com.daltedex.block.entity;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.LongSignalStatus;
import com.daltedex.block.DeviceFeedback;
import com.daltedex.block.DeviceKind;
import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.internal.channel.ManagedChannelEndpoint;
import com.daltedex.item.TicketItem;
import com.daltedex.network.AFNKey;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.network.PropulsionBoardViewPayload;
import com.daltedex.network.device.DevicePackets;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.security.CardReaderLockService;
import com.daltedex.security.TerminalClientSyncSecurity;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.InvoiceTemplates;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketDieBehaviour;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketService;
import com.simibubi.create.Create;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.DepotItemHandler;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Both the save format and the client packet format are built here. Full state goes to disk, while
 * clients get only a redacted picture of the boards or the invoice paper, built per recipient.
 */
public final class TicketingDeviceBlockEntity extends SmartBlockEntity implements AuthBoardVisualAccess,
        AuthBoardSecurityAccess, Clearable {
    /**
     * read() resizes any loaded validator inventory to this many slots through sanitize, and the
     * tickets that no longer fit are dropped at the block in onLoad.
     */
    public static final int VALIDATOR_SLOTS = 27;

    /**
     * These two tags, together with SenderFrequency, are only ever read. They form the fallback
     * layout that read() uses when neither FrequencyFirst nor FrequencyLast is present.
     */
    private static final String AUTH_BOARD_TAG = "AuthBoard";
    private static final String CREDENTIAL_GHOST_TAG = "CredentialGhost";
    private static final String AUTH_BOARD_VISUAL_FREQUENCY_TAG = "AuthBoardVisualFrequency";
    private static final String INVOICE_INVENTORY_TAG = "InvoiceInventory";
    private static final String VALIDATOR_INVENTORY_TAG = "ValidatorInventory";
    private static final String SENDER_FREQUENCY_TAG = "SenderFrequency";
    private static final String FIRST_BOARD_TAG = "FrequencyFirst";
    private static final String SECOND_BOARD_TAG = "FrequencyLast";
    /**
     * Written only when slot 0 holds a physical board rather than a reference copy. read() marks
     * slot 0 as a ghost whenever this flag is missing.
     */
    private static final String LEGACY_FIRST_ITEM_TAG = "LegacyFirstPhysicalBoard";
    private static final String LEGACY_TICKET_MATCH_TAG = "LegacyInitialValidatorPair";
    private static final String INVOICE_TEMPLATES_TAG = "InvoiceTemplates";
    private static final String INVOICE_REVISION_TAG = "InvoiceRevision";
    /**
     * These four tags appear only in client update packets built by getUpdateTag and consumed by
     * applyCredentialVisual, never on disk.
     */
    private static final String FIRST_BOARD_VISUAL_TAG = "FirstBoardVisual";
    private static final String SECOND_BOARD_VISUAL_TAG = "SecondBoardVisual";
    private static final String INVOICE_PAPER_VISUAL_TAG = "InvoicePaperVisual";
    private static final String INVOICE_OUTPUT_VISUAL_TAG = "InvoiceOutputVisual";
    /**
     * Pulse length in ticks for every emitting kind except the card reader, which uses
     * readerPulseSeconds * 20 instead.
     */
    private static final int PULSE_TICKS = 20;
    /**
     * Duration of FAILURE feedback, and of SUCCESS feedback on kinds other than the card reader.
     */
    private static final int FEEDBACK_TICKS = 20;
    private static final String READER_ACTIVATION_MODE_TAG = "ReaderActivationMode";
    private static final String READER_LATCHED_ACTIVE_TAG = "ReaderLatchedActive";
    private static final String READER_REMOTE_LONG_SIGNAL_TAG = "ReaderRemoteLongSignal";
    private static final String READER_REMOTE_CHANNEL_TAG = "ReaderRemoteChannel";
    private static final String READER_PULSE_SECONDS_TAG = "ReaderPulseSeconds";
    private static final String READER_MISCLICK_PREVENTION_TAG = "ReaderMisclickPrevention";
    /**
     * activate() multiplies by 20, so the allowed 1 to 10 seconds become pulses of 20 to 200
     * ticks.
     */
    private static final int MIN_READER_PULSE_SECONDS = 1;
    private static final int MAX_READER_PULSE_SECONDS = 10;

    /**
     * Slot 0. It may hold an auth board, a plain frequency board or, on an identity pillar, any
     * item. credentialStack() checks it before secondBoard.
     */
    private ItemStack authBoard = ItemStack.EMPTY;
    private ItemStack secondBoard = ItemStack.EMPTY;
    /**
     * When true, rebuildKeys compiles a second key pairing an empty first frequency with the
     * credential. matchesPresentedFrequencies then also accepts tickets flagged as legacy against
     * that key.
     */
    private boolean legacyInitialValidatorPair;
    /**
     * ensureSelected keeps selectedId() resolvable, so makeTicketDie can look up settings without
     * a null selection.
     */
    private InvoiceTemplates invoiceTemplates = InvoiceTemplates.EMPTY.ensureSelected();
    /**
     * Slot 0 takes die material and slot 1 holds the finished die. isItemValid rejects everything
     * for slot 1, so only makeTicketDie fills it, using setStackInSlot, which skips the validity
     * check.
     */
    private final ItemStackHandler moldInventory = new ItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == 0 && TicketDieBehaviour.isDie(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /**
     * Assigned only in addBehaviours for invoice-machine kinds. Many methods treat a non-null
     * value as the test for running the invoice machine paths.
     */
    private TicketWorkbenchDepot workbenchDepot;
    /**
     * Incremented on every template change and every board write on an invoice machine.
     * makeTicketDie requires the caller's revision to match, so a request made against an older
     * screen is refused.
     */
    private long invoiceRevision;
    /**
     * Set to the first player who writes a board into an invoice machine. While it is set, canRead
     * and canWrite refuse every other player. It returns to null once both slots are empty.
     */
    private UUID moldOwner;
    /**
     * These invoice visual fields are filled only on the client, by applyCredentialVisual.
     */
    private TicketFace invoicePaperFace = TicketFace.BLANK;
    private String invoicePaperOwner = "";
    private List<PaperVisual> invoiceOutput = List.of();
    private String firstBoardTitle = "";
    private String secondBoardTitle = "";
    /**
     * True when slot 0 holds a reference copy rather than an item taken from a player. Ghost
     * boards are never handed back by writeFrequencySlot or removeCredentialForBlockDrop.
     */
    private boolean credentialGhost;
    /**
     * Client-side only. The pillar's credential frequency arrives normalized, and the server sends
     * it only to recipients who pass canRead.
     */
    private String credentialDisplayFrequency = "";
    private final DeviceInventory validatorInventory = new DeviceInventory(
            VALIDATOR_SLOTS,
            stack -> stack.getItem() instanceof TicketItem);
    /**
     * Valid tickets that overflowed when read() resized the validator inventory. onLoad drops them
     * at the block centre on the server and then clears this list.
     */
    private final List<ItemStack> validatorMigrationOverflow = new ArrayList<>();
    /**
     * Absolute game time at which the timed pulse ends, with 0 meaning no pulse. isPulsing
     * compares it with the current game time.
     */
    private long pulseUntil;
    /**
     * Absolute game time at which the FEEDBACK block state returns to idle, or to success while
     * the reader is latched, with 0 meaning no deadline.
     */
    private long feedbackUntil;
    /**
     * In activation mode each activate() toggles readerLatchedActive instead of starting a timed
     * pulse.
     */
    private boolean readerActivationMode;
    private boolean readerLatchedActive;
    /**
     * Set while a departing card reader releases its lock, so guardsAccess reports false and the
     * release is not repeated. It is cleared on load and whenever the key changes.
     */
    private boolean guardedAccessDeparting;
    /**
     * Set by the receiver actor on a rising link signal and consumed on the next serverTick, which
     * calls activate() outside the network callback.
     */
    private boolean pendingRemoteTrigger;
    private boolean readerRemoteLongSignal;
    /**
     * Random for a new block entity and persisted for card readers, so the remote endpoint keeps
     * the same identity across reloads.
     */
    private UUID readerRemoteChannel = UUID.randomUUID();
    private int readerPulseSeconds = 3;
    private boolean readerMisclickPrevention;
    private ChannelEndpoint remoteEndpoint;
    private LongSignalStatus remoteLongSignalStatus = LongSignalStatus.inactive();
    private int lastRemoteStrength;
    /**
     * rebuildKeys assigns both keys the same couple, so the receiver and the transmitter share one
     * link frequency pair.
     */
    private Couple<RedstoneLinkNetworkHandler.Frequency> receiverKey = emptyKey();
    private Couple<RedstoneLinkNetworkHandler.Frequency> transmitterKey = emptyKey();
    /**
     * Compiled form of receiverKey, tested against keys compiled from presented tickets.
     */
    private AFNKey compiledReceiver = AFNKey.compile(receiverKey);
    /**
     * Equal to compiledReceiver unless the legacy validator pair is active.
     */
    private AFNKey legacyReceiver = compiledReceiver;
    /**
     * The receiver actor listens for link signals, while the transmitter emits strength 15 during
     * a pulse.
     */
    private final DeviceActor receiverActor = new DeviceActor(true);
    private final DeviceActor transmitterActor = new DeviceActor(false);
    /**
     * These flags record network membership, so removal happens only for registered actors and
     * startTransmitter never adds the transmitter twice.
     */
    private boolean receiverRegistered;
    private boolean transmitterRegistered;
    /**
     * The last link strength received. Together with lastRemoteStrength it restricts triggering to
     * rising edges and keeps one signal arriving on both paths from activating twice.
     */
    private int lastReceivedStrength;

    public TicketingDeviceBlockEntity(BlockPos pos, BlockState state) {
        super(AFNBlockEntities.TICKETING_DEVICE.get(), pos, state);
    }

    /**
     * The device kind is read from the current block state, so only invoice-machine blocks get a
     * depot behaviour.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        if (getBlockState().getBlock() instanceof TicketingDeviceBlock block && block.kind().isInvoiceMachine()) {
            workbenchDepot = new TicketWorkbenchDepot(this);
            behaviours.add(workbenchDepot);
        }
    }

    public TicketWorkbenchDepot workbenchDepot() {
        return workbenchDepot;
    }

    /**
     * Does nothing unless this is an invoice machine, so the validator inventory is left untouched
     * here.
     */
    @Override
    public void clearContent() {
        if (workbenchDepot != null) {
            workbenchDepot.clearContent();
            for (int slot = 0; slot < moldInventory.getSlots(); slot++) moldInventory.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    /**
     * Falls back to INVOICE_MACHINE when the block state is not a TicketingDeviceBlock.
     */
    public DeviceKind kind() {
        return getBlockState().getBlock() instanceof TicketingDeviceBlock block ? block.kind() : DeviceKind.INVOICE_MACHINE;
    }

    public ItemStack authBoard() {
        return credentialStack().copy();
    }

    /**
     * Returns the first slot holding an auth board, checking slot 0 first, or EMPTY if neither
     * does. For example, a plain frequency board in slot 0 and an auth board in slot 1 gives slot
     * 1. Callers receive the live stack.
     */
    private ItemStack credentialStack() {
        if (AFNItems.isAuthBoard(authBoard)) return authBoard;
        return AFNItems.isAuthBoard(secondBoard) ? secondBoard : ItemStack.EMPTY;
    }

    /**
     * Returns copies, so callers cannot change the stored boards. Any slot other than 0 or 1 gives
     * EMPTY.
     */
    public ItemStack frequencyBoard(int slot) {
        return switch (slot) {
            case 0 -> authBoard.copy();
            case 1 -> secondBoard.copy();
            default -> ItemStack.EMPTY;
        };
    }
    public ChannelFrequencyPair frequencyPair() {
        return ChannelFrequencyPair.of(authBoard, secondBoard);
    }
    public String frequencyBoardTitle(int slot) { return slot == 0 ? firstBoardTitle : secondBoardTitle; }

    public InvoiceTemplates invoiceTemplates() { return invoiceTemplates; }
    public long invoiceRevision() { return invoiceRevision; }

    /**
     * Ignored when this is not an invoice machine or the templates are equal. Bumping the revision
     * invalidates die requests made against the old templates.
     */
    public void setInvoiceTemplates(InvoiceTemplates templates) {
        if (workbenchDepot != null && !invoiceTemplates.equals(templates)) {
            invoiceTemplates = templates;
            ++invoiceRevision;
            setChanged();
        }
    }

    /**
     * Every condition must hold: the same level, build permission, write access, a matching
     * revision, a ready credential, an empty output slot and valid die material in slot 0.
     */
    public boolean canMakeTicketDie(ServerPlayer player, long revision) {
        return workbenchDepot != null && level == player.level()
                && player.mayBuild() && canWrite(player.getUUID())
                && revision == invoiceRevision && credentialReady()
                && moldInventory.getStackInSlot(1).isEmpty()
                && moldInventory.isItemValid(0, moldInventory.getStackInSlot(0));
    }

    /**
     * Signs a new ticket with the selected template's settings, falling back to
     * InvoiceSettings.DEFAULT, and the current board pair. It then copies only its TICKET_DATA
     * onto a one-item copy of the material.
     */
    public boolean makeTicketDie(ServerPlayer player, long revision) {
        if (!canMakeTicketDie(player, revision)) return false;
        var material = moldInventory.getStackInSlot(0);
        var settings = invoiceTemplates.settings(invoiceTemplates.selectedId()).orElse(InvoiceSettings.DEFAULT);
        var result = TicketService.overwrite(player.serverLevel(), new ItemStack(AFNItems.TICKET.get()),
                authBoard(), frequencyPair(), settings).signedTicket();
        // Returning here leaves the material untouched, because nothing has been consumed before
        // signing succeeds.
        if (result.isEmpty()) return false;
        var die = material.copyWithCount(1);
        die.set(AFNDataComponents.TICKET_DATA, result.get().get(AFNDataComponents.TICKET_DATA));
        // One material is consumed only after the die exists, and the output slot was checked to
        // be empty, so setStackInSlot overwrites nothing.
        moldInventory.extractItem(0, 1, false);
        moldInventory.setStackInSlot(1, die);
        return true;
    }

    /**
     * True while the depot still holds items or output visuals exist.
     */
    public boolean hasLegacyWorkbenchItems() {
        return workbenchDepot != null && (workbenchDepot.getPresentStackSize() > 0 || !invoiceOutput.isEmpty());
    }

    public TicketFace invoicePaperFace() { return invoicePaperFace; }
    public String invoicePaperOwner() { return invoicePaperOwner; }
    public List<PaperVisual> invoiceOutput() { return invoiceOutput; }
    @Override
    public String afn$credentialDisplayFrequency() { return credentialDisplayFrequency; }
    @Override
    public boolean afn$credentialDisplayInspectable() { return !credentialDisplayFrequency.isEmpty(); }
    public boolean readerActivationMode() { return readerActivationMode; }

    /**
     * Derived on every call rather than stored. Any card reader with a ready credential accepts
     * remote activation.
     */
    public boolean readerRemoteActivation() {
        return kind() == DeviceKind.AUTH_CARD_READER && credentialReady();
    }

    public boolean readerRemoteLongSignal() { return readerRemoteLongSignal; }
    public int readerPulseSeconds() { return readerPulseSeconds; }
    public boolean readerMisclickPrevention() { return readerMisclickPrevention; }

    /**
     * Only card readers keep this flag. Setting the value it already has skips setChanged.
     */
    public void setReaderMisclickPrevention(boolean enabled) {
        if (kind() != DeviceKind.AUTH_CARD_READER || readerMisclickPrevention == enabled) return;
        readerMisclickPrevention = enabled;
        setChanged();
    }

    public static boolean validReaderPulseSeconds(int seconds) {
        return seconds >= MIN_READER_PULSE_SECONDS && seconds <= MAX_READER_PULSE_SECONDS;
    }

    /**
     * Switching modes clears the pulse, the latch and the feedback, so no output carries over
     * between timed and latched behaviour. Neighbours are notified only if the output was on.
     */
    public void setReaderActivationMode(boolean activationMode) {
        if (kind() != DeviceKind.AUTH_CARD_READER || readerActivationMode == activationMode) return;

        readerActivationMode = activationMode;
        boolean wasActive = isPulsing();
        pulseUntil = 0L;
        readerLatchedActive = false;
        feedbackUntil = 0L;
        setFeedbackState(DeviceFeedback.IDLE);
        if (wasActive) notifyPulseChanged();
        setChanged();
    }

    public void setReaderRemoteActivation(boolean enabled) {
        // Remote activation is always on for ready card readers; see readerRemoteActivation().
    }

    /**
     * Returns the current status unchanged for a reader that is not ready, on a client, or when no
     * open endpoint could be obtained.
     */
    public LongSignalStatus setReaderRemoteLongSignal(ServerPlayer player, boolean enabled) {
        if (kind() != DeviceKind.AUTH_CARD_READER || !credentialReady() || !(level instanceof ServerLevel serverLevel)) {
            return remoteLongSignalStatus;
        }
        ensureRemoteEndpoint(serverLevel);
        if (remoteEndpoint == null || remoteEndpoint.closed()) {
            return remoteLongSignalStatus;
        }
        remoteLongSignalStatus = enabled
                ? remoteEndpoint.requestLongSignal(player)
                : remoteEndpoint.disableLongSignal();
        // The persisted flag mirrors whether the endpoint actually registered, so a refused
        // request leaves it false.
        readerRemoteLongSignal = remoteLongSignalStatus.registered();
        setChanged();
        return remoteLongSignalStatus;
    }

    /**
     * Requests a Blueprint-admitted long signal on the reader's remote endpoint.
     */
    public void enableBlueprintLongSignal(BlueprintRuntime.Admission admission) {
        // Only managed endpoints accept a Blueprint admission. Other endpoint types leave the
        // status as it was.
        if (kind() != DeviceKind.AUTH_CARD_READER || !credentialReady()
                || !(level instanceof ServerLevel serverLevel)) return;
        ensureRemoteEndpoint(serverLevel);
        if (!(remoteEndpoint instanceof ManagedChannelEndpoint managed)) return;
        remoteLongSignalStatus = managed.requestBlueprintLongSignal(admission);
        readerRemoteLongSignal = remoteLongSignalStatus.registered();
        setChanged();
    }

    /**
     * Out-of-range values are ignored. For example, 0 or 11 leaves the current setting in place.
     */
    public void setReaderPulseSeconds(int seconds) {
        if (kind() != DeviceKind.AUTH_CARD_READER || !validReaderPulseSeconds(seconds)
                || readerPulseSeconds == seconds) {
            return;
        }
        readerPulseSeconds = seconds;
        setChanged();
    }

    /**
     * Throws for kinds without an item inventory. requestOpen reaches the menu only when
     * hasContainer() is true.
     */
    public IItemHandlerModifiable inventoryForMenu() {
        return switch (kind()) {
            case TICKET_VALIDATOR -> validatorInventory;
            case INVOICE_MACHINE -> moldInventory;
            default -> throw new IllegalStateException("Device has no item inventory: " + kind());
        };
    }

    /**
     * Automation sees only the validator's ticket storage. Other kinds return null.
     */
    public IItemHandler inventoryForAutomation() {
        return kind() == DeviceKind.TICKET_VALIDATOR ? validatorInventory : null;
    }

    public BoardData authData() {
        return BoardData.from(credentialStack());
    }

    @Override
    public BoardData afn$credentialSecurityData() {
        return authData();
    }

    public boolean hasCredential() {
        return !credentialStack().isEmpty();
    }

    /**
     * Needs an owned credential with a non-empty frequency, and every slot that holds a board must
     * pass slotReady. For example, an owned auth board with paths in slot 0 and an empty slot 1 is
     * ready.
     */
    public boolean credentialReady() {
        BoardData data = authData();
        return data.owner().isPresent()
                && !data.frequency().isEmpty()
                && slotReady(authBoard) && slotReady(secondBoard);
    }

    /**
     * Non-board items, including an empty stack, count as ready. A board needs active paths, and
     * an auth board also needs an owner.
     */
    private static boolean slotReady(ItemStack stack) {
        if (!AFNItems.isBoard(stack)) return true;
        BoardData data = BoardData.from(stack);
        return !data.settings().activePaths().isEmpty()
                && (!AFNItems.isAuthBoard(stack) || data.owner().isPresent());
    }

    /**
     * False while the reader is departing or removed, or once its credential is no longer ready.
     */
    public boolean guardsAccess() {
        return !guardedAccessDeparting && !isRemoved() && credentialReady();
    }

    /**
     * The invoice machine's owner lock is checked first. After that the player must pass
     * canAccessBoard on both slots.
     */
    public boolean canRead(UUID player) {
        if (kind().isInvoiceMachine() && moldOwner != null && !moldOwner.equals(player)) return false;
        return canAccessBoard(authBoard, player, false)
                && canAccessBoard(secondBoard, player, false);
    }

    public boolean canWrite(UUID player) {
        if (kind().isInvoiceMachine() && moldOwner != null && !moldOwner.equals(player)) return false;
        return canAccessBoard(authBoard, player, true)
                && canAccessBoard(secondBoard, player, true);
    }

    /**
     * Plain boards, non-boards and unowned auth boards allow everyone. Kinds with ownerOnlyAccess
     * admit only the owner, even for reading. Other kinds defer to the board's own read or write
     * rules.
     */
    private boolean canAccessBoard(ItemStack board, UUID player, boolean write) {
        if (!AFNItems.isAuthBoard(board)) return true;
        BoardData data = BoardData.from(board);
        if (data.owner().isEmpty()) return true;
        if (kind().ownerOnlyAccess()) {
            return data.owner().filter(player::equals).isPresent();
        }
        return write ? data.canWrite(player) : data.canRead(player);
    }

    /**
     * && binds tighter than ||, so the card-reader condition is a single term. The final term
     * means that shift-use, invoice machines and pillars recognize any held item.
     */
    public boolean recognizesInteraction(ItemStack held, boolean shift) {
        return AFNItems.isAuthBoard(held)
                || held.getItem() instanceof TicketItem
                || kind() == DeviceKind.AUTH_CARD_READER
                && TicketService.canPresentToReader(held)
                || (shift || kind().isInvoiceMachine() || kind() == DeviceKind.IDENTITY_PILLAR);
    }

    public void useExternalFrequencySlot(ServerPlayer player, int slot, ItemStack held, boolean shift) {
        if (!kind().hasExternalFrequencyPair() || player.isSpectator()) return;
        // Shift clears the slot. A held board installs itself. A pillar also accepts any non-empty
        // item into a slot without a board. Otherwise an installed board opens for viewing, and is
        // editable only for players who may build and write.
        ItemStack current = frequencyBoard(slot);
        if (shift) {
            applyFrequencyReference(player, slot, ItemStack.EMPTY);
        } else if (AFNItems.isBoard(held)
                || kind() == DeviceKind.IDENTITY_PILLAR && !held.isEmpty() && !AFNItems.isBoard(current)) {
            applyFrequencyReference(player, slot, held);
        } else if (AFNItems.isBoard(current)) {
            if (!canRead(player.getUUID())) {
                player.displayClientMessage(Component.translatable("message.create_afn.terminal_locked"), true);
                return;
            }
            // The boolean passed to BoardTarget.block is true for slot 0 and false for slot 1.
            BoardTarget target = BoardTarget.block(worldPosition, slot == 0);
            PacketDistributor.sendToPlayer(player, new PropulsionBoardViewPayload(
                    target, current, player.mayBuild() && canWrite(player.getUUID())));
        }
    }

    public boolean setInvoiceFrequencyBoard(ServerPlayer player, int slot, ItemStack reference) {
        return kind().isInvoiceMachine() && applyFrequencyReference(player, slot, reference);
    }

    /**
     * Shared path for installing or clearing a slot. It checks the slot range and the player's
     * permission, then the lock on the current board, then the reference itself before writing.
     */
    private boolean applyFrequencyReference(ServerPlayer player, int slot, ItemStack reference) {
        if (slot < 0 || slot > 1 || !player.mayBuild() || player.isSpectator()
                || !canWrite(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return false;
        }
        ItemStack current = slot == 0 ? authBoard : secondBoard;
        // An identical stack counts as success without rewriting, so clicking again with the same
        // board changes nothing.
        if (ItemStack.isSameItemSameComponents(current, reference)) return true;
        // An installation-locked board can't be swapped out or cleared through this path.
        if (BoardData.isInstallationLocked(current)) {
            player.displayClientMessage(Component.translatable(
                    "message.create_afn.device.auth_board_fixed"), true);
            return false;
        }
        // A non-empty reference must be a board, unless this is a pillar, and the player must be
        // able to write to it.
        if (!reference.isEmpty()
                && (kind() != DeviceKind.IDENTITY_PILLAR && !AFNItems.isBoard(reference)
                || !canAccessBoard(reference, player.getUUID(), true))) {
            player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return false;
        }
        writeFrequencySlot(player, slot, reference, false);
        return true;
    }
    public IRedstoneLinkable externalFrequencyLink() {
        return kind() == DeviceKind.IDENTITY_PILLAR ? transmitterActor : receiverActor;
    }

    /**
     * Edits the installed board in place from the board screen. Clearing goes through
     * applyFrequencyReference, and otherwise the replacement must be the same item type.
     */
    public boolean editFrequencyBoard(ServerPlayer player, int slot, ItemStack updated) {
        if (slot < 0 || slot > 1 || !player.mayBuild() || player.isSpectator()
                || !canWrite(player.getUUID())) {
            return false;
        }
        if (updated.isEmpty()) return applyFrequencyReference(player, slot, updated);
        ItemStack current = slot == 0 ? authBoard : secondBoard;
        if (!AFNItems.isBoard(current) || !ItemStack.isSameItem(current, updated)) return false;
        BoardData data = BoardData.from(current);
        BoardData replacement = BoardData.from(updated);
        // While the board is locked, the only edit accepted is one whose result equals the current
        // data with the lock removed.
        if (data.installationLocked() && !data.withInstallationLocked(false).equals(replacement)) {
            return false;
        }
        // An owner, once set, can't be changed or removed by an edit.
        if (data.owner().isPresent() && !data.owner().equals(replacement.owner())
                || !canAccessBoard(updated, player.getUUID(), true)) return false;
        writeFrequencySlot(player, slot, updated, true);
        return true;
    }

    /**
     * The order matters. Removal from the link network reads getNetworkKey, which returns
     * receiverKey, so the actors must be removed before the board changes. They are re-added after
     * rebuildKeys under the new key.
     */
    private void writeFrequencySlot(ServerPlayer player, int slot, ItemStack stack, boolean inPlace) {
        ItemStack current = slot == 0 ? authBoard : secondBoard;
        // sameFrequencySlot ignores everything except settings, owner and ACL, so an edit such as
        // a title change keeps the wireless links and any pulse running.
        boolean changedKey = !sameFrequencySlot(current, stack);
        boolean wasPulsing = false;

        // The key is changing on an external-pair kind, so output, latch, feedback, links and the
        // long-signal flag are all reset.
        if (kind().hasExternalFrequencyPair() && changedKey) {
            wasPulsing = deactivateAndReleaseGuardedAccess();
            readerLatchedActive = false;
            feedbackUntil = 0L;
            stopWireless();
            readerRemoteLongSignal = false;
            legacyInitialValidatorPair = false;
        }

        ItemStack previousPhysical = ItemStack.EMPTY;
        // Only slot 0 tracks the ghost flag. An in-place edit keeps the flag and returns nothing
        // to the player.
        if (slot == 0) {
            if (!inPlace) {
                // A previous physical board goes back to the player. Once the player installs a
                // board, slot 0 holds a copy marked as a ghost.
                if (!credentialGhost) previousPhysical = current.copy();
                credentialGhost = !stack.isEmpty();
            }
            authBoard = stack.copyWithCount(1);
        } else {
            secondBoard = stack.copyWithCount(1);
        }
        rebuildKeys();
        // On an invoice machine the first writer becomes the owner and keeps ownership until both
        // slots are empty. Every write also invalidates outstanding die requests.
        if (kind().isInvoiceMachine()) {
            moldOwner = authBoard.isEmpty() && secondBoard.isEmpty()
                    ? null : moldOwner == null ? player.getUUID() : moldOwner;
            ++invoiceRevision;
        }

        // Restarts wireless under the rebuilt key and notifies neighbours if the old pulse was cut
        // off. A ready card reader also has its lock refreshed.
        if (kind().hasExternalFrequencyPair() && changedKey) {
            guardedAccessDeparting = false;
            setFeedbackState(DeviceFeedback.IDLE);
            startWireless();
            if (wasPulsing) notifyPulseChanged();
            if (kind() == DeviceKind.AUTH_CARD_READER && credentialReady() && level != null) {
                CardReaderLockService.refreshReader(level, worldPosition, getBlockState());
            }
        }

        setChanged();
        syncCredentialVisual();
        // A board that doesn't fit in the inventory is dropped at the player.
        if (!previousPhysical.isEmpty() && !player.getInventory().add(previousPhysical)) {
            player.drop(previousPhysical, false);
        }
    }

    /**
     * Both stacks must be the same item. Non-boards compare by their link frequency. Boards
     * compare settings, owner and ACL, the parts that affect the key and access.
     */
    private static boolean sameFrequencySlot(ItemStack first, ItemStack second) {
        if (!ItemStack.isSameItem(first, second)) return false;
        if (!AFNItems.isBoard(first)) {
            return RedstoneLinkNetworkHandler.Frequency.of(first).equals(RedstoneLinkNetworkHandler.Frequency.of(second));
        }
        BoardData a = BoardData.from(first);
        BoardData b = BoardData.from(second);
        return a.settings().equals(b.settings()) && a.owner().equals(b.owner()) && a.acl().equals(b.acl());
    }

    /**
     * Shift-use skips validation and falls through to the empty-hand handling.
     */
    public void handleItemInteraction(ServerPlayer player, ItemStack held, boolean shift) {
        if (player.isSpectator()) return;
        if (!shift && kind() == DeviceKind.TICKET_VALIDATOR && held.getItem() instanceof TicketItem) {
            DevicePackets.validateTicket(player, this, held);
            return;
        }
        if (kind() == DeviceKind.AUTH_CARD_READER && !shift && TicketService.canPresentToReader(held)) {
            DevicePackets.validateTicket(player, this, held);
            return;
        }
        handleEmptyHandInteraction(player, shift);
    }

    /**
     * Pillars handle their own clicks. Non-shift use on an external-pair device goes to ticket
     * handling, and everything else opens the menu or sends a snapshot.
     */
    public void handleEmptyHandInteraction(ServerPlayer player, boolean shift) {
        if (player.isSpectator()) return;
        if (kind() == DeviceKind.IDENTITY_PILLAR) usePillar(player, -1, shift);
        else if (!shift && kind().hasExternalFrequencyPair()) handleTicketingUse(player, -1);
        else requestOpen(player);
    }

    /**
     * A slot of -1 means the block body. A slot is forwarded only on shift or when it holds a
     * board, and otherwise a non-shift click triggers the pillar.
     */
    public void usePillar(ServerPlayer player, int slot, boolean shift) {
        if (player.isSpectator() || kind() != DeviceKind.IDENTITY_PILLAR) return;
        if (slot >= 0 && (shift || AFNItems.isBoard(frequencyBoard(slot)))) {
            useExternalFrequencySlot(player, slot, ItemStack.EMPTY, shift);
        } else if (!shift) {
            triggerAsPlayer(player);
        }
    }

    /**
     * With an empty main hand an automatic ticket is tried first, and success ends the handling.
     */
    public void handleTicketingUse(ServerPlayer player, int slot) {
        if (player.isSpectator()) return;
        if (player.getMainHandItem().isEmpty()
                && DevicePackets.validateAutomaticTicket(player, this)) return;
        // With misclick prevention on, clicking a slot never opens the board. The player sees
        // failure feedback and a prompt to use a ticket.
        if (!readerMisclickPrevention && slot >= 0 && !frequencyBoard(slot).isEmpty()
                && canRead(player.getUUID())) {
            useExternalFrequencySlot(player, slot, ItemStack.EMPTY, false);
        } else {
            if (readerMisclickPrevention) showFailure();
            player.displayClientMessage(Component.translatable("message.create_afn.device.use_ticket"), true);
        }
    }

    /**
     * Activation requires a ready credential and read access. Each failure shows FAILURE feedback,
     * and the uninitialized case also sends a message.
     */
    private void triggerAsPlayer(ServerPlayer player) {
        if (!credentialReady()) {
            showFailure();
            player.displayClientMessage(Component.translatable("message.create_afn.device.not_initialized"), true);
        } else if (!canRead(player.getUUID())) showFailure();
        else activate();
    }

    /**
     * hasContainer decides between a menu, which may throw for kinds without an inventory, and a
     * plain snapshot.
     */
    private void requestOpen(ServerPlayer player) {
        if (!canRead(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.create_afn.terminal_locked"), true);
        } else if (kind().hasContainer()) {
            DevicePackets.openMenu(player, this);
        } else {
            DevicePackets.sendSnapshot(player, this);
        }
    }

    /**
     * The presented auth board must have an owner and active paths. It is then matched as a
     * single-board pair with legacy matching allowed.
     */
    public boolean matchesPresentedBoard(ItemStack presented) {
        if (!credentialReady() || !AFNItems.isAuthBoard(presented)) return false;
        BoardData presentedData = BoardData.from(presented);
        return !presentedData.owner().isEmpty()
                && !presentedData.settings().activePaths().isEmpty()
                && matchesPresentedFrequencies(ChannelFrequencyPair.single(presented), true);
    }

    /**
     * Builds a key from the presented pair's frequencies and tests it against the current receiver
     * key. The legacy key is tried only when both the caller and this device allow it.
     */
    public boolean matchesPresentedFrequencies(ChannelFrequencyPair frequencies, boolean legacyTicket) {
        if (!credentialReady()) return false;
        AFNKey ticket = AFNKey.compile(Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(frequencies.first()),
                RedstoneLinkNetworkHandler.Frequency.of(frequencies.second())));
        return compiledReceiver.accepts(ticket)
                || legacyTicket && legacyInitialValidatorPair && legacyReceiver.accepts(ticket);
    }

    public boolean storeValidatedTicket(ItemStack source) {
        return storeValidatedTicket(source, () -> true);
    }
    /**
     * Simulates insertion slot by slot and calls debit only once a slot can take the ticket. A
     * full inventory therefore never debits, and a failed debit stores nothing.
     */
    public boolean storeValidatedTicket(ItemStack source, BooleanSupplier debit) {
        if (kind() != DeviceKind.TICKET_VALIDATOR || !(source.getItem() instanceof TicketItem)) return false;
        ItemStack one = source.copyWithCount(1);
        for (int slot = 0; slot < validatorInventory.getSlots(); ++slot) {
            if (validatorInventory.insertItem(slot, one, true).isEmpty()) {
                if (!debit.getAsBoolean()) return false;
                validatorInventory.insertItem(slot, one, false);
                setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a server level, a kind that emits redstone and a ready credential.
     */
    public void activate() {
        if (!(level instanceof ServerLevel serverLevel) || !kind().emitsRedstonePulse() || !credentialReady()) {
            return;
        }
        boolean wasPulsing = isPulsing();
        // In activation mode each call toggles the latch and clears the timed state, and the
        // feedback shows SUCCESS while latched.
        if (kind() == DeviceKind.AUTH_CARD_READER && readerActivationMode) {
            readerLatchedActive = !readerLatchedActive;
            pulseUntil = 0L;
            feedbackUntil = 0L;
            setFeedbackState(readerLatchedActive ? DeviceFeedback.SUCCESS : DeviceFeedback.IDLE);
        } else {
            // Math.max keeps a re-activation from shortening a running pulse. For example, a
            // 3-second reader activated at time 1000 ends at 1060, and activating again at 1030
            // moves the end to 1090.
            int duration = kind() == DeviceKind.AUTH_CARD_READER ? readerPulseSeconds * 20 : PULSE_TICKS;
            pulseUntil = Math.max(pulseUntil, serverLevel.getGameTime() + duration);
            showFeedback(DeviceFeedback.SUCCESS);
        }
        boolean nowPulsing = isPulsing();
        // Neighbours are notified only when the output actually turns on or off.
        if (wasPulsing != nowPulsing) notifyPulseChanged();
    }

    public void showFailure() {
        showFeedback(DeviceFeedback.FAILURE);
    }

    /**
     * IDLE is never timed, because setFeedbackState resets to idle directly. SUCCESS on a card
     * reader lasts as long as its pulse.
     */
    private void showFeedback(DeviceFeedback feedback) {
        if (!(level instanceof ServerLevel serverLevel) || !kind().emitsRedstonePulse()
                || feedback == DeviceFeedback.IDLE) return;
        int duration = feedback == DeviceFeedback.SUCCESS && kind() == DeviceKind.AUTH_CARD_READER
                ? readerPulseSeconds * 20 : FEEDBACK_TICKS;
        feedbackUntil = serverLevel.getGameTime() + duration;
        setFeedbackState(feedback);
    }

    /**
     * Runs on the server only and writes the block state only when the value differs.
     */
    private void setFeedbackState(DeviceFeedback feedback) {
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        if (state.hasProperty(TicketingDeviceBlock.FEEDBACK)
                && state.getValue(TicketingDeviceBlock.FEEDBACK) != feedback) {
            // Flag 2 is Block.UPDATE_CLIENTS. Clients get the new state without a neighbour
            // update, since redstone output is signalled separately through notifyPulseChanged.
            level.setBlock(worldPosition, state.setValue(TicketingDeviceBlock.FEEDBACK, feedback), 2);
        }
    }

    /**
     * Also requires a ready credential, so removing or invalidating the boards turns the output
     * off even before the deadline passes.
     */
    public boolean isPulsing() {
        return level instanceof ServerLevel serverLevel
                && credentialReady()
                && (readerLatchedActive || pulseUntil > serverLevel.getGameTime());
    }

    /**
     * Invoice machines only run the depot tick and skip all redstone handling.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, TicketingDeviceBlockEntity device) {
        if (device.workbenchDepot != null) {
            device.tick();
            return;
        }
        if (level.isClientSide) return;
        // Remote triggers are handled before pulse expiry, so a trigger arriving on the tick a
        // pulse ends extends it rather than letting it lapse.
        boolean remoteRisingEdge = device.pollRemoteEndpoint();
        if (device.pendingRemoteTrigger || remoteRisingEdge) {
            device.pendingRemoteTrigger = false;
            device.activate();
        }
        // Expires the timed pulse and resets the deadline to 0, so the check stops matching.
        if (device.pulseUntil != 0L && level.getGameTime() >= device.pulseUntil) {
            device.pulseUntil = 0L;
            device.notifyPulseChanged();
        }
        // read() zeroes feedbackUntil, so a non-idle feedback state loaded with the world would
        // otherwise never reset. A latched reader keeps SUCCESS.
        boolean staleLoadedFeedback = device.feedbackUntil == 0L && !device.readerLatchedActive
                && state.hasProperty(TicketingDeviceBlock.FEEDBACK)
                && state.getValue(TicketingDeviceBlock.FEEDBACK) != DeviceFeedback.IDLE;
        if (staleLoadedFeedback
                || device.feedbackUntil != 0L && level.getGameTime() >= device.feedbackUntil) {
            device.feedbackUntil = 0L;
            device.setFeedbackState(device.readerLatchedActive ? DeviceFeedback.SUCCESS : DeviceFeedback.IDLE);
        }
    }
    /**
     * Updates this block's neighbours and the neighbours of each adjacent block, so components
     * powered through a solid block also see the change. It then refreshes the link network for
     * the transmitter.
     */
    private void notifyPulseChanged() {
        if (level == null || level.isClientSide) return;
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(worldPosition.relative(direction), getBlockState().getBlock());
        }
        if (transmitterRegistered) Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, transmitterActor);
        setChanged();
    }

    /**
     * The legacy key pairs an empty first frequency with the credential's frequency. Otherwise it
     * reuses compiledReceiver.
     */
    private void rebuildKeys() {
        receiverKey = Couple.create(
                RedstoneLinkNetworkHandler.Frequency.of(authBoard),
                RedstoneLinkNetworkHandler.Frequency.of(secondBoard));
        transmitterKey = receiverKey;
        compiledReceiver = AFNKey.compile(receiverKey);
        legacyReceiver = legacyInitialValidatorPair
                ? AFNKey.compile(Couple.create(RedstoneLinkNetworkHandler.Frequency.EMPTY,
                        RedstoneLinkNetworkHandler.Frequency.of(credentialStack())))
                : compiledReceiver;
    }

    private ChannelFrequencyPair remoteChannelFrequencies() {
        return frequencyPair();
    }
    private static Couple<RedstoneLinkNetworkHandler.Frequency> emptyKey() {
        return Couple.create(RedstoneLinkNetworkHandler.Frequency.EMPTY, RedstoneLinkNetworkHandler.Frequency.EMPTY);
    }

    /**
     * Wireless kinds and card readers with a ready credential join the link network as receivers.
     * Card readers also get their remote endpoint.
     */
    private void startWireless() {
        if (level == null || level.isClientSide) return;
        if ((kind().hasWirelessReceiver() || kind() == DeviceKind.AUTH_CARD_READER)
                && credentialReady()) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiverActor);
            receiverRegistered = true;
        }
        if (kind() == DeviceKind.AUTH_CARD_READER && level instanceof ServerLevel serverLevel) {
            ensureRemoteEndpoint(serverLevel);
        }
        startTransmitter();
    }

    /**
     * Idempotent because of the registration flag. Only kinds with a configurable transmitter and
     * a ready credential are added.
     */
    private void startTransmitter() {
        if (level == null || level.isClientSide || transmitterRegistered) return;
        if (kind().hasConfigurableTransmitter() && credentialReady()) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, transmitterActor);
            transmitterRegistered = true;
        }
    }

    /**
     * Zeroing both strengths makes the next incoming signal count as a fresh rising edge.
     */
    private void stopWireless() {
        if (level != null && !level.isClientSide && receiverRegistered) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiverActor);
        }
        receiverRegistered = false;
        stopTransmitter();
        closeRemoteEndpoint();
        pendingRemoteTrigger = false;
        lastReceivedStrength = 0;
        lastRemoteStrength = 0;
    }

    private void stopTransmitter() {
        if (level != null && !level.isClientSide && transmitterRegistered) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, transmitterActor);
        }
        transmitterRegistered = false;
    }

    /**
     * Closes the endpoint when the device is not a ready card reader. A new endpoint is attached
     * and its long signal restored. An existing one is moved, its frequencies updated, and it is
     * reattached after a detach such as a chunk unload.
     */
    private void ensureRemoteEndpoint(ServerLevel serverLevel) {
        if (kind() != DeviceKind.AUTH_CARD_READER || !credentialReady()) {
            closeRemoteEndpoint();
            return;
        }
        var frequencies = remoteChannelFrequencies();
        if (remoteEndpoint == null || remoteEndpoint.closed()) {
            remoteEndpoint = AFNChannelApi.createEndpoint(serverLevel, worldPosition, frequencies,
                    ChannelMode.RECEIVE, new ChannelIdentity(readerRemoteChannel, readerRemoteChannel));
            remoteEndpoint.attach();
            // If the persisted long signal can't be restored, the flag is cleared and saved, so it
            // is not retried on every load.
            if (readerRemoteLongSignal) {
                remoteLongSignalStatus = remoteEndpoint.restoreLongSignal();
                if (!remoteLongSignalStatus.registered()) {
                    readerRemoteLongSignal = false;
                    setChanged();
                }
            }
        } else {
            remoteEndpoint.moveTo(serverLevel, worldPosition);
            if (!remoteEndpoint.frequencies().equals(frequencies)) remoteEndpoint.setFrequencies(frequencies);
            if (!remoteEndpoint.attachmentRequested()) remoteEndpoint.attach();
            remoteLongSignalStatus = remoteEndpoint.longSignalStatus();
        }
    }
    /**
     * Reports a rising edge only when the remote strength goes from zero to positive while the
     * link receiver is also at zero.
     */
    private boolean pollRemoteEndpoint() {
        if (kind() != DeviceKind.AUTH_CARD_READER || remoteEndpoint == null || remoteEndpoint.closed()) return false;
        int strength = remoteEndpoint.reception().strength();
        boolean rising = lastRemoteStrength == 0 && strength > 0 && lastReceivedStrength == 0;
        lastRemoteStrength = strength;
        return rising;
    }

    /**
     * Detaches without closing, so ensureRemoteEndpoint can reattach the same endpoint later.
     */
    private void detachRemoteEndpoint() {
        if (remoteEndpoint != null && !remoteEndpoint.closed()) remoteEndpoint.detach();
        lastRemoteStrength = 0;
    }

    /**
     * The reference is kept if close() did not finish, and a later call can close it again. The
     * status and strength are reset either way.
     */
    private void closeRemoteEndpoint() {
        if (remoteEndpoint != null) {
            remoteEndpoint.close();
            if (remoteEndpoint.closed()) remoteEndpoint = null;
        }
        remoteLongSignalStatus = LongSignalStatus.inactive();
        lastRemoteStrength = 0;
    }

    /**
     * On the server it drops the sanitize overflow, then rebuilds keys and registers wireless. A
     * ready card reader restores its latched feedback and refreshes its lock.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        guardedAccessDeparting = false;
        if (level != null && !level.isClientSide && !validatorMigrationOverflow.isEmpty()) {
            for (ItemStack overflow : validatorMigrationOverflow) {
                Containers.dropItemStack(level, worldPosition.getX() + .5, worldPosition.getY() + .5,
                        worldPosition.getZ() + .5, overflow);
            }
            validatorMigrationOverflow.clear();
            setChanged();
        }
        rebuildKeys();
        startWireless();
        if (kind() == DeviceKind.AUTH_CARD_READER && credentialReady()
                && level != null && !level.isClientSide) {
            if (readerLatchedActive) setFeedbackState(DeviceFeedback.SUCCESS);
            CardReaderLockService.refreshReader(level, worldPosition, getBlockState());
        }
    }

    /**
     * Unlike remove(), this detaches the remote endpoint rather than closing it. The
     * guarded-access release still runs, since the reader leaves the loaded world.
     */
    @Override
    public void onChunkUnloaded() {
        deactivateAndReleaseGuardedAccess();
        if (level != null && !level.isClientSide) {
            if (receiverRegistered) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiverActor);
            stopTransmitter();
        }
        receiverRegistered = false;
        detachRemoteEndpoint();
        pendingRemoteTrigger = false;
        lastReceivedStrength = 0;
        super.onChunkUnloaded();
    }

    /**
     * Releases access before stopWireless, while the credential is still in place for the release
     * check.
     */
    @Override
    public void remove() {
        deactivateAndReleaseGuardedAccess();
        stopWireless();
        super.remove();
    }

    private boolean deactivateAndReleaseGuardedAccess() {
        return deactivateAndReleaseGuardedAccess(getBlockState());
    }

    /**
     * Clears the pulse and returns whether output was on. The lock is released once per departure,
     * only for a card reader holding a credential. It uses the given state because the block may
     * already have been replaced.
     */
    private boolean deactivateAndReleaseGuardedAccess(BlockState departingState) {
        boolean wasPulsing = isPulsing();
        boolean departingCardReader = departingState != null
                && departingState.getBlock() instanceof TicketingDeviceBlock block
                && block.kind() == DeviceKind.AUTH_CARD_READER;
        boolean releaseGuard = departingCardReader && !guardedAccessDeparting && hasCredential()
                && level != null && !level.isClientSide;
        if (releaseGuard) guardedAccessDeparting = true;
        pulseUntil = 0L;
        if (releaseGuard) CardReaderLockService.releaseReader(level, worldPosition, departingState);
        return wasPulsing;
    }

    public ItemStack removeCredentialForBlockDrop(BlockState departingState) {
        deactivateAndReleaseGuardedAccess(departingState);
        stopWireless();
        readerLatchedActive = false;
        feedbackUntil = 0L;
        pendingRemoteTrigger = false;
        // A ghost board yields EMPTY, so only a physical board is dropped with the block.
        ItemStack result = credentialGhost ? ItemStack.EMPTY : authBoard.copy();
        authBoard = ItemStack.EMPTY;
        secondBoard = ItemStack.EMPTY;
        credentialGhost = false;
        readerRemoteLongSignal = false;
        credentialDisplayFrequency = "";
        rebuildKeys();
        setChanged();
        return result;
    }

    /**
     * Empties both inventories into copies and returns them as an unmodifiable list.
     */
    public List<ItemStack> removeStoredItemsForBlockDrop() {
        var result = new ArrayList<ItemStack>();
        drain(validatorInventory, result);
        drain(moldInventory, result);
        setChanged();
        return List.copyOf(result);
    }

    private static void drain(ItemStackHandler inventory, List<ItemStack> output) {
        for (int slot = 0; slot < inventory.getSlots(); ++slot) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                output.add(stack.copy());
                inventory.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Client packets carry only the redacted update tag, never the raw boards or inventories. Most
     * flags are written only when true, and read() treats a missing tag as false.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (clientPacket) {
            tag.merge(getUpdateTag(registries));
            return;
        }
        super.write(tag, registries, false);
        if (!authBoard.isEmpty()) tag.put(FIRST_BOARD_TAG, authBoard.saveOptional(registries));
        if (!secondBoard.isEmpty()) tag.put(SECOND_BOARD_TAG, secondBoard.saveOptional(registries));
        if (!credentialGhost && !authBoard.isEmpty()) tag.putBoolean(LEGACY_FIRST_ITEM_TAG, true);
        if (legacyInitialValidatorPair) tag.putBoolean(LEGACY_TICKET_MATCH_TAG, true);
        if (kind() == DeviceKind.TICKET_VALIDATOR) {
            tag.put(VALIDATOR_INVENTORY_TAG, validatorInventory.serializeNBT(registries));
        }
        if (workbenchDepot != null) {
            tag.put(INVOICE_TEMPLATES_TAG, invoiceTemplates.toTag());
            tag.put("AfnMoldInventory", moldInventory.serializeNBT(registries));
            tag.putLong(INVOICE_REVISION_TAG, invoiceRevision);
            if (moldOwner != null) tag.putUUID("AfnMoldOwner", moldOwner);
        }
        // The latch is saved only in activation mode, and read() restores it only then.
        if (readerActivationMode) {
            tag.putBoolean(READER_ACTIVATION_MODE_TAG, true);
            if (readerLatchedActive) tag.putBoolean(READER_LATCHED_ACTIVE_TAG, true);
        }
        if (readerRemoteLongSignal) tag.putBoolean(READER_REMOTE_LONG_SIGNAL_TAG, true);
        if (kind() == DeviceKind.AUTH_CARD_READER) {
            tag.putUUID(READER_REMOTE_CHANNEL_TAG, readerRemoteChannel);
            tag.putInt(READER_PULSE_SECONDS_TAG, readerPulseSeconds);
            if (readerMisclickPrevention) tag.putBoolean(READER_MISCLICK_PREVENTION_TAG, true);
        }
    }

    /**
     * Client packets only refresh the visuals. A full read rebuilds the boards, then the invoice
     * and reader settings, then resets all runtime state.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (clientPacket) {
            applyCredentialVisual(tag, registries);
            return;
        }
        super.read(tag, registries, false);
        // A missing tag reads as an empty compound. sanitize then fixes the size and removes
        // non-ticket items.
        validatorInventory.deserializeNBT(registries, tag.getCompound(VALIDATOR_INVENTORY_TAG));
        validatorMigrationOverflow.clear();
        validatorMigrationOverflow.addAll(validatorInventory.sanitize(VALIDATOR_SLOTS));
        legacyInitialValidatorPair = false;
        // Fallback layout. An auth board under AuthBoard becomes slot 0, and a SenderFrequency
        // string becomes a plain frequency board in slot 1.
        if (!tag.contains(FIRST_BOARD_TAG) && !tag.contains(SECOND_BOARD_TAG)) {
            ItemStack legacy = ItemStack.parseOptional(registries, tag.getCompound(AUTH_BOARD_TAG));
            authBoard = AFNItems.isAuthBoard(legacy) ? legacy.copyWithCount(1) : ItemStack.EMPTY;
            credentialGhost = tag.getBoolean(CREDENTIAL_GHOST_TAG);
            secondBoard = ItemStack.EMPTY;
            if (kind().hasExternalFrequencyPair()
                    && !tag.getString(SENDER_FREQUENCY_TAG).isEmpty()) {
                // An invalid sender string still produces a board, with empty settings, and it
                // does not enable legacy matching.
                var sender = BoardSettings.validate(tag.getString(SENDER_FREQUENCY_TAG), false, List.of());
                secondBoard = BoardData.empty()
                        .withSettings(sender.valid() ? sender.settings() : BoardSettings.EMPTY)
                        .applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
                legacyInitialValidatorPair = kind() == DeviceKind.TICKET_VALIDATOR
                        && hasCredential() && sender.valid();
            }
        } else {
            // readBoard returns null for an unreadable or wrong-type entry, which becomes a blank
            // frequency board. An unreadable first slot is also marked as a ghost.
            ItemStack first = readBoard(registries, tag, FIRST_BOARD_TAG);
            ItemStack second = readBoard(registries, tag, SECOND_BOARD_TAG);
            authBoard = first == null ? new ItemStack(AFNItems.FREQUENCY_BOARD.get()) : first;
            secondBoard = second == null ? new ItemStack(AFNItems.FREQUENCY_BOARD.get()) : second;
            credentialGhost = first == null || !tag.getBoolean(LEGACY_FIRST_ITEM_TAG);
            // Legacy matching is restored only on validators whose slots still hold an auth board
            // followed by a plain board.
            legacyInitialValidatorPair = kind() == DeviceKind.TICKET_VALIDATOR
                    && tag.getBoolean(LEGACY_TICKET_MATCH_TAG)
                    && AFNItems.isAuthBoard(authBoard)
                    && AFNItems.isBoard(secondBoard)
                    && !AFNItems.isAuthBoard(secondBoard);
        }
        if (workbenchDepot != null) {
            invoiceTemplates = InvoiceTemplates.migrate(tag).ensureSelected();
            // Ownership is taken from the saved UUID, or else from the credential's owner, and is
            // cleared when both slots are empty.
            moldOwner = authBoard.isEmpty() && secondBoard.isEmpty() ? null
                    : tag.hasUUID("AfnMoldOwner") ? tag.getUUID("AfnMoldOwner")
                    : authData().owner().orElse(null);
            if (tag.contains("AfnMoldInventory", Tag.TAG_COMPOUND)) {
                moldInventory.deserializeNBT(registries, tag.getCompound("AfnMoldInventory"));
            } else {
                // setSize clears the handler, so an invoice machine without saved mold data starts
                // with two empty slots.
                moldInventory.setSize(2);
            }
            invoiceRevision = Math.max(0L, tag.getLong(INVOICE_REVISION_TAG));
            // The old invoice inventory is migrated only when no depot tags are present, so a
            // depot that already holds items is not refilled.
            if (tag.contains(INVOICE_INVENTORY_TAG, Tag.TAG_COMPOUND)
                    && !tag.contains("HeldItem") && !tag.contains("OutputBuffer")) {
                workbenchDepot.migrateInventory(tag.getCompound(INVOICE_INVENTORY_TAG), registries);
            }
        }
        readerActivationMode = tag.getBoolean(READER_ACTIVATION_MODE_TAG)
                && kind() == DeviceKind.AUTH_CARD_READER;
        // A latch or long signal is restored only if the credential is ready after loading.
        readerLatchedActive = readerActivationMode && credentialReady()
                && tag.getBoolean(READER_LATCHED_ACTIVE_TAG);
        readerRemoteLongSignal = kind() == DeviceKind.AUTH_CARD_READER && credentialReady()
                && tag.getBoolean(READER_REMOTE_LONG_SIGNAL_TAG);
        readerRemoteChannel = tag.hasUUID(READER_REMOTE_CHANNEL_TAG)
                ? tag.getUUID(READER_REMOTE_CHANNEL_TAG) : UUID.randomUUID();
        // A missing or out-of-range value falls back to 3 seconds. For example, a saved 15 loads
        // as 3.
        int persistedPulseSeconds = tag.contains(READER_PULSE_SECONDS_TAG, Tag.TAG_INT)
                ? tag.getInt(READER_PULSE_SECONDS_TAG) : 3;
        readerPulseSeconds = validReaderPulseSeconds(persistedPulseSeconds)
                ? persistedPulseSeconds : 3;
        readerMisclickPrevention = kind() == DeviceKind.AUTH_CARD_READER
                && tag.getBoolean(READER_MISCLICK_PREVENTION_TAG);
        // The endpoint, timers and strengths are rebuilt at runtime, and onLoad creates a new
        // endpoint through startWireless.
        remoteLongSignalStatus = LongSignalStatus.inactive();
        remoteEndpoint = null;
        lastRemoteStrength = 0;
        pulseUntil = 0L;
        feedbackUntil = 0L;
        rebuildKeys();
    }

    /**
     * Three outcomes: EMPTY when the key is absent or the compound is empty, null when the entry
     * is malformed or not an acceptable board, otherwise a one-item copy. Pillars accept any
     * non-empty item.
     */
    private ItemStack readBoard(HolderLookup.Provider registries, CompoundTag block, String key) {
        if (!block.contains(key)) return ItemStack.EMPTY;
        if (!block.contains(key, Tag.TAG_COMPOUND)) return null;
        CompoundTag tag = block.getCompound(key);
        if (tag.isEmpty()) return ItemStack.EMPTY;
        ItemStack candidate = ItemStack.parseOptional(registries, tag);
        return candidate.isEmpty() || kind() != DeviceKind.IDENTITY_PILLAR && !AFNItems.isBoard(candidate)
                ? null
                : candidate.copyWithCount(1);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (kind().hasExternalFrequencyPair()) {
            // The visual is built per recipient, so titles and the pillar frequency depend on that
            // player's read access.
            ServerPlayer recipient = TerminalClientSyncSecurity.currentRecipient();
            if (!authBoard.isEmpty()) tag.put(FIRST_BOARD_VISUAL_TAG, boardVisual(authBoard, recipient, registries));
            if (!secondBoard.isEmpty()) tag.put(SECOND_BOARD_VISUAL_TAG, boardVisual(secondBoard, recipient, registries));
            if (kind() == DeviceKind.IDENTITY_PILLAR && recipient != null
                    && canRead(recipient.getUUID()) && hasCredential()) {
                tag.putString(AUTH_BOARD_VISUAL_FREQUENCY_TAG, authData().frequency());
            }
            return tag;
        }
        if (workbenchDepot != null) {
            // Held paper is rendered as a ticket item of the same count. Its face and owner name
            // come from paperVisual.
            TransportedItemStack held = workbenchDepot.heldPaper();
            if (held != null && !held.stack.isEmpty()) {
                ItemStack paper = held.stack;
                CompoundTag visual = paperVisual(paper);
                TransportedItemStack display = held.copy();
                display.stack = new ItemStack(AFNItems.TICKET.get(), paper.getCount());
                visual.put("Transport", display.serializeNBT(registries));
                tag.put(INVOICE_PAPER_VISUAL_TAG, visual);
            }
            ListTag output = new ListTag();
            DepotItemHandler items = workbenchDepot.itemHandler;
            // Depot slot 0 is skipped, and output slots are renumbered from 0.
            // applyCredentialVisual checks them against the depot size minus one.
            for (int slot = 1; slot < items.getSlots(); ++slot) {
                ItemStack stack = items.getStackInSlot(slot);
                if (stack.isEmpty()) continue;
                CompoundTag visual = paperVisual(stack);
                visual.putInt("Slot", slot - 1);
                output.add(visual);
            }
            if (!output.isEmpty()) tag.put(INVOICE_OUTPUT_VISUAL_TAG, output);
            return tag;
        }
        return tag;
    }

    /**
     * The owner name is included only for watermarked faces.
     */
    private static CompoundTag paperVisual(ItemStack paper) {
        CompoundTag visual = new CompoundTag();
        visual.putInt("Count", paper.getCount());
        TicketData.fromStack(paper).ifPresent(ticket -> {
            visual.put("Face", ticket.face().toTag());
            if (ticket.face().watermark()) visual.putString("OwnerName", ticket.ownerName());
        });
        return visual;
    }

    /**
     * Client-side inverse of getUpdateTag. The boards become placeholders, or samples for
     * non-boards, rebuilt by visualBoard.
     */
    private void applyCredentialVisual(CompoundTag tag, HolderLookup.Provider registries) {
        if (kind().hasExternalFrequencyPair()) {
            CompoundTag first = tag.getCompound(FIRST_BOARD_VISUAL_TAG);
            CompoundTag second = tag.getCompound(SECOND_BOARD_VISUAL_TAG);
            authBoard = visualBoard(first, registries);
            secondBoard = visualBoard(second, registries);
            // A missing frequency tag arrives as an empty string, which leaves the pillar's
            // credential not inspectable.
            credentialDisplayFrequency = FrequencyExpression.normalize(tag.getString(AUTH_BOARD_VISUAL_FREQUENCY_TAG));
            firstBoardTitle = first.getString("Title");
            secondBoardTitle = second.getString("Title");
            return;
        }
        if (workbenchDepot != null) {
            CompoundTag visual = tag.getCompound(INVOICE_PAPER_VISUAL_TAG);
            // Without transport data the depot's held item is removed, so paper taken on the
            // server disappears on the client.
            if (visual.contains("Transport", Tag.TAG_COMPOUND)) {
                workbenchDepot.setHeldItem(TransportedItemStack.read(
                        visual.getCompound("Transport"), registries));
            } else {
                workbenchDepot.removeHeldItem();
            }
            invoicePaperFace = visualFace(visual);
            invoicePaperOwner = visual.getString("OwnerName");
            var output = new ArrayList<PaperVisual>();
            for (var element : tag.getList(INVOICE_OUTPUT_VISUAL_TAG, Tag.TAG_COMPOUND)) {
                CompoundTag paper = (CompoundTag)element;
                int slot = paper.getInt("Slot");
                // Out-of-range slots are dropped, and counts are clamped to 0 through 64 before
                // being stored.
                if (slot >= 0 && slot < workbenchDepot.itemHandler.getSlots() - 1) {
                    output.add(new PaperVisual(slot, Math.clamp(paper.getInt("Count"), 0, 64),
                            visualFace(paper), paper.getString("OwnerName")));
                }
            }
            invoiceOutput = List.copyOf(output);
        }
    }

    /**
     * Client-side picture of one output slot, with slot indexes starting at 0.
     */
    public record PaperVisual(int slot, int count, TicketFace face, String owner) {}

    /**
     * A missing face falls back to BLANK.
     */
    private static TicketFace visualFace(CompoundTag paper) {
        return paper.contains("Face", CompoundTag.TAG_COMPOUND)
                ? TicketFace.fromTag(paper.getCompound("Face")) : TicketFace.BLANK;
    }

    /**
     * A non-board, as on a pillar, is sent as a sample carrying only dye colour, custom model data
     * and damage. A board is sent only as a presence flag, an auth flag and a title.
     */
    private CompoundTag boardVisual(ItemStack stack, ServerPlayer recipient, HolderLookup.Provider registries) {
        CompoundTag visual = new CompoundTag();
        if (!AFNItems.isBoard(stack)) {
            ItemStack sample = new ItemStack(stack.getItem());
            sample.copyFrom(stack,
                    DataComponents.DYED_COLOR,
                    DataComponents.CUSTOM_MODEL_DATA,
                    DataComponents.DAMAGE);
            visual.put("Sample", sample.saveOptional(registries));
            return visual;
        }
        BoardData data = BoardData.from(stack);
        boolean authenticated = AFNItems.isAuthBoard(stack);
        visual.putBoolean("Present", true);
        visual.putBoolean("Authenticated", authenticated);
        // Recipients who can't read an auth board see only its custom title, never the effective
        // title.
        visual.putString("Title", authenticated && (recipient == null
                || !canRead(recipient.getUUID())) ? data.customTitle() : data.effectiveTitle());
        return visual;
    }

    /**
     * A missing or non-present visual gives EMPTY. Otherwise a blank auth or plain board stands in
     * for the real one.
     */
    private static ItemStack visualBoard(CompoundTag visual, HolderLookup.Provider registries) {
        if (visual.contains("Sample", CompoundTag.TAG_COMPOUND)) {
            return ItemStack.parseOptional(registries, visual.getCompound("Sample"));
        }
        if (!visual.getBoolean("Present")) return ItemStack.EMPTY;
        return new ItemStack(visual.getBoolean("Authenticated")
                ? AFNItems.AUTH_FREQUENCY_BOARD.get() : AFNItems.FREQUENCY_BOARD.get());
    }

    /**
     * Sends the block to clients, which triggers a fresh update tag for each of them.
     */
    private void syncCredentialVisual() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Item handler that accepts only items passing its predicate and marks the block entity
     * changed on every edit.
     */
    public final class DeviceInventory extends ItemStackHandler {
        private final Predicate<ItemStack> accepts;

        private DeviceInventory(int slots, Predicate<ItemStack> accepts) {
            super(slots);
            this.accepts = accepts;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return accepts.test(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        /**
         * When the size already matches, invalid items are removed in place and nothing overflows.
         * Otherwise valid items are collected, the handler is resized, and they are reinserted
         * from slot 0.
         */
        private List<ItemStack> sanitize(int expectedSlots) {
            if (getSlots() == expectedSlots) {
                for (int slot = 0; slot < getSlots(); ++slot) {
                    if (!getStackInSlot(slot).isEmpty() && !accepts.test(getStackInSlot(slot))) {
                        setStackInSlot(slot, ItemStack.EMPTY);
                    }
                }
                return List.of();
            }
            var valid = new ArrayList<ItemStack>();
            for (int slot = 0; slot < getSlots(); ++slot) {
                ItemStack stack = getStackInSlot(slot);
                if (!stack.isEmpty() && accepts.test(stack)) valid.add(stack.copy());
            }
            // setSize empties every slot, which is why the valid items were copied out first.
            setSize(expectedSlots);
            var overflow = new ArrayList<ItemStack>();
            for (ItemStack stack : valid) {
                ItemStack remainder = stack;
                for (int slot = 0; slot < getSlots() && !remainder.isEmpty(); ++slot) {
                    remainder = insertItem(slot, remainder, false);
                }
                // Whatever insertItem cannot place is returned. For example, 30 non-stacking
                // tickets in a larger saved inventory leave 3 to drop.
                if (!remainder.isEmpty()) overflow.add(remainder);
            }
            return overflow;
        }
    }

    /**
     * One class serves both link roles, chosen by listening. The receiver instance handles
     * incoming strength, and the transmitter instance reports the pulse.
     */
    private final class DeviceActor implements IRedstoneLinkable {
        private final boolean listening;

        private DeviceActor(boolean listening) {
            this.listening = listening;
        }
        @Override
        public int getTransmittedStrength() {
            // Only the transmitter emits, at full strength 15 while pulsing and 0 otherwise.
            return !listening && TicketingDeviceBlockEntity.this.isPulsing() ? 15 : 0;
        }
        @Override
        public void setReceivedStrength(int strength) {
            // Transmitter instances ignore received strength.
            if (!listening) return;
            // Clamps the incoming strength to 0 through 15, so for example 20 is stored as 15.
            int normalized = Math.max(0, Math.min(15, strength));
            // Both actors share one key, so while this device transmits, the receiver would hear
            // its own pulse. The strength is recorded but never treated as a trigger.
            if (TicketingDeviceBlockEntity.this.transmitterActor.getTransmittedStrength() > 0) {
                TicketingDeviceBlockEntity.this.pendingRemoteTrigger = false;
                TicketingDeviceBlockEntity.this.lastReceivedStrength = normalized;
                return;
            }
            // Marks a trigger only on a rise from zero while the remote endpoint is also silent,
            // which keeps one signal from counting twice.
            if (TicketingDeviceBlockEntity.this.lastReceivedStrength == 0 && normalized > 0
                    && TicketingDeviceBlockEntity.this.lastRemoteStrength == 0) {
                TicketingDeviceBlockEntity.this.pendingRemoteTrigger = true;
            }
            TicketingDeviceBlockEntity.this.lastReceivedStrength = normalized;
        }
        @Override
        public boolean isListening() { return listening; }
        /**
         * The link network keeps this actor only while the block entity is not removed, its chunk
         * is loaded, and it is still the block entity at this position. The shift by 4 converts
         * block coordinates to chunk coordinates.
         */
        @Override
        public boolean isAlive() {
            return !TicketingDeviceBlockEntity.this.isRemoved()
                    && TicketingDeviceBlockEntity.this.level != null
                    && TicketingDeviceBlockEntity.this.level.hasChunk(
                            TicketingDeviceBlockEntity.this.worldPosition.getX() >> 4,
                            TicketingDeviceBlockEntity.this.worldPosition.getZ() >> 4)
                    && TicketingDeviceBlockEntity.this.level.getBlockEntity(
                            TicketingDeviceBlockEntity.this.worldPosition)
                            == TicketingDeviceBlockEntity.this;
        }
        /**
         * Reads the live key fields, which is why writeFrequencySlot unregisters the actors before
         * the keys change.
         */
        @Override
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
            return listening
                    ? TicketingDeviceBlockEntity.this.receiverKey
                    : TicketingDeviceBlockEntity.this.transmitterKey;
        }
        /**
         * The link network uses the block position as this actor's location.
         */
        @Override
        public BlockPos getLocation() {
            return TicketingDeviceBlockEntity.this.worldPosition;
        }
    }
}
