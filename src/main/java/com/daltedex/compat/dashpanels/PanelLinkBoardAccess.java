/*
 * Handles a client's choice of two board stacks for an open Panel Link menu and, on the server,
 * writes the accepted pair into the menu's first two ghost slots. The registered handler passes
 * each payload to select. select checks the menu, limits how often the player may select, gathers
 * candidate stacks from the menu, its block entity's module entries and the player, and has
 * resolvePair match auth boards against them. BUDGETS and BLOCKED are static state shared by all
 * players, and canEdit reports false for any menu held in BLOCKED.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.AFNItems;
import com.daltedex.network.MenuBoardSessions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;
import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;
import moth.boxxed.panels.compat.create.panel_link.screen.PanelLinkMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class PanelLinkBoardAccess {
    /**
     * Per-player count of selections handled in the current game tick; weak keys let an entry go
     * once the player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Menus with a received but unresolved selection, backed by a WeakHashMap so an unreachable
     * menu drops out without explicit removal.
     */
    private static final Set<PanelLinkMenu> BLOCKED = Collections.newSetFromMap(new WeakHashMap<>());

    private PanelLinkBoardAccess() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers the selection payload under network version "1" for the client-to-server
        // direction only; a sender that is not a ServerPlayer is ignored.
        event.registrar("1").playToServer(
                PanelLinkBoardSelection.TYPE, PanelLinkBoardSelection.STREAM_CODEC,
                (payload, context) -> {
                    if (context.player() instanceof ServerPlayer player)
                        select(player, payload);
                });
    }

    static void select(ServerPlayer player, PanelLinkBoardSelection selection) {
        // Acts only when the player has a Panel Link menu open whose container id matches the one
        // sent, is not a spectator and can still use the menu; otherwise nothing changes, not even
        // BLOCKED.
        if (!(player.containerMenu instanceof PanelLinkMenu menu)
                || player.isSpectator()
                || menu.containerId != selection.containerId()
                || !menu.stillValid(player))
            return;
        // From here until a pair resolves, the menu stays in BLOCKED, so a request stopped by the
        // budget or by resolvePair leaves canEdit false.
        BLOCKED.add(menu);
        MenuBoardSessions.close(player, 0L);

        long tick = player.serverLevel().getGameTime();
        Budget budget = BUDGETS.get(player);
        // At most four selections per player per game tick get past here: at tick 100 the count
        // goes 1, 2, 3, 4, a fifth request at tick 100 returns, and the first request at tick 101
        // resets the count to 1.
        if (budget != null && budget.tick == tick && budget.count >= 4)
            return;
        BUDGETS.put(player, new Budget(tick, budget == null || budget.tick != tick ? 1 : budget.count + 1));

        // Candidates in search order: ghost slots, both stacks of each module entry, the player's
        // inventory, then the cursor stack; resolvePair takes the first match in this order.
        List<ItemStack> credentials = new ArrayList<>();
        for (int i = 0; i < menu.ghostInventory.getSlots(); i++)
            credentials.add(menu.ghostInventory.getStackInSlot(i));
        // Assumes the menu's content holder is a PanelLinkBlockEntity; the cast throws otherwise.
        for (ModuleLinkEntries.ModuleEntry entry : ((PanelLinkBlockEntity) menu.contentHolder).getModuleEntries().getMap().values()) {
            credentials.add(entry.firstItemStack());
            credentials.add(entry.secondItemStack());
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            credentials.add(player.getInventory().getItem(i));
        credentials.add(menu.getCarried());

        Optional<List<ItemStack>> pair = resolvePair(
                selection.first(), selection.second(), credentials);
        if (pair.isEmpty())
            return;

        // Only a fully resolved pair unblocks the menu; slot 0 gets the first stack and slot 1 the
        // second before changes are sent out.
        BLOCKED.remove(menu);
        menu.ghostInventory.setStackInSlot(0, pair.get().get(0));
        menu.ghostInventory.setStackInSlot(1, pair.get().get(1));
        menu.showSlots = true;
        menu.broadcastChanges();
    }

    public static boolean canEdit(PanelLinkMenu menu) {
        return !BLOCKED.contains(menu);
    }

    /**
     * Returns a list of two stacks in the order first, second, or empty as soon as one auth board
     * has no candidate with the same item and components. Non-board stacks are copied as sent, and
     * each board is a copy of its match.
     */
    static Optional<List<ItemStack>> resolvePair(ItemStack first, ItemStack second,
                                                 List<ItemStack> credentials) {
        List<ItemStack> result = new ArrayList<>(2);
        for (ItemStack selected : List.of(first, second)) {
            if (!AFNItems.isAuthBoard(selected)) {
                result.add(selected.copy());
                continue;
            }
            // An auth board is only accepted if the server can find a matching stack
            // among the known credentials; the client's stack itself is never trusted.
            ItemStack trusted = credentials.stream()
                    .filter(candidate -> ItemStack.isSameItemSameComponents(candidate, selected))
                    .findFirst()
                    .orElse(null);
            if (trusted == null)
                return Optional.empty();
            result.add(trusted.copy());
        }
        return Optional.of(result);
    }

    /**
     * The tick a count belongs to and how many selections were handled in it.
     */
    private record Budget(long tick, int count) {
    }
}
