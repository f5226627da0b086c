/*
 * Places a wireless switch on a barrel and puts an auth board bound to the owner into it, with
 * WRITE granted to a second player. Each player then sends board-edit payloads, and the stranger
 * also tries to swap in a plain board. The stranger's save, clear and swap must all leave the
 * "vault" frequency in place. The member's save then changes the frequency, and the owner's clear
 * empties the slot. Payloads go straight to the registered server handler, skipping the codec
 * round trip that AfnGame.receive performs.
 */
package com.daltedex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltedex.AFNItems;
import com.daltedex.block.WirelessControlBlock;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.network.BoardEditPayload;
import com.daltedex.network.BoardTarget;
import com.daltedex.testing.AfnGame;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** An auth board in a device keeps strangers from altering, swapping or taking it; a member and the owner may as granted. */
class BoardSecurityJobTest {
    @Test
    void strangersAreRefusedWhileMemberAndOwnerActAsGranted() {
        ServerLevel level = AfnGame.level();
        ServerPlayer owner = AfnGame.join("Keeper", new BlockPos(20, 64, 2));
        ServerPlayer member = AfnGame.join("Deputy", new BlockPos(21, 64, 2));
        ServerPlayer stranger = AfnGame.join("Stranger", new BlockPos(19, 64, 2));
        BlockPos pos = new BlockPos(20, 64, 0);
        // The switch is placed by clicking the top of this barrel, so it ends up at pos.
        level.setBlock(pos.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(owner, new ItemStack(AFNItems.WIRELESS_SWITCH.get()), pos.below(), Direction.UP);
        AfnGame.tick(1);
        ItemStack auth = BoardData.empty().withFrequency("vault").bind(owner.getUUID(), "Keeper")
                .withAcl(member.getUUID(), "Deputy", AccessLevel.WRITE).applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        // fromModel turns the point 5, 3.01, 5.5, read against the placed block state, into an
        // offset from the block's lower corner, so the owner's click lands on the board slot.
        Vec3 slot = Vec3.atLowerCornerOf(pos).add(WirelessControlBlock.fromModel(level.getBlockState(pos), 5, 3.01, 5.5));
        owner.setItemInHand(InteractionHand.MAIN_HAND, auth);
        AfnGame.use(owner, pos, Direction.UP, slot);
        // The board the device holds is read back from the first part of this link's network key
        // after each step.
        LinkBehaviour link = BlockEntityBehaviour.get(level, pos, LinkBehaviour.TYPE);
        BoardTarget target = BoardTarget.block(pos, true);

        edit(stranger, new BoardEditPayload(target, BoardEditPayload.Action.SAVE_FREQUENCY, "stolen", false));
        edit(stranger, new BoardEditPayload(target, BoardEditPayload.Action.CLEAR_SLOT, "", false));
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        AfnGame.use(stranger, pos, Direction.UP, slot);
        // One check after all three attempts covers each of them, since any one succeeding would
        // change or remove the "vault" frequency.
        assertEquals("vault", BoardData.from(link.getNetworkKey().getFirst().getStack()).frequency());

        // The WRITE grant lets the member change the frequency, and the new value shows in the
        // link's key.
        edit(member, new BoardEditPayload(target, BoardEditPayload.Action.SAVE_FREQUENCY, "vault/inner", false));
        assertEquals("vault/inner", BoardData.from(link.getNetworkKey().getFirst().getStack()).frequency());
        // The owner's clear takes the board out, leaving an empty stack in the link key.
        edit(owner, new BoardEditPayload(target, BoardEditPayload.Action.CLEAR_SLOT, "", false));
        assertEquals(true, link.getNetworkKey().getFirst().getStack().isEmpty());
    }

    /**
     * Hands the payload to the NeoForge-registered handler as if it had come from this player's
     * client, without encoding it.
     */
    private static void edit(ServerPlayer player, BoardEditPayload payload) {
        NetworkRegistry.handle(payload, new PayloadContext(player, PacketFlow.SERVERBOUND));
    }
}
