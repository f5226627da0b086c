// Stand-in for NeoForge: an item handler over a player's main inventory (hotbar and storage).
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

/**
 * Inserts plainly, unlike NeoForge, which also sets pop time on clients or broadcasts menu
 * changes.
 */
public class PlayerMainInvWrapper extends RangedWrapper {
    private final Inventory inventoryPlayer;

    public PlayerMainInvWrapper(Inventory inv) {
        super(new InvWrapper(inv), 0, inv.items.size());
        this.inventoryPlayer = inv;
    }

    public Inventory getInventoryPlayer() {
        return inventoryPlayer;
    }
}
