/*
 * Intercepts creative-mode slot packets so that pager items carrying only visual data are swapped
 * for a stored full stack before the server applies them. The whole handler is wrapped. It first
 * records what the targeted slot held, then either passes the packet through unchanged or rebuilds
 * it around the restored stack. A second wrapper reports each item entity that the handler drops,
 * so the security helper can follow it.
 */
package com.daltedex.mixin;

import com.daltedex.pager.PagerData;
import com.daltedex.pager.PagerItem;
import com.daltedex.security.PagerCreativeStackSecurity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PagerCreativeInventoryMixin {
    @Shadow public ServerPlayer player;

    @WrapMethod(method = "handleSetCreativeModeSlot")
    private void dalteDex$restoreCreativePager(ServerboundSetCreativeModeSlotPacket packet, Operation<Void> original) {
        // The wrapper runs before vanilla's own thread check, so the check is repeated here;
        // without it, the slot reads below could run off the server thread.
        PacketUtils.ensureRunningOnSameThread((Packet) packet, (ServerGamePacketListenerImpl)(Object)this, player.serverLevel());
        // Slots 1 to 45 are the inventory-menu slots that vanilla accepts from creative packets;
        // slot 0 is the crafting result. The old contents are remembered even when the incoming
        // stack is not a pager.
        if (player.gameMode.isCreative() && packet.slotNum() >= 1 && packet.slotNum() <= 45)
            PagerCreativeStackSecurity.remember(player, player.inventoryMenu.getSlot(packet.slotNum()).getItem());
        ItemStack incoming = packet.itemStack();
        // Non-creative players, non-pager items and pagers with full data all take the original
        // path untouched.
        if (!player.gameMode.isCreative() || !(incoming.getItem() instanceof PagerItem)
                || !PagerData.from(incoming).visualOnly()) {
            original.call(packet);
            return;
        }
        ItemStack restored = PagerCreativeStackSecurity.restore(player, incoming);
        // A null result means nothing could be restored. The packet is dropped and the full menu
        // state is resent, so the client's slot goes back to the server's view.
        if (restored == null) { player.inventoryMenu.broadcastFullState(); return; }
        // beforeWrite is called before the original handler stores the restored stack.
        PagerCreativeStackSecurity.beforeWrite(player, restored);
        // The rebuilt packet keeps the slot number but carries the restored stack, so vanilla's
        // own slot and stack checks still apply.
        original.call(new ServerboundSetCreativeModeSlotPacket(packet.slotNum(), restored));
    }

    @WrapOperation(method = "handleSetCreativeModeSlot", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerPlayer;drop(Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/entity/item/ItemEntity;"))
    private ItemEntity dalteDex$trackAcceptedPagerDrop(ServerPlayer owner, ItemStack droppedStack,
            boolean randomThrow, Operation<ItemEntity> original) {
        ItemEntity dropped = original.call(owner, droppedStack, randomThrow);
        // Only drops made by this handler pass through here, so trackDrop sees items released from
        // creative packets.
        PagerCreativeStackSecurity.trackDrop(owner, dropped);
        return dropped;
    }
}
