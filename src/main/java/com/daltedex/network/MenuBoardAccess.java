package com.daltedex.network;

import com.daltedex.AFNItems;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.data.BoardData;
import com.daltedex.menu.HiddenTerminalMenu;
import com.daltedex.menu.LogisticsMailboxMenu;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.daltedex.menu.StockMailboxMenu;
import com.daltedex.pager.PagerMenu;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerMenu;
import com.simibubi.create.foundation.gui.menu.GhostItemMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Maps menu slots, including Create ghost-item slots, to the boards behind them.
 */
public final class MenuBoardAccess {
    /**
     * The class is matched by name only, with no compile-time reference to it.
     */
    private static final String TYPEWRITER_BASE = "dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.screen.LinkedTypewriterMenuCommon";
    /**
     * Menu slots below this index are taken to be the player inventory. This applies only to slots
     * that are not a SlotItemHandler over the ghost inventory.
     */
    private static final int GHOST_MENU_OFFSET = 36;

    /** Adapters for the different host menu types. */
    public enum Adapter { LINKED_CONTROLLER, LINKED_TYPEWRITER, PORTABLE_MAP_TERMINAL, GENERIC_CREATE_GHOST, HOSTED_MENU_SLOT, GENERIC_MENU_SLOT }

    /** Information about a slot in a menu, including its ghost inventory and group. */
    public record SlotInfo(AbstractContainerMenu menu, int menuSlot, int ghostSlot, int groupIndex, int groupSize,
                           Adapter adapter) {
        /** Returns the menu slot instance. */
        public Slot slot() { return menu.slots.get(menuSlot); }

        /** Returns the current item stack in this slot. */
        public ItemStack stack() {
            // For ghost menus the ghost inventory holds the value, not the slot's container.
            return menu instanceof GhostItemMenu<?> g && ghostSlot >= 0
                    ? g.ghostInventory.getStackInSlot(ghostSlot)
                    : slot().getItem();
        }

        /** Returns the list of item stacks for all slots in this group. */
        public List<ItemStack> groupStacks() {
            if (menu instanceof MenuBoardHost host && adapter == Adapter.HOSTED_MENU_SLOT) {
                // List.copyOf throws if the host returns a null element. The stacks themselves are
                // not copied.
                return List.copyOf(host.afnBoardGroupStacks(menuSlot));
            }
            if (!(menu instanceof GhostItemMenu<?> g) || ghostSlot < 0) return List.of(stack());
            // Group members are consecutive ghost slots. For example, group 3 of size 2 covers
            // ghost slots 6 and 7.
            int start = groupIndex * groupSize;
            List<ItemStack> out = new ArrayList<>(groupSize);
            for (int i = 0; i < groupSize; i++) {
                int slot = start + i;
                // Members past the end of the ghost inventory are skipped, so the list can be
                // shorter than groupSize.
                if (slot >= 0 && slot < g.ghostInventory.getSlots())
                    out.add(g.ghostInventory.getStackInSlot(slot));
            }
            return List.copyOf(out);
        }

        /** Checks if this slot group is the same as another (for multi-slot hosts). */
        public boolean sameGroup(SlotInfo other) {
            // Menus are compared by identity. Slot indices are not compared, so two members of one
            // group match.
            return other != null && menu == other.menu && groupIndex == other.groupIndex
                    && groupSize == other.groupSize && adapter == other.adapter;
        }

        /** Checks if the player is allowed to edit this slot. */
        public boolean canEdit(Player player) {
            if (menu instanceof MenuBoardHost host && adapter == Adapter.HOSTED_MENU_SLOT)
                return host.afnCanEditBoard(menuSlot, player);
            if (menu instanceof PortableMapTerminalMenu terminal && adapter == Adapter.PORTABLE_MAP_TERMINAL)
                return !stack().isEmpty() && terminal.canModify(player);
            // Ghost slots are editable without the normal pickup/place checks.
            if (menu instanceof GhostItemMenu<?> && ghostSlot >= 0) return true;
            // Exceptions from the slot's own checks count as not editable.
            try { return !stack().isEmpty() && slot().mayPickup(player) && slot().mayPlace(stack()); }
            catch (RuntimeException failed) { return false; }
        }

        /** Sets the item stack for this slot, with validation for hosted slots. */
        public void set(ItemStack stack, Player player) {
            if (menu instanceof MenuBoardHost host && adapter == Adapter.HOSTED_MENU_SLOT) {
                // A rejected update throws before broadcastChanges runs.
                if (!host.afnSetBoard(menuSlot, stack.copy(), player)) throw new IllegalStateException("AFN hosted menu slot rejected board update");
            } else if (menu instanceof PortableMapTerminalMenu terminal
                    && adapter == Adapter.PORTABLE_MAP_TERMINAL) {
                if (!terminal.afnSetBoard(menuSlot, stack.copy(), player))
                    throw new IllegalStateException("Portable terminal ghost slot rejected board update");
            } else if (menu instanceof GhostItemMenu<?> g && ghostSlot >= 0) {
                // Write to the ghost inventory directly instead of going through Slot#set.
                g.ghostInventory.setStackInSlot(ghostSlot, stack.copy());
                slot().setChanged();
            } else {
                // Refuse slots the player cannot edit.
                if (!canEdit(player)) throw new IllegalStateException("AFN target menu slot is read-only");
                // The read-only check applies only to this generic path; the branches above do
                // their own checks.
                slot().set(stack.copy()); slot().setChanged();
            }
            // Sends the changed slot contents to the menu's listeners.
            menu.broadcastChanges();
        }
    }

    /** Permissions for a group of slots (read, write, bind). */
    public record GroupPermissions(boolean canRead, boolean canWrite, boolean canBind) {}

    /** Decision for clearing a menu's ghost slots (allow or deny). */
    public enum ClearDecision {
        /**
         * containsAuthentication() is true for every value except this one, so all DENY values
         * report it, including DENY_LOCKED from a non-authentication board.
         */
        ALLOW_NO_AUTH,
        ALLOW_AUTH,
        DENY_LOCKED,
        DENY_PERMISSION,
        DENY_UNRESOLVED;

        /** Whether the decision is to allow the clear operation. */
        public boolean allowed() { return this == ALLOW_NO_AUTH || this == ALLOW_AUTH; }

        /** Whether an authentication board was involved in the decision. */
        public boolean containsAuthentication() { return this != ALLOW_NO_AUTH; }
    }

    /** Tries to resolve a slot from a menu, including ghost and hosted slots. */
    public static SlotInfo resolve(AbstractContainerMenu menu, int slotIndex) {
        // Ghost resolution runs first and does its own bounds check, so a null or out-of-range
        // menu reaches the check below.
        SlotInfo ghost = resolveGhost(menu, slotIndex);
        if (ghost != null) return ghost;
        if (menu == null || slotIndex < 0 || slotIndex >= menu.slots.size()) return null;
        if (menu instanceof MenuBoardHost host) {
            MenuBoardHost.BoardGroup group = host.afnBoardGroup(slotIndex);
            if (group != null) {
                return new SlotInfo(menu, slotIndex, -1, group.index(), group.size(), Adapter.HOSTED_MENU_SLOT);
            }
        }
        // Player-inventory slots of a ghost menu are not board hosts.
        if (menu instanceof GhostItemMenu<?> g
                && menu.slots.get(slotIndex).container == g.playerInventory) return null;
        // A plain slot is a group of size 1 whose index is the slot index.
        return new SlotInfo(menu, slotIndex, -1, slotIndex, 1, Adapter.GENERIC_MENU_SLOT);
    }

    /** Resolves a slot that is part of a GhostItemMenu. */
    public static SlotInfo resolveGhost(AbstractContainerMenu menu, int slotIndex) {
        if (!(menu instanceof GhostItemMenu<?> ghost) || ghost.ghostInventory == null
                || slotIndex < 0 || slotIndex >= menu.slots.size()) return null;
        int ghostSlot = ghostSlotOf(ghost, slotIndex);
        if (ghostSlot < 0 || ghostSlot >= ghost.ghostInventory.getSlots()) return null;
        ItemStack visible = menu.slots.get(slotIndex).getItem();
        ItemStack truth = ghost.ghostInventory.getStackInSlot(ghostSlot);
        // When the visible item differs from the ghost slot the layout points at, this falls back
        // to the single ghost slot holding an equal stack; two identical stacks make it ambiguous
        // and resolution fails.
        if (!sameStack(truth, visible)) {
            // The visible item does not match its ghost slot: fall back to the only ghost slot
            // holding the same stack, and give up when there is none or more than one.
            int recovered = uniqueGhostSlotFor(ghost, visible);
            if (recovered < 0) return null;
            ghostSlot = recovered;
            truth = ghost.ghostInventory.getStackInSlot(ghostSlot);
            if (!sameStack(truth, visible)) return null;
        }
        // The returned slot index is the menu slot that shows the chosen ghost slot, so it may
        // differ from the requested index after recovery.
        int ghostMenu = menuSlotOf(ghost, ghostSlot);
        if (ghostMenu < 0 || ghostMenu >= menu.slots.size()
                || !sameStack(menu.slots.get(ghostMenu).getItem(), truth)) return null;
        slotIndex = ghostMenu;
        // Twelve ghost slots form six pairs. For example, ghost slot 7 gives group 3, whose
        // members are ghost slots 6 and 7.
        if (menu instanceof LinkedControllerMenu && ghostSlot >= 0 && ghostSlot < 12
                && ghost.ghostInventory.getSlots() >= 12)
            return new SlotInfo(ghost, slotIndex, ghostSlot, ghostSlot / 2, 2, Adapter.LINKED_CONTROLLER);
        // The following menus use their first two ghost slots as a single group.
        if (menu instanceof LogisticsMailboxMenu && ghostSlot >= 0 && ghostSlot < 2
                && ghost.ghostInventory.getSlots() >= 2)
            return new SlotInfo(ghost, slotIndex, ghostSlot, 0, 2, Adapter.HOSTED_MENU_SLOT);
        if (menu instanceof StockMailboxMenu && ghostSlot >= 0 && ghostSlot < 2
                && ghost.ghostInventory.getSlots() >= 2)
            return new SlotInfo(ghost, slotIndex, ghostSlot, 0, 2, Adapter.HOSTED_MENU_SLOT);
        if (menu instanceof HiddenTerminalMenu && ghostSlot >= 0 && ghostSlot < 2
                && ghost.ghostInventory.getSlots() >= 2)
            return new SlotInfo(ghost, slotIndex, ghostSlot, 0, 2, Adapter.HOSTED_MENU_SLOT);
        if (menu instanceof PortableMapTerminalMenu && ghostSlot >= 0 && ghostSlot < 2
                && ghost.ghostInventory.getSlots() >= 2)
            return new SlotInfo(ghost, slotIndex, ghostSlot, 0, 2, Adapter.PORTABLE_MAP_TERMINAL);
        if (hasTypewriterBase(menu) && ghostSlot >= 0 && ghostSlot < 2
                && ghost.ghostInventory.getSlots() >= 2)
            return new SlotInfo(ghost, slotIndex, ghostSlot, 0, 2, Adapter.LINKED_TYPEWRITER);
        // Hosts define their own groups; otherwise each ghost slot is a group of its own.
        if (menu instanceof MenuBoardHost host) {
            // The host is given the menu slot index, not the ghost slot.
            MenuBoardHost.BoardGroup group = host.afnBoardGroup(slotIndex);
            if (group != null) {
                return new SlotInfo(ghost, slotIndex, ghostSlot, group.index(), group.size(),
                        Adapter.HOSTED_MENU_SLOT);
            }
        }
        // A ghost slot with no other grouping is a group of size 1 whose index is the ghost slot.
        return new SlotInfo(ghost, slotIndex, ghostSlot, ghostSlot, 1, Adapter.GENERIC_CREATE_GHOST);
    }

    /** Returns the ghost slot index for a menu slot. */
    private static int ghostSlotOf(GhostItemMenu<?> ghost, int slotIndex) {
        var slot = ghost.slots.get(slotIndex);
        if (slot instanceof SlotItemHandler handler && handler.getItemHandler() == ghost.ghostInventory)
            return handler.getSlotIndex();
        // Player-inventory slots are never ghost slots; other slots fall back to the fixed offset layout.
        if (slot.container == ghost.playerInventory) return -1;
        // For example, menu slot 38 maps to ghost slot 2.
        int fallback = slotIndex - GHOST_MENU_OFFSET;
        return fallback >= 0 && fallback < ghost.ghostInventory.getSlots() ? fallback : -1;
    }

    /** Returns the only ghost slot holding the same stack, or -1 when none or several do. */
    private static int uniqueGhostSlotFor(GhostItemMenu<?> ghost, ItemStack target) {
        // Empty stacks are never recovered, since many ghost slots are usually empty.
        if (target == null || target.isEmpty()) return -1;
        int found = -1;
        for (int slot = 0; slot < ghost.ghostInventory.getSlots(); slot++) {
            if (!sameStack(ghost.ghostInventory.getStackInSlot(slot), target)) continue;
            if (found >= 0) return -1;
            found = slot;
        }
        return found;
    }

    /** Checks if two item stacks are the same, including item, count, and components. */
    private static boolean sameStack(ItemStack a, ItemStack b) {
        // Counts must match too, and null never equals anything.
        return a != null && b != null && a.getCount() == b.getCount()
                && ItemStack.isSameItemSameComponents(a, b);
    }

    /** Returns the menu slot index of a ghost slot. */
    private static int menuSlotOf(GhostItemMenu<?> ghost, int ghostSlot) {
        for (int i = 0; i < ghost.slots.size(); i++) {
            var slot = ghost.slots.get(i);
            if (slot instanceof SlotItemHandler handler && handler.getItemHandler() == ghost.ghostInventory
                    && handler.getSlotIndex() == ghostSlot) return i;
        }
        // Fallback: ghost slots follow the player inventory; the slot found there is checked, not assumed.
        int fallback = GHOST_MENU_OFFSET + ghostSlot;
        return fallback >= 0 && fallback < ghost.slots.size()
                && ghost.slots.get(fallback).container != ghost.playerInventory ? fallback : -1;
    }

    /** Resolves a ghost slot to the live menu slot that shows it. */
    public static int menuSlotForGhost(GhostItemMenu<?> ghost, int ghostSlot) {
        if (ghost == null || ghost.ghostInventory == null || ghostSlot < 0
                || ghostSlot >= ghost.ghostInventory.getSlots()) return -1;
        return menuSlotOf(ghost, ghostSlot);
    }

    /** Checks if the menu is a Linked Typewriter base. */
    private static boolean hasTypewriterBase(AbstractContainerMenu menu) {
        // Walks the superclass chain, so subclasses of the base also match.
        for (Class<?> type = menu.getClass(); type != null; type = type.getSuperclass())
            if (TYPEWRITER_BASE.equals(type.getName())) return true;
        return false;
    }

    /** Resolves a slot and verifies it contains a board. */
    public static SlotInfo resolveWithBoard(AbstractContainerMenu menu, int slotIndex) {
        SlotInfo target = resolve(menu, slotIndex);
        // Both the menu slot and the resolved stack must be non-empty, and the stack must be a
        // board.
        return target != null && target.slot().hasItem() && AFNItems.isBoard(target.stack()) ? target : null;
    }

    /** Computes read/write/bind permissions for an authentication board in a slot group. */
    public static GroupPermissions permissions(AbstractContainerMenu menu, SlotInfo target, UUID player) {
        // A stack that is not an authentication board grants full permissions.
        if (!AFNItems.isAuthBoard(target.stack())) return new GroupPermissions(true, true, true);
        if (menu instanceof BridgeMenu || menu instanceof PagerMenu
                || menu instanceof PortableMapTerminalMenu) {
            BoardData data = BoardData.from(target.stack());
            // Only the target stack is checked here, and bind needs canManageAcl even for an
            // ownerless board.
            return new GroupPermissions(data.canRead(player), data.canWrite(player), data.canManageAcl(player));
        }
        return authenticationPermissions(target, player);
    }

    /** Computes permissions for an authentication board in a slot group, ignoring non-board items. */
    public static GroupPermissions authenticationPermissions(SlotInfo target, UUID player) {
        // Every flag starts true and is ANDed across all authentication boards in the group, so
        // any one board can deny it. A group with no authentication board grants everything.
        boolean read = true, write = true, bind = true;
        for (ItemStack stack : target.groupStacks()) {
            if (!AFNItems.isAuthBoard(stack)) continue;
            BoardData data = BoardData.from(stack);
            read &= data.canRead(player);
            write &= data.canWrite(player);
            // An authentication board with no owner never restricts binding.
            bind &= data.owner().isEmpty() || data.canManageAcl(player);
        }
        return new GroupPermissions(read, write, bind);
    }

    /** Decides whether to allow or deny clearing a menu's ghost slots based on locks and permissions. */
    public static ClearDecision authorizeClear(AbstractContainerMenu menu, UUID player) {
        if (!(menu instanceof GhostItemMenu<?> ghost) || ghost.ghostInventory == null)
            return ClearDecision.ALLOW_NO_AUTH;
        int size = ghost.ghostInventory.getSlots();
        if (size <= 0) return ClearDecision.ALLOW_NO_AUTH;
        boolean containsAuthentication = false;
        List<SlotInfo> priorAuthentication = new ArrayList<>();
        for (int slot = 0; slot < size; slot++) {
            ItemStack ghostStack = ghost.ghostInventory.getStackInSlot(slot);
            if (!AFNItems.isAuthBoard(ghostStack)) {
                // A locked non-authentication board denies the clear at once, before any later
                // slot is examined.
                if (BoardData.isInstallationLocked(ghostStack)) return ClearDecision.DENY_LOCKED;
                continue;
            }
            containsAuthentication = true;
            int ghostMenuSlot = menuSlotOf(ghost, slot);
            // Re-resolving through the menu slot yields the group this ghost slot belongs to.
            SlotInfo target = ghostMenuSlot < 0 ? null : resolveGhost(menu, ghostMenuSlot);
            // An authentication board whose slot cannot be resolved denies the clear rather than
            // being skipped.
            if (target == null) return ClearDecision.DENY_PERMISSION;
            // Each group is checked once; later auth boards of an already accepted group are
            // skipped.
            if (priorAuthentication.stream().anyMatch(target::sameGroup)) continue;
            var group = target.groupStacks();
            // Write permission is required on every authentication board in the group.
            if (!authenticationPermissions(target, player).canWrite()) return ClearDecision.DENY_PERMISSION;
            if (group.stream().filter(AFNItems::isAuthBoard).map(BoardData::from)
                    .anyMatch(BoardData::installationLocked)) return ClearDecision.DENY_LOCKED;
            priorAuthentication.add(target);
        }
        return containsAuthentication ? ClearDecision.ALLOW_AUTH : ClearDecision.ALLOW_NO_AUTH;
    }
}
