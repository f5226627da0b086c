/*
 * Builds the container for a hidden terminal: 36 player inventory slots followed by two
 * single-item board slots, called frequency slots, backed by a ghost inventory. The server opens
 * it from a Context and sends that Context with writeOpenData. The client rebuilds it with
 * readOpenData through createOnClient, so both methods must keep the same field order. Player
 * edits to the frequency slots go through clicked, quickMoveStack and afnSetBoard, which check
 * canModify and store one-item copies. Carried or inventory stacks are never moved. On the client,
 * setClientScroll can move slots to follow the screen's scroll position.
 */
package com.daltedex.menu;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.data.BoardData;
import com.daltedex.hidden.HiddenTerminalService;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.AFNWirelessValueCodec;
import com.daltedex.network.MenuBoardHost;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class HiddenTerminalMenu extends GhostItemMenu<HiddenTerminalMenu.Context> implements MenuBoardHost {
    public static final int WIDTH = 224, HEIGHT = 240;
    /**
     * FIRST_FREQUENCY_X is also the left edge of the player inventory grid. VALUE_LIMIT caps every
     * text field when it is written, read and stored in Context.
     */
    public static final int FIRST_FREQUENCY_X = 25, SECOND_FREQUENCY_X = 49, FREQUENCY_Y = 30, VALUE_LIMIT = 1024;
    // Bound of the legacy name field, which is still written empty and skipped on read.
    private static final int LEGACY_NAME_LIMIT = 64;
    /**
     * The player slots are added first, so menu indices 0-35 are the player inventory and 36-37
     * are the frequency slots. frequencyIndex and setClientScroll rely on this order.
     */
    public static final int PLAYER_SLOTS = 36;
    private static final int PLAYER_SLOT_TOP = 132, FREQUENCY_SLOTS = 2;
    /**
     * Holds the last offset passed to setClientScroll; it is only set on the client.
     */
    private int clientInventoryOffset;

    /**
     * The NbtAccounter quota of 1 << 14 (16384 bytes) limits how large a preview tag can be when
     * decoded.
     */
    private static final StreamCodec<ByteBuf, CompoundTag> PREVIEW_CODEC =
            ByteBufCodecs.compoundTagCodec(() -> net.minecraft.nbt.NbtAccounter.create(1 << 14));

    /**
     * Client-side constructor; GhostItemMenu hands extraData to createOnClient.
     */
    public HiddenTerminalMenu(int id, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        super(AFNMenus.HIDDEN_TERMINAL.get(), id, inventory, extraData);
    }
    private HiddenTerminalMenu(int id, Inventory inventory, Context data) {
        super(AFNMenus.HIDDEN_TERMINAL.get(), id, inventory, data);
    }

    /**
     * The player argument is not used. Each open builds a new menu from the same Context.
     */
    public static SimpleMenuProvider create(ServerPlayer player, Context data) {
        return new SimpleMenuProvider((id, inventory, ignored) -> create(id, inventory, data),
                Component.translatable("gui.create_afn.hidden_terminal.title"));
    }

    public static HiddenTerminalMenu create(int id, Inventory inventory, Context data) {
        return new HiddenTerminalMenu(id, inventory, data);
    }

    /**
     * The face is sent as its ordinal in one byte. The preview is sent as a presence flag followed
     * by its tag.
     */
    public static void writeOpenData(RegistryFriendlyByteBuf buffer, Context data) {
        buffer.writeBlockPos(data.pos());
        buffer.writeByte(data.face().ordinal());
        buffer.writeUUID(data.sessionId());
        buffer.writeLong(data.revision());
        // This empty placeholder keeps the later fields at the positions readOpenData expects.
        buffer.writeUtf("", LEGACY_NAME_LIMIT);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, data.first());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, data.second());
        buffer.writeBoolean(data.longSignal());
        buffer.writeUtf(data.value(), VALUE_LIMIT);
        buffer.writeUtf(data.outputSyntax(), VALUE_LIMIT);
        buffer.writeBoolean(data.editable());
        buffer.writeBoolean(data.previewValue() != null);
        if (data.previewValue() != null) PREVIEW_CODEC.encode(buffer,
                com.daltedex.network.AFNWirelessValueCodec.toTag(data.previewValue()));
        buffer.writeByte(data.activationStrength());
        buffer.writeUtf(data.outputSignalStrength(), VALUE_LIMIT);
        buffer.writeBoolean(data.automaticOutput());
    }

    @Override protected Context createOnClient(RegistryFriendlyByteBuf extraData) { return readOpenData(extraData); }

    /**
     * Fields after editable are read only while bytes remain, so a shorter buffer yields defaults:
     * no preview, activation 0, an empty output signal and automaticOutput true. The Context
     * constructor then rejects an activation byte outside 0-15, for example 200.
     */
    public static Context readOpenData(RegistryFriendlyByteBuf buffer) {
        var pos = buffer.readBlockPos();
        int faceIndex = buffer.readUnsignedByte();
        // readUnsignedByte can return up to 255, but there are only six directions, so a value
        // like 6 fails here instead of at the array index.
        if (faceIndex >= Direction.values().length) throw new IllegalArgumentException("Invalid hidden-terminal face");
        var session = buffer.readUUID();
        long revision = buffer.readLong();
        // Bound the legacy field before constructing a String, independent of StreamCodec registration limits.
        buffer.readUtf(LEGACY_NAME_LIMIT);
        var first = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
        var second = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
        boolean longSignal = buffer.readBoolean();
        String value = buffer.readUtf(VALUE_LIMIT);
        String syntax = buffer.readUtf(VALUE_LIMIT);
        boolean editable = buffer.readBoolean();
        // Because of short-circuiting, readBoolean runs only when a byte remains. A tag that
        // fromTag cannot convert becomes a null preview.
        AFNWirelessValue preview = buffer.isReadable() && buffer.readBoolean()
                ? com.daltedex.network.AFNWirelessValueCodec.fromTag(PREVIEW_CODEC.decode(buffer)).orElse(null) : null;
        int activation = buffer.isReadable() ? buffer.readUnsignedByte() : 0;
        String outputSignal = buffer.isReadable() ? buffer.readUtf(VALUE_LIMIT) : "";
        // The default of true when the buffer is exhausted matches the default used by the shorter
        // Context constructors.
        boolean automaticOutput = !buffer.isReadable() || buffer.readBoolean();
        return new Context(pos, Direction.values()[faceIndex], session, revision, first, second, longSignal, value, syntax,
                editable, preview, activation, outputSignal, automaticOutput);
    }

    @Override
    protected ItemStackHandler createGhostInventory() {
        // Accepts only boards, only in slot 0 or 1, and at most one item per slot.
        return new ItemStackHandler(FREQUENCY_SLOTS) {
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return slot >= 0 && slot < FREQUENCY_SLOTS && AFNItems.isBoard(stack); }
            @Override public int getSlotLimit(int slot) { return 1; }
        };
    }

    @Override protected void initAndReadInventory(Context data) {
        super.initAndReadInventory(data);
        // The boards from the Context are stored as one-item copies, so the Context's stacks are
        // not shared with the inventory.
        ghostInventory.setStackInSlot(0, single(data.first()));
        ghostInventory.setStackInSlot(1, single(data.second()));
    }

    /**
     * Adds the 27 main inventory slots (inventory indices 9-35) as menu 0-26 on a 20-pixel grid.
     * For example, row 1, column 2 is inventory index 20 at x 65, y 152. The hotbar follows as
     * menu 27-35, two pixels below the grid.
     */
    @Override protected void addSlots() {
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(playerInventory, 9 + column + row * 9,
                        FIRST_FREQUENCY_X + column * 20, PLAYER_SLOT_TOP + row * 20));
        for (int slot = 0; slot < 9; slot++)
            addSlot(new Slot(playerInventory, slot, FIRST_FREQUENCY_X + slot * 20, PLAYER_SLOT_TOP + 3 * 20 + 2));
        addSlot(new FrequencySlot(this, ghostInventory, 0, FIRST_FREQUENCY_X, FREQUENCY_Y));
        addSlot(new FrequencySlot(this, ghostInventory, 1, SECOND_FREQUENCY_X, FREQUENCY_Y));
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Frequency slots are excluded from drag-splitting, and a null slot is refused.
        return slot != null && frequencyIndex(slot.index) < 0 && super.canDragTo(slot);
    }

    /**
     * saveData does nothing, so boards chosen here are not written back by this method; callers
     * read them through firstFrequency and secondFrequency.
     */
    @Override protected void saveData(Context contentHolder) {}
    @Override protected boolean allowRepeats() { return true; }
    @Override public void clearContents() {}
    public Context context() { return contentHolder; }
    public ItemStack firstFrequency() { return single(ghostInventory.getStackInSlot(0)); }
    public ItemStack secondFrequency() { return single(ghostInventory.getStackInSlot(1)); }

    /**
     * Runs only on the client. The 27 main slots move down by offset, and the hotbar keeps its
     * position. The frequency slots move to y = 30 - scroll, so a scroll of 10 places them at y
     * 20.
     */
    public void setClientScroll(int scroll, int offset, int top, int bottom) {
        if (!playerInventory.player.level().isClientSide) return;
        clientInventoryOffset = offset;
        // Only the 27 main inventory slots follow the scroll offset; the hotbar stays put.
        for (int i = 0; i < 27; ++i) {
            int slot = i;
            var previous = slots.get(slot);
            int row = i / 9;
            int y = PLAYER_SLOT_TOP + row * 20 + offset;
            if (previous.y != y) {
                // Slot coordinates cannot be reassigned, so a new slot replaces the old one.
                // Copying index keeps the menu slot number unchanged.
                var moved = new Slot(playerInventory, previous.getContainerSlot(), previous.x, y);
                moved.index = previous.index; slots.set(slot, moved);
            }
        }
        int frequencyTop = 30 - scroll;
        for (int index = 0; index < FREQUENCY_SLOTS; ++index) {
            // The frequency slots sit right after the player slots, at menu indices 36 and 37.
            int slot = PLAYER_SLOTS + index; var previous = slots.get(slot);
            if (previous.y != frequencyTop) {
                var moved = new FrequencySlot(this, ghostInventory, index, previous.x, frequencyTop);
                moved.index = previous.index; slots.set(slot, moved);
            }
        }
    }
    public int getClientInventoryOffset() { return clientInventoryOffset; }

    /**
     * Maps a menu index to 0 or 1 for the frequency slots and to -1 for anything else. For
     * example, 37 gives 1, and 35 or -999 gives -1.
     */
    private static int frequencyIndex(int slot) {
        int local = slot - PLAYER_SLOTS;
        return local >= 0 && local < FREQUENCY_SLOTS ? local : -1;
    }

    /**
     * Refuses a null player, a non-editable context, spectators and players who cannot build. On
     * the server the terminal session must also still be valid; the client skips that check.
     */
    public boolean canModify(Player player) {
        if (player == null || !context().editable() || player.isSpectator() || !player.mayBuild()) return false;
        // On the server the terminal session must still be valid.
        if (!player.level().isClientSide
                && !com.daltedex.hidden.HiddenTerminalService.menuValid(player, this)) return false;
        // Every auth board already installed must let this player write. The incoming stack is
        // checked separately, in replaceFrequency.
        for (int index = 0; index < FREQUENCY_SLOTS; index++) {
            ItemStack board = ghostInventory.getStackInSlot(index);
            if (AFNItems.isAuthBoard(board) && !BoardData.from(board).canWrite(player.getUUID()))
                return false;
        }
        return true;
    }

    @Override
    public MenuBoardHost.BoardGroup afnBoardGroup(int slot) {
        // Both frequency slots return the same group, and every other slot returns null.
        return frequencyIndex(slot) >= 0 ? new BoardGroup(0, FREQUENCY_SLOTS) : null;
    }
    @Override
    public List<ItemStack> afnBoardGroupStacks(int slot) {
        return frequencyIndex(slot) < 0 ? List.of() : List.of(firstFrequency(), secondFrequency());
    }
    @Override
    public boolean afnCanEditBoard(int slot, Player player) {
        // An empty frequency slot cannot be edited, even by a player who passes canModify.
        return frequencyIndex(slot) >= 0 && getSlot(slot).hasItem() && canModify(player);
    }
    @Override
    public boolean afnSetBoard(int slot, ItemStack updated, Player player) {
        int index = frequencyIndex(slot);
        // Writes the slot directly instead of going through replaceFrequency. The installation
        // lock and the incoming auth-board write check therefore do not apply here.
        if (index < 0 || !AFNItems.isBoard(updated) || !canModify(player)) return false;
        ghostInventory.setStackInSlot(index, single(updated)); broadcastChanges(); return true;
    }

    @Override
    public void clicked(int slot, int dragType, ClickType clickType, Player player) {
        // For non-frequency slots, shift-clicks go to quickMoveStack, and other clicks reach super
        // only for -999 (outside the window) or a valid index. For frequency slots, shift-click
        // clears the slot, and a left or right pickup installs a copy of the carried board or
        // clears the slot when nothing is carried.
        int frequency = frequencyIndex(slot);
        if (frequency < 0) {
            if (clickType == ClickType.QUICK_MOVE) quickMoveStack(player, slot);
            else if (slot == -999 || (slot >= 0 && slot < slots.size())) super.clicked(slot, dragType, clickType, player);
            return;
        }
        if (!canModify(player)) return;
        if (clickType == ClickType.QUICK_MOVE) replaceFrequency(frequency, ItemStack.EMPTY, player);
        else if (clickType == ClickType.PICKUP && (dragType == 0 || dragType == 1)) {
            ItemStack carried = getCarried();
            // The carried stack is never consumed; only a one-item copy is stored. A carried item
            // that is not a board is ignored.
            if (carried.isEmpty() || AFNItems.isBoard(carried)) replaceFrequency(frequency, carried, player);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returns EMPTY in every case, because no stack is actually moved. Without canModify,
        // shift-clicking inside the player inventory does nothing at all.
        if (!canModify(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        int frequency = frequencyIndex(index);
        if (frequency >= 0) {
            replaceFrequency(frequency, ItemStack.EMPTY, player);
            return ItemStack.EMPTY;
        }
        ItemStack stack = getSlot(index).getItem();
        if (!AFNItems.isBoard(stack)) return ItemStack.EMPTY;
        // A board goes to the first empty frequency slot. If slot 0 is filled and slot 1 is empty,
        // the target is 1; if both are filled, nothing happens.
        int target = ghostInventory.getStackInSlot(0).isEmpty() ? 0
                : ghostInventory.getStackInSlot(1).isEmpty() ? 1 : -1;
        if (target >= 0) replaceFrequency(target, stack, player);
        return ItemStack.EMPTY;
    }

    /**
     * The slot is left unchanged if its current board is installation-locked, even when clearing
     * with EMPTY. It is also left unchanged if the new stack is an auth board the player cannot
     * write. broadcastChanges then syncs the result.
     */
    private void replaceFrequency(int index, ItemStack stack, Player player) {
        ItemStack existing = ghostInventory.getStackInSlot(index);
        if (BoardData.isInstallationLocked(existing)) return;
        if (AFNItems.isAuthBoard(stack) && !BoardData.from(stack).canWrite(player.getUUID())) return;
        ghostInventory.setStackInSlot(index, single(stack));
        broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.level().isClientSide
                || com.daltedex.hidden.HiddenTerminalService.menuValid(player, this);
    }
    private static ItemStack single(ItemStack stack) {
        // Null or empty becomes EMPTY, and anything else becomes a one-item copy, so stored boards
        // never share the caller's stack or count.
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /**
     * Truncates to limit chars and returns "" for null. If the cut falls between a surrogate pair,
     * the cut moves back one char. For example, with limit 1024, a high surrogate at index 1023
     * and a low one at 1024 leave 1023 chars.
     */
    private static String boundedText(String value, int limit) {
        if (value == null) return "";
        int length = Math.min(value.length(), limit);
        if (length > 0 && length < value.length()
                && Character.isHighSurrogate(value.charAt(length - 1))
                && Character.isLowSurrogate(value.charAt(length))) length--;
        return value.substring(0, length);
    }

    private static final class FrequencySlot extends SlotItemHandler {
        private final HiddenTerminalMenu menu;
        private FrequencySlot(HiddenTerminalMenu menu, ItemStackHandler handler, int index, int x, int y) {
            super(handler, index, x, y); this.menu = menu;
        }
        /**
         * Vanilla placement is allowed only for boards when the menu's own player passes
         * canModify. Pickup is always refused, though clicks on these slots are already handled in
         * clicked.
         */
        @Override public boolean mayPlace(ItemStack stack) {
            return AFNItems.isBoard(stack) && menu.canModify(menu.playerInventory.player); }
        @Override public boolean mayPickup(Player player) { return false; }
        @Override public int getMaxStackSize() { return 1; }
    }

    /**
     * An immutable snapshot of the terminal, sent to the client when the menu opens.
     */
    public record Context(BlockPos pos, Direction face, UUID sessionId, long revision, ItemStack first,
            ItemStack second, boolean longSignal, String value, String outputSyntax, boolean editable,
            AFNWirelessValue previewValue, int activationStrength, String outputSignalStrength,
            boolean automaticOutput) {
        // Shorter constructors fill in defaults for the omitted trailing fields.
        public Context(BlockPos pos, Direction face, UUID sessionId, long revision, ItemStack first,
                ItemStack second, boolean longSignal, String value, String outputSyntax, boolean editable,
                AFNWirelessValue previewValue, int activationStrength) {
            this(pos, face, sessionId, revision, first, second, longSignal, value, outputSyntax, editable,
                    previewValue, activationStrength, "", true);
        }
        public Context(BlockPos pos, Direction face, UUID sessionId, long revision, ItemStack first,
                ItemStack second, boolean longSignal, String value, String outputSyntax, boolean editable,
                AFNWirelessValue previewValue) {
            this(pos, face, sessionId, revision, first, second, longSignal, value, outputSyntax, editable,
                    previewValue, 0);
        }
        public Context(BlockPos pos, Direction face, UUID sessionId, long revision, ItemStack first,
                ItemStack second, boolean longSignal, String value, String outputSyntax, boolean editable) {
            this(pos, face, sessionId, revision, first, second, longSignal, value, outputSyntax, editable, null);
        }
        public Context {
            // Throws on a null position, face or session, or a negative revision. It then stores
            // an immutable position, one-item board copies and bounded texts, with null text
            // becoming "".
            if (pos == null || face == null || sessionId == null || revision < 0)
                throw new IllegalArgumentException("Invalid hidden-terminal context");
            pos = pos.immutable();
            first = single(first); second = single(second);
            value = boundedText(value, VALUE_LIMIT);
            outputSyntax = boundedText(outputSyntax, VALUE_LIMIT);
            outputSignalStrength = boundedText(outputSignalStrength, VALUE_LIMIT);
            // Activation must lie in 0-15; this keeps the value within the single byte written by
            // writeOpenData.
            if (activationStrength < 0 || activationStrength > 15)
                throw new IllegalArgumentException("Invalid hidden-terminal activation strength");
        }

        /**
         * Each call returns a fresh one-item copy, so callers cannot change the stored boards.
         */
        @Override public ItemStack first() { return single(first); }
        @Override public ItemStack second() { return single(second); }
    }
}
