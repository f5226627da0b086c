package com.daltedex.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNBlocks;
import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.AFNMenus;
import com.daltedex.block.entity.LogisticsMailboxBlockEntity;
import com.daltedex.block.entity.StockMailboxBlockEntity;
import com.daltedex.menu.LogisticsMailboxMenu;
import com.daltedex.menu.StockMailboxMenu;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBlockItem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MailboxBlocksTest {
    private static final BlockPos GROUND = new BlockPos(0, 63, 0);
    private static final BlockPos POS = GROUND.above();

    @BeforeAll
    static void register() {
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        AFNBlocks.register(bus);
        AFNItems.register(bus);
        AFNBlockEntities.register(bus);
        AFNMenus.register(bus);
        if (!BuiltInRegistries.BLOCK.containsKey(AFNBlocks.LOGISTICS_MAILBOX.getId()))
            bus.post(new RegisterEvent(Registries.BLOCK));
        if (!BuiltInRegistries.ITEM.containsKey(AFNItems.LOGISTICS_MAILBOX.getId()))
            bus.post(new RegisterEvent(Registries.ITEM));
        if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(AFNBlockEntities.LOGISTICS_MAILBOX.getId()))
            bus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE));
        if (!BuiltInRegistries.MENU.containsKey(AFNMenus.LOGISTICS_MAILBOX.getId()))
            bus.post(new RegisterEvent(Registries.MENU));
    }

    /** Places the block from its network-bound item, as a player would, and returns the player. */
    private static ServerPlayer placeBound(ServerLevel level, ItemStack stack, UUID network) {
        level.setBlock(GROUND, net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Placer"));
        // What binding the item to a network writes: Create's tuning and the mod's own component.
        LogisticallyLinkedBlockItem.assignFrequency(stack, player, network);
        stack.set(AFNDataComponents.LOGISTICS_NETWORK, network);
        player.setPos(0.5, 64, 2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.setShiftKeyDown(true);
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(GROUND).add(0, 0.5, 0), Direction.UP, GROUND, false)));
        return player;
    }

    @Test
    void logisticsMailboxTakesItsItemsNetworkAndOpensOnSneakUse() {
        ServerLevel level = new MinecraftServer().overworld();
        UUID network = UUID.randomUUID();
        ServerPlayer player = placeBound(level, new ItemStack(AFNItems.LOGISTICS_MAILBOX.get()), network);

        LogisticsMailboxBlockEntity mailbox = assertInstanceOf(LogisticsMailboxBlockEntity.class, level.getBlockEntity(POS));
        assertEquals(network, mailbox.logisticsNetwork());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.getBlockState(POS).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(POS), Direction.SOUTH, POS, false));
        assertInstanceOf(LogisticsMailboxMenu.class, player.containerMenu);
    }

    @Test
    void stockMailboxTakesItsItemsNetworkAndOpensOnUse() {
        ServerLevel level = new MinecraftServer().overworld();
        UUID network = UUID.randomUUID();
        ServerPlayer player = placeBound(level, new ItemStack(AFNItems.STOCK_MAILBOX.get()), network);

        StockMailboxBlockEntity mailbox = assertInstanceOf(StockMailboxBlockEntity.class, level.getBlockEntity(POS));
        assertEquals(network, mailbox.logisticsNetwork());
        assertEquals(Direction.UP, level.getBlockState(POS).getValue(MailboxBlock.FACING));

        player.setShiftKeyDown(false);
        level.getBlockState(POS).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(POS), Direction.SOUTH, POS, false));
        assertInstanceOf(StockMailboxMenu.class, player.containerMenu);
    }
}
