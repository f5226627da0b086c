package com.daltedex.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.daltedex.AFNItems;
import com.daltedex.blueprint.BlueprintEditorActionPayload.Action;
import com.daltedex.blueprint.compat.create.CreateBlueprintCapturePage;
import com.daltedex.blueprint.compat.create.CreateBlueprintCaptureRequest;
import com.daltedex.blueprint.compat.create.CreateBlueprintCompatibility;
import com.daltedex.blueprint.compat.create.CreateBlueprintTemplate;
import com.daltedex.client.BlueprintEditorClient;
import com.daltedex.data.BoardData;
import com.daltedex.data.BoardSettings;
import com.daltedex.testing.AfnGame;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkFrequencySlot;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.SchematicPrinter;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.utility.BlockHelper;
import com.simibubi.create.foundation.utility.CreatePaths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** AFN device settings captured into a Create schematic, edited and authorised in the blueprint editor, printed as a new schematic. */
class BlueprintEditorJobTest {
    private final ServerLevel level = AfnGame.level();
    private final ServerPlayer player = AfnGame.join("Drafter", new BlockPos(2, 64, 2));

    @AfterAll
    static void removeSchematicFiles() throws IOException {
        // Files.walk throws on a missing directory, so nothing is cleaned up when no test saved a
        // schematic.
        if (!Files.exists(CreatePaths.SCHEMATICS_DIR)) return;
        try (Stream<Path> files = Files.walk(CreatePaths.SCHEMATICS_DIR)) {
            // Deepest paths come first, so each file is deleted before its directory; Files.delete
            // fails on a non-empty directory. The schematics directory itself is removed last.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }

    @Test
    void linkSettingsAreCapturedEditedAuthorisedAndPrinted() throws Exception {
        BlockPos link = placeLink(player, new BlockPos(0, 64, 0), board(AFNItems.FREQUENCY_BOARD.get().getDefaultInstance(), "yard/signal"));
        // Create's schematic and quill saved the area on the client; the client then asks for the AFN capture.
        var save = SchematicExport.saveSchematic(CreatePaths.SCHEMATICS_DIR, "tower", true, level, link, link);
        CreateBlueprintCapturePage page = capture(player, save.origin(), save.bounds());
        // An empty error means the capture was accepted; the device list is read only after this
        // check.
        assertEquals("", page.error());
        CompoundTag captured = page.entries().getList("devices", Tag.TAG_COMPOUND).getCompound(0);
        assertEquals("create:redstone_link", captured.getString("block"));
        assertTrue(captured.getCompound("config").toString().contains("yard/signal"));
        // The client writes the capture into its schematic file (CreateBlueprintCaptureClient).
        CompoundTag structure = NbtIo.readCompressed(save.file(), NbtAccounter.unlimitedHeap());
        // This key is what the printer reads back from the signed file when the extension is
        // handed to the template.
        structure.put("create_afn", page.entries());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The compressed bytes stay in memory; they are what the upload sends, since the server
        // has no file of its own.
        NbtIo.writeCompressed(structure, file);

        BlockPos editor = new BlockPos(2, 64, 0);
        // Flag 3 notifies neighbours and sends the change to clients, as the later use on this
        // barrel expects.
        level.setBlock(editor.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(player, new ItemStack(AFNItems.BLUEPRINT_EDITOR.get()), editor.below(), Direction.UP);
        // The hand is emptied before the next use, which opens the editor's menu; the cast below
        // depends on that.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        AfnGame.use(player, editor, Direction.SOUTH);
        BlueprintEditorMenu menu = (BlueprintEditorMenu) player.containerMenu;
        // Create's schematic item naming the saved file, put into the editor's source slot.
        ItemStack schematic = AllItems.SCHEMATIC.asStack();
        schematic.set(AllDataComponents.SCHEMATIC_OWNER, "Drafter");
        schematic.set(AllDataComponents.SCHEMATIC_FILE, "tower.nbt");
        menu.setCarried(schematic);
        // Slot 0 is the source slot; the signed schematic is later read back from this same slot.
        menu.clicked(0, 0, ClickType.PICKUP, player);

        // The server lacks the file, so the screen uploads the client's copy.
        var snapshot = await(s -> s.upload());
        byte[] bytes = file.toByteArray();
        // The whole file in one chunk: declared length bytes.length, offset 0.
        AfnGame.receive(player, new BlueprintEditorFilePayload(menu.containerId, snapshot.token(), UUID.randomUUID(),
                snapshot.filename(), bytes.length, 0, bytes));
        // Rows appear only once the uploaded file has been parsed and the editor is no longer
        // busy.
        snapshot = await(s -> !s.busy() && !s.rows().isEmpty());
        assertEquals(1, snapshot.devices());
        // The screen's find-and-replace, then its authorise button; the signed schematic replaces the source.
        action(snapshot, Action.REPLACE, "yard", "depot");
        action(snapshot, Action.AUTHORIZE, "", "");
        await(s -> s.saved() && !s.busy());

        ItemStack printed = menu.getSlot(0).getItem();
        String name = printed.get(AllDataComponents.SCHEMATIC_FILE);
        // The signed output is written under an afn folder and keeps the source name as its
        // prefix.
        assertTrue(name.startsWith("afn/tower"));
        // Uploaded schematics are stored per owner, here the name set on the schematic item.
        Path output = CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve("Drafter").resolve(name);
        CompoundTag root = NbtIo.readCompressed(output, NbtAccounter.unlimitedHeap());
        String config = BlueprintDocument.extension(root).getList("devices", Tag.TAG_COMPOUND).getCompound(0)
                .getCompound("config").toString();
        assertTrue(config.contains("depot/signal"));
        assertFalse(config.contains("yard/signal"));
        // The signature covers the edited config, so the replaced frequency must still verify.
        assertTrue(BlueprintRuntime.verifyDocument(level, root));
        // A file payload was also sent back to the player.
        assertFalse(AfnGame.sent(player, BlueprintEditorFilePayload.class).isEmpty());

        // Print: a schematicannon loads the signed schematic, anchored at a new site, into Create's printer.
        BlockPos site = new BlockPos(40, 64, 0);
        // The anchor is moved 40 blocks from the captured link, so placement is tested at a new
        // site.
        printed.set(AllDataComponents.SCHEMATIC_ANCHOR, site);
        SchematicPrinter printer = new SchematicPrinter();
        printer.loadSchematic(printed, level, true);
        // BlueprintSchematicPrinterMixin's loadSchematic redirect, made here (no mixins are applied): the packets of the
        // template, which BlueprintStructureTemplateMixin gives the file's create_afn compound on load.
        Template template = new Template();
        // The signed create_afn compound from the output file, not the unsigned capture.
        template.dalteDex$blueprintExtension(root.getCompound("create_afn"));
        Map<BlockPos, CompoundTag> packets = CreateBlueprintCompatibility.placementPackets(level, template,
                SchematicItem.getSettings(printed, true), site, UUID.randomUUID());
        // The cannon walks the targets; the mixin's handleCurrentTarget redirect runs its block handler in withPlacement.
        while (printer.advanceCurrentPos())
            printer.handleCurrentTarget((target, state, be) -> CreateBlueprintCompatibility.withPlacement(packets, target,
                    () -> launch(target, state, be)), (target, entity) -> {});
        // The signed packet passed verification and its installation waits for the server's ticks.
        var installs = BlueprintAuthorizationData.get(level).pending;
        // Exactly one install is queued. Two ticks drain it, and only then does the placed link
        // carry the edited board.
        assertEquals(1, installs.size());
        AfnGame.tick(2);
        assertTrue(installs.isEmpty());
        LinkBehaviour placed = BlockEntityBehaviour.get(level, site, LinkBehaviour.TYPE);
        assertEquals("depot/signal", BoardData.from(placed.getNetworkKey().getFirst().getStack()).frequency());
    }

    /**
     * The cannon's block data and the launched block's landing through Create's BlockHelper, with the calls
     * BlueprintBlockHelperMixin makes (prepare on prepareBlockEntityData's result, placed after placeSchematicBlock).
     */
    private void launch(BlockPos target, BlockState state, BlockEntity be) {
        // prepare runs on prepareBlockEntityData's result, which may carry the placement tag split
        // off below.
        CompoundTag data = CreateBlueprintCompatibility.prepare(level, state, be, BlockHelper.prepareBlockEntityData(level, state, be));
        CompoundTag placement = data.getCompound(CreateBlueprintCompatibility.PLACEMENT_TAG);
        // The tag is removed so the data given to placeSchematicBlock holds only the block
        // entity's own tags.
        data.remove(CreateBlueprintCompatibility.PLACEMENT_TAG);
        // State and block entity are read before placement; placed compares them with what was put
        // down.
        BlockState before = level.getBlockState(target);
        BlockEntity beforeEntity = level.getBlockEntity(target);
        BlockHelper.placeSchematicBlock(level, state, target, ItemStack.EMPTY, data);
        CreateBlueprintCompatibility.placed(level, state, target, before, beforeEntity, placement);
    }

    /** A StructureTemplate as BlueprintStructureTemplateMixin makes it: it carries the AFN extension. */
    private static final class Template extends StructureTemplate implements CreateBlueprintTemplate {
        /**
         * Null until set; the test sets it before any packets are built.
         */
        private CompoundTag extension;
        @Override public CompoundTag dalteDex$blueprintExtension() { return extension; }
        @Override public void dalteDex$blueprintExtension(CompoundTag extension) { this.extension = extension; }
    }

    @Test
    void aLinkWhoseAuthBoardTheRequesterMayNotReadIsLeftOutOfTheCapture() {
        ServerPlayer owner = AfnGame.join("Owner", new BlockPos(22, 64, 2));
        // The board is bound to Owner, so only Owner may read it.
        BoardData bound = BoardData.empty().withSettings(new BoardSettings("vault/door", false, List.of()))
                .rebind(owner.getUUID(), "Owner");
        BlockPos link = placeLink(owner, new BlockPos(20, 64, 0), bound.applyTo(AFNItems.AUTH_FREQUENCY_BOARD.get().getDefaultInstance()));
        // Bounds of 1,1,1 give a one-block box at the link.
        BlockPos one = new BlockPos(1, 1, 1);
        assertEquals(1, capture(owner, link, one).entries().getList("devices", Tag.TAG_COMPOUND).size());
        // Same box, other requester: the device is left out, not reported as an error, since
        // capture still completes.
        assertTrue(capture(player, link, one).entries().getList("devices", Tag.TAG_COMPOUND).isEmpty());
    }

    @Test
    void aBoardClickedIntoAGhostRowOfTheClientMenuDoesNotCrashTheClient() {
        // The client's menu (no document) after a snapshot with one link row; the player clicks a board into its slot.
        LocalPlayer viewer = new LocalPlayer(null, new ClientLevel(null, Level.OVERWORLD), null, new GameProfile(UUID.randomUUID(), "Viewer"));
        RegistryFriendlyByteBuf open = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        open.writeBlockPos(BlockPos.ZERO);
        BlueprintEditorMenu menu = new BlueprintEditorMenu(1, viewer.getInventory(), open);
        // The single row is a link row; the client menu has no document behind it.
        var row = new BlueprintEditorSnapshotPayload.Entry(0, "create:redstone_link", "link", 2, ItemStack.EMPTY, ItemStack.EMPTY);
        menu.accept(new BlueprintEditorSnapshotPayload(1, 7L, 0, 1, 1, 1, 0, 0, false, false, false, 1 << 20, "tower.nbt",
                "", List.of(row), List.of(), 0, 0, "", false, 0, ""));
        menu.setCarried(board(AFNItems.FREQUENCY_BOARD.get().getDefaultInstance(), "yard/signal"));
        // Slot 1 is the row's board slot. The click must neither throw nor leave the board in it.
        menu.clicked(1, 0, ClickType.PICKUP, viewer);
        assertTrue(menu.getSlot(1).getItem().isEmpty());
    }

    @Test
    void aDownloadLeftUnfinishedByAClosedEditorDoesNotStopTheNextEditorsDownload() throws InterruptedException {
        Minecraft client = Minecraft.getInstance();
        client.player = new LocalPlayer(client, new ClientLevel(null, Level.OVERWORLD), null, new GameProfile(UUID.randomUUID(), "Viewer"));
        // The first editor closes halfway through its download; the next one is sent a whole file.
        client.player.containerMenu = clientEditor(client.player, 1, 7L);
        // Declares 4 bytes but sends only 2, so this download never finishes.
        BlueprintEditorClient.acceptFile(new BlueprintEditorFilePayload(1, 7L, UUID.randomUUID(), "afn/first.nbt", 4, 0, new byte[2]));
        client.player.containerMenu = clientEditor(client.player, 2, 8L);
        // Declares 2 bytes and sends 2, so this file is complete.
        BlueprintEditorClient.acceptFile(new BlueprintEditorFilePayload(2, 8L, UUID.randomUUID(), "afn/second.nbt", 2, 0, new byte[2]));
        Path file = CreatePaths.SCHEMATICS_DIR.resolve("afn").resolve("second.nbt");
        // Polls for up to about two seconds (200 × 10 ms), because the file may appear after
        // acceptFile returns.
        for (int i = 0; i < 200 && !Files.exists(file); i++) Thread.sleep(10);
        // Cleared before asserting, so a failure does not leave the fake client player set.
        client.player = null;
        assertTrue(Files.exists(file));
    }

    /** The editor's menu as the client builds it, after the server's first snapshot. */
    private BlueprintEditorMenu clientEditor(LocalPlayer viewer, int id, long token) {
        RegistryFriendlyByteBuf open = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        open.writeBlockPos(BlockPos.ZERO);
        BlueprintEditorMenu menu = new BlueprintEditorMenu(id, viewer.getInventory(), open);
        menu.accept(new BlueprintEditorSnapshotPayload(id, token, 0, 0, 0, 0, 0, 0, false, false, false, 1 << 20, "",
                "", List.of(), List.of(), 0, 0, "", false, 0, ""));
        return menu;
    }

    /** The client's capture request for the saved box, held schematic and quill in hand; the last page the server sent. */
    private static CreateBlueprintCapturePage capture(ServerPlayer by, BlockPos origin, BlockPos bounds) {
        by.setItemInHand(InteractionHand.MAIN_HAND, AllItems.SCHEMATIC_AND_QUILL.asStack());
        AfnGame.receive(by, new CreateBlueprintCaptureRequest(UUID.randomUUID(), origin, bounds));
        // One tick lets the server handle the request before the last sent page is read.
        AfnGame.tick(1);
        CreateBlueprintCapturePage page = AfnGame.sent(by, CreateBlueprintCapturePage.class).getLast();
        // Only a complete page is returned; callers read its entries as the whole capture.
        assertTrue(page.complete());
        return page;
    }

    private static ItemStack board(ItemStack board, String frequency) {
        return BoardData.empty().withSettings(new BoardSettings(frequency, false, List.of())).applyTo(board);
    }

    /** The player places a Create redstone link on a barrel and clicks the board into its first frequency slot. */
    private BlockPos placeLink(ServerPlayer by, BlockPos pos, ItemStack board) {
        level.setBlock(pos.below(), Blocks.BARREL.defaultBlockState(), 3);
        AfnGame.useWith(by, new ItemStack(AllBlocks.REDSTONE_LINK.get()), pos.below(), Direction.UP);
        // The first frequency slot's offset inside the block; added to the block's corner, it
        // gives the click point that hits the slot.
        Vec3 slot = new RedstoneLinkFrequencySlot(true).getLocalOffset(level, pos, level.getBlockState(pos));
        by.setItemInHand(InteractionHand.MAIN_HAND, board);
        AfnGame.use(by, pos, Direction.UP, Vec3.atLowerCornerOf(pos).add(slot));
        return pos;
    }

    private void action(BlueprintEditorSnapshotPayload snapshot, Action action, String value, String other) {
        AfnGame.receive(player, new BlueprintEditorActionPayload(snapshot.menuId(), snapshot.token(), action, 0,
                value, other, false));
    }

    /** Ticks (the editor's file work runs on its own threads) until the last snapshot sent is ready. */
    private BlueprintEditorSnapshotPayload await(Predicate<BlueprintEditorSnapshotPayload> ready) throws InterruptedException {
        // At most 500 rounds of a tick plus 10 ms, so at least five seconds, because the file work
        // runs off the tick.
        for (int i = 0; i < 500; i++) {
            AfnGame.tick(1);
            var sent = AfnGame.sent(player, BlueprintEditorSnapshotPayload.class);
            if (!sent.isEmpty() && ready.test(sent.getLast())) return sent.getLast();
            Thread.sleep(10);
        }
        // fail throws; the return only satisfies the declared type.
        return fail("the editor sent no ready snapshot");
    }
}
