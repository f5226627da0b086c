// Stand-in for Minecraft's client game mode: knows the local game type and sends container clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private boolean creative;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /** The engine sends the click to the server; here it reaches the open menu as the server would pass it on. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player player = minecraft.player;
        if (player != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }

    /** Uses the held item on the client side; the engine would also tell the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        return stack.getItem().use(player.level(), player, hand).getResult();
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        // Only applies the click locally; the real game mode also sends it to the server.
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        }
    }
}
