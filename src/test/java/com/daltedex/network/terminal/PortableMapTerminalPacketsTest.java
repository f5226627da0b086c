package com.daltedex.network.terminal;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalItem;
import com.daltedex.menu.PortableMapTerminalMenu;
import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegistryManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PortableMapTerminalPacketsTest {
    @BeforeAll
    static void registerTerminal() {
        if (!RegistryManager.registry(Registries.ITEM).containsKey(DalteDex.id("portable_map_terminal"))) {
            RegistryManager.register(Registries.ITEM, DalteDex.id("portable_map_terminal"),
                    new PortableMapTerminalItem(new Item.Properties()));
        }
        if (!RegistryManager.registry(Registries.MENU).containsKey(DalteDex.id("portable_map_terminal"))) {
            RegistryManager.register(Registries.MENU, DalteDex.id("portable_map_terminal"),
                    IMenuTypeExtension.create(PortableMapTerminalMenu::new));
        }
        if (NetworkRegistry.get(PortableMapTerminalActionPayload.TYPE.id()) == null) {
            PortableMapTerminalPackets.register(new RegisterPayloadHandlersEvent());
        }
    }

    private static ServerPlayer playerWith(ItemStack terminal) {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, new ServerLevel(server, Level.OVERWORLD),
                new GameProfile(UUID.randomUUID(), "Alex"));
        player.getInventory().setItem(0, terminal);
        return player;
    }

    private static void rotate(ServerPlayer player, UUID id, long token) {
        CompoundTag data = new CompoundTag();
        data.putByte("map_rotation", (byte) 2);
        NetworkRegistry.handle(new PortableMapTerminalActionPayload(id, token,
                PortableMapTerminalActionPayload.Action.SET_MAP_ROTATION, data),
                new PayloadContext(player, PacketFlow.SERVERBOUND));
    }

    @Test
    void actionSurvivesItsCodec() {
        CompoundTag data = new CompoundTag();
        data.putString("map_view_dimension", "minecraft:the_nether");
        data.putDouble("map_world_span", 512.0D);
        PortableMapTerminalActionPayload sent = new PortableMapTerminalActionPayload(UUID.randomUUID(), 77L,
                PortableMapTerminalActionPayload.Action.SET_MAP_VIEWPORT, data);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        PortableMapTerminalActionPayload.STREAM_CODEC.encode(buf, sent);
        assertEquals(sent, PortableMapTerminalActionPayload.STREAM_CODEC.decode(buf));
    }

    @Test
    void actionOfTheOpenMenuReachesTheService() {
        ItemStack terminal = new ItemStack(AFNItems.PORTABLE_MAP_TERMINAL.get());
        ServerPlayer player = playerWith(terminal);
        PortableMapTerminalPackets.openConfigurationMenu(player, terminal);
        PortableMapTerminalMenu menu = (PortableMapTerminalMenu) player.containerMenu;

        rotate(player, menu.terminalId(), menu.sessionToken());

        assertEquals(2, PortableMapTerminalData.from(terminal).mapRotation());
    }

    @Test
    void actionWithAnotherSessionTokenIsRefused() {
        ItemStack terminal = new ItemStack(AFNItems.PORTABLE_MAP_TERMINAL.get());
        ServerPlayer player = playerWith(terminal);
        PortableMapTerminalPackets.openConfigurationMenu(player, terminal);
        PortableMapTerminalMenu menu = (PortableMapTerminalMenu) player.containerMenu;

        rotate(player, menu.terminalId(), menu.sessionToken() + 1L);

        assertEquals(0, PortableMapTerminalData.from(terminal).mapRotation());
    }
}
