/*
 * Places a bridge block on a redstone lamp in a test level, looks it up through ComputerCraft's
 * peripheral capability, and drives it the way a computer would. A recording IComputerAccess is
 * attached, methods are called by name with packed IArguments, and the test reads the events
 * queued to the computer. Every string sent in first goes through lua, because Lua strings arrive
 * as one char per byte. Order matters: createChannel fails until the owner saves the bridge menu,
 * and the linked endpoints need ticks before values arrive.
 */
package com.daltedex.compat.computercraft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.bridge.BridgeMenu;
import com.daltedex.data.BoardData;
import com.daltedex.network.bridge.BridgeActionPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.testing.AfnGame;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** With ComputerCraft present, a placed bridge is an afn_bridge peripheral; a computer sends, receives and gets events, in UTF-8. */
class ComputerCraftJobTest {
    static {
        // Read by the launcher's mod list; DalteDex then runs AFNComputerCraftCompat.init(modBus).
        System.setProperty("fml.mods", "computercraft@1.113.1");
    }

    /** A computer next to the bridge: its id and the events queued to it. */
    record Computer(int getID, List<Object[]> events) implements IComputerAccess {
        /**
         * Each event becomes one row with the event name first and its arguments after it, so
         * filters test row[0] and read the payload from row[1].
         */
        @Override
        public void queueEvent(String event, Object... arguments) {
            // Arrays.copyOf pads the one-element array with nulls up to arguments.length + 1. For
            // example, two arguments give ["name", null, null], and the arraycopy below fills
            // slots 1 and 2.
            Object[] row = Arrays.copyOf(new Object[] { event }, arguments.length + 1);
            System.arraycopy(arguments, 0, row, 1, arguments.length);
            events.add(row);
        }
    }

    /** Lua strings reach Java one char per byte. */
    private static String lua(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    /**
     * callMethod dispatches by index, so the name is turned into its position in getMethodNames. A
     * name that isn't listed gives -1, and that is passed on unchanged.
     */
    private static Object call(IDynamicPeripheral peripheral, Computer computer, String method, Object... values) throws LuaException {
        IArguments arguments = new IArguments() {
            @Override public int count() { return values.length; }
            // Reads past the last argument return null instead of throwing.
            @Override public Object get(int index) { return index < values.length ? values[index] : null; }
        };
        int index = Arrays.asList(peripheral.getMethodNames()).indexOf(method);
        // Only the first returned value is kept. A method whose result is empty would throw
        // ArrayIndexOutOfBoundsException here.
        return peripheral.callMethod(computer, task -> 0L, index, arguments).getResult()[0];
    }

    /**
     * Builds a board item holding the frequency and makes a single-board endpoint with a fresh
     * random identity at (x, 64, 4). It attaches the endpoint before returning it.
     */
    private static ChannelEndpoint endpoint(String frequency, ChannelMode mode, int x) {
        ItemStack board = BoardData.empty().withFrequency(frequency).applyTo(new ItemStack(AFNItems.FREQUENCY_BOARD.get()));
        ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(AfnGame.level(), new BlockPos(x, 64, 4),
                ChannelFrequencyPair.single(board), mode, ChannelIdentity.random());
        endpoint.attach();
        return endpoint;
    }

    @Test
    void aComputerSendsAndReceivesUnicodeThroughThePlacedBridge() throws LuaException {
        ServerPlayer player = AfnGame.join("Coder", new BlockPos(0, 64, -3));
        BlockPos pos = new BlockPos(0, 64, 0);
        // Flag 3 is the usual Minecraft mix of a block update and a client sync. The lamp's top
        // face is what the bridge is placed on.
        AfnGame.level().setBlock(pos.below(), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), pos.below(), Direction.UP);
        AfnGame.tick(2);
        // CC looks the peripheral up through the block capability and attaches the computer beside it.
        IDynamicPeripheral peripheral = (IDynamicPeripheral) AfnGame.level().getCapability(PeripheralCapability.get(), pos, Direction.SOUTH);
        assertEquals("afn_bridge", peripheral.getType());
        Computer computer = new Computer(7, new ArrayList<>());
        peripheral.attach(computer);
        Map<String, Object> inbound = Map.of("name", lua("Eingang"), "frequency", lua("straße/北"));
        // Before the owner has saved the menu, the same map that succeeds later is refused with a
        // LuaException.
        assertThrows(LuaException.class, () -> call(peripheral, computer, "createChannel", inbound));
        // The owner lets computers configure the bridge in its menu; the attached computer is told at once.
        player.setShiftKeyDown(true);
        // A shift-use opens the bridge menu. The snapshot supplies the session token and revision
        // that the save must echo back.
        AfnGame.useWith(player, ItemStack.EMPTY, pos, Direction.NORTH);
        BridgeSnapshotPayload opened = ((BridgeMenu) player.containerMenu).snapshot();
        // The test relies on this draft's flags allowing computer configuration. The next
        // createChannel no longer throwing shows that the save took effect.
        AfnGame.receive(player, BridgeActionPayload.save(pos, opened.sessionToken(), opened.revision(),
                new BridgeSnapshotPayload.BridgeDraft(List.of(), false, true, List.of(), true, true, true, List.of())));
        call(peripheral, computer, "createChannel", inbound);
        call(peripheral, computer, "createChannel", Map.of("name", lua("Ausgang"), "frequency", lua("süd"), "receive_enabled", false));

        // The sender uses the inbound frequency, so its transmission should reach the computer's
        // Eingang channel. The listener hears whatever the computer writes to Ausgang on "süd".
        ChannelEndpoint sender = endpoint("straße/北", ChannelMode.SEND, 0);
        ChannelEndpoint listener = endpoint("süd", ChannelMode.RECEIVE, 4);
        AfnGame.tickLinked(2);
        sender.setTransmission(15, ChannelValue.text("Привет ✓"));
        call(peripheral, computer, "setChannelValue", lua("Ausgang"), lua("Grüße 世界"));
        // Lua numbers arrive as doubles, so the strength is passed as 15.0.
        call(peripheral, computer, "set", lua("Ausgang"), 15.0);
        AfnGame.tickLinked(10);

        // Picks the first value-changed event for Eingang. If no such event was queued,
        // orElseThrow fails the test.
        Object[] event = computer.events().stream().filter(e -> e[0].equals("afn_channel_value_changed")
                && ((Map<?, ?>) e[1]).get("channel").equals("Eingang")).findFirst().orElseThrow();
        // Events carry Java strings; CC's LuaString.valueOf (with LuaStringMixin) makes them UTF-8 bytes.
        assertEquals("Привет ✓", ((Map<?, ?>) event[1]).get("channel_value"));
        // getChannelValue returns the value as raw UTF-8 bytes, while the event carried a Java
        // String.
        Map<?, ?> value = (Map<?, ?>) call(peripheral, computer, "getChannelValue", lua("Eingang"));
        assertArrayEquals("Привет ✓".getBytes(StandardCharsets.UTF_8), (byte[]) value.get("value"));
        // The listener holds the decoded text, so the byte-per-char input from lua was read back
        // as UTF-8.
        assertEquals(new ChannelValue.Text("Grüße 世界"), listener.reception().value().orElseThrow().value());
        assertEquals(15, listener.reception().strength());
    }
}
