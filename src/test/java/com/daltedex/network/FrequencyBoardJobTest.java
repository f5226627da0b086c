/*
 * Exercises frequency boards through the payloads a client would send, then reads the results back
 * from the stacks with BoardData. The first test saves settings to a board in slot 0 and binds an
 * auth board in slot 1 to its holder. It then grants another player write access by paging the ACL
 * directory and selecting that player's row. The second test opens an invoice machine's board
 * editor twice and shows that only the latest session's target is honoured.
 */
package com.daltedex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.data.AccessLevel;
import com.daltedex.data.BoardData;
import com.daltedex.data.FrequencyAlias;
import com.daltedex.data.FrequencyMatchMode;
import com.daltedex.menu.DeviceMenu;
import com.daltedex.network.acl.AclDirectoryRequestPayload;
import com.daltedex.network.acl.AclDirectorySnapshotPayload;
import com.daltedex.network.acl.AclPermission;
import com.daltedex.network.acl.AclSelectionPayload;
import com.daltedex.testing.AfnGame;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Board_edit on a held board stores its settings; an auth board is bound and grants access. */
class FrequencyBoardJobTest {
    @Test
    void heldBoardStoresSettingsAndAuthBoardBindsAndGrants() {
        ServerPlayer owner = AfnGame.join("Owner", new BlockPos(0, 64, 0));
        ServerPlayer member = AfnGame.join("Member", new BlockPos(2, 64, 0));
        owner.getInventory().setItem(0, new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        // The second boolean is the one read back as crossLayer; the alias list, the AND mode and
        // the title North are each checked below.
        AfnGame.receive(owner, new BoardEditPayload(BoardTarget.inventory(0), BoardEditPayload.Action.SAVE_FREQUENCY,
                "rail/north", false, true, List.of(new FrequencyAlias("rail/south", true)), FrequencyMatchMode.AND, "North"));
        BoardData saved = BoardData.from(owner.getInventory().getItem(0));
        assertEquals("rail/north", saved.frequency());
        assertEquals(List.of(new FrequencyAlias("rail/south", true)), saved.aliases());
        assertEquals(FrequencyMatchMode.AND, saved.matchMode());
        assertTrue(saved.crossLayer());
        assertEquals("North", saved.customTitle());

        owner.getInventory().setItem(1, new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        // BIND takes the sender as owner, which is why the owner field becomes the owner's UUID.
        AfnGame.receive(owner, new BoardEditPayload(BoardTarget.inventory(1), BoardEditPayload.Action.BIND, "", false));
        assertEquals(Optional.of(owner.getUUID()), BoardData.from(owner.getInventory().getItem(1)).owner());

        // Request id 5 asks for page 0. The selection below must cite this id and a handle taken
        // from the returned page, so the directory has to be fetched first.
        AfnGame.receive(owner, new AclDirectoryRequestPayload(5L, BoardTarget.inventory(1), 0));
        AclDirectorySnapshotPayload page = AfnGame.sent(owner, AclDirectorySnapshotPayload.class).getLast();
        // The row is found by name because its handle is only known from the snapshot.
        AclDirectorySnapshotPayload.Row row = page.rows().stream().filter(r -> r.name().equals("Member")).findFirst().orElseThrow();
        AfnGame.receive(owner, new AclSelectionPayload(6L, 5L, BoardTarget.inventory(1), row.handle(), AclPermission.WRITE));
        // The WRITE permission in the payload is stored as AccessLevel.WRITE under the member's
        // UUID.
        assertEquals(AccessLevel.WRITE, BoardData.from(owner.getInventory().getItem(1)).acl().get(member.getUUID()));
    }

    @Test
    void aBoardEditWithASupersededMenuSessionTokenIsRefused() {
        ServerPlayer player = AfnGame.join("Clerk", new BlockPos(40, 64, 2));
        BlockPos pos = new BlockPos(40, 64, 0);
        // A barrel one block down gives the invoice machine a block to be placed on at pos.
        AfnGame.level().setBlock(pos.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(player, new ItemStack(AFNItems.INVOICE_MACHINE.get()), pos.below(), Direction.UP);
        // Empties the hand so that the next use acts on the machine with nothing held.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        AfnGame.use(player, pos, Direction.NORTH);
        AbstractContainerMenu menu = player.containerMenu;
        menu.setCarried(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        // Clicking with the board on the cursor puts it into board slot A, so board edits have a
        // target.
        menu.clicked(DeviceMenu.INVOICE_BOARD_A, 0, ClickType.PICKUP, player);

        AfnGame.receive(player, new BoardMenuOpenPayload(menu.containerId, DeviceMenu.INVOICE_BOARD_A, 1L, ItemStack.EMPTY));
        BoardTarget stale = AfnGame.sent(player, BoardMenuViewPayload.class).getLast().target();
        // A second open with token 2 supersedes token 1, so the target captured from the first
        // view is now stale.
        AfnGame.receive(player, new BoardMenuOpenPayload(menu.containerId, DeviceMenu.INVOICE_BOARD_A, 2L, ItemStack.EMPTY));
        BoardTarget current = AfnGame.sent(player, BoardMenuViewPayload.class).getLast().target();
        AfnGame.receive(player, new BoardEditPayload(stale, BoardEditPayload.Action.SAVE_FREQUENCY, "till/old", false));
        // The stale edit is dropped and the board's frequency stays empty.
        assertEquals("", BoardData.from(menu.getSlot(DeviceMenu.INVOICE_BOARD_A).getItem()).frequency());
        AfnGame.receive(player, new BoardEditPayload(current, BoardEditPayload.Action.SAVE_FREQUENCY, "till/new", false));
        assertEquals("till/new", BoardData.from(menu.getSlot(DeviceMenu.INVOICE_BOARD_A).getItem()).frequency());
    }

}
