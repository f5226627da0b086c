/*
 * Moves blueprint schematic files between the client's schematics folder and an open blueprint
 * editor menu. A menu snapshot that asks for an upload waits for any pending capture of the file.
 * It then reads the file on the IO worker and hands an Upload to the main thread, and tick sends
 * it in chunks. Downloaded chunks are gathered in order into one buffer and written on the IO
 * worker. Shared static state holds at most one upload and one download, and each is dropped when
 * the menu or its session token changes or the player logs out.
 */
package com.daltedex.client;

import com.daltedex.blueprint.BlueprintEditorActionPayload;
import com.daltedex.blueprint.BlueprintEditorFilePayload;
import com.daltedex.blueprint.BlueprintEditorMenu;
import com.daltedex.blueprint.BlueprintEditorPackets;
import com.daltedex.blueprint.BlueprintEditorSnapshotPayload;
import com.daltedex.blueprint.BlueprintText;
import com.daltedex.client.blueprint.CreateBlueprintCaptureClient;
import com.daltedex.client.screen.BlueprintEditorScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client half of the blueprint editor: uploads local schematic files on
 * request and stores downloaded ones. */
public final class BlueprintEditorClient {
    /**
     * 128 MiB (134,217,728 bytes), the cap on file size in both directions.
     */
    private static final int MAX_FILE = 128 * 1024 * 1024;
    /**
     * One daemon worker with a queue of four. AbortPolicy rejects any further task, and callers
     * turn that into a "queue is busy" message.
     */
    private static final java.util.concurrent.ThreadPoolExecutor IO =
            new java.util.concurrent.ThreadPoolExecutor(1, 1, 30, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.ArrayBlockingQueue<>(4),
                    task -> {
                        Thread thread = new Thread(task, "AFN-blueprint-client-files");
                        thread.setDaemon(true);
                        return thread;
                    }, new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());
    /**
     * Token of the last snapshot that started an upload; 0 means none, so the next upload request
     * is not skipped.
     */
    private static long requestedToken;
    private static boolean listening;
    private static Upload upload;
    /**
     * These download fields identify the single download in progress; every later chunk must match
     * all of them.
     */
    private static java.util.UUID downloadId;
    private static String downloadName;
    private static int downloadTotal;
    private static int downloadMenu;
    private static long downloadToken;
    private static java.io.ByteArrayOutputStream download;

    private BlueprintEditorClient() {}

    /** Installs the snapshot and file delivery callbacks. */
    public static void install() {
        BlueprintEditorPackets.installClient(BlueprintEditorClient::accept,
                BlueprintEditorClient::acceptFile);
    }

    /** Applies a menu snapshot and, when the server asks for an upload, starts
     * it once per token. */
    public static void accept(BlueprintEditorSnapshotPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !(minecraft.player.containerMenu instanceof BlueprintEditorMenu menu)
                || menu.containerId != payload.menuId()) return;
        listen();
        menu.accept(payload);
        if (minecraft.screen instanceof BlueprintEditorScreen screen) screen.accept(payload);
        if (!payload.upload()) {
            requestedToken = 0;
            return;
        }
        // A repeated snapshot with the same token does not start a second read and upload of the
        // file.
        if (requestedToken == payload.token()) return;
        requestedToken = payload.token();
        final Path file;
        try {
            file = schematicPath(minecraft, payload.filename());
        } catch (IllegalArgumentException exception) {
            // A bad file name is reported to the server as an upload failure before any file
            // access.
            uploadFailure(minecraft, menu, payload, message(exception));
            return;
        }
        CreateBlueprintCaptureClient.captureCompletion(file)
                .whenComplete((ignored, captureError) -> {
                    if (captureError != null) {
                        // Never upload a stale or partially-written capture;
                        // report the failure so it can be saved again.
                        minecraft.execute(() -> uploadFailure(minecraft, menu, payload,
                                BlueprintText.message("blueprint_capture_failed_save_it_again")));
                        return;
                    }
                    prepareUpload(minecraft, menu, payload, file);
                });
    }

    private static void prepareUpload(Minecraft minecraft, BlueprintEditorMenu menu,
                                      BlueprintEditorSnapshotPayload payload, Path file) {
        try {
            IO.execute(() -> {
                try {
                    if (!Files.isRegularFile(file)) throw new IOException(
                            BlueprintText.message("blueprint_file_not_found_on_the"));
                    long size = Files.size(file);
                    // The limit is the smaller of MAX_FILE and the server's maxFileBytes; an empty
                    // file is rejected too.
                    if (size <= 0 || size > Math.min(MAX_FILE, payload.maxFileBytes())) {
                        throw new IOException(BlueprintText.message("client_blueprint_file_exceeds_the_size"));
                    }
                    byte[] bytes = Files.readAllBytes(file);
                    // A length that differs from the earlier size means the file changed between
                    // the two reads.
                    if (bytes.length != size) throw new IOException(
                            BlueprintText.message("blueprint_file_is_changing_read_it"));
                    minecraft.execute(() -> {
                        // The read finishes later, so the result is kept only if the same menu and
                        // session are still open; otherwise it is dropped without a report.
                        if (minecraft.player != null && minecraft.player.containerMenu == menu
                                && menu.sessionToken() == payload.token()) {
                            upload = new Upload(menu, payload, bytes);
                        }
                    });
                } catch (Exception exception) {
                    minecraft.execute(() -> uploadFailure(minecraft, menu, payload, message(exception)));
                }
            });
        } catch (RuntimeException exception) {
            // The executor rejected the task because the worker and its four queue slots are busy.
            minecraft.execute(() -> uploadFailure(minecraft, menu, payload,
                    BlueprintText.message("client_blueprint_queue_is_busy")));
        }
    }

    private static void uploadFailure(Minecraft minecraft, BlueprintEditorMenu menu,
                                      BlueprintEditorSnapshotPayload payload, String reason) {
        // A failure for a menu or session that is no longer current is not reported.
        if (minecraft.player == null || minecraft.player.containerMenu != menu
                || menu.sessionToken() != payload.token()) return;
        PacketDistributor.sendToServer(new BlueprintEditorActionPayload(payload.menuId(), payload.token(),
                BlueprintEditorActionPayload.Action.UPLOAD_FAILED, 0, reason, "", false));
    }

    private static void listen() {
        if (listening) return;
        listening = true;
        // Tick and logout listeners are added only once, on the first accepted snapshot; upload
        // sending depends on them.
        NeoForge.EVENT_BUS.addListener(BlueprintEditorClient::tick);
        NeoForge.EVENT_BUS.addListener(BlueprintEditorClient::logout);
    }

    private static void tick(ClientTickEvent.Post event) {
        if (upload == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Closing the menu or changing its session token abandons the upload part way through.
        if (minecraft.player == null || minecraft.player.containerMenu != upload.menu
                || upload.menu.sessionToken() != upload.payload.token()) {
            upload = null;
            return;
        }
        if (upload.send()) upload = null;
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing everything here keeps a transfer from one world from going on in the next.
        upload = null;
        download = null;
        // A failed/offline request must not permanently suppress the next save
        // in the rejoined world.
        requestedToken = 0;
        downloadId = null;
    }

    /** One upload transfer, sent as raw chunks of at most four packets per tick. */
    private static final class Upload {
        final BlueprintEditorMenu menu;
        final BlueprintEditorSnapshotPayload payload;
        final byte[] bytes;
        /**
         * A random id, sent with every chunk, lets the server tell this transfer apart from others
         * for the same menu.
         */
        final java.util.UUID transfer = java.util.UUID.randomUUID();
        int offset;

        Upload(BlueprintEditorMenu menu, BlueprintEditorSnapshotPayload payload, byte[] bytes) {
            this.menu = menu;
            this.payload = payload;
            this.bytes = bytes;
        }

        boolean send() {
            // Each chunk is at most 24,576 bytes, so one tick sends at most 98,304 bytes. Example:
            // a 100,000-byte file sends four chunks up to offset 98,304 on the first tick, then
            // 1,696 bytes on the next, and send returns true.
            for (int packet = 0; packet < 4 && offset < bytes.length; packet++) {
                int next = Math.min(bytes.length, offset + 24576);
                PacketDistributor.sendToServer(new BlueprintEditorFilePayload(payload.menuId(), payload.token(),
                        transfer, payload.filename(), bytes.length, offset, Arrays.copyOfRange(bytes, offset, next)));
                offset = next;
            }
            return offset == bytes.length;
        }
    }

    /** Collects a downloaded blueprint chunk by chunk and writes it below the
     * schematics folder once complete. The first chunk must match the open
     * menu and its snapshot token. */
    public static void acceptFile(BlueprintEditorFilePayload payload) {
        // The long cast keeps offset plus length from overflowing int before it is compared with
        // total.
        if (payload.total() <= 0 || payload.total() > MAX_FILE
                || payload.offset() < 0 || payload.data().length == 0
                || payload.offset() + (long) payload.data().length > payload.total()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        // A bad file name drops the chunk before anything is buffered.
        try { schematicPath(minecraft, payload.filename()); }
        catch (IllegalArgumentException exception) { return; }
        if (payload.offset() == 0) {
            // A leftover download whose menu or session is no longer open is thrown away, so a new
            // transfer can start.
            if (download != null && (!(minecraft.player.containerMenu instanceof BlueprintEditorMenu open)
                    || open.containerId != downloadMenu || open.sessionToken() != downloadToken)) {
                download = null;
            }
            // A download still active for the open menu blocks a new one; a start also needs the
            // matching menu, token and snapshot, and a total within the snapshot's limit.
            if (download != null || !(minecraft.player.containerMenu instanceof BlueprintEditorMenu menu)
                    || menu.containerId != payload.menuId()
                    || menu.sessionToken() != payload.token()
                    || menu.snapshot() == null
                    || payload.total() > menu.snapshot().maxFileBytes()) return;
            downloadId = payload.transfer(); downloadName = payload.filename();
            downloadTotal = payload.total(); downloadMenu = payload.menuId();
            downloadToken = payload.token();
            // The first buffer is at most 64 KiB and grows as chunks arrive.
            download = new java.io.ByteArrayOutputStream(Math.min(payload.total(), 65536));
        }
        if (download == null || !payload.transfer().equals(downloadId)
                || !payload.filename().equals(downloadName) || payload.menuId() != downloadMenu
                || payload.token() != downloadToken || payload.total() != downloadTotal
                || payload.offset() != download.size()) return;
        download.writeBytes(payload.data());
        if (download.size() != downloadTotal) return;
        byte[] bytes = download.toByteArray();
        // Clearing the buffer before the write lets the next transfer start while this file is
        // still being written.
        download = null;
        try {
            IO.execute(() -> {
                Path temporary = null;
                try {
                    Path file = schematicPath(minecraft, payload.filename());
                    Files.createDirectories(file.getParent());
                    // The temporary file is in the target folder, so the finished file is moved
                    // into place within the same directory.
                    temporary = Files.createTempFile(file.getParent(), ".afn-blueprint-", ".tmp");
                    Files.write(temporary, bytes);
                    if (Files.exists(file)) {
                        // Identical bytes are already the same file; anything
                        // else under this name is a collision.
                        if (Files.size(file) != bytes.length
                                || !Arrays.equals(Files.readAllBytes(file), bytes)) {
                            throw new IOException(BlueprintText.message("a_different_blueprint_already_exists_with"));
                        }
                    } else Files.move(temporary, file);
                } catch (Exception exception) {
                    minecraft.execute(() -> {
                        if (minecraft.screen instanceof BlueprintEditorScreen screen) {
                            // Write errors are shown only if the blueprint editor screen is still
                            // open.
                            screen.fileError(message(exception));
                        }
                    });
                } finally {
                    // After a move the temporary path no longer exists, so this only removes a
                    // file left by a collision or an error.
                    if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
                }
            });
        } catch (RuntimeException exception) {
            if (minecraft.screen instanceof BlueprintEditorScreen screen) {
                screen.fileError(BlueprintText.message("client_blueprint_queue_is_busy"));
            }
        }
    }

    /** Returns a normalized path below `gameDir/schematics`, allowing only that
     * directory and one immediate `afn/` subdirectory. Reject before touching
     * the filesystem so a malicious filename cannot turn this into arbitrary
     * file traversal or writing. */
    private static Path schematicPath(Minecraft minecraft, String filename) {
        // Cheap text checks run first: at most 192 characters, no backslash or colon, no "..", and
        // a ".nbt" ending.
        if (filename == null || filename.isBlank() || filename.length() > 192
                || filename.indexOf('\\') >= 0 || filename.indexOf(':') >= 0
                || !filename.endsWith(".nbt") || filename.contains("..")) {
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_file_name"));
        }
        Path base = minecraft.gameDirectory.toPath().resolve("schematics").toAbsolutePath().normalize();
        Path relative;
        // Paths.get throws a runtime exception for text the platform cannot parse, and that
        // becomes the same invalid-path error.
        try { relative = Paths.get(filename).normalize(); }
        catch (RuntimeException exception) {
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_file_path"), exception);
        }
        // Example: "house.nbt" and "afn/house.nbt" pass, while "other/house.nbt" or "a/b/c.nbt"
        // are rejected.
        if (relative.isAbsolute() || relative.getNameCount() < 1 || relative.getNameCount() > 2
                || (relative.getNameCount() == 2 && !"afn".equals(relative.getName(0).toString()))
                || relative.toString().contains("..")) {
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_file_path"));
        }
        Path result = base.resolve(relative).normalize();
        // A last check on the resolved absolute path: it must stay under schematics, and a
        // two-part name must land directly in schematics/afn.
        if (!result.startsWith(base) || (relative.getNameCount() == 2
                && !result.getParent().equals(base.resolve("afn")))) {
            throw new IllegalArgumentException(BlueprintText.message("invalid_blueprint_file_path"));
        }
        return result;
    }

    private static String message(Exception exception) {
        String message = exception.getMessage();
        // A missing message gets a generic text, and long messages are cut to 128 characters
        // before they are sent or shown.
        return message == null ? BlueprintText.message("client_blueprint_file_processing_failed")
                : message.substring(0, Math.min(128, message.length()));
    }
}
