/*
 * Menu for editing the bindings of a held typewriter. Slots 0-35 show the player inventory and
 * slots 36-37 are two sockets backed by pair, all hidden until clickMenuButton selects a key.
 * Socket clicks place one-item copies instead of moving stacks. save and clear check the per-open
 * token and board write permission before writing the sockets and edit fields back to the held
 * stack through TypewriterKeys.
 */
package com.daltedex.typewriter;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.MenuBoardHost;
import com.daltedex.network.MenuBoardSessions;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TypewriterMenu extends AbstractContainerMenu implements MenuBoardHost {
    public static final int FIRST = 36;
    /**
     * Button action that leaves the selected key; it is checked before key selection.
     */
    public static final int BACK = 400;
    public static final int SOCKET_X = 94, SOCKET_Y = 32;

    /**
     * Holds the selected key's stacks for display and editing; its slots allow no pickup or
     * placement, so only replace, afnSetBoard and the selection and clear paths change them.
     */
    private final SimpleContainer pair = new SimpleContainer(2);
    public final InteractionHand hand;
    /**
     * Random per open and sent to the client; save and clear reject requests that carry a
     * different token.
     */
    public final long token;
    private final ItemStack device;
    private final int deviceSlot;
    /**
     * -1 means no key is selected: all slots report inactive and clicked ignores input.
     */
    private int key = -1;

    public TypewriterMenu(final int id, final Inventory inventory, final RegistryFriendlyByteBuf data) {
        this(id, inventory, data.readEnum(InteractionHand.class), data.readLong());
    }

    private TypewriterMenu(final int id, final Inventory inventory, final InteractionHand hand, final long token) {
        super(AFNMenus.PORTABLE_TYPEWRITER.get(), id);
        this.hand = hand;
        this.token = token;
        // The exact stack held at open; the server's stillValid requires this same instance to
        // still be in hand.
        device = inventory.player.getItemInHand(hand);
        deviceSlot = hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND;
        for (int i = 0; i < 36; i++) addSlot(playerSlot(inventory, i, 112));
        for (int i = 0; i < 2; i++) {
            addSlot(new Slot(pair, i, SOCKET_X + i * 18, SOCKET_Y) {
                @Override
                public boolean isActive() {
                    return key >= 0;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
    }

    // Menu rows 0-2 show the main inventory, row 3 the hotbar
    private Slot playerSlot(final Inventory inventory, final int menuIndex, final int firstRowY) {
        // For example menu index 0 maps to inventory slot 9 and index 27 to (27 + 9) % 36 = 0; the
        // hotbar row sits 58 pixels down rather than 54, leaving a gap.
        final int row = menuIndex / 9, column = menuIndex % 9, inventoryIndex = (menuIndex + 9) % 36;
        return new Slot(inventory, inventoryIndex, 27 + column * 18,
                firstRowY + (row == 3 ? 58 : row * 18)) {
            @Override
            public boolean isActive() {
                return key >= 0;
            }

            @Override
            public boolean mayPickup(final Player player) {
                return getContainerSlot() != deviceSlot;
            }

            @Override
            public boolean mayPlace(final ItemStack stack) {
                return getContainerSlot() != deviceSlot;
            }
        };
    }

    public void positionInventory(final Inventory inventory, final int firstRowY) {
        // Client only; the server keeps its original slot positions, and each replacement keeps
        // index i so slot numbers still match between sides.
        if (!inventory.player.level().isClientSide || getSlot(0).y == firstRowY) return;
        for (int i = 0; i < 36; i++) {
            final var slot = playerSlot(inventory, i, firstRowY);
            slot.index = i;
            slots.set(i, slot);
        }
    }

    static void open(final ServerPlayer player, final InteractionHand hand) {
        final var token = UUID.randomUUID().getLeastSignificantBits();
        // The server builds the menu from hand and token directly, while the client reads them
        // from the buffer written below, in the same order.
        player.openMenu(new SimpleMenuProvider(
                        (id, inv, ignored) -> new TypewriterMenu(id, inv, hand, token),
                        Component.translatable("item.create_afn.portable_typewriter")),
                data -> {
                    data.writeEnum(hand);
                    data.writeLong(token);
                });
    }

    @Override
    public boolean stillValid(final Player player) {
        final var held = player.getItemInHand(hand);
        // The client checks only the item type; the server also demands the identical stack.
        return player.isAlive() && !player.isSpectator() && held.is(AFNItems.PORTABLE_TYPEWRITER.get())
                && (player.level().isClientSide || held == device);
    }

    @Override
    public boolean clickMenuButton(final Player player, final int action) {
        if (!stillValid(player)) return false;
        if (action == BACK) {
            if (player instanceof ServerPlayer server) MenuBoardSessions.close(server, 0L);
            key = -1;
            pair.clearContent();
            // With the inventory slots hidden again, a carried stack is put back in the inventory
            // on the server.
            if (player instanceof ServerPlayer && !getCarried().isEmpty()) {
                player.getInventory().placeItemBackInInventory(getCarried());
                setCarried(ItemStack.EMPTY);
            }
        } else if (key < 0 && TypewriterKeys.supported(action)) {
            final var saved = TypewriterKeys.read(TypewriterKeys.data(player.getItemInHand(hand)), action,
                    player.registryAccess());
            key = action;
            pair.setItem(0, saved.first());
            pair.setItem(1, saved.second());
        } else return false;
        broadcastChanges();
        return true;
    }

    private static boolean writable(final ItemStack stack, final Player player) {
        // Only auth boards are restricted, needing BoardData to grant write access to the player's
        // UUID; any other stack passes.
        return !AFNItems.isAuthBoard(stack) || BoardData.from(stack).canWrite(player.getUUID());
    }

    private boolean writablePair(final Player player) {
        return writable(pair.getItem(0), player) && writable(pair.getItem(1), player);
    }

    private void replace(final int index, final ItemStack reference, final Player player) {
        // Nothing changes if either current socket is unwritable, the target socket is
        // installation-locked, or the reference is a typewriter, locked or unwritable; an empty
        // reference clears the socket.
        if (!writablePair(player) || BoardData.isInstallationLocked(pair.getItem(index))
                || reference.is(AFNItems.PORTABLE_TYPEWRITER.get())
                || BoardData.isInstallationLocked(reference) || !writable(reference, player)) {
            return;
        }
        pair.setItem(index, reference.copyWithCount(1));
    }

    @Override
    public void clicked(
            final int slot, final int button, final ClickType click, final Player player
    ) {
        if (key < 0 || !stillValid(player) || slot >= slots.size()) return;
        // For a swap, button is the inventory slot being swapped with, so swaps into the
        // typewriter's slot are refused.
        if (click == ClickType.SWAP && button == deviceSlot) return;
        // Socket clicks never reach the vanilla logic: a left or right pickup copies the carried
        // stack, a shift-click clears the socket, and other clicks do nothing.
        if (slot >= FIRST) {
            if (click == ClickType.PICKUP && (button == 0 || button == 1)) {
                replace(slot - FIRST, getCarried(), player);
            }
            if (click == ClickType.QUICK_MOVE) replace(slot - FIRST, ItemStack.EMPTY, player);
            return;
        }
        super.clicked(slot, button, click, player);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int slot) {
        // Shift-clicking an inventory item copies it into the first empty socket, leaving the
        // source in place; returning EMPTY ends vanilla's quick-move loop.
        if (key >= 0 && slot >= 0 && slot < FIRST && getSlot(slot).mayPickup(player)) {
            for (int i = 0; i < 2; i++) if (pair.getItem(i).isEmpty()) {
                replace(i, getSlot(slot).getItem(), player);
                break;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canDragTo(final Slot slot) {
        // Sockets are left out of drag spreading and double-click collecting, since they take no
        // real items.
        return slot.container != pair && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) {
        return slot.container != pair;
    }

    @Override
    public MenuBoardHost.BoardGroup afnBoardGroup(final int slot) {
        return key >= 0 && slot >= FIRST && slot < FIRST + 2
                ? new MenuBoardHost.BoardGroup(key, 2) : null;
    }

    @Override
    public List<ItemStack> afnBoardGroupStacks(final int slot) {
        return List.of(pair.getItem(0), pair.getItem(1));
    }

    @Override
    public boolean afnCanEditBoard(final int slot, final Player player) {
        return key >= 0 && afnBoardGroup(slot) != null && stillValid(player) && writablePair(player);
    }

    @Override
    public boolean afnSetBoard(final int slot, final ItemStack edited, final Player player) {
        if (!afnCanEditBoard(slot, player) || !AFNItems.isBoard(edited)) return false;
        // The group range check above ensures slot - FIRST is 0 or 1.
        pair.setItem(slot - FIRST, edited.copyWithCount(1));
        return true;
    }

    boolean clear(final ServerPlayer player, final TypewriterPackets.Clear request) {
        if (!stillValid(player) || token != request.session() || key < 0 || key != request.key()) {
            return false;
        }
        final var saved = TypewriterKeys.read(TypewriterKeys.data(device), key, player.registryAccess());
        // The saved and shown stacks must all be writable and unlocked, so clearing can't drop a
        // protected board.
        for (final var stack : List.of(saved.first(), saved.second(), pair.getItem(0), pair.getItem(1))) {
            if (!writable(stack, player) || BoardData.isInstallationLocked(stack)) return false;
        }
        if (!TypewriterKeys.write(device, key, TypewriterKeys.Binding.EMPTY, player.registryAccess())) return false;
        pair.clearContent();
        return true;
    }

    boolean save(final ServerPlayer player, final TypewriterPackets.Edit edit) {
        if (!stillValid(player) || token != edit.session()
                || !TypewriterKeys.supported(edit.key())
                || edit.strength() < 0
                || edit.strength() > 15
                || !ChannelTextLimits.accepts(edit.text())
        ) return false;
        final var saved = TypewriterKeys.read(TypewriterKeys.data(device), edit.key(), player.registryAccess());
        // Stacks already bound to the key must be writable even for a bypass toggle.
        if (!writable(saved.first(), player) || !writable(saved.second(), player)) return false;
        if (edit.mode() == TypewriterKeys.Mode.BYPASS) {
            // A bypass request only toggles, ignores the edit's other fields and works only while
            // no key is selected.
            return key < 0 && TypewriterKeys.toggleBypass(device, edit.key(), saved, player.registryAccess());
        }
        if (key != edit.key() || !writablePair(player)) return false;
        // Text is kept only for channel mode; other modes store an empty string.
        final var text = edit.mode() == TypewriterKeys.Mode.CHANNEL ? edit.text() : "";
        try {
            // The constructor serves as the validity check; any IllegalArgumentException rejects
            // the edit.
            new AFNWirelessValue.Text(text);
        } catch (final IllegalArgumentException invalid) {
            return false;
        }
        // The stacks come from the sockets, not from the packet.
        return TypewriterKeys.write(device, key, new TypewriterKeys.Binding(edit.mode(), edit.strength(),
                pair.getItem(0), pair.getItem(1), text), player.registryAccess());
    }
}
