/*
 * Builds bridge blocks with an auth board bound to the test player, and saves long-signal channels
 * through the bridge menu's save action. The first test places a receiver about 3000 blocks out
 * and unloads its chunk, then saves a sender on the same frequency near spawn. After a few ticks
 * the receiver's chunk is loaded again, its channel reads full strength, and the quota request
 * reports both devices against the default quota. The second test lowers the owner's quota to 1
 * and shows a second device's save refused with a quota status key.
 */
package com.daltedex.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.bridge.BridgeBlockEntity;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.network.BoardEditPayload;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.bridge.BridgeActionPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload.ChannelKind;
import com.daltedex.network.remote.LongSignalQuotaRequestPayload;
import com.daltedex.network.remote.LongSignalQuotaSnapshotPayload;
import com.daltedex.testing.AfnGame;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** An auth board owner's long-signal channels reach remote receivers, within the owner's quota. */
class LongSignalJobTest {
    @Test
    void aLongSignalWakesAnUnloadedRemoteReceiverAndTheQuotaIsReported() {
        ServerLevel level = AfnGame.level();
        ServerPlayer owner = AfnGame.join("Signaller", new BlockPos(0, 64, -3));
        ItemStack board = authBoard(owner, "signaller/key");
        // Moves the player out first, so the chunk around x 3000 is loaded when the receiver is
        // placed there.
        owner.teleportTo(3000.5, 64, -2.5);
        BridgeBlockEntity receiver = place(owner, new BlockPos(3000, 63, 0), board);
        save(owner, receiver, channel("In", ChannelKind.FREQUENCY, true, "far/gate"));
        owner.teleportTo(0.5, 64, -2.5);
        AfnGame.tick(2);
        // 3000 >> 4 is chunk x 187. The assertion confirms that the receiver starts out unloaded.
        assertTrue(level.unloadChunk(3000 >> 4, 0));

        BridgeBlockEntity sender = place(owner, new BlockPos(0, 63, 0), board);
        BridgeSnapshotPayload saved = save(owner, sender, channel("Out", ChannelKind.BOOLEAN, false, "far/gate"));
        // An empty status key means the save was accepted.
        assertEquals("", saved.statusKey());
        AfnGame.tick(5);
        // The remote wake service force-loaded the receiver's chunk; the reloaded receiver hears the sender.
        assertTrue(level.hasChunkAt(receiver.getBlockPos()));
        BridgeBlockEntity woken = (BridgeBlockEntity) level.getBlockEntity(receiver.getBlockPos());
        // 15 is full strength, coming from the sender's boolean channel with continuous
        // activation.
        assertEquals(15, woken.channelSnapshot("In").orElseThrow().strength());

        // The request names the open menu, the saved channel's id, the sender's position and the
        // session token from the save snapshot.
        AfnGame.receive(owner, new LongSignalQuotaRequestPayload(7L, owner.containerMenu.containerId,
                saved.channels().getFirst().id(), sender.getBlockPos(), saved.sessionToken(), -1));
        LongSignalQuotaSnapshotPayload quota = AfnGame.sent(owner, LongSignalQuotaSnapshotPayload.class).getLast();
        assertEquals(7L, quota.requestId());
        // Two devices are in use, the far receiver and the sender, measured against the default
        // owner quota.
        assertEquals(List.of(new LongSignalQuotaSnapshotPayload.Usage(2, AFNRemoteConfig.defaultOwnerQuota())), quota.usages());
    }

    @Test
    void aDeviceOverTheOwnersQuotaIsRefused() {
        ServerPlayer owner = AfnGame.join("Thrifty", new BlockPos(100, 64, -3));
        owner.setPermissionLevel(4);
        // Permission level 4 lets the player set their own quota to one device.
        AfnGame.command(owner, "/daltedex remote quota set Thrifty 1");
        ItemStack board = authBoard(owner, "thrifty/key");
        BridgeBlockEntity first = place(owner, new BlockPos(100, 63, 0), board);
        assertEquals("", save(owner, first, channel("One", ChannelKind.BOOLEAN, false, "thrifty/one")).statusKey());
        BridgeBlockEntity second = place(owner, new BlockPos(103, 63, 0), board);
        String refused = save(owner, second, channel("Two", ChannelKind.BOOLEAN, false, "thrifty/two")).statusKey();
        assertTrue(refused.contains("quota"), refused);
        // The refused save leaves the second bridge without the channel.
        assertFalse(second.channelSnapshot("Two").isPresent());
    }

    /** The player binds a held auth board to themself and gives it a frequency, through board_edit. */
    private static ItemStack authBoard(ServerPlayer owner, String frequency) {
        owner.getInventory().setItem(1, new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        AfnGame.receive(owner, new BoardEditPayload(BoardTarget.inventory(1), BoardEditPayload.Action.BIND, "", false));
        AfnGame.receive(owner, new BoardEditPayload(BoardTarget.inventory(1), BoardEditPayload.Action.SAVE_FREQUENCY, frequency, false));
        // Returns a copy, so later installs work on their own stacks and the board in slot 1 is
        // left where it is.
        return owner.getInventory().getItem(1).copy();
    }

    /** Places a bridge block on a lamp at ground and installs the auth board in it with a click. */
    private static BridgeBlockEntity place(ServerPlayer player, BlockPos ground, ItemStack board) {
        // The lamp is the block the bridge is placed on, so the bridge ends up one block above
        // ground.
        AfnGame.level().setBlock(ground, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), ground, Direction.UP);
        AfnGame.tick(2);
        // Clicking the bridge's north face with the board installs it. Passing another copy leaves
        // the caller's stack intact for the next place.
        AfnGame.useWith(player, board.copy(), ground.above(), Direction.NORTH);
        return (BridgeBlockEntity) AfnGame.level().getBlockEntity(ground.above());
    }

    /** Sneak-use opens the bridge menu; the channels are saved through bridge_action SAVE. */
    private static BridgeSnapshotPayload save(ServerPlayer player, BridgeBlockEntity bridge, BridgeSnapshotPayload.ChannelDraft channel) {
        // Sneaking is held only for the one use that opens the menu and is released straight
        // after.
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, ItemStack.EMPTY, bridge.getBlockPos(), Direction.NORTH);
        player.setShiftKeyDown(false);
        BridgeSnapshotPayload opened = ((BridgeMenu) player.containerMenu).snapshot();
        // The save cites the session token and revision from the menu's opened snapshot, with one
        // channel in the draft.
        AfnGame.receive(player, BridgeActionPayload.save(bridge.getBlockPos(), opened.sessionToken(), opened.revision(),
                new BridgeSnapshotPayload.BridgeDraft(List.of(channel), false, List.of())));
        // The last snapshot sent is the answer to this save.
        return AfnGame.sent(player, BridgeSnapshotPayload.class).getLast();
    }

    /** A long-signal channel secured by the installed auth board; senders are always active. */
    private static BridgeSnapshotPayload.ChannelDraft channel(String name, ChannelKind kind, boolean receive, String frequency) {
        BridgeSnapshotPayload.PortDraft off = BridgeSnapshotPayload.PortDraft.DISABLED;
        // Receivers here use the FREQUENCY kind and senders BOOLEAN. The flag after the auth mode
        // is true for every non-frequency kind. Only senders get continuous activation, and every
        // channel gets infinite range.
        return new BridgeSnapshotPayload.ChannelDraft(UUID.randomUUID().toString(), name, kind, receive, "", 0, false,
                frequency, SecondaryMode.AUTH, "", kind != ChannelKind.FREQUENCY, 0L, true, true, 0, 1.0, 0, 15, "all",
                "default", false, false, false, true, off, off, 15, List.of(), 1, 0, 0.0, List.of())
                .withContinuousActivation(!receive).withInfiniteRange(true);
    }

}
