/*
 * Drives the portable typewriter on the server side by handing serverbound payloads straight to
 * the handler and reading back what the server sent through AfnGame.sent. A sneaking use opens the
 * typewriter menu, where bind picks a key, clicks a board carrying a frequency into the first
 * socket and saves a mode, a level and text. A later use without sneaking sends a View packet, and
 * every Input packet must carry its session id. Receive endpoints on the boards' frequencies show
 * the result after linked ticks. The second case sends an edit for a key outside the layout and
 * expects a refusal and no key data on the item.
 */
package com.daltedex.typewriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.data.BoardData;
import com.daltedex.testing.AfnGame;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.PayloadContext;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Keys bound in the sneak-use menu transmit while the typewriter is held. */
class TypewriterJobTest {
    /**
     * Empty board data with only the frequency set, written onto a fresh board stack; the listener
     * uses the same helper, so both sides share a frequency.
     */
    private static ItemStack board(String frequency) {
        return BoardData.empty().withFrequency(frequency).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
    }

    /**
     * Runs the payload through the serverbound handler as if this player had sent it, so no
     * network is involved.
     */
    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        new PayloadContext(player, PacketFlow.SERVERBOUND).handle(payload);
    }

    /** In the open menu the player picks the key, clicks a board into the first socket and saves the binding. */
    private static void bind(ServerPlayer player, int key, String frequency, TypewriterKeys.Mode mode, String text) {
        // Relies on the typist's sneaking use having opened the typewriter menu; with any other
        // menu open the cast throws.
        TypewriterMenu menu = (TypewriterMenu) player.containerMenu;
        // The GLFW key code is passed as the menu button id, which is how the key to edit is
        // chosen.
        menu.clickMenuButton(player, key);
        menu.setCarried(board(frequency));
        // A pickup click while carrying the board drops it into slot FIRST.
        menu.clicked(TypewriterMenu.FIRST, 0, ClickType.PICKUP, player);
        // Empties the cursor so the board is not left carried into the next step.
        menu.setCarried(ItemStack.EMPTY);
        // The menu token ties the edit to this open menu; the 15 is the level the lamp listener
        // later reads as its strength.
        send(player, new TypewriterPackets.Edit(menu.token, key, mode, 15, text));
        // Presses BACK once the edit is saved, before the next key is picked.
        menu.clickMenuButton(player, TypewriterMenu.BACK);
    }

    /**
     * A receive-only endpoint at a fixed spot, tuned to one frequency with fresh random identity
     * ids, attached so it starts picking up signals.
     */
    private static ChannelEndpoint listener(String frequency) {
        ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(AfnGame.level(), new BlockPos(5, 64, 20),
                ChannelFrequencyPair.single(board(frequency)), ChannelMode.RECEIVE, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        endpoint.attach();
        return endpoint;
    }


    /**
     * Each test passes its own name and z so players do not share a spot; the sneaking use opens
     * the menu that bind and the second test cast to.
     */
    private static ServerPlayer typist(String name, int z) {
        ServerPlayer player = AfnGame.join(name, new BlockPos(0, 64, z));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AFNItems.PORTABLE_TYPEWRITER.get()));
        player.setShiftKeyDown(true);
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        return player;
    }

    @Test
    void boundKeysSendTheirTextAndToggle() {
        ServerPlayer player = typist("Typist", 20);
        bind(player, GLFW.GLFW_KEY_Q, "bell", TypewriterKeys.Mode.CHANNEL, "Ring");
        bind(player, GLFW.GLFW_KEY_W, "lamp", TypewriterKeys.Mode.TOGGLE, "");
        // Closing the menu and releasing sneak make the next use start typing instead of reopening
        // the menu.
        player.closeContainer();
        player.setShiftKeyDown(false);
        // Both listeners attach after binding and before typing starts, so they pick up what the
        // key presses send.
        ChannelEndpoint bell = listener("bell"), lamp = listener("lamp");

        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // The session id comes from the last View packet sent after this use; Input packets
        // without it would not match the session.
        long session = AfnGame.sent(player, TypewriterPackets.View.class).getLast().session();
        send(player, new TypewriterPackets.Input(session, GLFW.GLFW_KEY_Q, true));
        // W is pressed and then released; with TOGGLE mode the lamp is expected to stay at
        // strength 15 after the release, which the last check confirms.
        send(player, new TypewriterPackets.Input(session, GLFW.GLFW_KEY_W, true));
        send(player, new TypewriterPackets.Input(session, GLFW.GLFW_KEY_W, false));
        // Three linked ticks give the transmissions time to reach the listeners before the checks.
        AfnGame.tickLinked(3);

        assertEquals(new ChannelValue.Text("Ring"), bell.reception().value().orElseThrow().value());
        assertEquals(15, lamp.reception().strength());
    }

    @Test
    void aKeyOutsideTheLayoutCannotBeBound() {
        ServerPlayer player = typist("Typist2", 30);
        TypewriterMenu menu = (TypewriterMenu) player.containerMenu;

        // F1 is outside the typewriter's key layout; the edit is sent straight away, with no key
        // picked or board placed first.
        send(player, new TypewriterPackets.Edit(menu.token, GLFW.GLFW_KEY_F1, TypewriterKeys.Mode.PULSE, 15, ""));

        // The Saved reply reports the edit as not accepted, and the held item carries no key data
        // at all.
        assertFalse(AfnGame.sent(player, TypewriterPackets.Saved.class).getLast().accepted());
        assertNull(TypewriterKeys.data(player.getMainHandItem()));
    }
}
