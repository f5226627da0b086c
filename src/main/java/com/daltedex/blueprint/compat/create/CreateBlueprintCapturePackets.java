/*
 * Runs Create device capture for a client-requested box over several server ticks and streams the
 * records back as pages. request() checks the payload and stores a Capture task under the player's
 * UUID in TASKS. On each post-tick, tick() splits a block budget across tasks and advances each
 * task's cursor through the box. It builds records with CreateBlueprintCapture.record and sends
 * pages through PacketDistributor, with the last page flagged complete. A failure sends one page
 * marked complete that carries an error and drops the task. Pages reaching the client go to the
 * handler set by installClient.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.blueprint.BlueprintConfig;
import com.daltedex.blueprint.BlueprintText;
import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Throttled Create configuration capture for large selections.
 */
public final class CreateBlueprintCapturePackets {

    private static final Map<UUID, Capture> TASKS = new LinkedHashMap<>();
    /**
     * Defaults to a no-op, so pages that arrive before installClient is called are dropped.
     */
    private static volatile Consumer<CreateBlueprintCapturePage> clientHandler = page -> {};
    /**
     * Guards against adding the tick and stopping listeners twice if register runs more than once.
     */
    private static boolean listening;

    private CreateBlueprintCapturePackets() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToServer(CreateBlueprintCaptureRequest.TYPE,
                        CreateBlueprintCaptureRequest.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
                            Player player = context.player();
                            if (player instanceof ServerPlayer server) request(server, payload);
                        }));
        event.registrar("1")
                .playToClient(CreateBlueprintCapturePage.TYPE, CreateBlueprintCapturePage.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)));
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(CreateBlueprintCapturePackets::tick);
            NeoForge.EVENT_BUS.addListener(CreateBlueprintCapturePackets::stopping);
        }
    }

    public static void installClient(Consumer<CreateBlueprintCapturePage> handler) {
        clientHandler = handler;
    }

    private static void request(ServerPlayer player, CreateBlueprintCaptureRequest request) {
        BlockPos bounds = request.bounds();
        // Volume is computed in long and checked against the capture block budget.
        long volume = (long) bounds.getX() * bounds.getY() * bounds.getZ();
        // The box runs from the origin's lower corner to origin plus bounds. A squared distance
        // over 65,536 means the player is more than 256 blocks away.
        var selection = new AABB(
                Vec3.atLowerCornerOf(request.origin()),
                Vec3.atLowerCornerOf(request.origin().offset(bounds)));
        // Rejects the request if the player is a spectator, cannot build, or is not holding the
        // schematic and quill. It also rejects any side outside 1..512, an over-budget volume, a
        // full session table, a second task for the same player, a box too far away, or one
        // outside build height.
        if (player.isSpectator() || !player.mayBuild()
                || !AllItems.SCHEMATIC_AND_QUILL.isIn(player.getMainHandItem())
                || bounds.getX() < 1 || bounds.getY() < 1 || bounds.getZ() < 1
                || bounds.getX() > 512 || bounds.getY() > 512 || bounds.getZ() > 512
                || volume > BlueprintConfig.maxCaptureBlocks()
                || TASKS.size() >= BlueprintConfig.maxConcurrentSessions()
                || TASKS.containsKey(player.getUUID())
                || selection.distanceToSqr(player.position()) > 65_536
                || request.origin().getY() < player.level().getMinBuildHeight()
                || request.origin().getY() + bounds.getY() > player.level().getMaxBuildHeight()) {
            fail(player, request.request(), 0, "选区过大、过远或当前无法采集隐藏信道");
            return;
        }
        // Only one task per player can exist, because the containsKey check above blocks a second
        // one.
        TASKS.put(player.getUUID(), new Capture(player, request));
    }

    private static void tick(ServerTickEvent.Post event) {
        if (TASKS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int budget = BlueprintConfig.capturePerTick();
        // Iterates over a copy because tasks are removed inside the loop. LinkedHashMap order
        // means earlier requests take the budget first.
        for (Capture task : List.copyOf(TASKS.values())) {
            if (budget <= 0) break;
            ServerPlayer player = server.getPlayerList().getPlayer(task.player);
            // Drops the task if the player left, changed level, or 1,200 game ticks have passed
            // since it started.
            if (player == null || player.serverLevel() != task.level
                    || task.level.getGameTime() - task.started > 1_200) {
                TASKS.remove(task.player);
                if (player != null) fail(player, task.request.request(), task.page, "采集超时或玩家已离开");
                continue;
            }
            // Fair share per task, at least 1 and never more than the budget left. For example,
            // 100 per tick across 3 tasks gives 33 each.
            int limit = Math.min(Math.max(1, BlueprintConfig.capturePerTick() / TASKS.size()), budget);
            try {
                while (limit-- > 0 && task.cursor < task.volume) {
                    budget--;
                    BlockPos absolute = task.next();
                    // An unloaded chunk fails the whole paged capture, unlike attach, which skips
                    // it.
                    if (!task.level.hasChunkAt(absolute)) {
                        throw new IllegalArgumentException(BlueprintText.message("error.selection_contains_unloaded_chunks_save_the_blueprint"));
                    }
                    CompoundTag record = CreateBlueprintCapture.record(player, task.level, absolute,
                            task.request.origin());
                    if (record == null) continue;
                    // A record over half a page is rejected, so any accepted record fits on an
                    // empty page.
                    if (record.sizeInBytes() > CreateBlueprintCapturePage.MAX_PAGE_BYTES / 2) {
                        throw new IllegalArgumentException(BlueprintText.message("error.device_exceeds_the_capture_budget"));
                    }
                    task.bytes += record.sizeInBytes();
                    task.records++;
                    // Totals are held to the lower of the config limits and the page protocol
                    // limits.
                    if (task.bytes > Math.min(BlueprintConfig.maxUncompressedBytes(),
                            CreateBlueprintCapturePage.MAX_TOTAL_BYTES)
                            || task.records > Math.min(BlueprintConfig.captureEntries(),
                                    CreateBlueprintCapturePage.MAX_RECORDS)) {
                        throw new IllegalArgumentException(BlueprintText.message("error.configuration_exceeds_the_capture_budget"));
                    }
                    // The page is sent before this record would push it past half of
                    // MAX_PAGE_BYTES, which leaves headroom for the extension wrapper under the
                    // decoder's limit.
                    if (task.pageBytes + record.sizeInBytes() > CreateBlueprintCapturePage.MAX_PAGE_BYTES / 2) {
                        task.flush(player, false);
                    }
                    task.pending.add(record);
                    task.pageBytes += record.sizeInBytes();
                }
                // The final page is sent even when pending is empty, so the client always receives
                // a completed page.
                if (task.cursor >= task.volume) {
                    task.flush(player, true);
                    TASKS.remove(task.player);
                } else if (!task.pending.isEmpty()) {
                    task.flush(player, false);
                }
            } catch (IllegalArgumentException exception) {
                fail(player, task.request.request(), task.page, exception.getMessage());
                TASKS.remove(task.player);
            }
        }
    }

    private static void fail(ServerPlayer player, UUID request, int page, String error) {
        // A null or empty error is replaced, and text is cut to 192 characters to satisfy the page
        // constructor.
        String safeError = error == null || error.isEmpty() ? "无法采集蓝图设备配置" : error;
        if (safeError.length() > 192) safeError = safeError.substring(0, 192);
        PacketDistributor.sendToPlayer(player, new CreateBlueprintCapturePage(request,
                Math.max(0, Math.min(CreateBlueprintCapturePage.MAX_PAGES - 1, page)), true,
                safeError, new CompoundTag()));
    }

    private static void stopping(ServerStoppingEvent event) {
        TASKS.clear();
    }

    /**
     * Per-task progress. cursor indexes blocks in the box, page counts pages sent, pageBytes sizes
     * the pending page, and bytes and records hold running totals.
     */
    private static final class Capture {
        final UUID player;
        final ServerLevel level;
        final long started;
        final CreateBlueprintCaptureRequest request;
        final long volume;
        final List<CompoundTag> pending = new ArrayList<>();
        long cursor;
        int page;
        int pageBytes;
        int bytes;
        int records;

        Capture(ServerPlayer player, CreateBlueprintCaptureRequest request) {
            this.player = player.getUUID();
            this.level = player.serverLevel();
            this.started = level.getGameTime();
            this.request = request;
            this.volume = (long) request.bounds().getX() * request.bounds().getY() * request.bounds().getZ();
        }

        /**
         * X varies fastest, then Z, then Y. For example, with bounds (4,2,3), cursor 13 gives x=1,
         * rest=3, z=0, y=1, which is origin+(1,1,0).
         */
        BlockPos next() {
            int x = (int) (cursor % request.bounds().getX());
            long rest = cursor / request.bounds().getX();
            int z = (int) (rest % request.bounds().getZ());
            int y = (int) (rest / request.bounds().getZ());
            cursor++;
            return request.origin().offset(x, y, z);
        }

        void flush(ServerPlayer player, boolean complete) {
            // Checked before sending, so at most MAX_PAGES pages, numbered 0..4095, ever go out.
            if (page >= CreateBlueprintCapturePage.MAX_PAGES) {
                throw new IllegalArgumentException(BlueprintText.message("error.too_many_capture_pages_reduce_the_selection"));
            }
            PacketDistributor.sendToPlayer(player, new CreateBlueprintCapturePage(request.request(), page,
                    complete, "", CreateBlueprintCapture.extension(pending)));
            page++;
            pending.clear();
            pageBytes = 0;
        }
    }
}
