/*
 * Client-side handling of a panel joystick module: it draws the 3D joystick model with smoothed
 * axis motion and an animated trigger, and it runs a mouse-capture hold that turns mouse drags and
 * attack or use input into samples sent to the module as tagged updates. While a hold is active,
 * render reads the hold's live position. After each sent sample, a shared Motion entry records the
 * predicted position, and render shows it until the module acknowledges that session and sequence
 * or 100 game ticks pass. init registers the tick and logout listeners, and logout stops any hold
 * and clears all motion state.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.compat.dashpanels.AFNJoystickModule;
import com.daltedex.compat.dashpanels.PanelAnimation;
import com.daltedex.compat.dashpanels.PanelJoystickGeometry;
import com.daltedex.compat.dashpanels.PanelJoystickInput;
import com.daltedex.compat.dashpanels.PanelJoystickNodes;
import com.daltedex.compat.dashpanels.PanelJoystickProgram;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.interaction.ModuleHoldInteraction;
import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelPreloadedModels;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class AFNJoystickClient {
    /**
     * A single registered interaction instance serves every joystick, so at most one joystick can
     * be held at a time; tryStartHold refuses while it is active.
     */
    private static final HoldInteraction HOLD = (HoldInteraction) ModuleHoldInteractionManager.register(new HoldInteraction());
    /**
     * Outer keys are held weakly, so animation state for a block entity no longer referenced
     * elsewhere can be collected; inner maps are keyed by the module's animation id.
     */
    private static final Map<AbstractPanelBlockEntity, Map<UUID, Motion>> MOTIONS = new WeakHashMap<>();
    /**
     * Guards init so repeated calls do not add the listeners twice, which would drive the hold
     * twice per client tick.
     */
    private static boolean initialized;

    private AFNJoystickClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AFNJoystickClient::tick);
        NeoForge.EVENT_BUS.addListener(AFNJoystickClient::logout);
    }

    /**
     * The hold's own tick validates the session and resends, so nothing runs while no joystick is
     * held.
     */
    private static void tick(ClientTickEvent.Post event) {
        if (HOLD.isActive()) {
            HOLD.tick();
        }
    }

    /**
     * Stops the hold through the manager before clearing motion state, so no prediction or hold
     * survives into the next connection.
     */
    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (HOLD.isActive()) {
            ModuleHoldInteractionManager.stop();
        }
        MOTIONS.clear();
    }

    /**
     * Only the local player's own input can drive a hold, and a second hold is refused while one
     * is running.
     */
    public static boolean tryStartHold(Level level, Player player, AFNJoystickModule module) {
        if (!player.isLocalPlayer() || HOLD.isActive()) {
            return false;
        }
        HOLD.startHold(level, player, module);
        return true;
    }

    /**
     * The LinkedHashMap keeps insertion order, so the cap drops the oldest-inserted id: adding a
     * 257th id evicts the first one, while the entry just created stays because it was inserted
     * last.
     */
    private static Motion motion(AFNJoystickModule module) {
        Map<UUID, Motion> motions = MOTIONS.computeIfAbsent(module.parentBlockEntity, ignored -> new LinkedHashMap<>());
        Motion motion = motions.computeIfAbsent(module.animationId(), ignored -> new Motion());
        if (motions.size() > 256) {
            motions.remove(motions.keySet().iterator().next());
        }
        return motion;
    }

    public static void render(AbstractPanelBlockEntity parent, PoseStack poses, float partialTick,
                              MultiBufferSource buffers, int light, AFNJoystickModule module) {
        // Draws nothing until all four joystick models have loaded.
        if (PanelPreloadedModels.JOYSTICK_BASE.get() == null ||
                PanelPreloadedModels.JOYSTICK_BETWEEN.get() == null ||
                PanelPreloadedModels.JOYSTICK_STICK.get() == null ||
                PanelPreloadedModels.JOYSTICK_TRIGGER.get() == null) {
            return;
        }

        Motion motion = motion(module);
        // Falls back to time 0 when the block entity has no level.
        long now = parent.getLevel() == null ? 0 : parent.getLevel().getGameTime();
        // controls also makes the hold adopt this module instance when it matches by block entity
        // and animation id.
        boolean held = HOLD.isActive() && HOLD.controls(module);
        double sourceX = module.x();
        double sourceY = module.y();
        if (held) {
            sourceX = HOLD.x;
            sourceY = HOLD.y;
        } else if (motion.awaitingEcho) {
            // The prediction is dropped when the module echoes the sent session and sequence, when
            // game time went backwards, or after 100 ticks; otherwise the last sent position is
            // shown instead of the module's older value.
            if (module.acknowledges(motion.session, motion.sequence) || now < motion.predictedAt || now - motion.predictedAt >= 100L) {
                motion.awaitingEcho = false;
            } else {
                sourceX = motion.predictedX;
                sourceY = motion.predictedY;
            }
        }

        // Live and predicted positions snap without interpolation so the stick follows input
        // immediately; module values from elsewhere are interpolated between ticks.
        if (held || motion.awaitingEcho) {
            motion.x.snap(sourceX, now);
            motion.y.snap(sourceY, now);
        } else {
            motion.x.tick(sourceX, now);
            motion.y.tick(sourceY, now);
        }

        // Maps the 0..1 axis value to a tilt of -7.5..7.5 degrees; for example 0.75 gives (1.5 -
        // 1) * 7.5 = 3.75.
        float xRotation = (float) ((motion.x.sample(partialTick) * 2 - 1) * 7.5);
        float yRotation = (float) ((motion.y.sample(partialTick) * 2 - 1) * 7.5);
        // While a prediction is pending and the joystick is not held, the trigger is drawn
        // released rather than from the module's state.
        boolean trigger = held ? HOLD.input.triggered() : !motion.awaitingEcho && module.triggered();
        motion.trigger.tick(trigger ? 1 : 0, now);

        poses.pushPose();
        PanelPreloadedModels.JOYSTICK_BASE.render(poses, RenderType.solid(), light);
        // Pivots the middle piece on top of the base and tilts it by both axis angles.
        poses.translate(0.125, 0.03125, 0.125);
        poses.mulPose(Axis.XP.rotationDegrees(yRotation));
        poses.mulPose(Axis.ZP.rotationDegrees(xRotation));
        PanelPreloadedModels.JOYSTICK_BETWEEN.render(poses, RenderType.solid(), light);

        poses.pushPose();
        // The stick gets the same tilt again on top of the middle piece's, so its total lean is
        // twice the per-piece angle.
        poses.translate(0, 0.03125, 0);
        poses.mulPose(Axis.XP.rotationDegrees(yRotation));
        poses.mulPose(Axis.ZP.rotationDegrees(xRotation));
        PanelPreloadedModels.JOYSTICK_STICK.render(poses, RenderType.solid(), light);

        poses.pushPose();
        poses.translate(0, 0.125, 0);
        // The trigger rests at 22.5 degrees and reaches 22.5 - 17.5 = 5 degrees when its animation
        // value is 1.
        poses.mulPose(Axis.XP.rotationDegrees(22.5F - 17.5F * (float) motion.trigger.sample(partialTick)));
        PanelPreloadedModels.JOYSTICK_TRIGGER.render(poses, RenderType.solid(), light);
        poses.popPose();
        poses.popPose();
        poses.popPose();
    }

    /**
     * Per-module render state; the predicted fields, session and sequence describe the last sample
     * sent from this client, and the module's acknowledgement of them is matched against these
     * fields.
     */
    private static final class Motion {
        private final AxisMotion x = new AxisMotion();
        private final AxisMotion y = new AxisMotion();
        private final PanelAnimation trigger = new PanelAnimation(0.5);
        private double predictedX = 0.5;
        private double predictedY = 0.5;
        private long predictedAt;
        private long sequence;
        private UUID session;
        private boolean awaitingEcho;
    }

    /**
     * Interpolates one axis between the values of the previous and current game tick;
     * Long.MIN_VALUE marks an axis that has never been updated.
     */
    private static final class AxisMotion {
        private double previous = 0.5;
        private double current = 0.5;
        private long tick = Long.MIN_VALUE;

        void snap(double value, long now) {
            this.current = value;
            this.previous = value;
            this.tick = now;
        }

        /**
         * The first update, or a time earlier than the last one, snaps. A new tick moves current
         * into previous, and further calls in the same tick (one per frame) only overwrite
         * current. For example, 0.4 at tick 10 then 0.6 at tick 11 gives sample(0.5) = 0.5.
         */
        void tick(double value, long now) {
            if (this.tick == Long.MIN_VALUE || now < this.tick) {
                snap(value, now);
                return;
            }
            if (now != this.tick) {
                this.previous = this.current;
                this.tick = now;
            }
            this.current = value;
        }

        double sample(float partialTick) {
            // partialTick is clamped so the result never leaves the range between previous and
            // current.
            return this.previous + (this.current - this.previous) * Math.clamp(partialTick, 0, 1);
        }
    }

    /**
     * x and y are the held position on each axis, where 0.5 is the centre. The displayed* fields
     * cache what the readout was last computed from, and the NaN start forces the first
     * computation because NaN never equals x.
     */
    private static final class HoldInteraction extends ModuleHoldInteraction<AFNJoystickModule> {
        /**
         * Plain RGB values; each use ORs in its own alpha byte.
         */
        private static final int[] NODE_COLORS = {
                0x70B8E2, 0xE3BB70, 0x97CD88, 0xC79DE5,
                0xE79186, 0x7DD5C1, 0xD4D17A, 0xD997BE
        };

        private double x = 0.5;
        private double y = 0.5;
        private PanelJoystickInput input;
        private double displayedX = Double.NaN;
        private double displayedY;
        private PanelJoystickProgram.Rectangle displayedRectangle;
        private boolean displayedInteger;
        private String xText = "";
        private String yText = "";
        private List<PanelJoystickProgram.Pair> displayedNodes = List.of();
        private List<PanelJoystickGeometry.Region> regions = List.of();

        /**
         * Matches by parent block entity identity and animation id rather than object identity,
         * then keeps the caller's instance so later reads in the hold use it.
         */
        boolean controls(AFNJoystickModule module) {
            if (this.module == null ||
                    this.module.parentBlockEntity != module.parentBlockEntity ||
                    !this.module.animationId().equals(module.animationId())) {
                return false;
            }
            this.module = module;
            return true;
        }

        /**
         * Starts from the module's current position, opens a new random session id for the
         * samples, hides the crosshair and sends the first sample at once.
         */
        @Override
        public void start() {
            this.x = module.x();
            this.y = module.y();
            this.input = new PanelJoystickInput(UUID.randomUUID(), this.x, this.y);
            this.displayedX = Double.NaN;
            getGuiContext().setCrosshairVisibility(false);
            send(false);
        }

        @Override
        public boolean activeMouseMove(double horizontal, double vertical) {
            // Non-finite deltas are ignored. Vertical movement is negated because screen y grows
            // downward while the joystick's y grows upward, matching the 1 - y used when drawing.
            // Movement is always reported as consumed.
            if (Double.isFinite(horizontal) && Double.isFinite(vertical)) {
                this.x = PanelJoystickGeometry.drag(this.x, horizontal, module.sensitivity());
                this.y = PanelJoystickGeometry.drag(this.y, -vertical, module.sensitivity());
                send(false);
            }
            return true;
        }

        @Override
        public boolean attack(int action) {
            if (!isActive()) {
                return false;
            }
            // Only press and release change the trigger; other actions are consumed without a
            // change.
            if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_RELEASE) {
                this.input.setTriggered(action == GLFW.GLFW_PRESS);
                send(false);
            }
            return true;
        }

        @Override
        public boolean keyPress(int key, int scanCode, int modifiers) {
            return keyInput(key, scanCode, GLFW.GLFW_PRESS);
        }

        @Override
        public boolean keyRelease(int key, int scanCode, int modifiers) {
            return keyInput(key, scanCode, GLFW.GLFW_RELEASE);
        }

        /**
         * The use key goes to use and the attack key to attack; any other key returns false so it
         * is not consumed here.
         */
        private boolean keyInput(int key, int scanCode, int action) {
            Options options = net.minecraft.client.Minecraft.getInstance().options;
            if (options.keyUse.matches(key, scanCode)) {
                return use(action);
            }
            return options.keyAttack.matches(key, scanCode) && attack(action);
        }

        /**
         * Stops the hold through the manager once valid fails; otherwise it resends every client
         * tick, and input.sample decides whether anything actually goes out.
         */
        @Override
        public void tick() {
            if (!valid()) {
                ModuleHoldInteractionManager.stop();
                return;
            }
            send(false);
        }

        @Override
        public void release() {
            finish();
        }

        /**
         * finish runs first, while module and level are still set, so the final sample can still
         * be sent; clearing them afterwards makes controls return false and send do nothing.
         */
        @Override
        public void stop() {
            finish();
            this.module = null;
            this.player = null;
            this.level = null;
            this.input = null;
            this.displayedNodes = List.of();
            this.regions = List.of();
        }

        private void finish() {
            send(true);
        }

        /**
         * The hold stays valid only while the same level and player are current, no screen is
         * open, the window is focused with the mouse grabbed, the player is alive, not spectating
         * and in reach, and the chunk is loaded. The block at the position must also still be the
         * same panel, and the module found under this module's name must match by block entity and
         * animation id.
         */
        private boolean valid() {
            Minecraft minecraft = Minecraft.getInstance();
            if (module == null || minecraft.level != level || minecraft.player != player ||
                    minecraft.screen != null || !minecraft.isWindowActive() ||
                    !minecraft.mouseHandler.isMouseGrabbed() || !player.isAlive() ||
                    player.isSpectator() || module.parentBlockEntity == null ||
                    module.parentBlockEntity.isRemoved() ||
                    !level.hasChunkAt(module.getParentPos()) ||
                    !player.canInteractWithBlock(module.getParentPos(), 1)) {
                return false;
            }
            if (!(level.getBlockEntity(module.getParentPos()) instanceof AbstractPanelBlockEntity parent) ||
                    parent != module.parentBlockEntity) {
                return false;
            }
            return parent.getModules().normalGet(module.getName()) instanceof AFNJoystickModule current && controls(current);
        }

        /**
         * Does nothing without input, module, a connection, or when the client's level has
         * changed. A null sample means there is nothing new to send.
         */
        private void send(boolean release) {
            Minecraft minecraft = Minecraft.getInstance();
            if (input == null || module == null || minecraft.getConnection() == null || minecraft.level != level) {
                return;
            }

            // The position is pushed into the input before sampling, so the sample carries the
            // latest x and y.
            input.move(x, y);
            PanelJoystickInput.Sample sample = input.sample(System.nanoTime(), release);
            if (sample == null) {
                return;
            }

            CompoundTag tag = new CompoundTag();
            tag.putDouble("afn_x", sample.x());
            tag.putDouble("afn_y", sample.y());
            tag.putBoolean("afn_triggered", sample.triggered());
            tag.putUUID("afn_module_id", module.animationId());
            tag.putUUID("afn_hold_id", sample.session());
            tag.putLong("afn_sequence", sample.sequence());
            tag.putBoolean("afn_hold_start", sample.first());
            tag.putBoolean("afn_final", sample.finished());
            update(tag);

            // Records what was just sent, so render shows this position until the module echoes
            // the same session and sequence.
            Motion motion = AFNJoystickClient.motion(module);
            motion.predictedX = sample.x();
            motion.predictedY = sample.y();
            motion.predictedAt = level.getGameTime();
            motion.awaitingEcho = true;
            motion.session = sample.session();
            motion.sequence = sample.sequence();
        }

        @Override
        public void renderGui(GuiGraphics graphics, float partialTick) {
            int centerX = graphics.guiWidth() / 2;
            int centerY = graphics.guiHeight() / 2;
            // The 20-pixel square is scaled with the module's sensitivity.
            int size = (int) Math.round(20 * PanelJoystickGeometry.controlScale(module.sensitivity()));
            int left = centerX - size / 2;
            int top = centerY - size / 2;
            int right = left + size;
            int bottom = top + size;
            VertexConsumer lines = graphics.bufferSource().getBuffer(RenderType.gui());

            // Edges are drawn one pixel beyond right and bottom because the pointer can reach left
            // + size, and the frame sits one pixel outside that area.
            quad(graphics, lines, left, top, right + 1, bottom + 1, 0x300B1018);
            // Regions are not drawn in memory mode, and the -1 it yields also hides the node
            // markers.
            int selected = module.memory() ? -1 : renderRegions(graphics, lines, left, top, size);
            quad(graphics, lines, centerX, top, centerX + 1, bottom + 1, 0x80E3E7EB);
            quad(graphics, lines, left, centerY, right + 1, centerY + 1, 0x80E3E7EB);
            quad(graphics, lines, left - 1, top - 1, right + 2, top, 0xC0E9CD91);
            quad(graphics, lines, left - 1, bottom + 1, right + 2, bottom + 2, 0xC0E9CD91);
            quad(graphics, lines, left - 1, top, left, bottom + 1, 0xC0E9CD91);
            quad(graphics, lines, right + 1, top, right + 2, bottom + 1, 0xC0E9CD91);
            if (selected >= 0) {
                renderNodes(graphics, lines, left, top, size, selected);
            }

            // The y axis is flipped for the screen; with size 20, x 0.5 and y 0.25, the point is
            // at left + 10, top + 15.
            int pointX = left + (int) Math.round(x * size);
            int pointY = top + (int) Math.round((1 - y) * size);
            quad(graphics, lines, pointX - 1, pointY - 1, pointX + 2, pointY + 2, 0xFFF5F7FA);
            quad(graphics, lines, pointX, pointY, pointX + 1, pointY + 1, 0xFF1A202A);
            graphics.flush();

            // The readout is reformatted only when the position, rectangle or integer mode
            // changes.
            if (x != displayedX || y != displayedY || !module.rectangle().equals(displayedRectangle) ||
                    displayedInteger != module.integerOutput()) {
                displayedX = x;
                displayedY = y;
                displayedRectangle = module.rectangle();
                displayedInteger = module.integerOutput();
                // A null output shows a dash instead of a number.
                PanelJoystickProgram.Pair output = displayedRectangle.output(x, y, displayedInteger);
                xText = output == null ? "X: —" : "X: " + InformationValue.RealValue.formatDisplay(output.x());
                yText = output == null ? "Y: —" : "Y: " + InformationValue.RealValue.formatDisplay(output.y());
            }

            graphics.pose().pushPose();
            graphics.pose().translate(centerX, bottom + 6, 0);
            graphics.pose().scale(0.65F, 0.65F, 0.65F);
            graphics.drawCenteredString(Minecraft.getInstance().font, xText, 0, 0, 0xFFE9CD91);
            graphics.drawCenteredString(Minecraft.getInstance().font, yText, 0, 12, 0xFFE9CD91);
            graphics.pose().popPose();
        }

        private int renderRegions(GuiGraphics graphics, VertexConsumer lines, int left, int top, int size) {
            // Regions are recomputed only when the node list is no longer equal to the cached one.
            List<PanelJoystickProgram.Pair> currentNodes = module.returnNodes();
            if (!displayedNodes.equals(currentNodes)) {
                displayedNodes = currentNodes;
                regions = PanelJoystickGeometry.regions(currentNodes);
            }
            if (displayedNodes.isEmpty()) {
                return -1;
            }
            // indexOf returns the first equal node, so duplicate nodes share the first one's
            // index.
            PanelJoystickProgram.Pair selectedNode = PanelJoystickNodes.nearest(x, y, displayedNodes);
            int selected = displayedNodes.indexOf(selectedNode);
            for (PanelJoystickGeometry.Region region : regions) {
                // The region holding the selected node gets alpha 0x58, and every other region
                // gets 0x30.
                int color = NODE_COLORS[region.nodeIndex() % NODE_COLORS.length] |
                        (region.nodeIndex() == selected ? 0x58000000 : 0x30000000);
                List<PanelJoystickProgram.Pair> points = region.polygon();
                // Fan-triangulate the polygon; each triangle is sent as a degenerate quad.
                for (int index = 1; index + 1 < points.size(); index++) {
                    vertex(graphics, lines, points.getFirst(), left, top, size, color);
                    vertex(graphics, lines, points.get(index), left, top, size, color);
                    vertex(graphics, lines, points.get(index + 1), left, top, size, color);
                    vertex(graphics, lines, points.get(index + 1), left, top, size, color);
                }
            }
            return selected;
        }

        private void renderNodes(GuiGraphics graphics, VertexConsumer lines, int left, int top,
                                 int size, int selected) {
            for (int index = 0; index < displayedNodes.size(); index++) {
                PanelJoystickProgram.Pair node = displayedNodes.get(index);
                int pointX = left + (int) Math.round(node.x() * size);
                int pointY = top + (int) Math.round((1 - node.y()) * size);
                int color = NODE_COLORS[index % NODE_COLORS.length] | 0xFF000000;
                quad(graphics, lines, pointX - 1, pointY, pointX + 2, pointY + 1, color);
                quad(graphics, lines, pointX, pointY - 1, pointX + 1, pointY + 2, color);
                if (index == selected) {
                    quad(graphics, lines, pointX, pointY, pointX + 1, pointY + 1, 0xFFFFFFFF);
                }
            }
        }

        /**
         * Adds one quad with right and bottom exclusive, in the order bottom-right, top-right,
         * top-left, bottom-left.
         */
        private static void quad(GuiGraphics graphics, VertexConsumer lines, int left, int top, int right, int bottom, int color) {
            PoseStack.Pose pose = graphics.pose().last();
            lines.addVertex(pose, right, bottom, 0).setColor(color);
            lines.addVertex(pose, right, top, 0).setColor(color);
            lines.addVertex(pose, left, top, 0).setColor(color);
            lines.addVertex(pose, left, bottom, 0).setColor(color);
        }

        private static void vertex(GuiGraphics graphics, VertexConsumer lines,
                                   PanelJoystickProgram.Pair point, int left, int top, int size, int color) {
            float pointX = (float) (left + point.x() * size);
            float pointY = (float) (top + (1 - point.y()) * size);
            // Points on the right or bottom edge are pushed one pixel further out, so regions
            // cover the same inclusive extent as the background quad.
            if (point.x() >= 0.999999999) {
                pointX = left + size + 1;
            }
            if (point.y() <= 1.0E-9) {
                pointY = top + size + 1;
            }
            lines.addVertex(graphics.pose().last(), pointX, pointY, 0).setColor(color);
        }
    }
}
