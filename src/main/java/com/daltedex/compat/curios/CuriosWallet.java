/*
 * Reads and replaces ticket wallets worn in the player's Curios "belt" slots, reaching Curios only
 * through reflection. Api resolves the needed Method objects once. belt() walks the player's live
 * belt handler on each call, and Belt.wallet filters out inactive slots and anything that is not a
 * single wallet. BeltSlot holds just a slot index, so every read sees the current stack. replace
 * swaps only when the exact expected object is still present, then tells an open
 * TicketStorageMenu. inventory() presents the equipped slots as an item handler.
 */
package com.daltedex.compat.curios;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.menu.TicketStorageMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Accesses a wallet only when it can remain in the equipment container. */
public final class CuriosWallet {

    /** One wallet still carried by its player, rather than a copied stack. */
    public record BeltSlot(Player player, int index) {
        public ItemStack get() {
            Belt belt = CuriosWallet.belt(player);
            return belt == null ? ItemStack.EMPTY : belt.wallet(index);
        }

        /**
         * The identity check makes this a compare-and-set. An empty expected is rejected because
         * wallet() returns the shared EMPTY for an invalid slot, which would otherwise match.
         */
        public boolean replace(ItemStack expected, ItemStack updated) {
            Belt belt = CuriosWallet.belt(player);
            if (belt == null || expected.isEmpty() || belt.wallet(index) != expected) return false;
            belt.stacks.setStackInSlot(index, updated);
            if (player.containerMenu instanceof TicketStorageMenu menu) {
                menu.refreshBeltWallet(this, expected, updated);
            }
            return true;
        }
    }

    private CuriosWallet() {}

    public static boolean available() {
        ModList mods = ModList.get();
        // The && order means the Api holder is first touched, and resolved, only once Curios is
        // known to be loaded.
        return mods != null && mods.isLoaded("curios") && Api.ACCESS != null;
    }

    /**
     * Each BeltSlot keeps the Curios slot number. For example, with wallets only in slots 0 and 2,
     * the list holds indices 0 and 2.
     */
    public static List<BeltSlot> equipped(Player player) {
        Belt belt = belt(player);
        if (belt == null) return List.of();
        var result = new ArrayList<BeltSlot>();
        for (int index = 0; index < belt.stacks.getSlots(); index++) {
            var stack = belt.wallet(index);
            if (!stack.isEmpty()) result.add(new BeltSlot(player, index));
        }
        return result;
    }

    public static IItemHandlerModifiable inventory(Player player) {
        List<BeltSlot> wallets = equipped(player);
        // The slot list is fixed when the view is built, and view slot n maps to the n-th equipped
        // wallet.
        return new ItemStackHandler(wallets.size()) {
            @Override
            public ItemStack getStackInSlot(int slot) { return wallets.get(slot).get(); }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                BeltSlot wallet = wallets.get(slot);
                // If the wallet was removed after the view was built, get() returns EMPTY, replace
                // rejects it, and the write throws.
                if (!wallet.replace(wallet.get(), stack)) {
                    throw new IllegalStateException("Belt wallet changed during trade");
                }
            }
        };
    }

    private static Belt belt(Player player) {
        if (!available()) return null;
        try {
            Access access = Api.ACCESS;
            // getCuriosInventory is static, hence the null receiver. A missing step in the chain
            // makes the method return null.
            Optional<?> inventory = (Optional<?>) access.inventory.invoke(null, player);
            if (inventory.isEmpty()) return null;
            Optional<?> belt = (Optional<?>) access.handler.invoke(inventory.get(), "belt");
            if (belt.isEmpty()) return null;
            Object value = access.stacks.invoke(belt.get());
            if (!(value instanceof IItemHandlerModifiable stacks)) return null;
            @SuppressWarnings("unchecked")
            List<Object> active = access.active == null
                    ? List.of() : (List<Object>) access.active.invoke(belt.get());
            return new Belt(stacks, active);
        } catch (ReflectiveOperationException | LinkageError failure) {
            return null;
        }
    }

    private record Belt(IItemHandlerModifiable stacks, List<?> active) {
        /**
         * For example, with active states [true, false], slot 1 yields EMPTY, while slot 2 lies
         * past the list and is not checked.
         */
        ItemStack wallet(int index) {
            if (index < 0 || index >= stacks.getSlots()
                    || index < active.size() && !Boolean.TRUE.equals(active.get(index))) {
                return ItemStack.EMPTY;
            }
            var stack = stacks.getStackInSlot(index);
            // A stack must be a ticket wallet with a count of exactly 1. A stack of two wallets
            // yields EMPTY.
            return stack.is((Item) AFNItems.TICKET_WALLET.get()) && stack.getCount() == 1
                    ? stack : ItemStack.EMPTY;
        }
    }

    private record Access(Method inventory, Method handler, Method stacks, Method active) {}

    private static final class Api {
        /**
         * Resolved once on first access; a null result keeps available() false for the rest of the
         * session.
         */
        private static final Access ACCESS = resolve();

        private static Access resolve() {
            try {
                ClassLoader loader = CuriosWallet.class.getClassLoader();
                String base = "top.theillusivec4.curios.api.";
                // Passing false loads the class without running its static initializers.
                Class<?> api = Class.forName(base + "CuriosApi", false, loader);
                Class<?> inventory =
                        Class.forName(base + "type.capability.ICuriosItemHandler", false, loader);
                Class<?> belt =
                        Class.forName(base + "type.inventory.ICurioStacksHandler", false, loader);
                Method active;
                try {
                    // A missing getActiveStates is tolerated here so the rest of the API can still
                    // be used.
                    active = belt.getMethod("getActiveStates");
                } catch (NoSuchMethodException olderApi) {
                    active = null;
                }
                return new Access(
                        api.getMethod("getCuriosInventory", LivingEntity.class),
                        inventory.getMethod("getStacksHandler", String.class),
                        belt.getMethod("getStacks"),
                        active
                );
            } catch (ReflectiveOperationException | LinkageError failure) {
                // The failure is only logged, and the returned null switches the integration off.
                DalteDex.LOGGER.debug("Could not resolve the Curios wallet API", failure);
                return null;
            }
        }
    }
}
