/*
 * Runs bridge blocks through the AfnGame test world: placing blocks until they join into
 * multi-block screens, saving channels through the management menu, touching a screen to toggle a
 * channel, compiling output rules, and setting colour overrides. Each test joins its own player
 * and builds at separate coordinates. The helpers depend on each other in order: place sets a lamp
 * and a bridge and ticks, openMenu sneak-uses the bridge to get a snapshot holding the session
 * token and revision, and save sends those back with a draft. A server reply is always read as the
 * last payload of its type sent to the player.
 */
package com.daltedex.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.AFNItems;
import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenPlacement;
import com.daltedex.bridge.model.SecondaryMode;
import com.daltedex.network.bridge.BridgeActionPayload;
import com.daltedex.network.bridge.BridgeRulePayload;
import com.daltedex.network.bridge.BridgeRuleResultPayload;
import com.daltedex.network.bridge.BridgeScreenColorsPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload;
import com.daltedex.network.bridge.BridgeSnapshotPayload.ChannelKind;
import com.daltedex.structured.StructuredDiagnostic;
import com.daltedex.testing.AfnGame;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Jobs 24-26: bridge screens formed by placing blocks, managed through the menu and touched, rules and colours. */
class BridgeJobTest {
    @Test
    void placedBlocksFormOneScreenAndTheControllerHandsOverOnRemoval() {
        ServerPlayer player = AfnGame.join("Builder", new BlockPos(0, 64, -3));
        BlockPos low = new BlockPos(0, 64, 0);
        // place leaves a bridge at low on a lamp; each use then puts a new bridge beside the
        // clicked face, filling low.east(), low.above() and low.east().above() into a 2x2 square.
        place(player, low.below());
        AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), low, Direction.EAST);
        AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), low, Direction.UP);
        AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), low.east(), Direction.UP);
        // Members are read only after ticking, so formation has server ticks to run in.
        AfnGame.tick(2);
        // Facing north, screen-right is west: the top-left member (east, above) controls the 2x2 screen.
        BlockPos origin = low.east().above();
        BridgeBlockEntity controller = member(origin);
        for (BlockPos pos : List.of(low, low.east(), low.above(), origin)) {
            AdaptiveBridgeBlockEntity member = member(pos);
            assertEquals(2, member.structureWidth());
            assertEquals(2, member.structureHeight());
            assertEquals(controller, member.controllerBridge());
        }
        // The channel is saved on the controller, so the test can later check whether it survives
        // the controller being removed.
        save(player, controller, channel("Gate", ChannelKind.BOOLEAN, false, "gate"));

        // Passing false means the block drops nothing; removing the controller leaves low,
        // low.east() and low.above().
        AfnGame.level().destroyBlock(origin, false, player);
        AfnGame.tick(2);
        // The lower row becomes a 2x1 screen of its own, and its new controller holds the saved channel.
        assertEquals(2, member(low).structureWidth());
        assertTrue(member(low).controllerBridge().channelSnapshot("Gate").isPresent());
    }

    @Test
    void aRowOfSeventeenSplitsIntoScreensOfAtMostSixteen() {
        ServerPlayer player = AfnGame.join("Mason", new BlockPos(40, 64, -3));
        BlockPos first = new BlockPos(30, 64, 0);
        place(player, first.below());
        // Each use puts a bridge on the east face of first.east(i): i = 0 places x 31 and i = 15
        // places x 46, so with the bridge at first the row spans x 30 to 46, seventeen blocks.
        for (int i = 0; i < 16; i++) {
            AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), first.east(i), Direction.EAST);
        }
        AfnGame.tick(2);
        // The widths are read at the two ends of the row; a split of 16 and 1 would pass, as would
        // any other pair summing to 17 with neither above 16.
        int left = member(first.east(16)).structureWidth(), right = member(first).structureWidth();
        assertEquals(17, left + right);
        assertTrue(left <= 16 && right <= 16);
        assertFalse(member(first).controllerBridge() == member(first.east(16)).controllerBridge());
    }

    @Test
    void savedChannelsAreStoredAndTransmittedAndATouchTogglesThem() {
        ServerPlayer player = AfnGame.join("Operator", new BlockPos(60, 64, -3));
        // place puts each bridge one block above the given lamp position, so the two bridges stand
        // three blocks apart.
        BridgeBlockEntity sender = place(player, new BlockPos(60, 63, 0));
        BridgeBlockEntity receiver = place(player, new BlockPos(63, 63, 0));
        BridgeSnapshotPayload saved = save(player, sender, channel("Gate", ChannelKind.BOOLEAN, false, "touch/gate"));
        assertEquals("", saved.statusKey());
        assertEquals("touch/gate", saved.channels().getFirst().primaryFrequency());
        save(player, receiver, channel("In", ChannelKind.FREQUENCY, true, "touch/gate"));
        AfnGame.tick(2);
        // The receiver shares the sender's frequency and reads strength 15 even though the gate is
        // still false.
        assertEquals(15, receiver.channelSnapshot("In").orElseThrow().strength());
        assertEquals(false, receiver.channelSnapshot("In").orElseThrow().channelValue());

        // A plain use with no sneak is the touch that toggles the Gate switch.
        AfnGame.use(player, sender.getBlockPos(), Direction.NORTH);
        AfnGame.tick(5);
        assertEquals(true, sender.channelSnapshot("Gate").orElseThrow().channelValue());
        assertEquals(true, receiver.channelSnapshot("In").orElseThrow().channelValue());
    }

    @Test
    void aSaveWithAStaleSessionTokenIsRefused() {
        ServerPlayer player = AfnGame.join("Latecomer", new BlockPos(80, 64, -3));
        BridgeBlockEntity bridge = place(player, new BlockPos(80, 63, 0));
        BridgeSnapshotPayload opened = openMenu(player, bridge);
        save(player, bridge, channel("Gate", ChannelKind.BOOLEAN, false, "gate"));
        // This save reuses the first session's token and revision, which the open and save on the
        // line above have since replaced.
        AfnGame.receive(player, BridgeActionPayload.save(bridge.getBlockPos(), opened.sessionToken(), opened.revision(),
                draft(channel("Other", ChannelKind.BOOLEAN, false, "other"))));
        assertEquals("message.create_afn.invalid_target", AfnGame.sent(player, BridgeSnapshotPayload.class).getLast().statusKey());
        assertTrue(bridge.channelSnapshot("Other").isEmpty());
    }

    @Test
    void anOutputRuleComputesFromAnotherChannelAndColoursAreOverridden() {
        ServerPlayer player = AfnGame.join("Painter", new BlockPos(100, 64, -3));
        BridgeBlockEntity bridge = place(player, new BlockPos(100, 63, 0));
        BridgeSnapshotPayload saved = save(player, bridge, channel("Gate", ChannelKind.BOOLEAN, false, "gate"),
                channel("Out", ChannelKind.TEXT, false, "out"));
        // Channels come back in the order they were saved, so index 1 is Out.
        UUID out = UUID.fromString(saved.channels().get(1).id());
        BridgeRuleResultPayload result = rule(player, bridge, saved, out, "Gate is ${$.Gate}");
        assertTrue(result.committed());
        assertEquals(StructuredDiagnostic.NONE, result.diagnostic());
        AfnGame.tick(2);
        // Worked example: Gate is a boolean still false, so ${$.Gate} renders as [false] and the
        // preview is "Gate is [false]".
        assertEquals("Gate is [false]", bridge.outputRulePreviewText(out));

        // The reply Table must echo the override map, and the bridge must store the same colour
        // for that channel and slot.
        AfnGame.receive(player, new BridgeScreenColorsPayload.Update(bridge.getBlockPos(), out, Map.of(BridgeScreenColorSlot.CONTROL, 0x112233)));
        assertEquals(Map.of(BridgeScreenColorSlot.CONTROL, 0x112233),
                AfnGame.sent(player, BridgeScreenColorsPayload.Table.class).getLast().colors());
        assertEquals(0x112233, bridge.screenColorOverrides(out).get(BridgeScreenColorSlot.CONTROL));
    }

    @Test
    void aBrokenRuleReportsItsDiagnostic() {
        ServerPlayer player = AfnGame.join("Scribe", new BlockPos(120, 64, -3));
        BridgeBlockEntity bridge = place(player, new BlockPos(120, 63, 0));
        BridgeSnapshotPayload saved = save(player, bridge, channel("Out", ChannelKind.TEXT, false, "out"));
        BridgeRuleResultPayload result = rule(player, bridge, saved, UUID.fromString(saved.channels().getFirst().id()), "${(");
        assertEquals(StructuredDiagnostic.INVALID_EXPRESSION, result.diagnostic());
        // Passing the detail as the assertion message shows the parser's text if it lacks
        // "unclosed".
        assertTrue(result.detail().contains("unclosed"), result.detail());
    }

    @Test
    void aChannelLeftOutOfACustomDisplayOrderCanBeSelected() {
        ServerPlayer player = AfnGame.join("Curator", new BlockPos(140, 64, -3));
        BridgeBlockEntity bridge = place(player, new BlockPos(140, 63, 0));
        BridgeSnapshotPayload.ChannelDraft gate = channel("Gate", ChannelKind.BOOLEAN, false, "gate");
        BridgeSnapshotPayload.ChannelDraft lamp = channel("Lamp", ChannelKind.BOOLEAN, false, "lamp");
        BridgeSnapshotPayload opened = openMenu(player, bridge);
        BridgeSnapshotPayload.BridgeDraft draft = draft(gate, lamp);
        // Unlike draft(), this turns on the flag draft() leaves false and lists only Gate's id, so
        // Lamp is left out of that order.
        AfnGame.receive(player, BridgeActionPayload.save(bridge.getBlockPos(), opened.sessionToken(), opened.revision(),
                new BridgeSnapshotPayload.BridgeDraft(draft.channels(), true, true, List.of(gate.id()), true, true, false,
                        List.of(), draft.screenPlacements())));
        BridgeSnapshotPayload saved = AfnGame.sent(player, BridgeSnapshotPayload.class).getLast();
        // The selection uses the token and revision from the reply to the save, not from the first
        // open.
        AfnGame.receive(player, BridgeActionPayload.selectDisplay(bridge.getBlockPos(), saved.sessionToken(), saved.revision(), lamp.id()));
        assertEquals("", AfnGame.sent(player, BridgeSnapshotPayload.class).getLast().statusKey());
        assertEquals(Optional.of("Lamp"), bridge.selectedDisplayChannel());
    }

    @Test
    void aDialogueValueOverTheHistoryBudgetIsRetained() {
        // The limit is set through a static call, so the finally block restores the default even
        // when the assertion fails.
        ChannelTextLimits.configure(40_000);
        try {
            BridgeDialogueHistory history = new BridgeDialogueHistory();
            UUID value = UUID.randomUUID();
            // The value is "x" repeated MAX_BYTES times, passed with the long 0L.
            history.retainValue(value, "x".repeat(BridgeDialogueHistory.MAX_BYTES), 0L);
            assertEquals(value, history.retainedValueId());
        } finally {
            ChannelTextLimits.configure(ChannelTextLimits.DEFAULT_CODE_POINTS);
        }
    }

    private static AdaptiveBridgeBlockEntity member(BlockPos pos) {
        // Gives null when no block entity is at pos, and throws ClassCastException when it is
        // another kind.
        return (AdaptiveBridgeBlockEntity) AfnGame.level().getBlockEntity(pos);
    }

    /** The player places a bridge block on top of a lamp at ground. */
    private static BridgeBlockEntity place(ServerPlayer player, BlockPos ground) {
        // Flag 3 updates neighbours and sends the change to clients.
        AfnGame.level().setBlock(ground, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        AfnGame.useWith(player, new ItemStack(AFNItems.BRIDGE.get()), ground, Direction.UP);
        // Ticks before returning so the lone block has formed its screen.
        AfnGame.tick(2);
        return member(ground.above());
    }

    /** Sneak-use with an empty hand opens the management menu; its snapshot carries the session. */
    private static BridgeSnapshotPayload openMenu(ServerPlayer player, BridgeBlockEntity bridge) {
        // Sneak is held only for this use and released at once, so later uses, such as a touch,
        // act as plain clicks.
        player.setShiftKeyDown(true);
        AfnGame.useWith(player, ItemStack.EMPTY, bridge.getBlockPos(), Direction.NORTH);
        player.setShiftKeyDown(false);
        // The cast holds only if the sneak-use opened a BridgeMenu.
        return ((BridgeMenu) player.containerMenu).snapshot();
    }

    /** Opens the menu and saves the channels, each placed over the whole screen; returns the reply snapshot. */
    private static BridgeSnapshotPayload save(ServerPlayer player, BridgeBlockEntity bridge, BridgeSnapshotPayload.ChannelDraft... channels) {
        BridgeSnapshotPayload opened = openMenu(player, bridge);
        // The save is sent with the token and revision of the menu just opened.
        AfnGame.receive(player, BridgeActionPayload.save(bridge.getBlockPos(), opened.sessionToken(), opened.revision(), draft(channels)));
        return AfnGame.sent(player, BridgeSnapshotPayload.class).getLast();
    }

    private static BridgeSnapshotPayload.BridgeDraft draft(BridgeSnapshotPayload.ChannelDraft... channels) {
        // Only channels[0] gets a BridgeScreenPlacement, built from the arguments 0, 0, 1, 1; an
        // empty array throws at channels[0].
        return new BridgeSnapshotPayload.BridgeDraft(List.of(channels), false, true, List.of(), true, true, false, List.of(),
                List.of(new BridgeScreenPlacement(UUID.fromString(channels[0].id()), 0, 0, 1, 1)));
    }

    private static BridgeRuleResultPayload rule(ServerPlayer player, BridgeBlockEntity bridge, BridgeSnapshotPayload session,
                                                UUID channel, String source) {
        // The arguments 0L and 1L are passed as they stand; the server's answer is the last result
        // payload sent.
        AfnGame.receive(player, new BridgeRulePayload(bridge.getBlockPos(), session.sessionToken(), channel, 0L, 1L, source));
        return AfnGame.sent(player, BridgeRuleResultPayload.class).getLast();
    }

    /** A new channel as the editor sends it: booleans drawn as a switch, senders always active. */
    private static BridgeSnapshotPayload.ChannelDraft channel(String name, ChannelKind kind, boolean receive, String frequency) {
        BridgeSnapshotPayload.PortDraft off = BridgeSnapshotPayload.PortDraft.DISABLED;
        // Booleans use the style "switch" and other kinds "default"; the flag before 0L is true
        // for every kind but FREQUENCY, and receivers get continuous activation off while senders
        // get it on.
        return new BridgeSnapshotPayload.ChannelDraft(UUID.randomUUID().toString(), name, kind, receive, "", 0, false,
                frequency, SecondaryMode.NONE, "", kind != ChannelKind.FREQUENCY, 0L, true, true, 0, 1.0, 0, 15, "all",
                kind == ChannelKind.BOOLEAN ? "switch" : "default", false, false, false, false, off, off, 15, List.of(),
                1, 0, 0.0, List.of()).withContinuousActivation(!receive);
    }

}
