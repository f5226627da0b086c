package com.daltedex.pager;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegistryManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class PagerItemTest {
    @BeforeAll
    static void registerPager() {
        if (RegistryManager.get(Registries.ITEM, DalteDex.id("channel_pager")) == null) {
            RegistryManager.register(Registries.ITEM, DalteDex.id("channel_pager"),
                    new PagerItem(new Item.Properties()));
        }
        if (RegistryManager.get(Registries.MENU, DalteDex.id("channel_pager")) == null) {
            RegistryManager.register(Registries.MENU, DalteDex.id("channel_pager"),
                    IMenuTypeExtension.create(PagerMenu::new));
        }
        if (NetworkRegistry.get(PagerPackets.Snapshot.TYPE.id()) == null) {
            PagerPackets.register(new RegisterPayloadHandlersEvent());
        }
    }

    @Test
    void usingThePagerOpensItsMenu() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, new ServerLevel(server, Level.OVERWORLD),
                new GameProfile(UUID.randomUUID(), "Alex"));
        ItemStack pager = new ItemStack(AFNItems.CHANNEL_PAGER.get());
        player.getInventory().setItem(0, pager);

        pager.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);

        PagerMenu menu = assertInstanceOf(PagerMenu.class, player.containerMenu);
        assertEquals(PagerData.from(pager).id(), menu.pagerId());
    }
}
