/*
 * After a Create schematic is saved, asks the server for extra device data about the saved region
 * and appends it to the file. saved records the file's path, size and modification time as a
 * pending capture under a random id and sends the request; receive collects numbered pages for
 * that id; after the last page a single background thread rewrites the file with the data under a
 * create_afn tag and swaps it in. finish hands its outcome back to the client thread through
 * Minecraft.execute. Each capture ends by completing its future on success, failure, the 120
 * second timeout or logout, which is what captureCompletion waits on.
 */
package com.daltedex.client.blueprint;

import com.daltedex.blueprint.BlueprintText;
import com.daltedex.blueprint.compat.create.CreateBlueprintCapture;
import com.daltedex.blueprint.compat.create.CreateBlueprintCapturePackets;
import com.daltedex.blueprint.compat.create.CreateBlueprintCapturePage;
import com.daltedex.blueprint.compat.create.CreateBlueprintCaptureRequest;
import com.simibubi.create.content.schematics.SchematicExport;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/// Client-owned hidden-channel handshake. Requests are process-global, bounded
/// in count and bytes, and converted into an atomic Create-schematic rewrite.
public final class CreateBlueprintCaptureClient {
	/**
	 * One worker thread with room for 8 waiting rewrites; further submissions throw
	 * RejectedExecutionException, which receive turns into a failure, and the daemon flag keeps it
	 * from holding the process open.
	 */
	private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(8), runnable -> {
				Thread thread = new Thread(runnable, "AFN blueprint capture files");
				thread.setDaemon(true);
				return thread;
			});
	/**
	 * Insertion-ordered map of captures in flight, capped at 16 by saved.
	 */
	private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();
	private static boolean listening;

	private CreateBlueprintCaptureClient() {
	}

	public static void saved(SchematicExport.SchematicExportResult save) {
		if (save == null)
			return;
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.getConnection() == null)
			return;
		// Listeners are registered on the first save made with a player connected and then stay
		// registered.
		if (!listening) {
			listening = true;
			NeoForge.EVENT_BUS.addListener(CreateBlueprintCaptureClient::tick);
			NeoForge.EVENT_BUS.addListener(CreateBlueprintCaptureClient::logout);
		}
		if (PENDING.size() >= 16) {
			status(BlueprintText.message("blueprint_capture_queue_is_full_save"));
			return;
		}

		// Registers receive as the page handler before the request goes out, so reply pages have
		// somewhere to land.
		CreateBlueprintCapturePackets.installClient(CreateBlueprintCaptureClient::receive);
		UUID id = UUID.randomUUID();
		try {
			// Size and modification time are recorded now so finish can tell whether the file
			// changed before it rewrites it.
			PENDING.put(id, new Pending(id, save.file().toAbsolutePath().normalize(), Files.size(save.file()),
					Files.getLastModifiedTime(save.file()).toMillis()));
			PacketDistributor.sendToServer(new CreateBlueprintCaptureRequest(id, save.origin(), save.bounds()));
		} catch (Exception exception) {
			// If reading the file or sending fails, the entry is dropped again so it does not
			// count toward the limit of 16.
			PENDING.remove(id);
			status(BlueprintText.message("blueprint_saved_but_hidden_channel_capture"));
		}
	}

	public static boolean isCapturing(Path file) {
		Path path = file.toAbsolutePath().normalize();
		return PENDING.values().stream().anyMatch(capture -> capture.path.equals(path));
	}

	public static CompletableFuture<Void> captureCompletion(Path file) {
		Path path = file.toAbsolutePath().normalize();
		// With no matching captures allOf returns an already completed future.
		return CompletableFuture.allOf(PENDING.values().stream()
				.filter(capture -> capture.path.equals(path))
				.map(capture -> capture.completion)
				.toArray(CompletableFuture[]::new));
	}

	private static void tick(ClientTickEvent.Post event) {
		if (PENDING.isEmpty())
			return;
		long now = System.nanoTime();
		for (Pending capture : List.copyOf(PENDING.values()))
			if (!capture.finishing && now - capture.started > TimeUnit.SECONDS.toNanos(120))
				fail(capture, BlueprintText.message("hidden_channel_capture_timed_out_save"));
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Iterates a copy because entries are removed inside the loop.
		for (Pending capture : List.copyOf(PENDING.values())) {
			PENDING.remove(capture.id);
			capture.completion.completeExceptionally(new IllegalStateException(BlueprintText.message("player_disconnected")));
		}
	}

	private static void fail(Pending capture, String reason) {
		PENDING.remove(capture.id);
		capture.completion.completeExceptionally(new IllegalArgumentException(reason));
		status(reason);
	}

	private static void receive(CreateBlueprintCapturePage page) {
		Pending capture = PENDING.get(page.request());
		// Pages for unknown, already failed or finishing ids are ignored.
		if (capture == null || capture.finishing)
			return;
		if (!page.error().isBlank()) {
			fail(capture, page.error());
			return;
		}
		// Pages must arrive in order from 0, with the counter moving on each one; more than 4096
		// pages or over 268435456 bytes of page data in total fails the capture.
		if (page.page() != capture.page++ || capture.page > 4096
				|| (long) capture.bytes + page.entries().sizeInBytes() > 268435456L) {
			fail(capture, BlueprintText.message("hidden_channel_capture_is_incomplete_save"));
			return;
		}
		capture.bytes += page.entries().sizeInBytes();
		ListTag entries = page.entries().getList("devices", Tag.TAG_COMPOUND);
		for (int index = 0; index < entries.size(); index++)
			capture.entries.add(entries.getCompound(index).copy());
		if (capture.entries.size() > 65536) {
			fail(capture, BlueprintText.message("hidden_channel_capture_exceeds_the_device"));
			return;
		}
		if (!page.complete())
			return;
		// A complete capture with no devices leaves the file untouched and counts as success.
		if (capture.entries.isEmpty()) {
			PENDING.remove(capture.id);
			capture.completion.complete(null);
			return;
		}
		// Marked finishing before queueing so later pages and the timeout leave it alone.
		capture.finishing = true;
		CompoundTag extension = CreateBlueprintCapture.extension(capture.entries);
		try {
			IO.execute(() -> finish(capture, extension));
		} catch (RejectedExecutionException exception) {
			fail(capture, BlueprintText.message("blueprint_file_queue_is_full_save"));
		}
	}

	private static void finish(Pending capture, CompoundTag extension) {
		Path staging = null;
		Exception failure = null;
		try {
			// Refuses when the size or timestamp differs from the recorded save, or the file is
			// larger than 134217728 bytes.
			if (Files.size(capture.path) != capture.length
					|| Files.getLastModifiedTime(capture.path).toMillis() != capture.modified
					|| capture.length > 134217728L)
				throw new IllegalArgumentException(BlueprintText.message("blueprint_file_changed_during_capture"));
			CompoundTag structure = NbtIo.readCompressed(capture.path,
					NbtAccounter.create(268435456L));
			structure.put("create_afn", extension);
			// Staging file lives in the same directory so the move stays on the same file system.
			staging = Files.createTempFile(capture.path.getParent(), ".afn-capture-", ".nbt");
			NbtIo.writeCompressed(structure, staging);
			// Checked again after the write to catch changes made to the file meanwhile.
			if (Files.size(capture.path) != capture.length
					|| Files.getLastModifiedTime(capture.path).toMillis() != capture.modified)
				throw new IllegalArgumentException(BlueprintText.message("blueprint_file_changed_during_capture"));
			try {
				Files.move(staging, capture.path, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException unused) {
				Files.move(staging, capture.path, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception exception) {
			failure = exception;
			status(BlueprintText.message("capture_failed", exception.getMessage() == null
					? BlueprintText.message("file_i_o_failed") : exception.getMessage()));
		} finally {
			// Removes a staging file left behind by a failure; after a successful move the path no
			// longer exists.
			if (staging != null)
				try {
					Files.deleteIfExists(staging);
				} catch (Exception ignored) {
				}
			Exception result = failure;
			// Removal and completion run on the client thread, alongside the other PENDING access
			// in this class.
			Minecraft.getInstance().execute(() -> {
				PENDING.remove(capture.id);
				if (result == null)
					capture.completion.complete(null);
				else
					capture.completion.completeExceptionally(result);
			});
		}
	}

	private static void status(String message) {
		Minecraft client = Minecraft.getInstance();
		// Posted to the client thread so finish can report from the file thread; the message is
		// skipped if no player exists by then.
		client.execute(() -> {
			if (client.player != null)
				client.player.displayClientMessage(BlueprintText.component(message), false);
		});
	}

	private static final class Pending {
		final UUID id;
		final Path path;
		final long length;
		final long modified;
		final List<CompoundTag> entries = new ArrayList<>();
		final CompletableFuture<Void> completion = new CompletableFuture<>();
		final long started = System.nanoTime();
		int page;
		/**
		 * Running total of page bytes, bounded by the check in receive.
		 */
		int bytes;
		boolean finishing;

		Pending(UUID id, Path path, long length, long modified) {
			this.id = id;
			this.path = path;
			this.length = length;
			this.modified = modified;
		}
	}
}
