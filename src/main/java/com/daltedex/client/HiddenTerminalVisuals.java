/*
 * Mirrors server-sent snapshots of hidden-terminal faces on the client while the player holds the
 * configurator item in either hand, and draws them as outlines, a filled highlight on the face
 * under the crosshair, and a HUD label naming that face. Snapshot pages arrive through accept and
 * are assembled per chunk in PENDING. Each complete list replaces that chunk's entry in CHUNKS,
 * while FACE_INDEX maps every mirrored face key to its render data. Each client tick refreshes
 * holding, builds a preview for an aimed face that is not mirrored, and expires stale pages and
 * chunks. Faces inside a moving sub-level are drawn through poses obtained by reflection.
 * Middle-clicks send copy requests to the server.
 */
package com.daltedex.client;

import com.daltedex.DalteDex;
import com.daltedex.network.hidden.HiddenTerminalCopyPayload;
import com.daltedex.network.hidden.HiddenTerminalFacesPayload;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.outliner.AABBOutline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.createmod.ponder.enums.PonderSpecialTextures;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/// Client-only state and rendering for the hidden-terminal face mirror.
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class HiddenTerminalVisuals {
    /**
     * Compared with the registry key of each held stack in isConfigurator.
     */
    private static final ResourceLocation CONFIGURATOR = DalteDex.id("hidden_channel_configurator");
    /**
     * replaceChunk evicts the oldest-inserted chunks once this many are cached.
     */
    private static final int MAX_CHUNKS = 128;
    /**
     * When this many chunks are partly received, a new snapshot drops every pending snapshot, not
     * just one.
     */
    private static final int MAX_PENDING_CHUNKS = 16;
    /**
     * Bounds the faces in CHUNKS (tracked by faceCount) and, separately, the faces buffered across
     * PENDING.
     */
    private static final int MAX_CACHED_FACES = 4096;
    /**
     * In game ticks. A chunk not replaced within this time is dropped by onTick, because
     * replaceChunk stamps receivedAt with the arrival tick.
     */
    private static final long CACHE_TTL = 200L;
    /**
     * In game ticks, counted from when the first page of a multi-page snapshot created its buffer.
     */
    private static final long PAGE_TTL = 40L;
    /**
     * Kept squared so it can be compared with distanceToSqr, which gives a cut-off of 48 blocks
     * from the camera.
     */
    private static final double RANGE_SQUARED = 48.0 * 48.0;
    private static final int CONFIGURED_COLOR = 0x4CA6FF;
    private static final int EMPTY_COLOR = 0xF45A51;
    private static final int CONFIGURED_ALPHA = 255;
    private static final int EMPTY_ALPHA = 192;
    private static final int FOCUSED_CONFIGURED_ALPHA = 255;
    private static final int FOCUSED_EMPTY_ALPHA = 240;
    private static final float OUTLINE_WIDTH = 0.0625f;
    /**
     * 0.0625 / 8 = 0.0078125 block, the distance face geometry is pushed out past the block
     * surface.
     */
    private static final double FACE_OFFSET = OUTLINE_WIDTH / 8.0;
    /**
     * Only its line-buffering method is used. The unit box it wraps is never drawn.
     */
    private static final AABBOutline OUTLINE_GEOMETRY = new AABBOutline(new AABB(BlockPos.ZERO));
    /**
     * Scratch vectors and colour that line() overwrites on every edge instead of allocating new
     * ones.
     */
    private static final Vector3d LINE_START = new Vector3d();
    private static final Vector3d LINE_END = new Vector3d();
    private static final Vector4f LINE_COLOR = new Vector4f();
    /**
     * Insertion-ordered: replaceChunk removes and reinserts a key, so the first entry is the least
     * recently replaced chunk and is evicted first.
     */
    private static final Map<Long, ChunkView> CHUNKS = new LinkedHashMap<>();
    private static final Map<Long, PendingSnapshot> PENDING = new HashMap<>();
    /**
     * Holds at most one face per key across all chunks. A later chunk listing an already indexed
     * key skips it.
     */
    private static final Map<FaceKey, RenderFace> FACE_INDEX = new HashMap<>();
    /**
     * Compared by identity in ensureLevel. Any other level object wipes the mirror.
     */
    private static ClientLevel currentLevel;
    /**
     * The native buffers and the immediate sources built on them are created lazily by
     * ensureRenderBuffers and released in closeRenderBuffers.
     */
    private static ByteBufferBuilder planeNativeBuffer;
    private static MultiBufferSource.BufferSource planeBuffers;
    private static ByteBufferBuilder lineNativeBuffer;
    private static MultiBufferSource.BufferSource lineBuffers;
    /**
     * Refreshed every tick and set by accept. Render handlers also re-check isHolding, so a stale
     * true cannot draw after the item is put away.
     */
    private static boolean holding;
    /**
     * volatile, so a write through setCopyActive is visible to the reading thread without locking.
     */
    private static volatile boolean copyActive;
    /**
     * Running total of faces stored in CHUNKS. replaceChunk and removeFaces keep it in step.
     */
    private static int faceCount;
    /**
     * Face drawn for an aimed block face that has no mirrored entry. previewKey lets updatePreview
     * keep the same object while the aim stays on one face.
     */
    private static RenderFace previewFace;
    private static FaceKey previewKey;

    private HiddenTerminalVisuals() {
    }

    public static void setCopyActive(boolean active) {
        copyActive = active;
    }

    public static boolean copyActive() {
        return copyActive;
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        // Only a press of the middle button counts. Releases and other buttons pass through.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The world must be loaded, no screen may be open, and the configurator must be in either
        // hand.
        if (minecraft.player == null || minecraft.level == null
                || minecraft.screen != null || !isHolding(minecraft)) {
            return;
        }
        // With shift held, sends the fixed origin position and UP with the flag set to true,
        // ignores the aim, and clears copyActive locally.
        if (Screen.hasShiftDown()) {
            PacketDistributor.sendToServer(new HiddenTerminalCopyPayload(BlockPos.ZERO, Direction.UP, true));
            copyActive = false;
            event.setCanceled(true);
            return;
        }
        // Without a block hit, for example when aiming at air or an entity, the event is not
        // cancelled and vanilla handling runs.
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }

        // Sends the aimed block and face with the flag false, then cancels the event so the normal
        // middle-click action does not also run.
        PacketDistributor.sendToServer(new HiddenTerminalCopyPayload(hit.getBlockPos(), hit.getDirection(), false));
        event.setCanceled(true);
    }

    /// Applies one server snapshot page while the configurator is held.
    public static void accept(HiddenTerminalFacesPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        // Runs before the holding check, so a payload from a new level still wipes the old level's
        // mirror even if it is then ignored.
        ensureLevel(minecraft.level);
        if (!isHolding(minecraft)) {
            return;
        }

        // Set here so rendering can start before the next tick updates holding.
        holding = true;
        long now = minecraft.level.getGameTime();
        // A single-page snapshot skips buffering. Any partial copy for the chunk is discarded, and
        // the chunk is replaced at once. An empty list just removes the chunk.
        if (payload.pageCount() == 1) {
            PENDING.remove(payload.chunk());
            replaceChunk(payload.chunk(), payload.faces(), now);
            return;
        }

        // A fresh buffer is made when none exists or when the version or page count differs, so
        // pages from different snapshots never mix.
        PendingSnapshot pending = PENDING.get(payload.chunk());
        if (pending == null
                || pending.version != payload.version()
                || pending.pages.length != payload.pageCount()) {
            if (PENDING.size() >= MAX_PENDING_CHUNKS) {
                PENDING.clear();
            }
            pending = new PendingSnapshot(payload.version(), payload.pageCount(), now);
            PENDING.put(payload.chunk(), pending);
        }

        // Sums the faces buffered in all pending snapshots, minus the page about to be
        // overwritten, so a resent page is not counted twice. Example: 4000 buffered including an
        // old 100-face copy of this page, plus a new 150-face page, gives 4050, which is within
        // 4096 and is kept.
        int buffered = 0;
        for (PendingSnapshot value : PENDING.values()) buffered += value.faceCount();
        // Expects pageIndex in 0..pageCount-1. The array access throws otherwise.
        List<HiddenTerminalFacesPayload.FaceView> previousPage = pending.pages[payload.pageIndex()];
        buffered -= previousPage == null ? 0 : previousPage.size();
        // Over the limit, everything pending is discarded and this snapshot restarts holding only
        // the incoming page.
        if (buffered + payload.faces().size() > MAX_CACHED_FACES) {
            PENDING.clear();
            pending = new PendingSnapshot(payload.version(), payload.pageCount(), now);
            PENDING.put(payload.chunk(), pending);
        }
        pending.pages[payload.pageIndex()] = payload.faces();
        // Stays null until every page slot is filled. The joined list in page order then replaces
        // the chunk.
        List<HiddenTerminalFacesPayload.FaceView> complete = pending.complete();
        if (complete != null) {
            PENDING.remove(payload.chunk());
            replaceChunk(payload.chunk(), complete, now);
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no world or player, the mirror is emptied and the level forgotten, so the next
        // level always starts clean.
        if (minecraft.level == null || minecraft.player == null) {
            clearMirror();
            currentLevel = null;
            return;
        }
        ensureLevel(minecraft.level);
        holding = isHolding(minecraft);
        // Putting the configurator away drops all mirrored data. Picking it up again shows nothing
        // until the server sends new pages.
        if (!holding) {
            copyActive = false;
            clearMirror();
            return;
        }
        updatePreview(minecraft);

        long now = minecraft.level.getGameTime();
        // Strictly greater than: a snapshot created at tick 1000 survives tick 1040 and is dropped
        // at tick 1041. A chunk received at tick 1000 goes at tick 1201.
        PENDING.values().removeIf(pending -> now - pending.createdAt > PAGE_TTL);
        // An explicit iterator lets expired entries be removed while iterating, after removeFaces
        // has cleared their keys from FACE_INDEX.
        var iterator = CHUNKS.entrySet().iterator();
        while (iterator.hasNext()) {
            ChunkView chunk = iterator.next().getValue();
            if (now - chunk.receivedAt > CACHE_TTL) {
                removeFaces(chunk);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame, at the stage after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The final condition groups as (CHUNKS empty AND no preview), so drawing is skipped only
        // when both are absent.
        if (!holding || minecraft.level != currentLevel
                || minecraft.player == null || !isHolding(minecraft)
                || CHUNKS.isEmpty() && previewFace == null) {
            return;
        }
        ensureRenderBuffers();
        Vec3 camera = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Computed once per frame. The face whose key matches gets the focused colours and the
        // filled plane.
        FaceKey focused = focusKey(minecraft);
        RenderType outlineType = PonderRenderTypes.outlineTranslucent(PonderSpecialTextures.BLANK.getLocation(), true);
        PoseStack poseStack = event.getPoseStack();
        // The pose entry captured after pushPose is shared by every plane vertex. popPose in
        // finally restores the stack.
        poseStack.pushPose();
        PoseStack.Pose pose = poseStack.last();
        // Two passes on separate buffer sources: all planes go through debugQuads and are flushed,
        // then all outlines. Planes are therefore always submitted before lines.
        try {
            VertexConsumer planeConsumer = planeBuffers.getBuffer(RenderType.debugQuads());
            for (ChunkView chunk : CHUNKS.values()) {
                for (RenderGroup group : chunk.groups) {
                    // Faces are grouped by sub-level, so each pose is fetched once per group. A
                    // null sub-level gives a null pose, which leaves coordinates unchanged.
                    Object physicalPose = SableProjection.renderPose(group.physicalSubLevel, partialTick);
                    for (RenderFace face : group.faces) renderFacePlane(
                            face, physicalPose, focused, camera, pose, planeConsumer);
                }
            }
            // The preview face is not in CHUNKS, so it gets its own plane and outline calls after
            // the stored faces.
            if (previewFace != null) {
                Object physicalPose = SableProjection.renderPose(previewFace.physicalSubLevel, partialTick);
                renderFacePlane(previewFace, physicalPose, focused, camera, pose, planeConsumer);
            }
            planeBuffers.endBatch(RenderType.debugQuads());

            VertexConsumer lineConsumer = lineBuffers.getBuffer(outlineType);
            for (ChunkView chunk : CHUNKS.values()) {
                for (RenderGroup group : chunk.groups) {
                    Object physicalPose = SableProjection.renderPose(group.physicalSubLevel, partialTick);
                    for (RenderFace face : group.faces) renderFaceOutline(
                            face, physicalPose, focused, camera, poseStack, lineConsumer);
                }
            }
            if (previewFace != null) {
                Object physicalPose = SableProjection.renderPose(previewFace.physicalSubLevel, partialTick);
                renderFaceOutline(previewFace, physicalPose, focused, camera, poseStack, lineConsumer);
            }
            lineBuffers.endBatch(outlineType);
        } finally {
            planeBuffers.endBatch(RenderType.debugQuads());
            lineBuffers.endBatch(outlineType);
            poseStack.popPose();
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!holding || minecraft.level != currentLevel
                || minecraft.player == null || minecraft.screen != null
                || minecraft.options.hideGui || !isHolding(minecraft)) {
            return;
        }
        // FACE_INDEX.get(null) is null when nothing is aimed. Preview faces are never indexed, so
        // only mirrored configured faces get a label.
        RenderFace focused = FACE_INDEX.get(focusKey(minecraft));
        if (focused == null || !focused.view.configured()) return;
        // A blank name falls back to the translated generic label.
        Component name = focused.view.name().isBlank()
                ? Component.translatable("gui.create_afn.hidden_terminal.configured")
                : Component.literal(focused.view.name());
        GuiGraphics graphics = event.getGuiGraphics();
        // Label truncated to the GUI width minus 24, with a minimum of 20 px, and centred 16 px
        // below mid-screen. Example: width 400 gives maxWidth 376; a 100 px label starts at x =
        // 150, with a backing 4 px wider on each side and 3 px taller.
        int maxWidth = Math.max(20, graphics.guiWidth() - 24);
        String label = minecraft.font.plainSubstrByWidth(name.getString(), maxWidth);
        int width = minecraft.font.width(label);
        int x = (graphics.guiWidth() - width) / 2;
        int y = graphics.guiHeight() / 2 + 16;
        graphics.fill(x - 4, y - 3, x + width + 4, y + minecraft.font.lineHeight + 3, 0xB0222529);
        graphics.drawString(minecraft.font, label, x, y, CONFIGURED_COLOR, true);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also frees the native render buffers. ensureRenderBuffers recreates them on the next
        // draw.
        clearMirror();
        currentLevel = null;
        closeRenderBuffers();
    }

    private static void ensureLevel(ClientLevel level) {
        if (currentLevel == level) return;
        // Clears the mirror before switching, so faces from one level are never drawn in another.
        clearMirror();
        currentLevel = level;
    }

    private static void replaceChunk(
            long chunkKey, List<HiddenTerminalFacesPayload.FaceView> views, long now) {
        // Old faces leave FACE_INDEX and faceCount first, so their keys become free and the
        // eviction check sees the right total.
        ChunkView old = CHUNKS.remove(chunkKey);
        if (old != null) {
            removeFaces(old);
        }
        if (views.isEmpty()) {
            return;
        }
        // Evicts from the oldest chunk until there are fewer than MAX_CHUNKS chunks and faceCount
        // plus the incoming faces fits in 4096. Example: 4000 stored and 200 incoming evicts until
        // at most 3896 remain. A list of more than 4096 faces empties CHUNKS and is then stored
        // anyway.
        while (!CHUNKS.isEmpty()
                && (CHUNKS.size() >= MAX_CHUNKS || faceCount + views.size() > MAX_CACHED_FACES)) {
            var iterator = CHUNKS.values().iterator();
            removeFaces(iterator.next());
            iterator.remove();
        }
        List<RenderFace> faces = new ArrayList<>(views.size());
        for (HiddenTerminalFacesPayload.FaceView view : views) {
            RenderFace face = new RenderFace(view);
            // Keys already indexed, from another chunk or earlier in this list, are skipped. The
            // first holder keeps the face.
            if (FACE_INDEX.putIfAbsent(face.key, face) != null) continue;
            faces.add(face);
        }
        // Counts only the faces actually stored, which matches what removeFaces later subtracts.
        faceCount += faces.size();
        // Groups by sub-level object, with null allowed as a key, in order of first appearance.
        // Rendering then fetches one pose per group.
        Map<Object, List<RenderFace>> groups = new LinkedHashMap<>();
        for (RenderFace face : faces) {
            groups.computeIfAbsent(face.physicalSubLevel, ignored -> new ArrayList<>()).add(face);
        }
        List<RenderGroup> renderGroups = new ArrayList<>(groups.size());
        groups.forEach((subLevel, entries) -> renderGroups.add(
                new RenderGroup(subLevel, List.copyOf(entries))));
        CHUNKS.put(chunkKey, new ChunkView(List.copyOf(faces), List.copyOf(renderGroups), now));
    }

    private static void removeFaces(ChunkView chunk) {
        // Safe against skipped duplicates: each chunk lists only faces it inserted, so each
        // removed key belongs to this chunk. Callers remove the chunk from CHUNKS themselves.
        for (RenderFace face : chunk.faces) FACE_INDEX.remove(face.key);
        faceCount -= chunk.faces.size();
    }

    private static void clearMirror() {
        CHUNKS.clear();
        PENDING.clear();
        FACE_INDEX.clear();
        faceCount = 0;
        // Also resets holding and copyActive, so nothing is drawn until the next tick or payload
        // confirms the item is held.
        holding = false;
        previewFace = null;
        previewKey = null;
        copyActive = false;
    }

    private static void updatePreview(Minecraft minecraft) {
        // A preview is shown only when the aimed face has no mirrored entry and its block is not
        // air and is outside the "create_afn" namespace.
        FaceKey key = focusKey(minecraft);
        if (key == null || FACE_INDEX.containsKey(key)
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || !previewAllowed(minecraft.level.getBlockState(hit.getBlockPos()))) {
            previewFace = null;
            previewKey = null;
            return;
        }
        // Keeps the existing preview while the aim stays on the same face, so the sub-level lookup
        // in RenderFace does not run every tick.
        if (key.equals(previewKey) && previewFace != null) return;
        previewKey = key;
        // An empty name and configured=false, so the preview uses the unconfigured colours and the
        // preview alpha values.
        previewFace = new RenderFace(new HiddenTerminalFacesPayload.FaceView(
                hit.getBlockPos(), hit.getDirection(), "", false), true);
    }

    private static boolean previewAllowed(BlockState state) {
        if (state == null || state.isAir()) return false;
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && !"create_afn".equals(id.getNamespace());
    }

    private static void ensureRenderBuffers() {
        // If either source is missing, both are rebuilt with 64 KiB starting capacity.
        if (planeBuffers != null && lineBuffers != null) return;
        planeNativeBuffer = new ByteBufferBuilder(64 * 1024);
        planeBuffers = MultiBufferSource.immediate(planeNativeBuffer);
        lineNativeBuffer = new ByteBufferBuilder(64 * 1024);
        lineBuffers = MultiBufferSource.immediate(lineNativeBuffer);
    }

    private static void closeRenderBuffers() {
        // Pending batches are ended before the native memory behind them is closed.
        if (planeBuffers != null) planeBuffers.endBatch();
        if (lineBuffers != null) lineBuffers.endBatch();
        if (planeNativeBuffer != null) planeNativeBuffer.close();
        if (lineNativeBuffer != null) lineNativeBuffer.close();
        planeNativeBuffer = null;
        planeBuffers = null;
        lineNativeBuffer = null;
        lineBuffers = null;
    }

    private static boolean isHolding(Minecraft minecraft) {
        return minecraft.player != null && (isConfigurator(minecraft.player.getMainHandItem())
                || isConfigurator(minecraft.player.getOffhandItem()));
    }

    private static boolean isConfigurator(ItemStack stack) {
        // Empty stacks are rejected before the registry lookup.
        return !stack.isEmpty()
                && CONFIGURATOR.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private static FaceKey focusKey(Minecraft minecraft) {
        // Null unless the crosshair is on a block. The key packs the position into a long
        // alongside the hit face.
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        return new FaceKey(hit.getBlockPos().asLong(), hit.getDirection());
    }

    /**
     * Fills only the focused face. Every other face returns after the range test.
     */
    private static void renderFacePlane(
            RenderFace face,
            Object physicalPose,
            FaceKey focused,
            Vec3 camera,
            PoseStack.Pose pose,
            VertexConsumer consumer) {
        // The range test uses the projected centre, so a sub-level face is culled by where it is
        // drawn, not by its stored position. A failed projection also skips it.
        Vec3 centre = SableProjection.transform(physicalPose, face.centre);
        if (centre == null || centre.distanceToSqr(camera) > RANGE_SQUARED) return;
        boolean focusedFace = face.key.equals(focused);
        int color = focusedFace
                ? face.view.configured() ? 0xD8F2FF : 0xFFB0A4
                : face.view.configured() ? CONFIGURED_COLOR : EMPTY_COLOR;
        if (!focusedFace) return;
        Vec3[] projectedHighlight = new Vec3[face.highlightCorners.length];
        boolean validHighlight = true;
        // If any corner fails to project, the whole plane is dropped rather than drawn partly.
        for (int index = 0; index < face.highlightCorners.length; index++) {
            projectedHighlight[index] = SableProjection.transform(
                    physicalPose, face.highlightCorners[index]);
            if (projectedHighlight[index] == null) {
                validHighlight = false;
                break;
            }
        }
        if (!validHighlight) return;
        fillPlane(consumer, pose, projectedHighlight, camera, color,
                face.view.configured() ? 160 : face.preview ? 56 : 112);
    }

    private static void renderFaceOutline(
            RenderFace face,
            Object physicalPose,
            FaceKey focused,
            Vec3 camera,
            PoseStack poseStack,
            VertexConsumer consumer) {
        Vec3 centre = SableProjection.transform(physicalPose, face.centre);
        if (centre == null || centre.distanceToSqr(camera) > RANGE_SQUARED) return;
        boolean focusedFace = face.key.equals(focused);
        int color = focusedFace
                ? face.view.configured() ? 0xD8F2FF : 0xFFB0A4
                : face.view.configured() ? CONFIGURED_COLOR : EMPTY_COLOR;
        // Focused faces use 255 when configured, 144 for a preview, and 240 otherwise. Unfocused
        // faces use 255, 96, and 192 in the same cases.
        int alpha = focusedFace
                ? face.view.configured() ? FOCUSED_CONFIGURED_ALPHA
                : face.preview ? 144 : FOCUSED_EMPTY_ALPHA
                : face.view.configured() ? CONFIGURED_ALPHA : face.preview ? 96 : EMPTY_ALPHA;
        // Starts from corner 3, so the loop draws edges 3→0, 0→1, 1→2 and 2→3, closing the square
        // with four lines.
        Vec3 previous = SableProjection.transform(physicalPose, face.corners[3]);
        if (previous == null) return;
        // A focused non-preview face gets 0.0625 × 1.25 = 0.078125 wide lines.
        float width = focusedFace && !face.preview ? OUTLINE_WIDTH * 1.25f : OUTLINE_WIDTH;
        for (Vec3 corner : face.corners) {
            Vec3 next = SableProjection.transform(physicalPose, corner);
            // A failed projection stops the remaining edges, so the outline may be left partly
            // drawn.
            if (next == null) return;
            line(consumer, poseStack, previous, next, camera, color, alpha, width);
            previous = next;
        }
    }

    private static void line(
            VertexConsumer consumer,
            PoseStack poseStack,
            Vec3 first,
            Vec3 second,
            Vec3 camera,
            int color,
            int alpha,
            float width) {
        LINE_START.set(first.x, first.y, first.z);
        LINE_END.set(second.x, second.y, second.z);
        // Unpacks RGB from the int and scales every channel to 0..1. For example, alpha 192
        // becomes about 0.753.
        LINE_COLOR.set(
                (color >> 16 & 0xFF) / 255.0f,
                (color >> 8 & 0xFF) / 255.0f,
                (color & 0xFF) / 255.0f,
                alpha / 255.0f
        );
        // Drawn at full brightness, so world lighting does not dim the outlines.
        OUTLINE_GEOMETRY.bufferCuboidLine(poseStack, consumer, camera, LINE_START, LINE_END,
                width, LINE_COLOR, LightTexture.FULL_BRIGHT, true);
    }

    private static void fillPlane(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3[] corners,
            Vec3 camera,
            int color,
            int alpha) {
        // Vertices are placed relative to the camera, which keeps float precision at large world
        // coordinates. The four corners form one quad.
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        for (Vec3 corner : corners) {
            consumer.addVertex(pose, (float) (corner.x - camera.x),
                    (float) (corner.y - camera.y), (float) (corner.z - camera.z))
                    .setColor(red, green, blue, alpha);
        }
    }

    /**
     * Record equality on the packed position and face matches mirrored, preview and focused faces
     * across FACE_INDEX, previewKey and focusKey.
     */
    private record FaceKey(long pos, Direction face) {
    }

    /**
     * receivedAt is the game tick of arrival and drives the CACHE_TTL expiry.
     */
    private record ChunkView(
            List<RenderFace> faces,
            List<RenderGroup> groups,
            long receivedAt) {
    }

    private record RenderGroup(
            Object physicalSubLevel,
            List<RenderFace> faces) {
    }

    /**
     * Each page slot stays null until that page arrives. createdAt drives the PAGE_TTL expiry.
     */
    private static final class PendingSnapshot {
        final long version;
        final long createdAt;
        final List<HiddenTerminalFacesPayload.FaceView>[] pages;

        PendingSnapshot(long version, int pageCount, long createdAt) {
            this.version = version;
            this.createdAt = createdAt;
            // Generic arrays cannot be created directly, so a raw List array is used. Its length
            // fixes the expected page count.
            this.pages = new List[pageCount];
        }

        /**
         * Returns null while any slot is empty. Otherwise it concatenates pages in index order
         * into a list sized in advance.
         */
        List<HiddenTerminalFacesPayload.FaceView> complete() {
            int total = 0;
            for (List<HiddenTerminalFacesPayload.FaceView> page : pages) {
                if (page == null) return null;
                total += page.size();
            }
            List<HiddenTerminalFacesPayload.FaceView> faces = new ArrayList<>(total);
            for (List<HiddenTerminalFacesPayload.FaceView> page : pages) faces.addAll(page);
            return faces;
        }

        /**
         * Counts only received pages, for the buffer limit in accept.
         */
        int faceCount() {
            int count = 0;
            for (List<HiddenTerminalFacesPayload.FaceView> page : pages) {
                if (page != null) count += page.size();
            }
            return count;
        }
    }

    /**
     * Geometry is computed once per face from the block position and face direction, in the
     * block's own coordinates before any sub-level projection.
     */
    private static final class RenderFace {
        final HiddenTerminalFacesPayload.FaceView view;
        final FaceKey key;
        final Vec3 centre;
        final Vec3[] corners;
        final Vec3[] highlightCorners;
        final Object physicalSubLevel;
        final boolean preview;

        RenderFace(HiddenTerminalFacesPayload.FaceView view) {
            this(view, false);
        }

        RenderFace(HiddenTerminalFacesPayload.FaceView view, boolean preview) {
            this.view = view;
            this.preview = preview;
            this.key = new FaceKey(view.pos().asLong(), view.face());
            Vec3 normal = Vec3.atLowerCornerOf(view.face().getNormal());
            // Example: the UP face of the block at origin has its centre at (0.5, 1.0078125, 0.5).
            this.centre = Vec3.atCenterOf(view.pos()).add(normal.scale(0.5 + FACE_OFFSET));
            // X-axis faces span along z, and other faces along x. Y-axis faces take their second
            // direction along z, and others along y. UP therefore uses (0.5,0,0) and (0,0,0.5),
            // giving a full 1×1 square.
            Vec3 horizontal = view.face().getAxis() == Direction.Axis.X
                    ? new Vec3(0, 0, 0.5)
                    : new Vec3(0.5, 0, 0);
            Vec3 vertical = view.face().getAxis() == Direction.Axis.Y
                    ? new Vec3(0, 0, 0.5)
                    : new Vec3(0, 0.5, 0);
            this.corners = new Vec3[] {
                    centre.subtract(horizontal).subtract(vertical),
                    centre.add(horizontal).subtract(vertical),
                    centre.add(horizontal).add(vertical),
                    centre.subtract(horizontal).add(vertical)
            };
            // Moved 0.003 further out than the outline plane, so the fill sits slightly in front
            // of it.
            Vec3 highlightCentre = centre.add(normal.scale(0.003));
            Vec3 highlightHorizontal = horizontal;
            Vec3 highlightVertical = vertical;
            this.highlightCorners = new Vec3[] {
                    highlightCentre.subtract(highlightHorizontal).subtract(highlightVertical),
                    highlightCentre.add(highlightHorizontal).subtract(highlightVertical),
                    highlightCentre.add(highlightHorizontal).add(highlightVertical),
                    highlightCentre.subtract(highlightHorizontal).add(highlightVertical)
            };
            // Looked up at the block centre. It is null when the reflective helper is unavailable
            // or the block is in no sub-level.
            this.physicalSubLevel = SableProjection.containing(Vec3.atCenterOf(view.pos()));
        }
    }

    /**
     * Resolves helper methods by name once, in static initialisation. A missing class, field or
     * method leaves HELPER null or the methods null, and every face then renders in plain world
     * coordinates.
     */
    private static final class SableProjection {
        static final Object HELPER;
        static final Method CONTAINING;
        static final Method RENDER_POSE;
        static final Method RENDER_POSE_PARTIAL;
        static final Method TRANSFORM;

        static {
            Object helper = null;
            Method containing = null;
            Method renderPose = null;
            Method renderPosePartial = null;
            Method transform = null;
            try {
                Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
                helper = sable.getField("HELPER").get(null);
                if (helper != null) {
                    // Takes a one-argument getContainingClient whose parameter accepts Vec3. A
                    // supertype match is replaced by an exact Vec3 overload if one is found later.
                    for (Method method : helper.getClass().getMethods()) {
                        if (method.getName().equals("getContainingClient")
                                && method.getParameterCount() == 1
                                && method.getParameterTypes()[0].isAssignableFrom(Vec3.class)) {
                            containing = method;
                            if (method.getParameterTypes()[0] == Vec3.class) break;
                        }
                    }
                    Class<?> subLevel = Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel");
                    // Both renderPose variants are optional. renderPose prefers the one taking
                    // partial ticks.
                    try {
                        renderPosePartial = subLevel.getMethod("renderPose", float.class);
                    } catch (NoSuchMethodException ignored) {
                    }
                    try {
                        renderPose = subLevel.getMethod("renderPose");
                    } catch (NoSuchMethodException ignored) {
                    }
                    Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
                    transform = pose.getMethod("transformPosition", Vec3.class);
                }
            } catch (ReflectiveOperationException ignored) {
                helper = null;
            } catch (LinkageError ignored) {
                helper = null;
            }
            HELPER = helper;
            CONTAINING = containing;
            RENDER_POSE = renderPose;
            RENDER_POSE_PARTIAL = renderPosePartial;
            TRANSFORM = transform;
        }

        static Object containing(Vec3 position) {
            // Also requires TRANSFORM, so a sub-level is recorded only when its poses can actually
            // be applied.
            if (HELPER == null || CONTAINING == null || TRANSFORM == null) return null;
            try {
                return CONTAINING.invoke(HELPER, position);
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                return null;
            }
        }

        static Object renderPose(Object subLevel, float partialTick) {
            // Null means the face is not in a sub-level, and transform returns positions
            // unchanged.
            if (subLevel == null) return null;
            try {
                if (RENDER_POSE_PARTIAL != null) return RENDER_POSE_PARTIAL.invoke(subLevel, partialTick);
                if (RENDER_POSE != null) return RENDER_POSE.invoke(subLevel);
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            }
            // Reached when invocation fails or neither method exists. The sentinel makes transform
            // return null, so the face is skipped rather than drawn at an unprojected position.
            return ProjectionFailure.INSTANCE;
        }

        static Vec3 transform(Object pose, Vec3 position) {
            if (pose == null) return position;
            if (pose == ProjectionFailure.INSTANCE || TRANSFORM == null) return null;
            try {
                Object transformed = TRANSFORM.invoke(pose, position);
                // A non-Vec3 result is treated as a failed projection.
                return transformed instanceof Vec3 projected ? projected : null;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                return null;
            }
        }

        /**
         * Sentinel kept distinct from null, which already means no sub-level.
         */
        enum ProjectionFailure {
            INSTANCE
        }
    }
}
