/*
 * Keeps a client copy of the ground-ticket piles the server sends and draws them after entities
 * each frame. receive merges Sync packets into CHUNKS, keyed by chunk and then pile id. Chunk
 * unloads, level changes and logout drop entries. The render handler collects piles in range and
 * in the frustum, then draws all paper bodies, then printed ink grouped by face, then watermarks,
 * into one immediate buffer that is created on first use and flushed at the end. The use handler
 * searches the same roster for the pile the player aims at and sends a use request in place of
 * normal item use.
 */
package com.daltedex.client.render;

import com.daltedex.network.GroundTicketPackets;
import com.daltedex.ticket.GroundTicketPiles;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketPhysicalInteraction;
import com.daltedex.ticket.TicketPileShape;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Immediate renderer for server-authored ground-ticket piles. */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class GroundTicketRenderer {
    /** Render range in blocks around the camera. */
    private static final int RENDER_RANGE = 64;

    /** Latest server roster, keyed by chunk then pile id. */
    private static final Map<Long, Map<UUID, RenderPile>> CHUNKS = new HashMap<>();
    /**
     * The level CHUNKS belongs to; whenever the client level differs, the roster is cleared.
     */
    private static ClientLevel activeLevel;
    /**
     * Created on the first frame that has something to draw and released on logout.
     */
    private static ByteBufferBuilder vertices;
    private static MultiBufferSource.BufferSource buffers;

    private GroundTicketRenderer() {}

    public static void install() {
        // Registers receive as the client handler for ground-ticket Sync packets.
        GroundTicketPackets.installClient(GroundTicketRenderer::receive);
    }

    private static void receive(GroundTicketPackets.Sync payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Checked before anything else, so a packet arriving in a new level clears the old level's
        // roster first.
        updateLevel(level);
        // Packets for another dimension or for a chunk the client has not loaded are dropped, so
        // no entries are kept that a chunk unload would never clear.
        if (level == null || !level.dimension().location().equals(payload.dimension())
            || !level.hasChunk(payload.chunk().x, payload.chunk().z)) return;

        long chunkKey = payload.chunk().toLong();
        // Reset, then removal, then additions: a reset packet that carries views replaces the
        // chunk's piles wholesale.
        if (payload.reset()) CHUNKS.remove(chunkKey);
        if (payload.removed() != null) {
            Map<UUID, RenderPile> chunk = CHUNKS.get(chunkKey);
            if (chunk != null) {
                chunk.remove(payload.removed());
                // Empty chunk maps are removed so the CHUNKS.isEmpty() checks in use and render
                // stay accurate.
                if (chunk.isEmpty()) CHUNKS.remove(chunkKey);
            }
        }
        if (payload.views().isEmpty()) return;

        // Insertion order is kept, so piles are drawn in the order they arrived.
        Map<UUID, RenderPile> piles = CHUNKS.computeIfAbsent(chunkKey, key -> new LinkedHashMap<>());
        for (GroundTicketPackets.View view : payload.views()) {
            Vec3 base = view.location().position();
            // Culling box: from the base up to the paper height plus 0.08, then widened by 0.8 on
            // each horizontal side and 0.02 vertically, giving a 1.6-block-wide column around the
            // pile.
            AABB bounds = new AABB(base,
                base.add(0, TicketPileShape.paperHeight(view.location().count()) + 0.08d, 0))
                .inflate(0.8d, 0.02d, 0.8d);
            // A view with an existing id replaces that pile.
            piles.put(view.location().id(), new RenderPile(view, bounds));
        }
    }

    @SubscribeEvent
    public static void chunkUnloaded(ChunkEvent.Unload event) {
        // Only unloads from the level the roster belongs to clear entries.
        if (event.getLevel() == activeLevel) CHUNKS.remove(event.getChunk().getPos().toLong());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        updateLevel(null);
        // Frees the builder's memory; both fields are nulled so the next frame that draws builds
        // them anew.
        if (vertices != null) vertices.close();
        vertices = null;
        buffers = null;
    }

    private static void updateLevel(ClientLevel level) {
        // Compared by identity; a switch to null, as on logout, also clears the roster.
        if (level != activeLevel) {
            CHUNKS.clear();
            activeLevel = level;
        }
    }

    /**
     * Claims the main-hand use key when the player aims at a ground-ticket pile, before ordinary
     * block or item use handles it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        // Only main-hand use is claimed, and nothing is done while no piles are known.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND || CHUNKS.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Skips input already cancelled by another handler and input while the roster belongs to a
        // different level.
        if (event.isCanceled() || minecraft.level != activeLevel || player == null || player.isSpectator()) return;
        // The search reads piles chunk by chunk through locations, limited to the player's pile
        // sight distance.
        GroundTicketPiles.Location aimed = GroundTicketPiles.aimed(player, GroundTicketRenderer::locations,
            TicketPhysicalInteraction.pileSightLimit(player));
        // Not aiming at a pile leaves the event to ordinary use.
        if (aimed == null) return;

        // Send the current rotation first so the server aims with the same look as the client.
        player.connection.send(new ServerboundMovePlayerPacket.Rot(
            player.getYRot(), player.getXRot(), player.onGround()));
        // Counts as sneaking when either the player state or the held sneak key says so.
        boolean sneaking = player.isShiftKeyDown() || minecraft.options.keyShift.isDown();
        PacketDistributor.sendToServer(new GroundTicketPackets.Use(aimed.id(), sneaking));
        event.setSwingHand(false);
        // Cancelling stops vanilla block and item use; the arm swing is turned off as well.
        event.setCanceled(true);
    }

    private static Iterable<GroundTicketPiles.Location> locations(ChunkPos chunk) {
        Map<UUID, RenderPile> piles = CHUNKS.get(chunk.toLong());
        // Lazy view of the live map: each iterator streams the chunk's current piles.
        return piles == null ? java.util.List.of() : () -> piles.values().stream()
            .map(pile -> pile.view.location()).iterator();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn once per frame, at the AFTER_ENTITIES stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        ClientLevel level = Minecraft.getInstance().level;
        // Also checked here so a level change clears the roster even when no packet arrives.
        updateLevel(level);
        if (level == null || CHUNKS.isEmpty()) return;

        Vec3 camera = event.getCamera().getPosition();
        ArrayList<Draw> draws = new ArrayList<>();
        // Printed sides grouped by face so each ink texture is bound once.
        LinkedHashMap<TicketFace, List<Side>> ink = new LinkedHashMap<>();
        ArrayList<Side> watermarks = new ArrayList<>();
        // Chunk bounds of the square around the camera; e.g. camera x = 100 gives 36 and 164, so
        // chunks 2 through 10.
        int minChunkX = SectionPos.posToSectionCoord(camera.x - RENDER_RANGE);
        int maxChunkX = SectionPos.posToSectionCoord(camera.x + RENDER_RANGE);
        int minChunkZ = SectionPos.posToSectionCoord(camera.z - RENDER_RANGE);
        int maxChunkZ = SectionPos.posToSectionCoord(camera.z + RENDER_RANGE);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                Map<UUID, RenderPile> piles = CHUNKS.get(ChunkPos.asLong(chunkX, chunkZ));
                if (piles == null) continue;
                for (RenderPile pile : piles.values()) {
                    GroundTicketPiles.Location location = pile.view.location();
                    double distance = camera.distanceToSqr(location.position());
                    // The squared distance is compared with 64² = 4096, then the cached bounds are
                    // tested against the frustum.
                    if (distance > (double) RENDER_RANGE * RENDER_RANGE
                        || !event.getFrustum().isVisible(pile.bounds)) continue;
                    // Light is sampled 0.01 above the pile base, so a pile lying on a block top
                    // uses the light of the space above it.
                    int light = LevelRenderer.getLightColor(level,
                        BlockPos.containing(location.position().add(0, 0.01d, 0)));
                    // Paper is layered only within 12 blocks (144 = 12²).
                    Draw draw = new Draw(pile.view, light, distance <= 144d);
                    draws.add(draw);
                    addSide(draw, pile.view.face().front(), false, ink, watermarks);
                    // Each pile queues its front and back, and each face only if it has ink or a
                    // watermark.
                    addSide(draw, pile.view.face().back(), true, ink, watermarks);
                }
            }
        }
        // Nothing visible means no buffer is allocated.
        if (draws.isEmpty()) return;

        if (vertices == null) {
            // 64 KiB to start.
            vertices = new ByteBufferBuilder(64 * 1024);
            buffers = MultiBufferSource.immediate(vertices);
        }
        PoseStack poseStack = event.getPoseStack();
        try {
            // Every body goes into a single paper buffer before any ink or watermark buffer is
            // requested.
            VertexConsumer paper = TicketPaperMesh.paperBuffer(buffers);
            for (Draw draw : draws) {
                for (TicketPileShape.Piece piece : draw.view.location().pieces()) {
                    // push leaves one pose pushed, and each push is matched by the popPose below
                    // it.
                    draw.push(poseStack, piece, camera);
                    TicketPaperMesh.drawBody(poseStack.last(), paper, draw.light,
                        OverlayTexture.NO_OVERLAY, piece.count(),
                        TicketPaperMesh.Bend.FLAT,
                        draw.layered && !draw.view.location().scattered());
                    poseStack.popPose();
                }
            }
            for (Map.Entry<TicketFace, List<Side>> entry : ink.entrySet()) {
                ResourceLocation texture = TicketPrintTextures.get(entry.getKey());
                // A face without a print texture draws no ink.
                if (texture == null) continue;
                VertexConsumer printed = TicketPaperMesh.inkBuffer(buffers, texture);
                for (Side side : entry.getValue()) {
                    Draw draw = side.draw;
                    for (TicketPileShape.Piece piece : draw.view.location().pieces()) {
                        draw.push(poseStack, piece, camera);
                        TicketPaperMesh.drawInk(poseStack.last(), printed, draw.light,
                            OverlayTexture.NO_OVERLAY, piece.count(),
                            TicketPaperMesh.Bend.FLAT, false, side.back);
                        poseStack.popPose();
                    }
                }
            }
            for (Side side : watermarks) {
                Draw draw = side.draw;
                for (TicketPileShape.Piece piece : draw.view.location().pieces()) {
                    draw.push(poseStack, piece, camera);
                    // The watermark carries the pile owner's name and sits on the surface at the
                    // piece's paper thickness.
                    TicketItemRenderer.renderWatermark(draw.view.owner(), poseStack, buffers, draw.light,
                        TicketPaperMesh.thickness(piece.count()), side.back);
                    poseStack.popPose();
                }
            }
        } finally {
            // In finally so pending geometry is emitted even when drawing fails partway.
            buffers.endBatch();
        }
    }

    private static void addSide(Draw draw, TicketFace face, boolean back,
                                Map<TicketFace, List<Side>> ink, List<Side> watermarks) {
        boolean printed = face.hasInk();
        // A watermark needs both the face's watermark flag and a non-empty owner.
        boolean seal = face.watermark() && !draw.view.owner().isEmpty();
        if (!printed && !seal) return;
        Side side = new Side(draw, back);
        // One Side can go in both lists when the face is printed and sealed.
        if (printed) ink.computeIfAbsent(face, ignored -> new ArrayList<>()).add(side);
        if (seal) watermarks.add(side);
    }

    /** One received pile with its cached culling bounds. */
    private record RenderPile(GroundTicketPackets.View view, AABB bounds) {}

    /** One printed or watermarked side of a drawn pile. */
    private record Side(Draw draw, boolean back) {}

    /** One visible pile with its light and whether its paper is drawn layered. */
    private record Draw(GroundTicketPackets.View view, int light, boolean layered) {
        /** Push a pose and place one pile piece on the ground. */
        void push(PoseStack poseStack, TicketPileShape.Piece piece, Vec3 cameraPos) {
            // The pose is pushed here but popped by the caller after drawing.
            poseStack.pushPose();
            GroundTicketPiles.Location location = view.location();
            // The camera position is passed to groundPose along with the piece, the scatter flag
            // and the pile count.
            TicketItemRenderer.groundPose(poseStack, piece, location.scattered(), location.count(), cameraPos);
        }
    }
}
