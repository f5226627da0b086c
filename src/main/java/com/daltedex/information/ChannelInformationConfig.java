/*
 * Keeps the channel-text character limit in step between the server config, the shared
 * ChannelTextLimits value and connected clients. A config load or reload, or the /afn information
 * max command, feeds a value into apply. apply reconfigures ChannelTextLimits and invalidates
 * StructuredRulesConfig only when the value differs from the one in effect. The server then pushes
 * a Limit packet to all players, and each player also receives the current value at login. Clients
 * run apply on the same packet, so both sides use one limit. None of the listeners run until
 * register has been called with the mod event bus.
 */
package com.daltedex.information;

import com.daltedex.DalteDex;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.remote.AFNRemoteConfig;
import com.daltedex.structured.StructuredRulesConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ChannelInformationConfig {
    /**
     * Null until define has run, so configChanged and setMaximum depend on define being called
     * while the server spec is built.
     */
    private static ModConfigSpec.IntValue maximum;

    private ChannelInformationConfig() {
    }

    /**
     * Adds information.max_characters with default 1024; the 1024 fallbacks in configChanged match
     * this default.
     */
    public static void define(ModConfigSpec.Builder server) {
        server.push("information");
        maximum = server.comment("Maximum channel-text Unicode characters. Any positive integer is allowed.")
                .defineInRange("max_characters", 1024, 1, Integer.MAX_VALUE);
        server.pop();
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(ChannelInformationConfig::configChanged);
        modBus.addListener(ChannelInformationConfig::registerPayload);
        NeoForge.EVENT_BUS.addListener(ChannelInformationConfig::commands);
        NeoForge.EVENT_BUS.addListener(ChannelInformationConfig::login);
    }

    /**
     * Events for other specs are ignored. On unload, or while the spec is not loaded, the limit
     * falls back to 1024 instead of reading the entry. The broadcast goes through server.execute,
     * so the packet is sent on the server thread whatever thread raised the event. It is skipped
     * while no server is running; players joining later get the value from login.
     */
    private static void configChanged(ModConfigEvent event) {
        if (event.getConfig().getSpec() != AFNRemoteConfig.SERVER_SPEC) {
            return;
        }
        int limit = event instanceof ModConfigEvent.Unloading || !AFNRemoteConfig.SERVER_SPEC.isLoaded()
                ? 1024
                : maximum.getAsInt();
        apply(limit);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.isRunning()) {
            server.execute(() -> PacketDistributor.sendToAllPlayers(new Limit(limit)));
        }
    }

    /**
     * Repeating the value already in effect, for example apply(1024) when maximumCodePoints() is
     * 1024, does nothing, so StructuredRulesConfig is invalidated only on a real change. Both the
     * server and the client payload handler call this.
     */
    private static void apply(int limit) {
        if (limit == ChannelTextLimits.maximumCodePoints()) {
            return;
        }
        ChannelTextLimits.configure(limit);
        StructuredRulesConfig.invalidate();
    }

    /**
     * Sends the value already applied in ChannelTextLimits rather than the config entry, so a
     * joining player matches the server's current state.
     */
    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new Limit(ChannelTextLimits.maximumCodePoints()));
        }
    }

    private static void commands(RegisterCommandsEvent event) {
        registerCommands(event.getDispatcher());
    }

    /**
     * Builds /afn information max, which reports the code-point and UTF-8 byte limits and returns
     * the code-point limit as the command result. It also builds /afn information max
     * <characters>, which hands off to setMaximum. The requires on the information node limits
     * both to gamemaster permission.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> max = Commands.literal("max")
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.translatable(
                            "commands.create_afn.information.current",
                            ChannelTextLimits.maximumCodePoints(),
                            ChannelTextLimits.maximumUtf8Bytes()), false);
                    return ChannelTextLimits.maximumCodePoints();
                })
                .then(Commands.argument("characters", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                        .executes(context -> setMaximum(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "characters"))));
        LiteralArgumentBuilder<CommandSourceStack> information = Commands.literal("information")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(max);
        dispatcher.register(Commands.literal("afn").then(information));
    }

    /**
     * Permission is checked again because this public method can be called without the command
     * tree's requires filter. If set or save throws, the in-memory entry is restored to its
     * previous value, leaving config and ChannelTextLimits unchanged. On success the limit is
     * applied, sent to all players when a server exists, and reported with broadcasting enabled.
     * Returns the new limit, e.g. 2000, as the command result.
     */
    public static int setMaximum(CommandSourceStack source, int limit) {
        if (!source.hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            return 0;
        }
        if (limit < 1 || !AFNRemoteConfig.SERVER_SPEC.isLoaded()) {
            source.sendFailure(Component.translatable("commands.create_afn.information.failed"));
            return 0;
        }
        int before = maximum.getAsInt();
        try {
            maximum.set(limit);
            maximum.save();
        } catch (RuntimeException failure) {
            maximum.set(before);
            source.sendFailure(Component.translatable("commands.create_afn.information.failed"));
            return 0;
        }
        apply(limit);
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            PacketDistributor.sendToAllPlayers(new Limit(limit));
        }
        source.sendSuccess(() -> Component.translatable(
                "commands.create_afn.information.changed",
                limit,
                ChannelTextLimits.maximumUtf8Bytes()), true);
        return limit;
    }

    /**
     * Protocol version "1", server-to-client only; enqueueWork runs apply on the client main
     * thread rather than the network thread.
     */
    private static void registerPayload(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(Limit.TYPE, Limit.CODEC,
                (payload, context) -> context.enqueueWork(() -> apply(payload.maximum())));
    }

    /**
     * A limit in code points, sent as a VarInt. The compact constructor rejects values below 1, so
     * a packet carrying 0 or a negative number fails to decode instead of being applied.
     */
    public record Limit(int maximum) implements CustomPacketPayload {
        public static final Type<Limit> TYPE = new Type<>(DalteDex.id("information_limit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Limit> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Limit::maximum, Limit::new);

        public Limit {
            if (maximum < 1) {
                throw new IllegalArgumentException("Invalid channel text limit");
            }
        }

        @Override
        public Type<Limit> type() {
            return TYPE;
        }
    }
}
