/*
 * Redraws render types as decals that pass a less-or-equal depth test, write colour but not depth,
 * and use a negative polygon offset so they draw over surfaces at the same depth. Each original
 * type maps to one of two variants, a screen layering or a weaker terrain layering, built once and
 * kept in a least-recently-used cache. One native buffer and buffer source are shared by all
 * passes: they are created on the first begin() and freed by logout(). Work must be on the render
 * thread and follow begin(), then getBuffer or getTerrainBuffer with optional flush(), then
 * close(); only one pass may be open at a time.
 */
package com.daltedex.client.render;

import com.daltedex.mixin.client.BridgeScreenCompositeRenderTypeAccessor;
import com.daltedex.mixin.client.BridgeScreenCompositeStateAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class BridgeScreenDecalBuffers
    implements MultiBufferSource, AutoCloseable {

    /**
     * Starting capacity of the shared native buffer.
     */
    private static final int INITIAL_BUFFER_BYTES = 64 * 1024;
    /**
     * Largest number of decal types kept cached; past this the least recently used is dropped.
     */
    private static final int MAX_TYPES = 512;
    private static final RenderStateShard.LayeringStateShard TERRAIN_LAYERING =
        new RenderStateShard.LayeringStateShard(
            "create_afn_screen_layering", () -> {
                RenderSystem.polygonOffset(-1f, -1f);
                RenderSystem.enablePolygonOffset();
            }, () -> {
                RenderSystem.polygonOffset(0f, 0f);
                RenderSystem.disablePolygonOffset();
            }
        );
    /**
     * Offset units of -4 against -1 for terrain decals, so screen decals draw ahead of terrain
     * decals at the same depth.
     */
    private static final RenderStateShard.LayeringStateShard SCREEN_LAYERING =
        new RenderStateShard.LayeringStateShard(
            "create_afn_screen_overlay_layering", () -> {
                RenderSystem.polygonOffset(-1f, -4f);
                RenderSystem.enablePolygonOffset();
            }, () -> {
                RenderSystem.polygonOffset(0f, 0f);
                RenderSystem.disablePolygonOffset();
            }
        );
    /**
     * Access order is on (third argument true), so each get() moves an entry to the end and
     * removeEldestEntry drops the least recently used once size exceeds MAX_TYPES.
     */
    private static final Map<Object, RenderType> TYPES =
        new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(
                Map.Entry<Object, RenderType> eldest
            ) {
                return size() > MAX_TYPES;
            }
        };

    /**
     * Shared by every pass and kept between passes; buffers draws through nativeBuffer, and both
     * stay null until the first begin().
     */
    private static ByteBufferBuilder nativeBuffer;
    private static MultiBufferSource.BufferSource buffers;
    /**
     * active is static, so a second begin() fails while any pass is open; closed belongs to one
     * pass object.
     */
    private static boolean active;
    private boolean closed;

    private BridgeScreenDecalBuffers() {
    }

    public static BridgeScreenDecalBuffers begin() {
        RenderSystem.assertOnRenderThread();
        if (active)
            throw new IllegalStateException("AFN screen decal pass is already active");
        // The native buffer is created on first use and again after logout() has freed it.
        if (nativeBuffer == null) {
            nativeBuffer = new ByteBufferBuilder(INITIAL_BUFFER_BYTES);
            buffers = new VanillaBufferSource(nativeBuffer);
        }
        active = true;
        return new BridgeScreenDecalBuffers();
    }

    @Override
    public VertexConsumer getBuffer(RenderType original) {
        return getBuffer(original, SCREEN_LAYERING);
    }

    public VertexConsumer getTerrainBuffer(RenderType original) {
        return getBuffer(original, TERRAIN_LAYERING);
    }

    private VertexConsumer getBuffer(
        RenderType original,
        RenderStateShard.LayeringStateShard layering
    ) {
        RenderSystem.assertOnRenderThread();
        if (closed)
            throw new IllegalStateException("AFN screen decal pass is closed");
        // Screen decals are keyed by the original type alone and terrain decals by an (original,
        // layering) record, so both variants of one type can be cached without colliding.
        Object cacheKey = layering == SCREEN_LAYERING
            ? original
            : new LayeredTypeKey(original, layering);
        RenderType decal = TYPES.get(cacheKey);
        if (decal == null) {
            // Types whose composite state is exposed through the accessor are rebuilt
            // declaratively, copying every state of the original except depth test, write mask and
            // layering.
            if (original instanceof BridgeScreenCompositeRenderTypeAccessor composite) {
                // Composite types are rebuilt from their own states with the
                // decal depth test, write mask and layering.
                var state = (BridgeScreenCompositeStateAccessor)
                    (Object) composite.dalteDex$screenCompositeState();
                decal = layering == SCREEN_LAYERING
                    ? createDeclarativeType(original, state)
                    : createTerrainDeclarativeType(original, state);
            } else {
                // Any other type is wrapped: the new type keeps the original's format, mode and
                // buffer size, and its setup and clear runnables run the original's state around
                // the decal depth and offset settings.
                decal = new RenderType(
                    "create_afn_screen_decal",
                    original.format(),
                    original.mode(),
                    original.bufferSize(),
                    false,
                    false,
                    () -> setup(original, layering),
                    () -> clear(original)
                ) {
                };
            }
            TYPES.put(cacheKey, decal);
        }
        return buffers.getBuffer(decal);
    }

    /**
     * Draws everything buffered so far while leaving the pass open for more.
     */
    public void flush() {
        RenderSystem.assertOnRenderThread();
        if (closed)
            throw new IllegalStateException("AFN screen decal pass is closed");
        buffers.endBatch();
    }

    static RenderType createDeclarativeType(
        RenderType original,
        BridgeScreenCompositeStateAccessor state
    ) {
        return RenderType.create(
            "create_afn_screen_decal",
            original.format(),
            original.mode(),
            original.bufferSize(),
            false,
            false,
            RenderType.CompositeState.builder()
                .setTextureState(state.dalteDex$screenTextureState())
                .setShaderState(state.dalteDex$screenShaderState())
                .setTransparencyState(
                    state.dalteDex$screenTransparencyState()
                )
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setCullState(state.dalteDex$screenCullState())
                .setLightmapState(state.dalteDex$screenLightmapState())
                .setOverlayState(state.dalteDex$screenOverlayState())
                .setLayeringState(SCREEN_LAYERING)
                .setOutputState(state.dalteDex$screenOutputState())
                .setTexturingState(state.dalteDex$screenTexturingState())
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setColorLogicState(state.dalteDex$screenColorLogicState())
                .setLineState(state.dalteDex$screenLineState())
                .createCompositeState(false)
        );
    }

    /**
     * Same as createDeclarativeType except for the terrain layering.
     */
    private static RenderType createTerrainDeclarativeType(
        RenderType original,
        BridgeScreenCompositeStateAccessor state
    ) {
        return RenderType.create(
            "create_afn_screen_decal",
            original.format(),
            original.mode(),
            original.bufferSize(),
            false,
            false,
            RenderType.CompositeState.builder()
                .setTextureState(state.dalteDex$screenTextureState())
                .setShaderState(state.dalteDex$screenShaderState())
                .setTransparencyState(
                    state.dalteDex$screenTransparencyState()
                )
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setCullState(state.dalteDex$screenCullState())
                .setLightmapState(state.dalteDex$screenLightmapState())
                .setOverlayState(state.dalteDex$screenOverlayState())
                .setLayeringState(TERRAIN_LAYERING)
                .setOutputState(state.dalteDex$screenOutputState())
                .setTexturingState(state.dalteDex$screenTexturingState())
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setColorLogicState(state.dalteDex$screenColorLogicState())
                .setLineState(state.dalteDex$screenLineState())
                .createCompositeState(false)
        );
    }

    private record LayeredTypeKey(
        RenderType original,
        RenderStateShard.LayeringStateShard layering
    ) {
    }

    /**
     * Subclass used only to call the BufferSource constructor, with an empty map of dedicated
     * buffers, so every decal type draws through the one shared builder.
     */
    private static final class VanillaBufferSource
        extends MultiBufferSource.BufferSource {

        private VanillaBufferSource(ByteBufferBuilder builder) {
            super(builder, new LinkedHashMap<>());
        }
    }

    /**
     * Closing twice does nothing. The finally block marks the pass closed and clears active even
     * if drawing throws, so a later begin() is not refused.
     */
    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (closed)
            return;
        try {
            buffers.endBatch();
        } finally {
            closed = true;
            active = false;
        }
    }

    /**
     * Frees the native buffer and empties the type cache; the next begin() builds both again. It
     * throws while a pass is open, since that pass still draws into the buffer.
     */
    public static void logout() {
        RenderSystem.assertOnRenderThread();
        if (active)
            throw new IllegalStateException("Cannot release an active AFN screen decal pass");
        if (nativeBuffer != null)
            nativeBuffer.close();
        nativeBuffer = null;
        buffers = null;
        TYPES.clear();
    }

    private static void setup(
        RenderType original,
        RenderStateShard.LayeringStateShard layering
    ) {
        original.setupRenderState();
        RenderSystem.enableDepthTest();
        // 515 is the OpenGL GL_LEQUAL value, the same test the declarative types set with
        // LEQUAL_DEPTH_TEST.
        RenderSystem.depthFunc(515);
        // Test depth without writing it.
        RenderSystem.depthMask(false);
        layering.setupRenderState();
        // The offset is set again after the layering shard's own setup, using the same values it
        // sets for that layering.
        if (layering == SCREEN_LAYERING)
            RenderSystem.polygonOffset(-1f, -4f);
        else
            RenderSystem.polygonOffset(-1f, -1f);
        RenderSystem.enablePolygonOffset();
    }

    /**
     * Restores offset, depth mask, depth function and depth test in a finally block, so these are
     * reset even if the original's clear throws.
     */
    private static void clear(RenderType original) {
        try {
            original.clearRenderState();
        } finally {
            RenderSystem.polygonOffset(0f, 0f);
            RenderSystem.disablePolygonOffset();
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(515);
            RenderSystem.disableDepthTest();
        }
    }
}
