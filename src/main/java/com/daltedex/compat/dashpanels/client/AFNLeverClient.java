/*
 * Client-side drawing and hold-to-drag input for a control lever panel module, plus a
 * syntax-coloring formatter for edit boxes. init registers tick, logout and scroll listeners that
 * drive one shared HoldInteraction; tryStartHold begins it, and mouse drags and right-button
 * scrolls then move its position. Ticks, moves and release push that position to the module as NBT
 * updates, and each sample actually sent is stored as a local prediction. render shows the
 * module's own position, or that prediction while the lever is held or an echo is awaited, and
 * animates handle and indicator through a Motion keyed by block entity and animation id. Base
 * models are split into body and scale quads so that only the scale is tinted.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.client.screen.BridgeOutputSyntaxHighlighter;
import com.daltedex.compat.dashpanels.AFNControlLeverModule;
import com.daltedex.compat.dashpanels.PanelAnimation;
import com.daltedex.compat.dashpanels.PanelExpressions;
import com.daltedex.compat.dashpanels.PanelLeverGeometry;
import com.daltedex.compat.dashpanels.PanelLeverInput;
import com.daltedex.compat.dashpanels.PanelLeverNodes;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import moth.boxxed.panels.api.module.interaction.ModuleHoldInteraction;
import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelPreloadedModels;
import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Client-only presentation and interaction for module instances. */
public final class AFNLeverClient {
    /**
     * Lever models under the create_afn namespace; render and renderLongBase check get() for null
     * and skip drawing while a model is not loaded.
     */
    private static final PreLoadedModel HANDLE = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("create_afn", "block/dashpanels/afn_control_lever_handle"));
    private static final PreLoadedModel INDICATOR = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("create_afn", "block/dashpanels/afn_control_lever_indicator"));
    private static final PreLoadedModel BASE_START = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("create_afn", "block/dashpanels/afn_control_lever_base_start"));
    private static final PreLoadedModel BASE_MIDDLE = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("create_afn", "block/dashpanels/afn_control_lever_base_middle"));
    private static final PreLoadedModel BASE_END = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("create_afn", "block/dashpanels/afn_control_lever_base_end"));
    private static final PreLoadedModel NODE = PreLoadedModel.create(
            ResourceLocation.fromNamespaceAndPath("create_afn", "block/dashpanels/afn_control_lever_node"));

    /**
     * Only one hold interaction exists, so at most one lever is held at a time; tryStartHold
     * refuses to start while it is active.
     */
    private static final HoldInteraction HOLD = ModuleHoldInteractionManager.register(new HoldInteraction());
    /**
     * Weak keys let the per-block-entity state go once the block entity is no longer strongly
     * referenced; inner maps are keyed by the module's animation id.
     */
    private static final Map<AbstractPanelBlockEntity, Map<UUID, Motion>> MOTIONS = new WeakHashMap<>();
    /**
     * Split base quads cached per model source by identity; an entry is rebuilt when its source
     * yields a different BakedModel instance.
     */
    private static final Map<PreLoadedModel, BaseParts> BASE_PARTS = new IdentityHashMap<>();
    private static boolean initialized;

    private AFNLeverClient() {
    }

    /**
     * Repeat calls return early, so the three listeners are registered only once.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AFNLeverClient::tick);
        NeoForge.EVENT_BUS.addListener(AFNLeverClient::logout);
        NeoForge.EVENT_BUS.addListener(AFNLeverClient::scroll);
    }

    private static void tick(ClientTickEvent.Post event) {
        if (HOLD.isActive()) {
            HOLD.tick();
        }
    }

    /**
     * Ends any hold and drops all motion state, so predictions from one connection never show in
     * the next.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (HOLD.isActive()) {
            ModuleHoldInteractionManager.stop();
        }
        MOTIONS.clear();
    }

    /**
     * Cancelling the event keeps the game from also handling a scroll that moved the held lever.
     */
    private static void scroll(InputEvent.MouseScrollingEvent event) {
        if (HOLD.scroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
        }
    }

    /**
     * Colorizing a single space gives the highlighter's default color, used as the box's text
     * color and for characters outside the colored range.
     */
    public static void colorEditor(EditBox editor, boolean condition) {
        int color = BridgeOutputSyntaxHighlighter.colorize(" ")[0];
        editor.setTextColor(color);
        editor.setFormatter(new SyntaxFormatter(editor, condition, Style.EMPTY.withColor(color & 0xFFFFFF)));
    }


    /**
     * Returns true only when the hold actually starts: the player must be the local one and no
     * other hold may be running.
     */
    public static boolean tryStartHold(Level level, Player player, AFNControlLeverModule module) {
        if (!player.isLocalPlayer() || HOLD.isActive()) {
            return false;
        }
        HOLD.startHold(level, player, module);
        return true;
    }

    public static void render(
            AbstractPanelBlockEntity parent,
            PoseStack poseStack,
            float partialTicks,
            MultiBufferSource buffers,
            int light,
            int overlay,
            AFNControlLeverModule module) {
        // Without the base, handle and indicator models nothing is drawn at all.
        if (PanelPreloadedModels.CONTROL_LEVER_BASE.get() == null || HANDLE.get() == null || INDICATOR.get() == null) {
            return;
        }

        Motion motion = motion(module);
        long gameTime = parent.getLevel() == null ? 0 : parent.getLevel().getGameTime();
        // controls also swaps the held module reference to this instance when they match, so the
        // hold tracks the freshest module object.
        boolean local = HOLD.isActive() && HOLD.controls(module);
        double latest = module.position();
        // While held locally the hold's own position wins, and it is stamped as the prediction so
        // it keeps showing after release until the server echoes it.
        if (local) {
            latest = HOLD.position;
            motion.prediction = latest;
            motion.predictedAt = gameTime;
        } else if (motion.awaitingEcho) {
            boolean acknowledged = module.acknowledges(motion.session, motion.sequence);
            // The prediction is dropped once the module acknowledges its session and sequence, or
            // after 100 ticks; predicted at tick 1000, it still shows at 1099 and expires at 1100.
            // A game time earlier than predictedAt also counts as expired.
            boolean expired = gameTime < motion.predictedAt || gameTime - motion.predictedAt >= 100;
            if (acknowledged || expired) {
                motion.awaitingEcho = false;
            } else {
                latest = motion.prediction;
            }
        }
        // The handle is set via snap while the value is locally driven or still predicted, and via
        // tick otherwise; the indicator always uses tick.
        if (local || motion.awaitingEcho) {
            motion.handle.snap(latest, gameTime);
        } else {
            motion.handle.tick(latest, gameTime);
        }
        motion.indicator.tick(latest, gameTime);

        PanelLeverGeometry.Layout geometry = module.geometry();
        poseStack.pushPose();
        // Horizontal layouts shift 3/16 block along z and turn 90 degrees about Y, so the same z
        // travel runs sideways.
        if (geometry.horizontal()) {
            poseStack.translate(0, 0, 0.1875);
            poseStack.mulPose(Axis.YP.rotationDegrees(90));
        }

        // Full variants build a segmented base as long as the geometry; others use the single
        // shared base model.
        if (module.variant().full()) {
            renderLongBase(poseStack, geometry.length(), buffers, light, module.scaleColor());
        } else {
            renderBase(PanelPreloadedModels.CONTROL_LEVER_BASE, poseStack, buffers, light, module.scaleColor());
        }
        if (NODE.get() != null) {
            // Each node position is placed along the track with the same travel mapping as the
            // handle.
            for (double node : module.nodePositions()) {
                poseStack.pushPose();
                poseStack.translate(0, 0, geometry.travel(node));
                NODE.render(poseStack, RenderType.solid(), light, module.scaleColor());
                poseStack.popPose();
            }
        }

        poseStack.pushPose();
        // Handle and indicator are offset along z by the travel of their interpolated animation
        // samples.
        poseStack.translate(0, 0, geometry.travel(motion.handle.sample(partialTicks)));
        HANDLE.render(poseStack, RenderType.solid(), light, module.sliderColor());
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0, 0, geometry.travel(motion.indicator.sample(partialTicks)));
        INDICATOR.render(poseStack, RenderType.solid(), light, module.needleColor());
        poseStack.popPose();
        // Pops the outer pose pushed before the horizontal transform.
        poseStack.popPose();
    }

    /**
     * Creates the motion on demand. Insertion order of the LinkedHashMap lets the oldest entry be
     * evicted once a block entity holds more than 256, so at most 256 remain; the new entry sits
     * last and is never the one removed.
     */
    private static Motion motion(AFNControlLeverModule module) {
        Map<UUID, Motion> modules = MOTIONS.computeIfAbsent(module.parentBlockEntity, ignored -> new LinkedHashMap<>());
        Motion motion = modules.computeIfAbsent(module.animationId(), ignored -> new Motion());
        if (modules.size() > 256) {
            modules.remove(modules.keySet().iterator().next());
        }
        return motion;
    }

    /**
     * Length is in sixteenths of a block: the start piece sits at 0, length-2 middle pieces
     * follow, and the end piece lands at (length-1)/16. For length 4: start at 0, middles at 1/16
     * and 2/16, end at 3/16. Length 1 or less draws only the start.
     */
    private static void renderLongBase(PoseStack poseStack, int length, MultiBufferSource buffers, int light, int color) {
        if (BASE_START.get() == null || BASE_MIDDLE.get() == null || BASE_END.get() == null) {
            return;
        }
        renderBase(BASE_START, poseStack, buffers, light, color);
        if (length <= 1) {
            return;
        }
        poseStack.pushPose();
        for (int pixel = 1; pixel < length - 1; pixel++) {
            poseStack.translate(0, 0, 1.0 / 16.0);
            renderBase(BASE_MIDDLE, poseStack, buffers, light, color);
        }
        poseStack.translate(0, 0, 1.0 / 16.0);
        renderBase(BASE_END, poseStack, buffers, light, color);
        poseStack.popPose();
    }

    private static void renderBase(PreLoadedModel source, PoseStack poseStack, MultiBufferSource buffers, int light, int color) {
        // A white tint draws the model untinted in one call, with no split needed.
        if ((color & 0xFFFFFF) == 0xFFFFFF) {
            source.render(poseStack, RenderType.solid(), light);
            return;
        }
        BakedModel model = source.get();
        if (model == null) {
            return;
        }
        BaseParts parts = BASE_PARTS.get(source);
        // Re-splits when the cache is empty or the source now yields a different model instance.
        if (parts == null || parts.model != model) {
            parts = splitBase(model);
            BASE_PARTS.put(source, parts);
        }

        // Body quads are drawn white and only the scale quads get the tint.
        VertexConsumer buffer = buffers.getBuffer(Sheets.solidBlockSheet());
        renderQuads(buffer, poseStack, parts.body, light, 0xFFFFFF);
        renderQuads(buffer, poseStack, parts.scale, light, color);
    }

    private static BaseParts splitBase(BakedModel model) {
        List<BakedQuad> body = new ArrayList<>();
        List<BakedQuad> scale = new ArrayList<>();
        // The seed is reset to 42 before every getQuads call so each face query starts from the
        // same random sequence.
        RandomSource random = RandomSource.create(42L);
        for (Direction side : Direction.values()) {
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(null, side, random)) {
                (scaleQuad(quad) ? scale : body).add(quad);
            }
        }
        random.setSeed(42L);
        // Quads with no cull face are queried with a null side and sorted the same way.
        for (BakedQuad quad : model.getQuads(null, null, random)) {
            (scaleQuad(quad) ? scale : body).add(quad);
        }
        return new BaseParts(model, List.copyOf(body), List.copyOf(scale));
    }

    /**
     * A quad is scale when all four vertices have x between about 0 and 1/16 and at least one lies
     * below 1/16, so faces lying wholly on the x=1/16 plane stay body. Example: x values 0, 0,
     * 0.0625, 0.0625 give scale; all 0.0625 give body. x is the first int of each vertex, with
     * stride data.length/4; arrays shorter than 12 or not divisible by 4 are body.
     */
    private static boolean scaleQuad(BakedQuad quad) {
        int[] data = quad.getVertices();
        if (data.length < 12 || data.length % 4 != 0) {
            return false;
        }
        int stride = data.length / 4;
        float minimumX = Float.POSITIVE_INFINITY;
        for (int index = 0; index < 4; index++) {
            float x = Float.intBitsToFloat(data[index * stride]);
            if (x < -1.0E-5F || x > 0.06251F) {
                return false;
            }
            minimumX = Math.min(minimumX, x);
        }
        return minimumX < 0.06249F;
    }

    private static void renderQuads(
            VertexConsumer buffer,
            PoseStack poseStack,
            List<BakedQuad> quads,
            int light,
            int color) {
        // Unpacks RGB to 0..1 floats; alpha is always 1.
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        for (BakedQuad quad : quads) {
            buffer.putBulkData(poseStack.last(), quad, red, green, blue, 1.0F, light, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Per-module display state: two animations (0.5 for the handle, 0.35 for the indicator) plus
     * the last sent sample, used to hide the server round trip.
     */
    private static final class Motion {
        private final PanelAnimation handle = new PanelAnimation(0.5);
        private final PanelAnimation indicator = new PanelAnimation(0.35);
        private double prediction;
        private long predictedAt;
        private boolean awaitingEcho;
        private UUID session;
        private long sequence;
    }

    /**
     * The model is kept so renderBase can tell when the split is stale.
     */
    private record BaseParts(BakedModel model, List<BakedQuad> body, List<BakedQuad> scale) {
    }

    /**
     * Colors the visible slice of an edit box using colors computed for its whole text, indexed by
     * the slice's source offset.
     */
    private static final class SyntaxFormatter implements BiFunction<String, Integer, FormattedCharSequence> {
        private final EditBox editor;
        private final boolean condition;
        private final Style defaultStyle;
        private String source;
        private int[] colors = new int[0];
        private Style[] styles = new Style[0];

        private SyntaxFormatter(EditBox editor, boolean condition, Style defaultStyle) {
            this.editor = editor;
            this.condition = condition;
            this.defaultStyle = defaultStyle;
        }

        @Override
        public FormattedCharSequence apply(String visible, Integer sourceOffset) {
            String full = editor.getValue();
            // Colors are recomputed only when the full text changes; the palette reuses one Style
            // per distinct color.
            if (!full.equals(source)) {
                source = full;
                colors = condition ? BridgeOutputSyntaxHighlighter.colorizeCondition(full)
                        : BridgeOutputSyntaxHighlighter.colorize(full);
                styles = new Style[colors.length];
                Map<Integer, Style> palette = new HashMap<>();
                for (int index = 0; index < colors.length; index++) {
                    styles[index] = palette.computeIfAbsent(colors[index], color -> Style.EMPTY.withColor(color & 0xFFFFFF));
                }
            }
            // Captured locally so the returned sequence uses this snapshot even if a later call
            // replaces the arrays.
            Style[] cached = styles;
            return sink -> {
                for (int visibleIndex = 0; visibleIndex < visible.length(); ) {
                    char visibleCharacter = visible.charAt(visibleIndex);
                    // A low surrogate opening the slice whose high half lies just before it is
                    // skipped rather than emitted alone.
                    if (Character.isLowSurrogate(visibleCharacter) && visibleIndex == 0 && sourceOffset > 0
                            && sourceOffset <= full.length() && Character.isHighSurrogate(full.charAt(sourceOffset - 1))) {
                        visibleIndex++;
                        continue;
                    }
                    // A high surrogate ending the slice whose low half lies beyond it stops output
                    // instead of emitting half a character.
                    if (Character.isHighSurrogate(visibleCharacter) && visibleIndex + 1 == visible.length()
                            && sourceOffset + visibleIndex + 1 >= 0 && sourceOffset + visibleIndex + 1 < full.length()
                            && Character.isLowSurrogate(full.charAt(sourceOffset + visibleIndex + 1))) {
                        break;
                    }
                    int codePoint = visible.codePointAt(visibleIndex);
                    int sourceIndex = sourceOffset + visibleIndex;
                    // Positions outside the color array fall back to the default style.
                    Style style = sourceIndex >= 0 && sourceIndex < cached.length ? cached[sourceIndex] : defaultStyle;
                    // The sink returning false stops iteration early and reports it.
                    if (!sink.accept(visibleIndex, style, codePoint)) {
                        return false;
                    }
                    visibleIndex += Character.charCount(codePoint);
                }
                return true;
            };
        }
    }

    /**
     * Holds the dragged lever position; for positions from 0 to 1, renderGui maps it to one of 16
     * sprite frames.
     */
    private static final class HoldInteraction extends ModuleHoldInteraction<AFNControlLeverModule> {
        private static final ResourceLocation SPRITE =
                ResourceLocation.fromNamespaceAndPath("dashpanels", "module/control_lever");

        private double position;
        private PanelLeverInput input;
        private final PanelLeverNodes.Gesture nodeGesture = new PanelLeverNodes.Gesture();
        /**
         * NaN never compares equal, so the first renderGui always computes the displayed value.
         */
        private double displayedPosition = Double.NaN;
        private double displayedMinimum;
        private double displayedMaximum;
        private double displayedValue;
        private boolean displayedInteger;
        /**
         * Set by scrolling, written into the next packet sent, then cleared.
         */
        private boolean pendingScrollUpdate;

        /**
         * Consumes the scroll only while active, valid, with a finite non-zero delta and the right
         * mouse button held. Returns true even when the node gesture rejects the move, so the
         * scroll is still swallowed.
         */
        boolean scroll(double scrollDeltaY) {
            if (!isActive() || !Double.isFinite(scrollDeltaY) || scrollDeltaY == 0
                    || !valid() || GLFW.glfwGetMouseButton(Minecraft.getInstance().getWindow().getWindow(),
                            GLFW.GLFW_MOUSE_BUTTON_RIGHT) != GLFW.GLFW_PRESS) {
                return false;
            }
            double scrollPosition = PanelLeverGeometry.scroll(
                    position, scrollDeltaY, module.sensitivity());
            double accepted = nodeGesture.scroll(position, scrollPosition);
            if (Double.compare(position, accepted) == 0) {
                return true;
            }
            position = accepted;
            if (input != null) {
                input.move(position);
            }
            pendingScrollUpdate = true;
            // The second argument marks the sample as a scroll update.
            sendChange(false, true);
            return true;
        }

        /**
         * Matches on parent block entity identity and animation id; on a match the candidate
         * becomes the held module.
         */
        boolean controls(AFNControlLeverModule candidate) {
            if (module == null || module.parentBlockEntity != candidate.parentBlockEntity
                    || !module.animationId().equals(candidate.animationId())) {
                return false;
            }
            module = candidate;
            return true;
        }

        @Override
        public void start() {
            Motion motion = AFNLeverClient.motion(module);
            // A prediction counts as pending only while awaiting an echo and less than 100 ticks
            // old.
            long age = level.getGameTime() - motion.predictedAt;
            boolean pending = motion.awaitingEcho && age >= 0 && age < 100;
            position = PanelLeverInput.startPosition(
                    module.position(),
                    motion.prediction,
                    pending,
                    module.acknowledges(motion.session, motion.sequence));
            // A fresh random session id per hold lets acknowledgements be tied to this hold's
            // samples.
            input = new PanelLeverInput(UUID.randomUUID(), position);
            nodeGesture.reset();
            pendingScrollUpdate = false;
            displayedPosition = Double.NaN;
            sendChange(false);
        }

        @Override
        public boolean activeMouseMove(double deltaX, double deltaY) {
            double dragged = PanelLeverGeometry.drag(
                    module.variant().horizontal(),
                    position,
                    deltaX,
                    deltaY,
                    module.sensitivity());
            // The node gesture may adjust the dragged position against the node positions before
            // it is applied.
            position = nodeGesture.move(position, dragged, module.nodePositions());
            if (input != null) {
                input.move(position);
            }
            sendChange(false);
            return true;
        }

        @Override
        public void tick() {
            // Ends the hold as soon as any validity condition fails.
            if (!valid()) {
                ModuleHoldInteractionManager.stop();
                return;
            }
            sendChange(false);
        }

        @Override
        public void release() {
            sendChange(true);
        }

        @Override
        public void stop() {
            // The final sample is sent before the references are cleared, since sendChange needs
            // input, module and level.
            sendChange(true);
            module = null;
            player = null;
            level = null;
            input = null;
            pendingScrollUpdate = false;
        }

        private boolean valid() {
            Minecraft minecraft = Minecraft.getInstance();
            // Requires the same level and player, no open screen, an active window with grabbed
            // mouse, a living non-spectator player, a present block entity in a loaded chunk, and
            // the player within reach.
            if (module == null || minecraft.level != level || minecraft.player != player || minecraft.screen != null
                    || !minecraft.isWindowActive() || !minecraft.mouseHandler.isMouseGrabbed() || !player.isAlive()
                    || player.isSpectator() || module.parentBlockEntity == null || module.parentBlockEntity.isRemoved()
                    || !level.hasChunkAt(module.getParentPos())
                    || !player.canInteractWithBlock(module.getParentPos(), 1)) {
                return false;
            }
            // The block entity at the position must be the very object the module belongs to.
            if (!(level.getBlockEntity(module.getParentPos()) instanceof AbstractPanelBlockEntity parent)
                    || parent != module.parentBlockEntity) {
                return false;
            }
            // Looks the module up by name so a replaced or removed module ends the hold.
            return parent.getModules().normalGet(module.getName()) instanceof AFNControlLeverModule current
                    && controls(current);
        }

        private void sendChange(boolean finish) {
            sendChange(finish, false);
        }

        private void sendChange(boolean finish, boolean scrollUpdate) {
            Minecraft minecraft = Minecraft.getInstance();
            // Nothing is sent without a connection or after the level changed.
            if (input == null || module == null || minecraft.getConnection() == null || minecraft.level != level) {
                return;
            }
            input.move(position);
            PanelLeverInput.Sample sample = input.sample(System.nanoTime(), finish, scrollUpdate);
            // When the input yields no sample, neither a packet nor a new prediction is produced.
            if (sample == null) {
                return;
            }
            CompoundTag data = new CompoundTag();
            data.putDouble("position", sample.position());
            data.putUUID("afn_module_id", module.animationId());
            data.putUUID("afn_hold_id", sample.session());
            data.putLong("afn_sequence", sample.sequence());
            data.putBoolean("afn_hold_start", sample.first());
            data.putBoolean("afn_final", sample.finished());
            // The flag is cleared right after, so only one packet carries a given scroll.
            data.putBoolean("afn_scroll", pendingScrollUpdate);
            pendingScrollUpdate = false;
            update(data);
            Motion motion = AFNLeverClient.motion(module);
            // Records the sent value with the current tick; render keeps showing it until the
            // module acknowledges this session and sequence.
            motion.prediction = sample.position();
            motion.predictedAt = level.getGameTime();
            motion.awaitingEcho = true;
            motion.session = sample.session();
            motion.sequence = sample.sequence();
        }

        @Override
        public void renderGui(GuiGraphics graphics, float partialTick) {
            int centerX = graphics.guiWidth() / 2;
            int centerY = graphics.guiHeight() / 2;
            // Rounds position*15 to a frame index; position 0.5 gives frame 8 of the
            // 272-pixel-wide strip.
            int section = (int) Math.round(position * 15);
            RenderSystem.enableBlend();
            // This blend inverts against the destination color so the marker stays visible on any
            // background.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ZERO);
            // Draws one 17x17 frame centred on the screen.
            graphics.blitSprite(SPRITE, 272, 17, section * 17, 0, centerX - 9, centerY - 8, 17, 17);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            // The displayed value is recomputed only when position, bounds or integer output
            // change.
            if (Double.compare(displayedPosition, position) != 0
                    || displayedMinimum != module.minimum()
                    || displayedMaximum != module.maximum()
                    || displayedInteger != module.integerOutput()) {
                displayedPosition = position;
                displayedMinimum = module.minimum();
                displayedMaximum = module.maximum();
                displayedInteger = module.integerOutput();
                displayedValue = new PanelExpressions.Bounds(displayedMinimum, displayedMaximum, true)
                        .outputAt(position, displayedInteger);
            }

            graphics.pose().pushPose();
            // Places the value 12 pixels below centre at 65% scale.
            graphics.pose().translate(centerX, centerY + 12, 0);
            graphics.pose().scale(0.65F, 0.65F, 0.65F);
            graphics.drawCenteredString(
                    Minecraft.getInstance().font,
                    InformationValue.RealValue.formatDisplay(displayedValue),
                    0,
                    0,
                    0xFFE9CD91);
            graphics.pose().popPose();
        }
    }
}
