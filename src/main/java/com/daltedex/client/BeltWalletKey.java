/*
 * Registers a rebindable key, default B, that only acts in game, and checks it each client tick. A
 * press sends one open request to the server only when the conditions at the send check all hold.
 */
package com.daltedex.client;

import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.menu.TicketStorageMenu;
import com.daltedex.network.OpenBeltWalletPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of the rebindable belt wallet shortcut. The open request is
 * only sent when a wallet is in the player inventory or a Curios slot. */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class BeltWalletKey {
    /**
     * Stays null until key mappings are registered, which is why tick checks for null before using
     * it.
     */
    private static KeyMapping open;
    private BeltWalletKey() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent e) {
        open = new KeyMapping("key.create_afn.open_belt_wallet",
                KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
                InputConstants.KEY_B, "key.categories.create_afn");
        e.register(open);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre event) {
        if (open == null || !open.consumeClick()) return;
        // Drains any extra clicks queued in the same tick, so several presses still send only one
        // request.
        while (open.consumeClick()) {}
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        // No request is sent while any screen is open, for a spectator, or when the server has not
        // registered the payload channel. A wallet must be in an inventory slot (firstWalletSlot
        // returns 0 or more) or equipped through Curios.
        if (mc.screen == null && mc.player != null && !mc.player.isSpectator()
                && connection != null && connection.hasChannel(OpenBeltWalletPayload.TYPE)
                && (TicketStorageMenu.firstWalletSlot(mc.player.getInventory()) >= 0
                || !CuriosWallet.equipped(mc.player).isEmpty())) {
            PacketDistributor.sendToServer(OpenBeltWalletPayload.INSTANCE);
        }
    }
}
