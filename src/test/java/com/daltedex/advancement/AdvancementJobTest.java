/*
 * Drives a hidden terminal's configuration the way a client would and checks that the
 * HIDDEN_CONFIGURATOR advancement depends on the server accepting the request. The test adds a
 * terminal face to a redstone lamp with the configurator item and opens that face's menu to read
 * its context. It then sends HiddenTerminalConfigPayload twice through NetworkRegistry.handle,
 * first with a revision one past the current one, then with the current one. apply builds and
 * sends the payload; done reads the player's progress.
 */
package com.daltedex.advancement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.menu.HiddenTerminalMenu;
import com.daltedex.network.hidden.HiddenTerminalConfigPayload;
import com.daltedex.testing.AfnGame;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.handling.PayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** An advancement awarded from the mod's code reaches the player; a refused request awards nothing. */
class AdvancementJobTest {
    @Test
    void configuringAHiddenTerminalAwardsItsAdvancementOnlyWhenApplied() {
        ServerPlayer player = AfnGame.join("Builder", new BlockPos(0, 65, 20));
        BlockPos lamp = new BlockPos(0, 64, 20);
        // Flag 3 both notifies neighbours and sends the change to clients.
        AfnGame.level().setBlock(lamp, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        ItemStack configurator = new ItemStack(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get());
        AfnGame.useWith(player, configurator, lamp, Direction.UP); // adds the face
        AfnGame.use(player, lamp, Direction.UP); // opens its menu
        // The cast assumes the use opened a HiddenTerminalMenu; its context holds the position,
        // face, session id and revision that the payload must echo.
        HiddenTerminalMenu.Context face = ((HiddenTerminalMenu) player.containerMenu).context();

        apply(player, face, face.revision() + 1); // a stale revision is refused
        // Checking here, before any accepted request, shows that the refused one awarded nothing
        // on its own.
        assertFalse(done(player));
        apply(player, face, face.revision());
        assertTrue(done(player));
    }

    private static void apply(ServerPlayer player, HiddenTerminalMenu.Context face, long revision) {
        // Only the revision differs between the two calls; the other arguments stay false and
        // empty, and SERVERBOUND flow makes the handler run as if this player had sent it.
        NetworkRegistry.handle(new HiddenTerminalConfigPayload(face.pos(), face.face(), face.sessionId(), revision,
                false, "", false, "", false), new PayloadContext(player, PacketFlow.SERVERBOUND));
    }

    private static boolean done(ServerPlayer player) {
        // getOrStartProgress gives empty progress when the player has none, so an unawarded
        // advancement reads as not done rather than missing.
        return player.getAdvancements().getOrStartProgress(
                AfnGame.server().getAdvancements().get(AFNAdvancements.HIDDEN_CONFIGURATOR)).isDone();
    }
}
