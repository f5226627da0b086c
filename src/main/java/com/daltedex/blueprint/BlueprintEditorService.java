/*
 * Loads a supported blueprint item, parses it on a small worker pool, and builds an editable
 * BlueprintDocument from it. Create schematics are handled directly; other items go through a
 * helper class reached by reflection, and only when sable_schematic_api is loaded. On commit, the
 * code signs the edited document, writes a derived blueprint, places it in the menu slot, and
 * streams a Create file to the client in chunks. Each operation captures menu.generation, and
 * worker results posted back to the server thread apply only while current() still holds. Errors
 * route through fail(), and unfinished downloads wait in a static per-player map that tick drains.
 */
package com.daltedex.blueprint;

import com.daltedex.blueprint.compat.create.CreateBlueprintFiles;
import com.daltedex.data.AccessLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BlueprintEditorService {
    /**
     * Counts jobs that have been submitted but not finished, whether running or queued. submit
     * increments it and always decrements it again, either on rejection or in the worker's finally
     * block.
     */
    private static final AtomicInteger JOBS = new AtomicInteger();
    /**
     * Keys are compared by object identity, so a reconnected player's new ServerPlayer object is a
     * different key. tick drops entries whose object is no longer the one in the player list.
     */
    private static final Map<ServerPlayer, Download> DOWNLOADS = new IdentityHashMap<>();
    /**
     * One core thread, plus a second thread only once the 32-slot queue is full; that extra thread
     * ends after 30 idle seconds. AbortPolicy throws when both are saturated, and submit catches
     * that. Daemon threads do not keep the JVM running.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 2, 30L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), task -> {
                Thread thread = new Thread(task, "AFN-blueprint-files");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Loaded only by name inside invokeSable, so nothing references this class until a reflective
     * call needs it.
     */
    private static final String SABLE_FILES =
            "com.daltedex.compat.blueprint.sable.SableBlueprintFiles";
    private BlueprintEditorService() {
    }

    /**
     * A create:schematic item is accepted outright. Any other item is accepted only if the mod is
     * loaded and the reflective accepts call returns true. A reflective failure counts as not
     * accepted.
     */
    public static boolean accepts(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (id.equals("create:schematic")) return true;
        if (!ModList.get().isLoaded("sable_schematic_api")) return false;
        try {
            return (boolean) invokeSable("accepts", new Class<?>[]{ItemStack.class}, stack);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    static void load(ServerPlayer player, BlueprintEditorMenu menu, ItemStack source) {
        // Upload and document state are cleared first, so a rejected item leaves no earlier
        // blueprint or partial upload behind.
        menu.document = null;
        menu.uploadRequested = false;
        menu.uploadFilename = "";
        menu.uploadBuffer = null;
        menu.busy = false;
        if (!accepts(source)) {
            menu.status = BlueprintText.message("insert_a_supported_blueprint");
            menu.send();
            return;
        }
        // The new generation makes results from any earlier load or commit still in flight stale.
        long generation = ++menu.generation;
        menu.busy = true;
        menu.status = BlueprintText.message("reading_blueprint");
        menu.send();
        // The item type and level are captured on the server thread for use inside the worker
        // lambda.
        boolean create = BuiltInRegistries.ITEM.getKey(source.getItem()).toString().equals("create:schematic");
        ServerLevel level = player.serverLevel();
        submit(player, menu, generation, () -> {
            Path path = create
                    ? CreateBlueprintFiles.resolve(player, source)
                    : (Path) invokeSable("resolve", new Class<?>[]{ServerLevel.class, ItemStack.class}, level, source);
            // For a Create item with no file on the server, the menu switches to upload mode.
            // receiveUpload then accepts only chunks whose filename equals uploadFilename. For the
            // Sable path, a missing file throws and is reported through fail.
            if (!Files.isRegularFile(path)) {
                if (create) {
                    // Menu fields are only touched on the server thread, after confirming the load
                    // is still current.
                    player.server.execute(() -> {
                        if (!current(player, menu, generation)) return;
                        menu.uploadRequested = true;
                        menu.uploadFilename = CreateBlueprintFiles.filename(source);
                        menu.status = BlueprintText.message("reading_blueprint_file_from_client");
                        menu.send();
                    });
                    return;
                }
                throw new IOException(BlueprintText.message("blueprint_file_not_found_on_the_56"));
            }
            // The on-disk size is checked before reading, and the accounter separately caps the
            // decompressed size.
            if (Files.size(path) > BlueprintConfig.maxFileBytes()) {
                throw new IOException(BlueprintText.message("blueprint_file_exceeds_the_server_limit"));
            }
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(BlueprintConfig.maxExpandedBytes()));
            // Build the editable snapshot off the server thread.
            BlueprintDocument draft = new BlueprintDocument(root);
            player.server.execute(() -> ready(player, menu, generation, root, draft));
        });
    }

    static void receiveUpload(ServerPlayer player, BlueprintEditorMenu menu,
            BlueprintEditorFilePayload payload) {
        // The guard drops chunks silently. Each chunk must be between 1 and 24,576 bytes, matching
        // the size Download sends. offset plus length is computed as a long, so an offset near
        // Integer.MAX_VALUE cannot wrap around and pass the total check.
        if (!current(player, menu, menu.generation) || !menu.uploadRequested
                || !payload.filename().equals(menu.uploadFilename)
                || payload.total() <= 0 || payload.total() > BlueprintConfig.maxFileBytes()
                || payload.data().length == 0 || payload.data().length > 24_576
                || payload.offset() < 0
                || (long) payload.offset() + payload.data().length > payload.total()) return;
        // Offset 0 opens a transfer. A second offset-0 chunk while a buffer exists is ignored, so
        // a running transfer cannot be restarted.
        if (payload.offset() == 0) {
            if (menu.uploadBuffer != null) return;
            menu.uploadTransfer = payload.transfer();
            menu.uploadTotal = payload.total();
            menu.uploadBuffer = new ByteArrayOutputStream(Math.min(payload.total(), 65_536));
        }
        // Chunks must arrive in order. For a total of 50,000, they come at offsets 0, 24,576 and
        // 49,152, and after the third chunk (848 bytes) the buffer size equals the total.
        if (menu.uploadBuffer == null || !payload.transfer().equals(menu.uploadTransfer)
                || payload.total() != menu.uploadTotal || payload.offset() != menu.uploadBuffer.size()) return;
        menu.uploadBuffer.writeBytes(payload.data());
        if (menu.uploadBuffer.size() != menu.uploadTotal) return;
        byte[] bytes = menu.uploadBuffer.toByteArray();
        // Clearing these makes the guard reject any later chunk for this upload.
        menu.uploadBuffer = null;
        menu.uploadRequested = false;
        long generation = menu.generation;
        var source = menu.slots.getFirst().getItem().copy();
        Path destination;
        try {
            // The destination is resolved on the server thread; a failure is reported and nothing
            // is submitted.
            destination = CreateBlueprintFiles.resolve(player, source);
        } catch (RuntimeException exception) {
            fail(player, menu, generation, exception);
            return;
        }
        submit(player, menu, generation, () -> {
            CompoundTag root;
            try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
                root = NbtIo.readCompressed(stream, NbtAccounter.create(BlueprintConfig.maxExpandedBytes()));
            }
            // Uploaded Create blueprints go through the same parser as files on
            // the server filesystem.
            BlueprintDocument draft = new BlueprintDocument(root);
            // Parsing runs first, so an upload that does not parse is never written. A file
            // already present at the destination is left untouched.
            if (!Files.exists(destination)) atomicWrite(destination, root);
            player.server.execute(() -> ready(player, menu, generation, root, draft));
        });
    }

    static void commit(ServerPlayer player, BlueprintEditorMenu menu) {
        // Commit is a no-op without a loaded document or while another job is running.
        if (menu.document == null || menu.busy) return;
        // Refuse new work while this player still has a pending download or
        // too many downloads are in progress.
        if (DOWNLOADS.containsKey(player) || DOWNLOADS.size() >= BlueprintConfig.maxConcurrentJobs()) {
            menu.status = BlueprintText.message("blueprint_is_still_transferring_try_again");
            menu.send();
            return;
        }
        // Document, ACL, lock flag and item are snapshotted now, so later stages use the state as
        // it was at commit even if the menu changes.
        BlueprintDocument draft = menu.document;
        Map<UUID, AccessLevel> acl = Map.copyOf(menu.acl);
        boolean locked = menu.locked;
        ItemStack source = menu.slots.getFirst().getItem().copy();
        long generation = ++menu.generation;
        menu.busy = true;
        menu.status = BlueprintText.message("creating_authorized_blueprint");
        menu.send();
        // Carries the worker's prepared result to the completion callback, which runs on the
        // server thread only after the task succeeds.
        AtomicReference<BlueprintRuntime.PreparedAuthorization> prepared = new AtomicReference<>();
        UUID editorId = player.getUUID();
        // There are three stages: prepare on a worker, issue on the server thread, then
        // writeDerived submits another worker job. Each stage re-checks the same generation.
        submit(player, menu, generation,
                () -> prepared.set(BlueprintRuntime.prepareAuthorization(draft.export(), editorId)), () -> {
            if (!current(player, menu, generation)) return;
            try {
                CompoundTag signed = BlueprintRuntime.issuePrepared(player, prepared.get(), acl, locked);
                // Remember the proof so it can be discarded if the derived blueprint is not installed.
                menu.pendingProof = signed;
                menu.pendingProofLevel = player.serverLevel();
                menu.pendingProofGeneration = generation;
                // If writeDerived cannot queue its job, fail discards the proof recorded just
                // above.
                writeDerived(player, menu, generation, source, signed);
            } catch (RuntimeException exception) {
                fail(player, menu, generation, exception);
            }
        });
    }

    private static void writeDerived(ServerPlayer player, BlueprintEditorMenu menu, long generation,
            ItemStack source, CompoundTag signed) {
        // The signed tag decides the path. The Create output directory is resolved here on the
        // server thread.
        boolean create = !BlueprintDocument.isSable(signed);
        Path outputDirectory = create ? CreateBlueprintFiles.outputDirectory(player) : null;
        submit(player, menu, generation, () -> {
            ItemStack derived = ItemStack.EMPTY;
            byte[] download = null;
            String filename = null;
            if (create) {
                // The reserved path is replaced in place by the write. If writing or reading back
                // fails, the reserved file is deleted so no placeholder remains.
                BlueprintFileNames.Reserved reserved = CreateBlueprintFiles.reserveDerivedFile(outputDirectory, source);
                filename = CreateBlueprintFiles.derivedFilename(reserved.name() + ".nbt");
                boolean fileWritten = false;
                try {
                    atomicWrite(reserved.path(), signed, true);
                    download = Files.readAllBytes(reserved.path());
                    fileWritten = true;
                } finally {
                    if (!fileWritten) Files.deleteIfExists(reserved.path());
                }
            } else {
                derived = (ItemStack) invokeSable("writeDerived", new Class<?>[]{ServerPlayer.class,
                                ItemStack.class, CompoundTag.class}, player, source, signed);
            }
            // These are effectively final copies for the server-thread lambda below.
            ItemStack sableDerived = derived;
            byte[] file = download;
            String name = filename;
            BlueprintDocument newDraft = new BlueprintDocument(signed);
            player.server.execute(() -> {
                // A stale result discards this generation's proof instead of installing it.
                if (!current(player, menu, generation)) {
                    discardPendingProof(menu, generation);
                    return;
                }
                try {
                    BlueprintRuntime.restoreEditorBindings(player.serverLevel(), signed, newDraft);
                    ItemStack result = sableDerived;
                    if (create) {
                        // The Create item needs the dimensions taken from the signed tag's size
                        // list.
                        ListSize size = size(signed);
                        result = CreateBlueprintFiles.createDerivedItem(player, source,
                                name, new Vec3i(size.x, size.y, size.z));
                    }
                    if (result.isEmpty()) {
                        discardPendingProof(menu, generation);
                        menu.busy = false;
                        menu.status = BlueprintText.message("could_not_create_the_derived_blueprint");
                        menu.send();
                        return;
                    }
                    // On success, the proof is kept by clearing it without discarding. observed is
                    // set to the new item so current() accepts the changed slot contents.
                    menu.slots.getFirst().setByPlayer(result);
                    menu.pendingProof = null;
                    menu.pendingProofLevel = null;
                    menu.observed = result.copy();
                    menu.document = newDraft;
                    menu.busy = false;
                    menu.saved = true;
                    menu.status = "";
                    // Only the Create path produces file bytes to send.
                    if (file != null) sendFile(player, menu, name, file);
                    menu.send();
                    menu.broadcastChanges();
                } catch (RuntimeException exception) {
                    fail(player, menu, generation, exception);
                }
            });
        });
    }

    /**
     * Up to four chunks go out immediately. An unfinished download is parked for tick, and commit
     * refuses new work while an entry exists.
     */
    private static void sendFile(ServerPlayer player, BlueprintEditorMenu menu, String name, byte[] file) {
        Download download = new Download(menu.containerId, menu.token, name, file);
        if (!download.send(player)) DOWNLOADS.put(player, download);
    }

    /**
     * Each tick sends up to four more chunks (98,304 bytes) per pending download.
     */
    public static void tick(ServerTickEvent.Post event) {
        if (DOWNLOADS.isEmpty()) return;
        var iterator = DOWNLOADS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerPlayer player = entry.getKey();
            // Downloads of other servers are kept; offline players and finished transfers are dropped.
            if (player.getServer() != event.getServer()
                    || ((player.getServer().getPlayerList().getPlayer(player.getUUID()) == player)
                            && !entry.getValue().send(player))) {
                continue;
            }
            // Reached for finished downloads and for players no longer online on this server.
            iterator.remove();
        }
    }

    public static void stopped(ServerStoppedEvent event) {
        // Entries for the stopped server are dropped, so they do not keep player objects after
        // shutdown.
        DOWNLOADS.keySet().removeIf(player -> player.getServer() == event.getServer());
    }

    /**
     * Tracks one file download. offset is the next byte to send, and transfer is a fresh random id
     * for each download.
     */
    private static final class Download {
        final int menu;
        final long token;
        final String name;
        final byte[] file;
        final UUID transfer = UUID.randomUUID();
        int offset;

        Download(int menu, long token, String name, byte[] file) {
            this.menu = menu;
            this.token = token;
            this.name = name;
            this.file = file;
        }

        boolean send(ServerPlayer player) {
            // A 60,000-byte file goes out as 0–24,576, 24,576–49,152 and 49,152–60,000. Each
            // payload carries the total length and its offset.
            for (int sent = 0; sent < 4 && offset < file.length; sent++) {
                int end = Math.min(file.length, offset + 24_576);
                PacketDistributor.sendToPlayer(player, new BlueprintEditorFilePayload(menu,
                        token, transfer, name, file.length, offset, Arrays.copyOfRange(file, offset, end)),
                        new CustomPacketPayload[0]);
                offset = end;
            }
            // An empty file returns true without sending anything.
            return offset == file.length;
        }
    }

    private static void ready(ServerPlayer player, BlueprintEditorMenu menu, long generation, CompoundTag source,
            BlueprintDocument draft) {
        // A stale or invalidated load is ignored, and the draft is simply discarded.
        if (!current(player, menu, generation)) return;
        // Frequency bindings are restored on the server thread after worker parsing.
        try {
            BlueprintRuntime.restoreEditorBindings(player.serverLevel(), source, draft);
            menu.document = draft;
            // The document is marked unsaved; only a successful commit sets saved.
            menu.saved = false;
            menu.busy = false;
            menu.status = draft.frequencyGroups().isEmpty()
                    ? BlueprintText.message("no_editable_afn_frequencies_in_this") : "";
            menu.send();
        } catch (RuntimeException exception) {
            fail(player, menu, generation, exception);
        }
    }

    /**
     * Work is current only while the menu is valid, no newer operation has started, and the slot
     * item matches observed in item, components and count. Swapping or splitting the stack
     * therefore invalidates pending results.
     */
    private static boolean current(ServerPlayer player, BlueprintEditorMenu menu, long generation) {
        var live = menu.slots.getFirst().getItem();
        return menu.valid(player) && menu.generation == generation
                && ItemStack.isSameItemSameComponents(live, menu.observed)
                && live.getCount() == menu.observed.getCount();
    }

    private static void fail(ServerPlayer player, BlueprintEditorMenu menu, long generation, Exception exception) {
        // Posting to the server thread lets workers call this directly. The proof is discarded
        // before the current check, so it is released even when the menu has moved on.
        player.server.execute(() -> {
            discardPendingProof(menu, generation);
            if (!current(player, menu, generation)) return;
            menu.busy = false;
            menu.uploadRequested = false;
            menu.uploadBuffer = null;
            // The reported text is bounded in length.
            menu.status = message(exception);
            menu.send();
        });
    }

    static void discardPendingProof(BlueprintEditorMenu menu, long generation) {
        // Only the proof from the failing generation is discarded, so an older job's failure
        // cannot drop a newer commit's proof.
        if (menu.pendingProof == null || menu.pendingProofGeneration != generation) return;
        BlueprintRuntime.discardUninstalledProof(menu.pendingProofLevel, menu.pendingProof);
        menu.pendingProof = null;
        menu.pendingProofLevel = null;
    }

    private static void submit(ServerPlayer player, BlueprintEditorMenu menu, long generation, IoTask task) {
        submit(player, menu, generation, task, null);
    }

    /**
     * The counter is incremented before checking the limit, and undone when over it. The worker
     * decrements it in finally, before any completion callback is posted. completed runs only
     * after the task succeeded, and a pool rejection is caught and reported.
     */
    private static void submit(ServerPlayer player, BlueprintEditorMenu menu, long generation,
            IoTask task, Runnable completed) {
        // Bound both active and queued file jobs.
        if (JOBS.incrementAndGet() > BlueprintConfig.maxConcurrentJobs()) {
            JOBS.decrementAndGet();
            fail(player, menu, generation, new IOException(BlueprintText.message("blueprint_queue_is_busy_try_again")));
            return;
        }
        try {
            IO.execute(() -> {
                boolean success = false;
                try {
                    task.run();
                    success = true;
                } catch (Exception exception) {
                    fail(player, menu, generation, exception);
                } finally {
                    JOBS.decrementAndGet();
                }
                if (success && completed != null) player.server.execute(completed);
            });
        } catch (RuntimeException exception) {
            JOBS.decrementAndGet();
            fail(player, menu, generation, exception);
        }
    }

    /**
     * In this form the destination must not exist yet, because the plain move does not replace
     * files.
     */
    private static void atomicWrite(Path destination, CompoundTag tag) throws IOException {
        atomicWrite(destination, tag, false);
    }

    private static void atomicWrite(Path destination, CompoundTag tag, boolean reserved) throws IOException {
        // The temporary file sits in the destination directory, so the move stays on one
        // filesystem. The size limit applies to the compressed output. After a successful move the
        // temporary no longer exists, so the final delete does nothing.
        Files.createDirectories(destination.getParent());
        Path temporary = Files.createTempFile(destination.getParent(), ".afn-blueprint-", ".tmp");
        try {
            NbtIo.writeCompressed(tag, temporary);
            if (Files.size(temporary) > BlueprintConfig.maxFileBytes()) {
                throw new IOException(BlueprintText.message("output_file_exceeds_the_server_limit"));
            }
            moveTemporary(temporary, destination, reserved);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    static void moveTemporary(Path temporary, Path destination, boolean reserved) throws IOException {
        // Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException if the
        // destination appeared meanwhile.
        if (!reserved) {
            Files.move(temporary, destination);
            return;
        }
        try {
            // The reserved name already exists; replace it, atomically where supported.
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // This fallback still replaces the reserved file, but not atomically.
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Object invokeSable(String method, Class<?>[] signature, Object... parameters) {
        try {
            // The class and method are looked up on every call; null is the target because the
            // method is static.
            return Class.forName(SABLE_FILES).getMethod(method, signature).invoke(null, parameters);
        } catch (ReflectiveOperationException exception) {
            // Unwrap the invoked method's exception so its message is reported.
            Throwable cause = exception instanceof InvocationTargetException invoked
                    ? invoked.getCause() : exception;
            // The result is always IllegalArgumentException, which accepts relies on to treat
            // reflective failures as a rejection.
            throw new IllegalArgumentException(cause.getMessage() == null
                    ? BlueprintText.message("sable_blueprint_interface_unavailable") : cause.getMessage(), cause);
        }
    }

    private static String message(Exception exception) {
        String value = exception.getMessage();
        // Messages are capped at 240 characters; a 300-character message keeps its first 240.
        return value == null || value.isBlank() ? BlueprintText.message("blueprint_processing_failed")
                : value.substring(0, Math.min(240, value.length()));
    }

    private static ListSize size(CompoundTag root) {
        // CompoundTag.getList returns an empty list when the key is absent or holds another type,
        // so such tags fail the three-element check.
        ListTag values = root.getList("size", Tag.TAG_INT);
        if (values.size() != 3) throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_dimensions"));
        return new ListSize(values.getInt(0), values.getInt(1), values.getInt(2));
    }

    @FunctionalInterface
    private interface IoTask {
        void run() throws Exception;
    }

    private record ListSize(int x, int y, int z) {
    }
}
