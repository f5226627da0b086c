/*
 * Follows a board edit into the player's frequency history. The history snapshot is requested and
 * its newest entry deleted by id and revision. A delete that cites a revision taken before the
 * edit is answered STALE.
 */
package com.daltedex.network;

import static com.daltedex.testing.AfnGame.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltedex.AFNItems;
import com.daltedex.network.history.HistoryMutationPayload;
import com.daltedex.network.history.HistoryRequestPayload;
import com.daltedex.network.history.HistorySnapshotPayload;
import com.daltedex.testing.AfnGame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A saved board edit is recorded in the player's history, listed on request and deleted by a mutation. */
class FrequencyHistoryJobTest {
    @Test
    void boardEditIsRecordedListedAndDeleted() {
        ServerPlayer player = AfnGame.join("Historian", new BlockPos(0, 64, 0));
        player.getInventory().setItem(0, new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        // Saving a frequency is the only step in this test that creates a history entry.
        receive(player, new BoardEditPayload(BoardTarget.inventory(0), BoardEditPayload.Action.SAVE_FREQUENCY, "yard/gate", false));

        receive(player, new HistoryRequestPayload(1L));
        HistorySnapshotPayload listed = last(player);
        assertEquals(HistorySnapshotPayload.Result.OK, listed.result());
        assertEquals("yard/gate", listed.entries().getFirst().settings().frequency());

        // The delete must cite the listed revision and an entry id from that same snapshot.
        receive(player, HistoryMutationPayload.delete(2L, listed.revision(), listed.entries().getFirst().id()));
        HistorySnapshotPayload deleted = last(player);
        assertEquals(HistorySnapshotPayload.Result.OK, deleted.result());
        // Exactly one entry fewer than in the listing.
        assertEquals(listed.entries().size() - 1, deleted.entries().size());
    }

    @Test
    void mutationAgainstAStaleRevisionIsRefused() {
        ServerPlayer player = AfnGame.join("Latecomer", new BlockPos(0, 64, 0));
        receive(player, new HistoryRequestPayload(1L));
        // This revision is read before the edit, so it no longer matches once the edit is
        // recorded.
        long revision = last(player).revision();
        player.getInventory().setItem(0, new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        receive(player, new BoardEditPayload(BoardTarget.inventory(0), BoardEditPayload.Action.SAVE_FREQUENCY, "yard/depot", false));

        receive(player, HistoryMutationPayload.delete(2L, revision, 1L));
        HistorySnapshotPayload refused = last(player);
        assertEquals(HistorySnapshotPayload.Result.STALE, refused.result());
        // The refusal still carries the current list, which holds the one saved edit.
        assertEquals(1, refused.entries().size());
    }

    /**
     * Returns the latest history snapshot sent to the player, because each request or mutation is
     * answered with one.
     */
    private static HistorySnapshotPayload last(ServerPlayer player) {
        return AfnGame.sent(player, HistorySnapshotPayload.class).getLast();
    }
}
