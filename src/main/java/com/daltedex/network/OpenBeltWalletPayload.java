/*
 * Defines an empty client-to-server request that opens a ticket wallet for the sender: the first
 * wallet equipped in a Curios belt slot if there is one, otherwise the first wallet slot found in
 * the player's inventory.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.menu.TicketStorageMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record OpenBeltWalletPayload() implements CustomPacketPayload {
    public static final OpenBeltWalletPayload INSTANCE = new OpenBeltWalletPayload();
    public static final Type<OpenBeltWalletPayload> TYPE =
            new Type<>(DalteDex.id("open_belt_wallet"));

    /**
     * The unit codec writes nothing and decodes to the shared INSTANCE.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, OpenBeltWalletPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1"; optional() lets a connection proceed when one side lacks this
        // payload. enqueueWork runs the handler on the main server thread, where menus can be
        // opened.
        event.registrar("1").optional().playToServer(TYPE, CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // Ignored unless the sender is alive, not spectating, and has no other
                    // container open, meaning its current menu is its own inventory menu.
                    if (context.player() instanceof ServerPlayer player
                            && !player.isSpectator() && player.isAlive()
                            && player.containerMenu == player.inventoryMenu) {
                        List<CuriosWallet.BeltSlot> belts = CuriosWallet.equipped(player);
                        if (!belts.isEmpty()) {
                            TicketStorageMenu.openBelt(belts.getFirst());
                            return;
                        }
                        // A negative slot means no wallet in the inventory, so the request does
                        // nothing.
                        int slot = TicketStorageMenu.firstWalletSlot(player.getInventory());
                        if (slot >= 0) {
                            TicketStorageMenu.openInventory(player, slot);
                        }
                    }
                }));
    }

    @Override
    public Type<OpenBeltWalletPayload> type() {
        return TYPE;
    }
}
