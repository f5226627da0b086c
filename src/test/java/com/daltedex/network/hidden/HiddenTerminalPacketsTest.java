package com.daltedex.network.hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.ClientScreenHooks;
import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.hidden.HiddenTerminalService;
import com.daltedex.item.HiddenTerminalConfiguratorItem;
import com.daltedex.menu.HiddenTerminalMenu;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegistryManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HiddenTerminalPacketsTest {
    private static final BlockPos HOST = new BlockPos(4, 64, 4);

    @BeforeAll
    static void registerOnce() {
        // The payloads, the configurator and the menu type are registered once per run, as the mod
        // bus does at start-up.
        if (NetworkRegistry.get(HiddenTerminalConfigPayload.TYPE.id()) == null) {
            HiddenTerminalPackets.register(new RegisterPayloadHandlersEvent());
        }
        if (RegistryManager.get(Registries.ITEM, AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.getId()) == null) {
            RegistryManager.register(Registries.ITEM, AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.getId(),
                    new HiddenTerminalConfiguratorItem(new Item.Properties()));
        }
        if (RegistryManager.get(Registries.MENU, AFNMenus.HIDDEN_TERMINAL.getId()) == null) {
            RegistryManager.register(Registries.MENU, AFNMenus.HIDDEN_TERMINAL.getId(),
                    IMenuTypeExtension.create(HiddenTerminalMenu::new));
        }
        HiddenTerminalService.register();
    }

    /** A player holding the configurator next to a block that has a hidden face with its menu open. */
    private static ServerPlayer playerWithOpenFace(MinecraftServer server) {
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        level.setBlockAndUpdate(HOST, new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Configurer"));
        player.setPos(HOST.getX() + 0.5, HOST.getY() + 1.0, HOST.getZ() + 2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get()));
        // The first use creates the face, the second opens its menu.
        useOn(player);
        useOn(player);
        return player;
    }

    private static void useOn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, HOST,
                new BlockHitResult(Vec3.atCenterOf(HOST), Direction.NORTH, HOST, false)));
    }

    private static HiddenTerminalConfigPayload configuration(HiddenTerminalMenu.Context context, UUID session) {
        return new HiddenTerminalConfigPayload(context.pos(), context.face(), session, context.revision(),
                false, "value", true, "", true);
    }

    private static AdvancementHolder addConfiguratorAdvancement(MinecraftServer server) {
        AdvancementHolder advancement = new AdvancementHolder(AFNAdvancements.HIDDEN_CONFIGURATOR,
                new Advancement(Set.of("trigger")));
        server.getAdvancements().add(advancement);
        return advancement;
    }

    @Test
    void configurationReachesTheServiceAndAwardsTheAdvancement() {
        MinecraftServer server = new MinecraftServer();
        AdvancementHolder advancement = addConfiguratorAdvancement(server);
        ServerPlayer player = playerWithOpenFace(server);
        HiddenTerminalMenu menu = assertInstanceOf(HiddenTerminalMenu.class, player.containerMenu);

        new PayloadContext(player, PacketFlow.SERVERBOUND)
                .handle(configuration(menu.context(), menu.context().sessionId()));

        assertSame(player.inventoryMenu, player.containerMenu, "closeAfterApply closes the menu");
        assertTrue(player.getAdvancements().getOrStartProgress(advancement).isDone());
        useOn(player);
        assertEquals("value", assertInstanceOf(HiddenTerminalMenu.class, player.containerMenu)
                .context().outputSyntax());
    }

    @Test
    void refusedConfigurationAwardsNothing() {
        MinecraftServer server = new MinecraftServer();
        AdvancementHolder advancement = addConfiguratorAdvancement(server);
        ServerPlayer player = playerWithOpenFace(server);
        HiddenTerminalMenu menu = assertInstanceOf(HiddenTerminalMenu.class, player.containerMenu);

        // A payload from another session is refused by the service.
        new PayloadContext(player, PacketFlow.SERVERBOUND)
                .handle(configuration(menu.context(), UUID.randomUUID()));

        assertSame(menu, player.containerMenu);
        assertFalse(player.getAdvancements().getOrStartProgress(advancement).isDone());
    }

    @Test
    void facesPageReachesTheHookTheClientInstalled() {
        AtomicReference<HiddenTerminalFacesPayload> received = new AtomicReference<>();
        ClientScreenHooks.installHiddenTerminalFaces(received::set);
        HiddenTerminalFacesPayload page = new HiddenTerminalFacesPayload(7L, 1L, 0, 1, List.of(
                new HiddenTerminalFacesPayload.FaceView(HOST, Direction.NORTH, "red", true)));
        try {
            new PayloadContext(null, PacketFlow.CLIENTBOUND).handle(page);
        } finally {
            ClientScreenHooks.installHiddenTerminalFaces(null);
        }
        assertSame(page, received.get());
    }
}
