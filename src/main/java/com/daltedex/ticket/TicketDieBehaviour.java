/*
 * Adds a ticket die slot to a mechanical press, and the press stamps blank tickets with the die's
 * print. Installing, loading or clearing a die goes through setDie, which derives the face, label,
 * watermark, client visual tag, template ticket and optional link frequency pair from the die's
 * ticket data. Each server tick polls a receiver on that frequency and syncs the lamp to clients.
 * Stamping takes two calls: a simulated call reserves the input and its template, and a later real
 * call with that same input at belt-mode pressing produces the tickets. Saves store only the die
 * item, while client packets carry only face, label and lamp.
 */
package com.daltedex.ticket;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.item.TicketItem;
import com.daltedex.mixin.TicketDepotAccessor;
import com.daltedex.network.ManagedAfnReceiver;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/** Gives a mechanical press a ticket die slot that stamps blank tickets via the press's belt-mode pressing. */
public final class TicketDieBehaviour extends BlockEntityBehaviour {
    /**
     * Key under which server saves store the installed die item; client packets use the three keys
     * below instead.
     */
    public static final String STORAGE_TAG = "AfnTicketDie";

    private static final String VISUAL_TAG = "AfnTicketDieFace";
    private static final String LABEL_TAG = "AfnTicketDieLabel";
    private static final String LAMP_TAG = "AfnTicketDieLit";
    private static final BehaviourType<TicketDieBehaviour> TYPE = new BehaviourType<>();

    private final MechanicalPressBlockEntity press;
    /**
     * The die item itself, with count 1, or empty. This is what write saves, destroy drops and
     * uninstall hands back.
     */
    private ItemStack installed = ItemStack.EMPTY;
    /**
     * Template ticket carrying the die's ticket data, copied at the needed count when stamping; it
     * stays empty for a blank die, so a blank die never stamps.
     */
    private ItemStack impression = ItemStack.EMPTY;
    /**
     * Face tag plus an "Owner" watermark entry, sent to clients and compared in read to detect
     * changes; null when there is no die.
     */
    private CompoundTag visualTag;
    /**
     * Null means no die; hasDie depends on this rather than on installed, so ponder scenes can
     * show a face with no item.
     */
    private TicketFace face;
    private String watermark = "";
    private String title = "";
    private String issuer = "";
    /**
     * Input accepted by the last simulated stamp, matched by identity when committing.
     */
    private TransportedItemStack reserved;
    private ItemStack reservedImpression = ItemStack.EMPTY;
    /**
     * Stays null for blank dies, ponder dies and unusable pairs, which makes receivingSignal
     * return false.
     */
    private Couple<RedstoneLinkNetworkHandler.Frequency> frequency;
    private ManagedAfnReceiver receiver;
    private boolean lit;

    public TicketDieBehaviour(MechanicalPressBlockEntity press) {
        super(press);
        this.press = press;
    }

    public static TicketDieBehaviour of(MechanicalPressBlockEntity press) {
        return press.getBehaviour(TYPE);
    }

    public static boolean isDie(ItemStack stack) {
        return stack.is(AFNItems.TICKET_DIE.get());
    }

    public static boolean isBlankTicket(ItemStack stack) {
        return stack.getItem() instanceof TicketItem && !stack.has(AFNDataComponents.TICKET_DATA);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public boolean hasDie() {
        return face != null;
    }

    public boolean isLit() {
        return lit;
    }

    @Nullable
    public TicketFace face() {
        return face;
    }

    public String title() {
        return title;
    }

    public String issuer() {
        return issuer;
    }

    public String watermark() {
        return watermark;
    }

    @Nullable
    public TicketData installedTicket() {
        // Null when there is no die, when the die is blank, or when its data is legacy.
        return TicketData.fromStack(installed).filter(data -> !data.legacy()).orElse(null);
    }

    /** Rewrites the installed die's invoice settings if it still holds the given print. */
    public boolean updatePrint(TicketData current, InvoiceSettings settings) {
        // A caller holding a stale copy of the print fails here, because current must equal the
        // installed data exactly.
        if (!(getWorld() instanceof ServerLevel) || press.isRemoved()
                || !current.equals(installedTicket())) {
            return false;
        }

        TicketData next = new TicketData(current.owner(), current.ownerName(), current.frequency(),
                current.title(), current.first(), current.second(), settings);
        CompoundTag tag = next.toTag();
        // An oversized tag is refused before anything is written, so the die keeps its old
        // settings.
        if (tag.sizeInBytes() > 32768) return false;
        installed.set(AFNDataComponents.TICKET_DATA, tag);
        // The new data goes on a fresh copy, so a template already reserved by a simulated stamp
        // keeps the old print.
        impression = impression.copy();
        impression.set(AFNDataComponents.TICKET_DATA, tag);
        press.setChanged();
        return true;
    }

    public boolean install(ItemStack stack) {
        if (!(getWorld() instanceof ServerLevel level)
                || press.getPressingBehaviour().running || !isDie(stack)) return false;
        Optional<TicketData> claim = TicketData.fromStack(stack).filter(data -> !data.legacy());
        // Dies with legacy or unreadable ticket data are rejected; a die with no ticket data at
        // all installs as blank.
        if (claim.isEmpty() && stack.has(AFNDataComponents.TICKET_DATA)) return false;
        if (!installed.isEmpty()) {
            BlockPos pos = getPos();
            ItemEntity previous = new ItemEntity(level, pos.getX() + 0.5, pos.getY() - 0.1, pos.getZ() + 0.5,
                    installed.copy(), 0.0, 0.0, 0.0);
            previous.setDefaultPickUpDelay();
            // If the old die cannot be spawned, the swap is aborted so that the old die is not
            // lost.
            if (!level.addFreshEntity(previous)) return false;
        }
        // Only one item is kept; the caller shrinks the held stack on success.
        setDie(stack.copyWithCount(1), claim.orElse(null));
        // The lamp is set now rather than on the next tick, so the update below already carries
        // it.
        lit = receivingSignal();
        press.notifyUpdate();
        return true;
    }

    /** Shows a die's face in a ponder scene without installing the item. */
    public void showPonderDie(ItemStack stack) {
        if (!press.isVirtual()) return;
        // The item stays empty, so nothing is saved or dropped, and no frequency or receiver is
        // set up.
        setDie(ItemStack.EMPTY, TicketData.fromStack(stack).filter(data -> !data.legacy()).orElse(null));
    }

    /** Sets the lamp of a virtual die in ponder scenes. */
    public void showPonderSignal(boolean powered) {
        if (press.isVirtual()) lit = powered && hasDie();
    }

    /** Empties the slot without dropping it and returns the removed die. */
    public ItemStack uninstall() {
        // While pressing is running this returns an empty stack and leaves the die in place.
        if (!(getWorld() instanceof ServerLevel) || press.getPressingBehaviour().running) return ItemStack.EMPTY;
        ItemStack result = installed;
        if (!result.isEmpty()) {
            setDie(ItemStack.EMPTY, null);
            press.notifyUpdate();
        }
        return result;
    }

    /**
     * unload runs first, so the old receiver is closed and any reservation and lamp are cleared.
     * The face comes from the data; it is BLANK for a die item without usable data, and null only
     * when there is neither.
     */
    private void setDie(ItemStack stack, @Nullable TicketData data) {
        unload();
        installed = stack;
        frequency = null;
        impression = ItemStack.EMPTY;
        face = data != null ? data.face() : stack.isEmpty() ? null : TicketFace.BLANK;
        title = data == null ? "" : data.title();
        issuer = data == null ? "" : data.ownerName();
        watermark = face != null && face.watermark() ? issuer : "";
        visualTag = face == null ? null : face.toTag();
        if (data != null) {
            impression = new ItemStack(AFNItems.TICKET.get());
            impression.set(AFNDataComponents.TICKET_DATA, data.toTag());
            // The watermark travels in the visual tag so clients receive it; read strips it out
            // again before parsing the face.
            if (!watermark.isEmpty()) visualTag.putString("Owner", watermark);
            // Only a real installed die gets a frequency, so a ponder die never attaches a
            // receiver.
            if (!stack.isEmpty()) {
                ChannelFrequencyPair pair = data.frequencies();
                if (AFNChannelApi.isUsable(pair)) frequency = Couple.create(
                        RedstoneLinkNetworkHandler.Frequency.of(pair.first()),
                        RedstoneLinkNetworkHandler.Frequency.of(pair.second()));
            }
        }
    }

    private boolean receivingSignal() {
        if (frequency == null || !(getWorld() instanceof ServerLevel level) || press.isRemoved()) return false;
        // The receiver is reused while it sits at this level and position; otherwise the old one
        // is closed and a new one is attached.
        if (receiver == null || !receiver.isAt(level, getPos())) {
            if (receiver != null) receiver.close();
            receiver = new ManagedAfnReceiver(level, getPos(), frequency);
            receiver.attach();
        }
        return receiver.receivedStrength() > 0;
    }

    public void tick() {
        if (!(getWorld() instanceof ServerLevel)) return;
        boolean powered = receivingSignal();
        // A packet is sent only when the lamp changes, not on every tick.
        if (lit != powered) {
            lit = powered;
            press.sendData();
        }
    }

    public void unload() {
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
        forgetReservation();
        lit = false;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Client packets carry only what rendering needs, and only when there is a die; saves
        // carry only the item.
        if (clientPacket) {
            if (visualTag != null) {
                tag.put(VISUAL_TAG, visualTag.copy());
                CompoundTag label = new CompoundTag();
                label.putString("Title", title);
                label.putString("Issuer", issuer);
                tag.put(LABEL_TAG, label);
                tag.putBoolean(LAMP_TAG, lit);
            }
        } else if (!installed.isEmpty()) {
            tag.put(STORAGE_TAG, installed.save(registries));
        }
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (!clientPacket) {
            ItemStack stack = ItemStack.parseOptional(registries, tag.getCompound(STORAGE_TAG));
            // A stored stack that is not a die clears the slot.
            if (!isDie(stack)) {
                setDie(ItemStack.EMPTY, null);
                return;
            }
            Optional<TicketData> data = TicketData.fromStack(stack).filter(claim -> !claim.legacy());
            boolean usableDie = data.isPresent() || !stack.has(AFNDataComponents.TICKET_DATA);
            // A die whose stored data is legacy or unreadable is not restored, and the slot loads
            // empty.
            setDie(usableDie ? stack.copyWithCount(1) : ItemStack.EMPTY, data.orElse(null));
            return;
        }
        CompoundTag next = tag.contains(VISUAL_TAG, Tag.TAG_COMPOUND) ? tag.getCompound(VISUAL_TAG) : null;
        CompoundTag label = tag.getCompound(LABEL_TAG);
        String nextTitle = label.getString("Title");
        String nextIssuer = label.getString("Issuer");
        boolean powered = tag.getBoolean(LAMP_TAG);
        // If face and label are unchanged, only the lamp is updated, which skips reparsing and the
        // block update.
        if (Objects.equals(visualTag, next) && title.equals(nextTitle) && issuer.equals(nextIssuer)) {
            lit = hasDie() && powered;
            return;
        }

        boolean wasInstalled = hasDie();
        title = nextTitle;
        issuer = nextIssuer;
        visualTag = next;
        face = null;
        watermark = "";
        if (next != null) {
            CompoundTag ink = next.copy();
            watermark = ink.getString("Owner");
            // "Owner" is stripped because it is not part of the face tag.
            ink.remove("Owner");

            try {
                face = TicketFace.fromTag(ink);
                if (!face.watermark()) watermark = "";
            } catch (IllegalArgumentException malformed) {
                watermark = "";
            }
        }

        lit = hasDie() && powered;
        Level level = getWorld();
        // A die that appears or vanishes changes how the block renders, so the client pushes a
        // block update.
        if (level != null && level.isClientSide && wasInstalled != hasDie()) {
            BlockState state = press.getBlockState();
            level.sendBlockUpdated(getPos(), state, state, 10);
        }
    }

    @Override
    public void destroy() {
        if (getWorld() instanceof ServerLevel level && !installed.isEmpty()) {
            ItemStack dropped = installed;
            setDie(ItemStack.EMPTY, null);
            // The die is cleared before dropping, so it cannot be dropped twice.
            Block.popResource(level, getPos(), dropped);
        }
    }

    public boolean stamp(TransportedItemStack input, @Nullable List<ItemStack> output, boolean simulate) {
        // A simulated call checks the current template, and a real call uses the one that
        // simulation reserved.
        ItemStack ink = simulate ? impression : reservedImpression;
        if (!(getWorld() instanceof ServerLevel level) || press.getSpeed() == 0 || ink.isEmpty()
                || !isBlankTicket(input.stack)) {
            return false;
        }

        PressingBehaviour pressing = press.getPressingBehaviour();
        if (simulate) {
            // A simulated stamp is refused unless the die receives a link signal; a blank or
            // unlinked die is therefore never lit and never stamps.
            if (pressing.running || !receivingSignal()) return false;
        } else if (reserved != input || output == null || !input.locked || !pressing.running
                || pressing.mode != PressingBehaviour.Mode.BELT || pressing.runningTicks != 120) {
            // Only commit the input reserved by the preceding simulation, at the pressing moment in belt mode.
            return false;
        }

        // A whole-stack stamp must fit into a single output stack.
        boolean wholeStack = press.canProcessInBulk() || input.stack.getCount() == 1;
        // For example, 16 blanks pass against a maximum stack size of 64, but 65 would not fit one
        // stamped stack.
        if (wholeStack && input.stack.getCount() > ink.getMaxStackSize()) return false;

        // Refuse when the depot below cannot take the single stamped ticket.
        if (!wholeStack && BlockEntityBehaviour.get(level, getPos().below(2), DepotBehaviour.TYPE)
                instanceof TicketDepotAccessor depot
                && !ItemHandlerHelper.insertItemStacked(depot.dalteDex$outputBuffer(), ink, true)
                .isEmpty()) {
            return false;
        }

        if (simulate) {
            reserved = input;
            reservedImpression = ink;
            return true;
        }

        // The reservation is cleared before output, so every press cycle needs a fresh simulation.
        forgetReservation();
        ItemStack stamped = ink.copyWithCount(wholeStack ? input.stack.getCount() : 1);
        output.add(stamped);
        // The particles show a plain ticket rather than the printed one.
        pressing.particleItems.add(new ItemStack(AFNItems.TICKET.get()));
        press.onItemPressed(stamped);
        return true;
    }

    /** Drops the input reserved by the last simulated stamp. */
    public void forgetReservation() {
        reserved = null;
        reservedImpression = ItemStack.EMPTY;
    }
}
