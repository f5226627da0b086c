package com.daltedex.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNBlocks;
import com.daltedex.AFNMenus;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BlueprintEditorBlockTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    @BeforeAll
    static void registerEditor() {
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        AFNBlocks.register(bus);
        AFNBlockEntities.register(bus);
        AFNMenus.register(bus);
        if (!BuiltInRegistries.BLOCK.containsKey(AFNBlocks.BLUEPRINT_EDITOR.getId()))
            bus.post(new RegisterEvent(Registries.BLOCK));
        if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(AFNBlockEntities.BLUEPRINT_EDITOR.getId()))
            bus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE));
        if (!BuiltInRegistries.MENU.containsKey(AFNMenus.BLUEPRINT_EDITOR.getId()))
            bus.post(new RegisterEvent(Registries.MENU));
    }

    private static BlueprintEditorBlockEntity placeEditor(ServerLevel level) {
        level.setBlock(POS, AFNBlocks.BLUEPRINT_EDITOR.get().defaultBlockState(), Block.UPDATE_ALL);
        return assertInstanceOf(BlueprintEditorBlockEntity.class, level.getBlockEntity(POS));
    }

    @Test
    void usingTheEditorOpensItsMenuOnTheSourceSlot() {
        ServerLevel level = new MinecraftServer().overworld();
        BlueprintEditorBlockEntity editor = placeEditor(level);
        ItemStack blueprint = new ItemStack(Items.PAPER);
        editor.inventory().setItem(0, blueprint);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Editor"));
        player.setPos(0.5, 65, 2.5);

        level.getBlockState(POS).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(POS), Direction.SOUTH, POS, false));

        BlueprintEditorMenu menu = assertInstanceOf(BlueprintEditorMenu.class, player.containerMenu);
        assertSame(editor.inventory(), menu.slots.getFirst().container);
        assertSame(blueprint, menu.slots.getFirst().getItem());
        assertTrue(menu.stillValid(player));
    }

    @Test
    void breakingTheEditorDropsItsBlueprint() {
        ServerLevel level = new MinecraftServer().overworld();
        placeEditor(level).inventory().setItem(0, new ItemStack(Items.PAPER));

        level.removeBlock(POS, false);

        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(1));
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(Items.PAPER));
    }
}
