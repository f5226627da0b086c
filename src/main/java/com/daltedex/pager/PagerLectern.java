/*
 * Links pager items placed on lecterns to the players viewing them. open records each player's
 * lectern in a weak map, mounts the lectern with PagerService and sends the item. resolve later
 * returns the lectern's stack only while that recorded lectern is still valid, in the player's
 * level, within 8 blocks and holding the pager with the requested id. place and take call changed,
 * which sends a block update, broadcasts a public visual copy to chunk trackers and resyncs that
 * lectern's viewers; onChunkSent sends the same copy when a chunk reaches a player.
 */
package com.daltedex.pager;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_afn")
public final class PagerLectern {
    /**
     * Weak keys let the map drop a player the server no longer references; the lectern values are
     * held strongly.
     */
    private static final Map<ServerPlayer, LecternBlockEntity> VIEWERS = new WeakHashMap<>();

    private PagerLectern() {}

    public static boolean isPager(LecternBlockEntity lectern) {
        return lectern.getBook().getItem() instanceof PagerItem;
    }

    public static ItemStack stack(LecternBlockEntity lectern) {
        return lectern.getBook();
    }

    public static boolean valid(LecternBlockEntity lectern) {
        // The entity at this position must be this same instance, which rejects a stale entity
        // whose block was replaced.
        return !lectern.isRemoved() && lectern.getLevel() instanceof ServerLevel level
                && level.hasChunkAt(lectern.getBlockPos())
                && level.getBlockEntity(lectern.getBlockPos()) == lectern && isPager(lectern);
    }

    public static ItemStack resolve(ServerPlayer player, UUID id) {
        LecternBlockEntity lectern = VIEWERS.get(player);
        if (lectern == null || !valid(lectern)
                || lectern.getLevel() != player.level()
                || player.distanceToSqr(lectern.getBlockPos().getCenter()) > 64.0D
                || !PagerData.from(lectern.getBook()).id().equals(id)) {
            return ItemStack.EMPTY;
        }
        return lectern.getBook();
    }

    static LecternBlockEntity viewing(ServerPlayer player, UUID id) {
        // Returns the lectern only when resolve accepts the player and id; otherwise it returns
        // null.
        return resolve(player, id).isEmpty() ? null : VIEWERS.get(player);
    }

    public static void open(ServerPlayer player, LecternBlockEntity lectern) {
        if (!valid(lectern) || player.isSpectator()) return;
        VIEWERS.put(player, lectern);
        PagerService.mount(lectern);
        PagerPackets.open(player, lectern.getBook());
    }

    public static void changed(LecternBlockEntity lectern) {
        lectern.setChanged();
        if (lectern.getLevel() instanceof ServerLevel level) {
            // Flag 3 combines neighbour notification with sending the change to clients.
            level.sendBlockUpdated(lectern.getBlockPos(), lectern.getBlockState(), lectern.getBlockState(), 3);
            PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(lectern.getBlockPos()),
                    visualSnapshot(level, lectern));
            for (ServerPlayer player : level.players()) {
                // Only players whose recorded lectern is this exact instance get a sync.
                if (VIEWERS.get(player) == lectern) PagerPackets.sync(player);
            }
        }
    }

    private static PagerLecternVisualPayload visualSnapshot(ServerLevel level, LecternBlockEntity lectern) {
        return new PagerLecternVisualPayload(level.dimension().location(), lectern.getBlockPos(),
                publicVisualStack(lectern.getBook()));
    }

    /**
     * Builds a fresh stack of the same item holding only what publicVisualView saves, so the
     * source's components are not copied. A non-pager gives an empty stack.
     */
    public static ItemStack publicVisualStack(ItemStack source) {
        if (!(source.getItem() instanceof PagerItem)) return ItemStack.EMPTY;
        ItemStack visual = new ItemStack(source.getItem());
        PagerData.from(source).publicVisualView().save(visual);
        return visual;
    }

    @SubscribeEvent
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        for (BlockEntity blockEntity : event.getChunk().getBlockEntities().values()) {
            if (blockEntity instanceof LecternBlockEntity lectern && isPager(lectern)) {
                PacketDistributor.sendToPlayer(event.getPlayer(), visualSnapshot(event.getLevel(), lectern));
            }
        }
    }

    public static void place(ServerPlayer player, LecternBlockEntity lectern, ItemStack held) {
        // Installs only onto an empty lectern, and only for a non-spectator who may build.
        if (!lectern.getBook().isEmpty() || player.isSpectator() || !player.mayBuild()) return;
        PagerData.ensure(held);
        // split(1) takes one item off the held stack, shrinking it by one.
        ItemStack installed = held.split(1);
        lectern.setBook(installed);
        PagerService.mount(lectern);
        changed(lectern);
        LecternBlock.resetBookState(player, player.level(), lectern.getBlockPos(),
                lectern.getBlockState(), true);
    }

    public static void take(ServerPlayer player, LecternBlockEntity lectern) {
        if (!player.mayBuild() || player.isSpectator()) return;
        // Unmounts while the pager is still on the lectern, before the book is cleared.
        PagerService.unmount(lectern);
        ItemStack item = lectern.getBook();
        lectern.setBook(ItemStack.EMPTY);
        LecternBlock.resetBookState(player, player.level(), lectern.getBlockPos(),
                lectern.getBlockState(), false);
        // When the inventory has no room, the item is dropped at the player.
        if (!player.getInventory().add(item)) player.drop(item, false);
        changed(lectern);
    }
}
