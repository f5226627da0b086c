package com.daltedex.testing;

import com.daltedex.network.AFNNetworkRegistry;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;

/**
 * The stand-in game started as the program starts it (the launcher's start, once per test JVM),
 * and the few steps a player takes in it: joining, using a block or item, ticking, reading what was sent.
 */
public final class AfnGame {
    private AfnGame() {}

    public static MinecraftServer server() {
        return Launcher.start(Dist.DEDICATED_SERVER);
    }

    public static ServerLevel level() {
        return server().overworld();
    }

    /** A player who joins through the player list, standing at the given block. */
    public static ServerPlayer join(String name, BlockPos at) {
        ServerPlayer player = new ServerPlayer(server(), level(), new GameProfile(UUID.randomUUID(), name));
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        server().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The player right-clicks the face of a block with what the hand holds, as the server handles it. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos, Direction face) {
        return use(player, pos, face, Vec3.atCenterOf(pos).relative(face, 0.5));
    }

    public static InteractionResult use(ServerPlayer player, BlockPos pos, Direction face, Vec3 hit) {
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, pos, false));
    }

    /** The player holds the stack and right-clicks the face of a block with it (placing a block item there). */
    public static InteractionResult useWith(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return use(player, pos, face);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server().tickServer();
    }

    /**
     * Ticks; after each, the call RedstoneLinkNetworkHandlerMixin makes at the head of updateNetworkOf, for each
     * board link (the stand-in host applies no mixins), so that wireless values reach the mod's receivers.
     */
    public static void tickLinked(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick(1);
            for (var network : List.copyOf(Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(level()).values()))
                for (IRedstoneLinkable actor : List.copyOf(network))
                    if (AFNNetworkRegistry.handles(level(), actor))
                        AFNNetworkRegistry.update(level(), actor, Create.REDSTONE_LINK_NETWORK_HANDLER);
        }
    }

    /** Runs a command as the player, as typed in chat. */
    public static int command(ServerPlayer player, String line) {
        return server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** The payloads the player's connection has been sent so far, of the given type. */
    public static <T extends CustomPacketPayload> List<T> sent(ServerPlayer player, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Packet<?> packet : player.connection.getConnection().getSentPackets()) {
            if (packet instanceof ClientboundCustomPayloadPacket custom && type.isInstance(custom.payload())) {
                out.add(type.cast(custom.payload()));
            }
        }
        return out;
    }
}
