package com.daltedex.trading.train;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNBlocks;
import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrainTradeScheduleItemTest {
    @BeforeAll
    static void registerItemsAndMenus() {
        // The schedule menu reads the player's inventory for currencies, which looks up the mod's
        // items, so blocks and items are registered along with the menus.
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        AFNBlocks.register(bus);
        AFNItems.register(bus);
        AFNMenus.register(bus);
        if (!BuiltInRegistries.BLOCK.containsKey(AFNBlocks.BLUEPRINT_EDITOR.getId()))
            bus.post(new RegisterEvent(Registries.BLOCK));
        if (!BuiltInRegistries.ITEM.containsKey(AFNItems.TRAIN_TRADE_SCHEDULE.getId()))
            bus.post(new RegisterEvent(Registries.ITEM));
        if (!BuiltInRegistries.MENU.containsKey(AFNMenus.TRAIN_TRADE_SCHEDULE.getId()))
            bus.post(new RegisterEvent(Registries.MENU));
    }

    @Test
    void usingTheScheduleOpensItsMenuForTheHeldSlot() {
        ServerLevel level = new MinecraftServer().overworld();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Trader"));
        player.getInventory().selected = 4;
        ItemStack schedule = AFNItems.TRAIN_TRADE_SCHEDULE.toStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, schedule);

        schedule.getItem().use(level, player, InteractionHand.MAIN_HAND);

        TrainTradeScheduleMenu menu = assertInstanceOf(TrainTradeScheduleMenu.class, player.containerMenu);
        // The menu is bound to hotbar slot 4, where the schedule is held.
        assertTrue(menu.stillValid(player));
    }
}
