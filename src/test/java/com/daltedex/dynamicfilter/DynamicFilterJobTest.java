package com.daltedex.dynamicfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.Create;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.item.ItemHelper.ExtractionCountMode;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A dynamic filter in a brass funnel takes its rules from its channel; a quota is charged as the funnel extracts. */
class DynamicFilterJobTest {
    @Test
    void receivedRulesDecideWhatPassesAndAQuotaRunsOutOnExtraction() {
        ServerLevel level = AfnGame.level();
        BlockPos barrel = new BlockPos(0, 64, 60), funnel = barrel.above();
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        Container stock = (Container) level.getBlockEntity(barrel);
        stock.setItem(0, new ItemStack(Items.APPLE, 5));
        ServerPlayer player = AfnGame.join("Sorter", new BlockPos(2, 64, 62));
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, new ItemStack(AllBlocks.BRASS_FUNNEL.get()), barrel, Direction.UP);
        player.setShiftKeyDown(false);

        // The filter's menu: a frequency board clicked into its first frequency slot, saved on close.
        ItemStack board = BoardData.empty().withFrequency("sorting").applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AFNItems.DYNAMIC_FILTER.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        DynamicFilterMenu menu = (DynamicFilterMenu) player.containerMenu;
        menu.setCarried(board.copy());
        menu.clicked(38, 0, ClickType.PICKUP, player);
        menu.setCarried(ItemStack.EMPTY);
        player.closeContainer();
        // Create's filter-slot click puts the held filter into the funnel's filtering behaviour.
        FilteringBehaviour filtering = BlockEntityBehaviour.get(level, funnel, FilteringBehaviour.TYPE);
        filtering.setFilter(player.getMainHandItem());
        ChannelEndpoint station = AFNChannelApi.createEndpoint(level, new BlockPos(6, 64, 60),
                ChannelFrequencyPair.single(board), ChannelMode.SEND, ChannelIdentity.random());
        station.attach();

        station.setTransmission(15, new ChannelValue.Text("minecraft:apple"));
        tick(filtering);
        assertTrue(filtering.test(new ItemStack(Items.APPLE)));
        assertFalse(filtering.test(new ItemStack(Items.BREAD)));

        station.setTransmission(15, new ChannelValue.Text("{minecraft:apple:3}"));
        tick(filtering);
        InvManipulationBehaviour extractor = BlockEntityBehaviour.get(level, funnel, InvManipulationBehaviour.TYPE);
        assertEquals(3, extract(extractor, filtering).getCount());
        assertTrue(extract(extractor, filtering).isEmpty());
        assertEquals(2, stock.getItem(0).getCount());
        assertFalse(filtering.test(new ItemStack(Items.APPLE)));

        // A quota map's reserved "total" and "truncated" keys are not quota entries.
        station.setTransmission(15, new ChannelValue.Text("{\"minecraft:bread\": 1, \"total\": 1, \"truncated\": false}"));
        tick(filtering);
        assertTrue(filtering.test(new ItemStack(Items.BREAD)));

        // Breaking the funnel takes the filter's receiver off its channel; no later tick would.
        int actors = linkActors(level);
        level.destroyBlock(funnel, false);
        // FilteringBehaviourTickMixin's call at the head of the behaviour's destroy (the stand-in host applies no mixins).
        DynamicFilterService.onBehaviourRemoved(filtering);
        assertEquals(actors - 1, linkActors(level));
    }

    private static int linkActors(ServerLevel level) {
        return Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(level).values().stream().mapToInt(Set::size).sum();
    }

    /** Ticks with wireless links; each tick also makes FilteringBehaviourTickMixin's call at the head of the behaviour's tick (the stand-in host applies no mixins). */
    private static void tick(FilteringBehaviour filtering) {
        for (int i = 0; i < 15; i++) {
            AfnGame.tickLinked(1);
            DynamicFilterService.onBehaviourTick(filtering);
        }
    }

    /** The funnel's extraction as DynamicFilterExtractionMixin wraps InvManipulationBehaviour.extract (made here, as no mixins are applied): the amount clamped, a real extraction charged. */
    private static ItemStack extract(InvManipulationBehaviour extractor, FilteringBehaviour filtering) {
        ItemStack taken = extractor.extract(ExtractionCountMode.UPTO, DynamicFilterExtractionHook.clampAmount(extractor, 64), filtering::test);
        DynamicFilterExtractionHook.onExtracted(extractor, taken);
        return taken;
    }
}
