/*
 * Places wireless controls and Create redstone links on barrels, wires them by clicking frequency
 * boards into their slots, then reads the signal each link receives. The level and player fields
 * are set for each test instance, and every helper acts as that one player. place puts an item on
 * a barrel at x, waits a tick and clicks a copy of the board into the chosen slot; press clicks a
 * point given in the control's model coordinates; receive delivers client payloads such as
 * throttle levels and titles. The second test registers the links with the AFN registry by hand
 * and updates it after pressing.
 */
package com.daltedex.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.network.WirelessControlTitlePayload;
import com.daltedex.network.WirelessThrottlePayload;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkFrequencySlot;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Wireless button, switch and throttle with a board in a slot reach a Create redstone link on that frequency. */
class WirelessControlJobTest {
    private final ServerLevel level = AfnGame.level();
    /**
     * JUnit 5 makes a new instance for each test method by default, so each test joins its own
     * player.
     */
    private final ServerPlayer player = AfnGame.join("Signaller", new BlockPos(12, 64, 2));

    @Test
    void controlsDriveALinkOnTheirFrequencyAndCarryATitle() {
        // One board, on "yard/signal" with the alias "yard/spare", wires all four devices; the
        // fifth device uses an unrelated board.
        ItemStack board = board("yard/signal", "yard/spare", FrequencyMatchMode.OR);
        BlockPos button = place(new ItemStack(AFNItems.WIRELESS_BUTTON.get()), 10, true, board);
        BlockPos lever = place(new ItemStack(AFNItems.WIRELESS_SWITCH.get()), 11, true, board);
        BlockPos throttle = place(new ItemStack(AFNItems.WIRELESS_THROTTLE.get()), 13, true, board);
        BlockPos link = place(new ItemStack(AllBlocks.REDSTONE_LINK.get()), 14, true, board);
        BlockPos other = place(new ItemStack(AllBlocks.REDSTONE_LINK.get()), 15, true, board("yard/other", "yard/else", FrequencyMatchMode.OR));

        // Pressing the button at model point (9.8, 5.0, 8.0) sends 15 to the link on the same
        // board and nothing to the other one.
        press(button, 9.8, 5.0, 8.0);
        assertEquals(15, received(link));
        assertEquals(0, received(other));
        // After 21 ticks the button's signal has ended.
        AfnGame.tick(21);
        assertEquals(0, received(link));
        // The same point on the switch toggles it: the first press turns it on and the second
        // turns it off.
        press(lever, 9.8, 6.0, 8.4);
        assertEquals(15, received(link));
        press(lever, 9.8, 6.0, 8.4);
        assertEquals(0, received(link));
        // The throttle level arrives as a client payload, and the link receives exactly the 7 it
        // carries.
        receive(new WirelessThrottlePayload(level.dimension().location(), throttle, 7));
        assertEquals(7, received(link));

        // The first string is empty and the second is "Gate"; the block state's HAS_TITLE flag is
        // set afterwards.
        receive(new WirelessControlTitlePayload(level.dimension().location(), throttle, "", "Gate"));
        WirelessControlBlockEntity control = (WirelessControlBlockEntity) level.getBlockEntity(throttle);
        assertTrue(level.getBlockState(throttle).getValue(WirelessControlBlock.HAS_TITLE));
        // Clicking the title area with a glow ink sac leaves the title as it was and makes its ink
        // glow.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOW_INK_SAC));
        press(throttle, 8.0, 3.1, 2.4);
        assertEquals("Gate", control.title());
        assertTrue(control.ink().glowing());
    }

    @Test
    void boardMatchingTakesAliasesAndSwappedSlotsButHoldsAndToEveryPath() {
        // The lever is on "dock/east" with the alias "dock/north", in the first slot; the second
        // link has the lever's "dock/east" only as an alias in its second slot; the third needs
        // both "dock/west" and "dock/north".
        BlockPos lever = place(new ItemStack(AFNItems.WIRELESS_SWITCH.get()), 30, true, board("dock/east", "dock/north", FrequencyMatchMode.OR));
        BlockPos aliased = place(new ItemStack(AllBlocks.REDSTONE_LINK.get()), 31, false, board("dock/west", "dock/east", FrequencyMatchMode.OR));
        BlockPos both = place(new ItemStack(AllBlocks.REDSTONE_LINK.get()), 32, true, board("dock/west", "dock/north", FrequencyMatchMode.AND));
        // The Create network handler's mixin hands each link to the AFN registry on joining and on a change.
        for (BlockPos pos : new BlockPos[] {lever, aliased, both})
            AFNNetworkRegistry.register(level, BlockEntityBehaviour.get(level, pos, LinkBehaviour.TYPE));
        press(lever, 9.8, 6.0, 8.4);
        // The registry is updated after the press so the new lever state is routed before the
        // links are read.
        AFNNetworkRegistry.update(level, BlockEntityBehaviour.get(level, lever, LinkBehaviour.TYPE), Create.REDSTONE_LINK_NETWORK_HANDLER);

        // The swapped-slot link matches the lever's "dock/east" through its alias and gets 15.
        assertEquals(15, received(aliased));
        // The AND link also needs "dock/west", which the lever's board lacks, so it gets 0 even
        // though "dock/north" matches.
        assertEquals(0, received(both));
    }

    /** A board on the frequency with one enabled alias, its paths joined by the mode. */
    private static ItemStack board(String frequency, String alias, FrequencyMatchMode mode) {
        // The alias is passed as enabled; the mode decides whether the frequency and alias paths
        // are joined by OR or AND.
        BoardSettings settings = new BoardSettings(frequency, false, List.of(new FrequencyAlias(alias, true)), mode);
        return BoardData.empty().withSettings(settings).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }

    /** Places the item on a block at x, z=0, then clicks the board into its first or second frequency slot. */
    private BlockPos place(ItemStack item, int x, boolean first, ItemStack board) {
        // The barrel is at y=63, so the placed item ends up at y=64.
        level.setBlock(new BlockPos(x, 63, 0), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(player, item, new BlockPos(x, 63, 0), Direction.UP);
        BlockPos pos = new BlockPos(x, 64, 0);
        // One tick passes before the block entity at pos is inspected.
        AfnGame.tick(1);
        // Wireless controls find the slot from their model at (5, 3.01), with z 5.5 for the first
        // slot and 10.5 for the second; Create links use their own frequency slot offset.
        Vec3 slot = level.getBlockEntity(pos) instanceof WirelessControlBlockEntity
                ? WirelessControlBlock.fromModel(level.getBlockState(pos), 5, 3.01, first ? 5.5 : 10.5)
                : new RedstoneLinkFrequencySlot(first).getLocalOffset(level, pos, level.getBlockState(pos));
        // A copy is held, so a board passed to several placements is still whole for the next one.
        player.setItemInHand(InteractionHand.MAIN_HAND, board.copy());
        AfnGame.use(player, pos, Direction.UP, Vec3.atLowerCornerOf(pos).add(slot));
        // The hand is emptied so that later presses don't insert the board again.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return pos;
    }

    /** A click at a point of the control's model (in model units). */
    private void press(BlockPos pos, double x, double y, double z) {
        // Model units are turned into a world point relative to the block's lower corner, taking
        // the block state into account.
        AfnGame.use(player, pos, Direction.UP,
                Vec3.atLowerCornerOf(pos).add(WirelessControlBlock.fromModel(level.getBlockState(pos), x, y, z)));
    }

    private int received(BlockPos link) {
        // The cast assumes the position holds a Create redstone link.
        return ((RedstoneLinkBlockEntity) level.getBlockEntity(link)).getReceivedSignal();
    }

    private void receive(CustomPacketPayload payload) {
        // SERVERBOUND flow makes the handler treat the payload as sent by the test's player.
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
