/*
 * Lets a pager item be mounted on a placard block and opened by right-clicking it. Right-clicking
 * a pager placard records it as the player's viewed placard, registers it with PagerService and
 * opens the menu. resolve then hands server code that pager stack only while the player stays near
 * the valid placard. Changes resync the viewers, and chunk unloads unmount placards.
 */
package com.daltedex.pager;

import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

@EventBusSubscriber(modid = "create_afn")
public final class PagerPlacard {
    /**
     * Each player's last opened placard. Weak keys drop entries for players no longer referenced,
     * and valid filters out stale placards.
     */
    private static final Map<ServerPlayer, PlacardBlockEntity> VIEWERS = new WeakHashMap<>();

    private PagerPlacard() {
    }

    public static boolean isPager(PlacardBlockEntity placard) {
        return placard.getHeldItem().getItem() instanceof PagerItem;
    }

    public static boolean valid(PlacardBlockEntity placard) {
        // The placard must still be the block entity at its position, in a loaded chunk of a
        // server level, and must still hold a pager.
        return !placard.isRemoved()
                && placard.getLevel() instanceof ServerLevel level
                && level.hasChunkAt(placard.getBlockPos())
                && level.getBlockEntity(placard.getBlockPos()) == placard
                && isPager(placard);
    }

    public static ItemStack resolve(ServerPlayer player, UUID id) {
        PlacardBlockEntity placard = VIEWERS.get(player);
        // Returns EMPTY unless the placard is valid, in the player's level, within 8 blocks of its
        // center (64 is the squared distance) and holding the pager with this id.
        if (placard == null || !valid(placard)
                || placard.getLevel() != player.level()
                || player.distanceToSqr(placard.getBlockPos().getCenter()) > 64.0D
                || !PagerData.from(placard.getHeldItem()).id().equals(id)) return ItemStack.EMPTY;
        return placard.getHeldItem();
    }

    static PlacardBlockEntity viewing(ServerPlayer player, UUID id) {
        return resolve(player, id).isEmpty() ? null : VIEWERS.get(player);
    }

    public static void changed(PlacardBlockEntity placard) {
        placard.notifyUpdate();
        if (placard.getLevel() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                // Only players whose remembered placard is this exact instance are resynced.
                if (VIEWERS.get(player) == placard) PagerPackets.sync(player);
            }
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel().isClientSide() || !(event.getChunk() instanceof LevelChunk chunk)) return;
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            if (blockEntity instanceof PlacardBlockEntity placard) PagerService.unmount(placard);
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof PlacardBlockEntity placard)) return;
        boolean pager = isPager(placard);
        ItemStack held = event.getItemStack();
        if (!pager && !(held.getItem() instanceof PagerItem && placard.getHeldItem().isEmpty())) return;
        // Cancelled on both sides so the placard's normal interaction does not run; spectators
        // stop right after this.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) return;
        if (pager) {
            VIEWERS.put(player, placard);
            PagerService.mount(placard);
            PagerPackets.open(player, placard.getHeldItem());
        } else if (player.mayBuild()) {
            PagerData.ensure(held);
            placard.setHeldItem(held.split(1));
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }
}
