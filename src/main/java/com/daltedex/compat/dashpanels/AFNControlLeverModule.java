/*
 * Implements a panel lever whose position, kept in the range 0 to 1, is mapped through
 * rule-compiled bounds into a numeric value, a signal strength and a wireless payload. Player
 * input reaches update(), which checks the player and the hold framing, moves the position through
 * the node gesture, then runs evaluate(). tick() recompiles the rules when config or the global
 * rules revision changed, watches the sources the rules reference, and re-evaluates when anything
 * relevant changed. evaluate() derives sensitivity, nodes, bounds, value, strength and payload,
 * then marks the block for sync and publishes. Save and load carry position and display data;
 * loading resets all transient input state, so server strength stays 0 until the next evaluation.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.client.AFNLeverClient;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.AFNWirelessValueCodec;
import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredResolution;
import com.daltedex.structured.StructuredRootProvider;
import com.daltedex.structured.StructuredRuleCompiler;
import com.daltedex.structured.StructuredRulesConfig;
import com.daltedex.structured.StructuredValue;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector2i;

public final class AFNControlLeverModule extends moth.boxxed.panels.api.module.Module implements IInput,
        IExternalUpdatable, AFNPanelValue {
    /**
     * The four shapes combine two flags: horizontal is passed to the layout, and full selects the
     * long layout and a default sensitivity of "0.4" instead of "1".
     */
    public enum Variant {
        STANDARD(false, false), LONG(false, true),
        HORIZONTAL(true, false), LONG_HORIZONTAL(true, true);

        private final boolean horizontal;
        private final boolean full;

        Variant(boolean horizontal, boolean full) {
            this.horizontal = horizontal;
            this.full = full;
        }

        public boolean horizontal() { return horizontal; }
        public boolean full() { return full; }
    }

    /**
     * Opaque form of the slider default, since parseColor("D7AA5E") ORs in 0xFF000000 and yields
     * this exact value.
     */
    private static final int DEFAULT_BRASS_COLOR = 0xFFD7AA5E;
    private final Variant variant;
    private final PanelRuleConfigValue lower = new PanelRuleConfigValue("afn_lower", "0", false).withPreview(this);
    private final PanelRuleConfigValue upper = new PanelRuleConfigValue("afn_upper", "100", false).withPreview(this);
    private final PanelRuleConfigValue strength = new PanelRuleConfigValue("afn_strength", "15", false).withPreview(this);
    private final PanelRuleConfigValue condition = new PanelRuleConfigValue("afn_condition", "", true).withPreview(this);
    /**
     * Assigned in the constructor because its default text depends on the variant.
     */
    private final PanelRuleConfigValue sensitivity;
    private final PanelTextConfigValue outputSyntax = new PanelTextConfigValue("afn_output_syntax", "").withPreview(this);
    private final PanelTextConfigValue nodes = new PanelTextConfigValue("afn_nodes", "").withPreview(this);
    private final ModuleConfigValue.BooleanValue pulse = new ModuleConfigValue.BooleanValue("afn_change_pulse", true);
    private final ModuleConfigValue.BooleanValue integer = new ModuleConfigValue.BooleanValue("afn_integer_output", false);
    private final LeverColorValue slider = new LeverColorValue("afn_slider_color", "D7AA5E");
    private final LeverColorValue needle = new LeverColorValue("afn_needle_color", "FFFFFF");
    private final LeverColorValue scale = new LeverColorValue("afn_scale_color", "FFFFFF");
    /**
     * Last source seen for each dependency name; tick() compares against it to detect changes, and
     * compile() clears it.
     */
    private final Map<String, PanelExpressions.Source> observations = new HashMap<>();
    private final PanelLeverSignal signal = new PanelLeverSignal();
    /**
     * Not final because loadData replaces it, dropping any hold session that was in progress.
     */
    private PanelLeverInput.Receiver input = new PanelLeverInput.Receiver();
    private final PanelLeverNodes.Gesture nodeGesture = new PanelLeverNodes.Gesture();
    private CompiledRule nodeProgram;
    private CompiledRule sensitivityProgram;
    private PanelOutputSyntax outputProgram;
    /**
     * Immutable list of snap points in the range 0 to 1, produced by the node rules or restored on
     * load.
     */
    private java.util.List<Double> nodePositions = java.util.List.of();
    /**
     * Session and sequence of the last accepted framed input, saved so acknowledges() can report
     * how far the server has applied a hold.
     */
    private java.util.UUID acknowledgedInput;
    private long acknowledgedSequence;
    /**
     * Layout cache, valid only while the stored width and height match the panel's current content
     * area.
     */
    private PanelLeverGeometry.Layout geometry;
    private int geometryWidth;
    private int geometryHeight;
    private PanelExpressions.Program program;
    private StructuredLimits limits;
    private Set<String> dependencies = Set.of();
    /**
     * Random until loadData restores a saved one; framed input must quote it, and it seeds the
     * payload channel UUID.
     */
    private UUID moduleId = UUID.randomUUID();
    /**
     * payload is the live server output; displayPayload is rebuilt from saved data for client
     * display.
     */
    private AFNWirelessPayload payload, displayPayload;
    private int displayStrength;
    /**
     * rulesRevision starts at -1 to force the first compile; lastSoundTick starts at
     * Long.MIN_VALUE so the first move always clicks.
     */
    private long revision, rulesRevision = -1L, lastSoundTick = Long.MIN_VALUE;
    private double position, value, minimum, maximum = 100.0, resolvedSensitivity;
    private int outputStrength, sliderColor = DEFAULT_BRASS_COLOR, needleColor = 0xFFFFFFFF,
            scaleColor = 0xFFFFFFFF;
    /**
     * dirty starts true so the first server tick evaluates even with no input.
     */
    private boolean dirty = true, rulesDirty = true, rulesEnabled = true, positionDirty, inputActive;

    public AFNControlLeverModule(int x, int y) { this(x, y, Variant.STANDARD); }
    public AFNControlLeverModule(int x, int y, Variant variant) { this(type(variant), x, y, variant); }
    AFNControlLeverModule(ModuleType<?> type, int x, int y) { this(type, x, y, Variant.STANDARD); }
    AFNControlLeverModule(ModuleType<?> type, int x, int y, Variant variant) {
        super(type, x, y);
        this.variant = java.util.Objects.requireNonNull(variant);
        // NaN asks PanelLeverGeometry for the variant's fallback sensitivity until the rules
        // resolve a value.
        this.resolvedSensitivity = PanelLeverGeometry.sensitivity(Double.NaN, variant.full());
        this.sensitivity = new PanelRuleConfigValue("afn_sensitivity",
                variant.full() ? "0.4" : "1", false).withPreview(this);
        // Every rule-bearing value invalidates the compiled program; integer output only needs
        // re-evaluation, and colors are reparsed immediately.
        sensitivity.addChangeListener((old, current) -> invalidateRules());
        setPos(x, y);
        lower.addChangeListener((old, current) -> invalidateRules());
        upper.addChangeListener((old, current) -> invalidateRules());
        strength.addChangeListener((old, current) -> invalidateRules());
        condition.addChangeListener((old, current) -> invalidateRules());
        outputSyntax.addChangeListener((old, current) -> invalidateRules());
        nodes.addChangeListener((old, current) -> invalidateRules());
        pulse.addChangeListener((old, current) -> invalidateRules());
        integer.addChangeListener((old, current) -> dirty = true);
        slider.addChangeListener((old, current) -> sliderColor = parseColor(current, DEFAULT_BRASS_COLOR));
        needle.addChangeListener((old, current) -> needleColor = parseColor(current, 0xFFFFFFFF));
        scale.addChangeListener((old, current) -> scaleColor = parseColor(current, 0xFFFFFFFF));
    }

    /**
     * Maps each variant to its registered module type, so the public constructors need no type
     * argument.
     */
    private static ModuleType<?> type(Variant variant) { return switch (variant) {
        case STANDARD -> DashpanelsCompat.CONTROL_LEVER.get();
        case LONG -> DashpanelsCompat.LONG_CONTROL_LEVER.get();
        case HORIZONTAL -> DashpanelsCompat.HORIZONTAL_CONTROL_LEVER.get();
        case LONG_HORIZONTAL -> DashpanelsCompat.LONG_HORIZONTAL_CONTROL_LEVER.get();
    }; }
    public Variant variant() { return variant; }

    /**
     * Falls back to 16 by 12 when there is no parent or content area, and rebuilds the layout only
     * when the size differs from the cached one; a second call at the same size returns the same
     * object.
     */
    public PanelLeverGeometry.Layout geometry() {
        Vector2i available = parentBlockEntity == null ? null : parentBlockEntity.getContentArea();
        int width = available == null ? 16 : available.x;
        int height = available == null ? 12 : available.y;
        if (geometry == null || geometryWidth != width || geometryHeight != height) {
            geometryWidth = width;
            geometryHeight = height;
            geometry = PanelLeverGeometry.layout(variant.horizontal(), variant.full(), width, height);
        }
        return geometry;
    }

    /** Binds full-size levers to their panel so their layout follows the panel's content area. */
    public static void preparePlacement(Object panel, Object module) {
        if (panel instanceof AbstractPanelBlockEntity parent
                && module instanceof AFNControlLeverModule lever && lever.variant.full()) {
            lever.setParentBE(parent);
        }
    }

    /**
     * Re-applies the current position once the parent is known, routing it back through setPos.
     */
    @Override public void setParentBE(AbstractPanelBlockEntity parent) {
        super.setParentBE(parent);
        setPos(getPos());
    }

    /**
     * The int overload hands a fresh vector to super.setPos, so the Vector2i override below does
     * not recurse.
     */
    public void setPos(int x, int y) { super.setPos(new Vector2i(x, y)); }
    @Override public void setPos(Vector2i position) { setPos(position.x, position.y); }
    /**
     * Null sessions never match; for example, with acknowledgedSequence 5 a query for sequence 4
     * returns true and one for 6 returns false.
     */
    public boolean acknowledges(UUID session, long sequence) {
        return session != null && session.equals(acknowledgedInput) && acknowledgedSequence >= sequence;
    }

    public double position() { return position; }
    public double value() { return value; }
    public boolean integerOutput() { return integer.get(); }
    public int sliderColor() { return sliderColor; }
    public int needleColor() { return needleColor; }
    public int scaleColor() { return scaleColor; }
    public double minimum() { return minimum; }
    public double maximum() { return maximum; }
    public double sensitivity() { return resolvedSensitivity; }
    public java.util.List<Double> nodePositions() { return nodePositions; }
    public java.util.UUID animationId() { return moduleId; }
    @Override public int getAnalog() { return outputStrength; }
    /**
     * The client reads the values restored by loadData from synced data, while the server reads
     * its live output.
     */
    @Override public int afnPanelStrength() { return clientSide() ? displayStrength : outputStrength; }
    @Override public AFNWirelessPayload afnPanelPayload() {
        return clientSide() ? displayPayload : payload;
    }

    /**
     * False when the lever has no parent or the parent has no level, so such levers report
     * server-side values.
     */
    private boolean clientSide() {
        return parentBlockEntity != null && parentBlockEntity.getLevel() != null
                && parentBlockEntity.getLevel().isClientSide;
    }

    public void createConfig(ModuleConfig.Builder builder) {
        builder.add(strength); builder.add(lower); builder.add(upper); builder.add(nodes);
        builder.add(sensitivity); builder.add(condition); builder.add(outputSyntax);
        builder.add(pulse); builder.add(integer); builder.add(slider); builder.add(needle);
        builder.add(scale);
    }

    /**
     * afnPanelStrength() is saved under the strength key, so the synced tag carries the server's
     * live strength, which the client loads as displayStrength.
     */
    @Override public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putUUID("afn_module_id", moduleId);
        tag.putLong("afn_revision", revision);
        tag.putDouble("afn_position", position);
        tag.putDouble("afn_value", value);
        tag.putDouble("afn_minimum", minimum);
        tag.putDouble("afn_maximum", maximum);
        tag.putDouble("afn_resolved_sensitivity", resolvedSensitivity);
        tag.putInt("afn_output_strength", afnPanelStrength());
        if (payload != null) tag.put("afn_output_value", AFNWirelessValueCodec.toTag(payload.value()));
        net.minecraft.nbt.ListTag savedNodes = new net.minecraft.nbt.ListTag();
        for (double node : nodePositions) savedNodes.add(net.minecraft.nbt.DoubleTag.valueOf(node));
        tag.put("afn_node_positions", savedNodes);
        if (acknowledgedInput != null) {
            tag.putUUID("afn_input_session", acknowledgedInput);
            tag.putLong("afn_input_sequence", acknowledgedSequence);
        }
        return super.saveData(tag, registries);
    }

    /**
     * Clamps every number: position to the range 0 to 1, maximum to at least minimum, defaulting
     * to 100 when absent, and non-finite values to the lower bound.
     */
    @Override public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.hasUUID("afn_module_id")) moduleId = tag.getUUID("afn_module_id");
        revision = Math.max(0L, tag.getLong("afn_revision"));
        position = finiteClamp(tag.getDouble("afn_position"), 0.0, 1.0);
        value = finiteClamp(tag.getDouble("afn_value"), -Double.MAX_VALUE, Double.MAX_VALUE);
        minimum = finiteClamp(tag.getDouble("afn_minimum"), -Double.MAX_VALUE, Double.MAX_VALUE);
        maximum = tag.contains("afn_maximum")
                ? finiteClamp(tag.getDouble("afn_maximum"), minimum, Double.MAX_VALUE) : 100.0;
        resolvedSensitivity = PanelLeverGeometry.sensitivity(tag.contains("afn_resolved_sensitivity")
                ? tag.getDouble("afn_resolved_sensitivity") : Double.NaN, variant.full());
        // Server strength restarts at 0 and the signal is reset, so output resumes only after
        // evaluate runs again.
        outputStrength = 0;
        displayStrength = Math.clamp(tag.getInt("afn_output_strength"), 0, 15);
        var displayed = tag.contains("afn_output_value", net.minecraft.nbt.Tag.TAG_COMPOUND)
                ? AFNWirelessValueCodec.fromTag(tag.getCompound("afn_output_value"))
                        .orElse(new AFNWirelessValue.Real(value))
                : new AFNWirelessValue.Real(value);
        // The display payload uses moduleId as both device and channel, unlike the derived UUIDs
        // in evaluate.
        displayPayload = new AFNWirelessPayload(moduleId, moduleId, revision, displayed);
        payload = null; signal.reset(); input = new PanelLeverInput.Receiver(); inputActive = false;
        nodeGesture.reset();
        net.minecraft.nbt.ListTag savedNodes = tag.getList("afn_node_positions", net.minecraft.nbt.Tag.TAG_DOUBLE);
        java.util.ArrayList<Double> loadedNodes = new java.util.ArrayList<>();
        // Keeps at most the first 128 saved nodes and drops any that are not finite or lie outside
        // 0 to 1.
        for (int i = 0; i < Math.min(128, savedNodes.size()); i++) {
            double node = savedNodes.getDouble(i);
            if (Double.isFinite(node) && node >= 0.0 && node <= 1.0) loadedNodes.add(node);
        }
        nodePositions = java.util.List.copyOf(loadedNodes);
        acknowledgedInput = tag.hasUUID("afn_input_session") ? tag.getUUID("afn_input_session") : null;
        acknowledgedSequence = Math.max(0L, tag.getLong("afn_input_sequence"));
        boolean result = super.loadData(tag, registries);
        // Runs after super.loadData, so the cached ARGB ints match whatever color strings that
        // call restored.
        sliderColor = parseColor(slider.get(), DEFAULT_BRASS_COLOR);
        needleColor = parseColor(needle.get(), 0xFFFFFFFF);
        scaleColor = parseColor(scale.get(), 0xFFFFFFFF);
        // Forces a recompile and re-evaluation on the next server tick.
        invalidateRules();
        return result;
    }

    /**
     * Only the client can start a hold; it returns SUCCESS when the hold starts, and CONSUME on
     * the server or when the start fails.
     */
    public InteractionResult onUse(Level level, Player player) {
        return level.isClientSide && AFNLeverClient.tryStartHold(level, player, this)
                ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    public void update(ServerPlayer player, CompoundTag tag, HolderLookup.Provider registries) {
        // Drops the request unless the lever is still attached and registered under its name, the
        // chunk is loaded, the player is alive, not a spectator, may build and is within reach,
        // and the tag carries a numeric position.
        if (parentBlockEntity == null || parentBlockEntity.isRemoved()
                || !(parentBlockEntity.getLevel() instanceof ServerLevel level)
                || player.level() != level || player.isSpectator() || !player.mayBuild()
                || !level.mayInteract(player, getParentPos()) || !player.isAlive()
                || !player.canInteractWithBlock(getParentPos(), 1.0D)
                || !level.hasChunkAt(getParentPos())
                || level.getBlockEntity(getParentPos()) != parentBlockEntity
                || parentBlockEntity.getModules().normalGet(getName()) != this
                || !tag.contains("position", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)) return;
        double requested = tag.getDouble("position");
        if (!Double.isFinite(requested)) return;
        // A request carrying a hold id is framed: it must quote this moduleId and pass the
        // receiver's session and sequence check, and it updates the acknowledgement.
        boolean framed = tag.hasUUID("afn_hold_id");
        if (framed) {
            if (!tag.hasUUID("afn_module_id") || !moduleId.equals(tag.getUUID("afn_module_id"))) return;
            if (!input.accept(player.getUUID(), tag.getUUID("afn_hold_id"), tag.getLong("afn_sequence"),
                    tag.getBoolean("afn_hold_start"), tag.getBoolean("afn_final"), level.getGameTime())) return;
            // A new hold discards leftover gesture state from the previous one.
            if (tag.getBoolean("afn_hold_start")) nodeGesture.reset();
            acknowledgedInput = input.session();
            acknowledgedSequence = input.sequence();
        }
        // Only framed requests can scroll; every other request goes through move(), which is given
        // the node positions.
        double next = framed && tag.getBoolean("afn_scroll")
                ? nodeGesture.scroll(position, requested)
                : nodeGesture.move(position, requested, nodePositions);
        boolean moved = Double.compare(position, next) != 0;
        if (moved) { position = next; positionDirty = true; dirty = true; }
        // At most one click per game tick; pitch rises with position, so position 0.5 gives 0.80 +
        // 0.20 = 1.00.
        if (moved && lastSoundTick != level.getGameTime()) {
            lastSoundTick = level.getGameTime();
            level.playSound(null, getParentPos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
                    0.10F, 0.80F + ((float) position * 0.40F));
        }
        // The final frame ends the gesture and forces evaluate to treat it as a commit.
        if (framed && tag.getBoolean("afn_final")) {
            nodeGesture.reset();
            dirty = true;
        }
        // The timer starts only for framed input, the only case that reports to
        // PanelLinkDiagnostics.
        long diagnosticStart = framed ? PanelLinkDiagnostics.operationStart() : 0L;
        evaluate(level, framed && tag.getBoolean("afn_final"));
        if (framed) {
            PanelLinkDiagnostics.operation(this, input.sequence(), requested, 0,
                    false, tag.getBoolean("afn_final"), diagnosticStart);
        }
    }

    /**
     * Client levels return at once. Evaluation runs on dirty state, a changed dependency, signal
     * expiry, or the receiver's active state changing since the last evaluation.
     */
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel server)) return;
        if (rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) compile();
        boolean dependencyChanged = false;
        for (String name : dependencies) {
            PanelExpressions.Source current = source(name);
            // put returns the previous source; after compile() clears the map that is null, so any
            // non-null source counts as a change.
            if (!Objects.equals(observations.put(name, current), current)) dependencyChanged = true;
        }
        if (dirty || dependencyChanged || signal.expired(level.getGameTime())
                || inputActive != input.active(level.getGameTime())) evaluate(server);
    }

    /**
     * Snapshots limits, the enabled flag and the revision together, so evaluate can detect a later
     * global config change.
     */
    private void compile() {
        limits = StructuredRulesConfig.snapshotLimits();
        rulesEnabled = StructuredRulesConfig.enabled();
        rulesRevision = StructuredRulesConfig.configurationRevision();
        program = PanelExpressions.compile(new PanelExpressions.Config(
                lower.get(), upper.get(), strength.get(), condition.get()), limits);
        nodeProgram = PanelLeverNodes.compile(nodes.get(), limits);
        outputProgram = new PanelOutputSyntax(outputSyntax.get(), limits);
        sensitivityProgram = StructuredRuleCompiler.compileBridgeSignalStrength(
                sensitivity.get().isBlank() ? (variant.full() ? "0.4" : "1") : sensitivity.get(), limits);
        // Collects the value and strength roots referenced by every field rule, the node program
        // and the sensitivity program, plus the output syntax's dependencies, as the names tick()
        // observes.
        Set<String> names = new HashSet<>();
        for (PanelExpressions.Field field : PanelExpressions.Field.values()) {
            com.daltedex.structured.CompiledRule rule = program.rule(field);
            if (rule != null) {
                names.addAll(rule.referencedRoots());
                names.addAll(rule.referencedStrengthRoots());
            }
        }
        if (nodeProgram != null) {
            names.addAll(nodeProgram.referencedRoots());
            names.addAll(nodeProgram.referencedStrengthRoots());
        }
        names.addAll(sensitivityProgram.referencedRoots());
        names.addAll(sensitivityProgram.referencedStrengthRoots());
        names.addAll(outputProgram.dependencies());
        dependencies = Set.copyOf(names);
        observations.clear();
        rulesDirty = false;
        dirty = true;
    }

    private void invalidateRules() { rulesDirty = true; dirty = true; }
    /**
     * The lever's own name resolves to its current value and strength instead of going through
     * PanelLinkPayloads.
     */
    private PanelExpressions.Source source(String name) {
        if (getName().equals(name)) return new PanelExpressions.Source(
                new AFNWirelessValue.Real(value), afnPanelStrength());
        return PanelLinkPayloads.source(this, name);
    }

    private void evaluate(ServerLevel level) {
        evaluate(level, false);
    }

    /**
     * Recompiles first if needed, then clears dirty and consumes positionDirty, so a position move
     * counts for exactly one evaluation.
     */
    private void evaluate(ServerLevel level, boolean finalCommit) {
        if (program == null || rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision())
            compile();
        dirty = false;
        boolean moved = positionDirty;
        positionDirty = false;
        StructuredRootProvider context = PanelExpressions.context(this::source, limits);
        double previousSensitivity = resolvedSensitivity;
        StructuredResolution sensitivityResult = rulesEnabled ? sensitivityProgram.evaluate(context) : null;
        // Disabled rules, a missing result or a non-number all give NaN, which falls back to the
        // variant default.
        double sensitivityValue = sensitivityResult != null && sensitivityResult.hasValue()
                && sensitivityResult.value() instanceof StructuredValue.NumberValue number
                ? number.value().doubleValue() : Double.NaN;
        resolvedSensitivity = PanelLeverGeometry.sensitivity(sensitivityValue, variant.full());
        PanelExpressions.Bounds bounds = program.bounds(context);
        java.util.List<Double> nextNodes = rulesEnabled
                ? PanelLeverNodes.positions(nodeProgram, context, limits, bounds)
                : java.util.List.of();
        boolean nodesChanged = !nodePositions.equals(nextNodes);
        nodePositions = nextNodes;
        double previous = value;
        double previousMinimum = minimum;
        double previousMaximum = maximum;
        // Invalid bounds leave the previous minimum, maximum and value in place, so the lever
        // keeps its last good output.
        if (bounds.valid()) {
            minimum = bounds.minimum();
            maximum = bounds.maximum();
            value = bounds.outputAt(position, integer.get());
        }
        boolean changed = Double.compare(previous, value) != 0;
        // Lookups after this point start from a new context, built after the value may have
        // changed.
        context = PanelExpressions.context(this::source, limits);
        boolean ready = rulesEnabled && program.valid() && bounds.valid();
        boolean active = ready && program.active(context);
        AFNWirelessValue nextOutput = outputProgram.evaluate(
                new AFNWirelessValue.Real(value), context, rulesEnabled);
        boolean outputReady = nextOutput != null;
        long now = level.getGameTime();
        int previousStrength = outputStrength;
        boolean first = !signal.initialized();
        inputActive = input.active(now);
        // Pulses are allowed only when ready and pulse is on, a change counts only when the user
        // moved and the value changed, and strength is 0 unless both the rules and the output are
        // ready.
        outputStrength = signal.update(now, active, ready && pulse.get(), moved && changed, inputActive,
                ready && outputReady ? program.signalStrength(context) : 0);
        // A failed output is sent as empty text, so a payload always exists once evaluated.
        AFNWirelessValue transmitted = outputReady ? nextOutput : new AFNWirelessValue.Text("");
        // outputChanged also covers creating the first payload; valueChanged is true only when an
        // existing payload held different output.
        boolean outputChanged = payload == null || !payload.value().equals(transmitted);
        boolean valueChanged = payload != null && !payload.value().equals(transmitted);
        if (outputChanged) {
            // The revision stops at Long.MAX_VALUE instead of wrapping.
            if (revision < Long.MAX_VALUE) revision++;
            // Name-based UUIDs are deterministic: the device follows the dimension and parent
            // block position, and the channel follows moduleId and grid position, so both survive
            // reloads unchanged.
            String anchor = level.dimension().location() + ":" + getParentPos().asLong();
            UUID device = UUID.nameUUIDFromBytes(("afn-panel:" + anchor).getBytes(StandardCharsets.UTF_8));
            UUID channel = UUID.nameUUIDFromBytes((moduleId + ":" + getPos().x + ":" + getPos().y)
                    .getBytes(StandardCharsets.UTF_8));
            payload = new AFNWirelessPayload(device, channel, revision, transmitted);
        }
        // Any observable change marks the block entity changed and sends a block update, which
        // syncs the saved fields to clients.
        if (finalCommit || moved || first || changed || outputChanged || nodesChanged
                || previousStrength != outputStrength || previousMinimum != minimum
                || previousMaximum != maximum || previousSensitivity != resolvedSensitivity) {
            parentBlockEntity.setChanged();
            parentBlockEntity.blockChanged();
        }
        // The publish flag is false when the output changed only through first payload creation on
        // an initialized signal, or the value moved without changing the output.
        if (finalCommit || first || changed || outputChanged || previousStrength != outputStrength) {
            PanelLinkPayloads.publish(this, finalCommit || first || previousStrength != outputStrength
                    || valueChanged);
        }
    }

    /**
     * Non-finite input gives the lower bound; for example, NaN position becomes 0.0 and 1.7
     * becomes 1.0.
     */
    private static double finiteClamp(double value, double minimum, double maximum) {
        return Double.isFinite(value) ? Math.clamp(value, minimum, maximum) : minimum;
    }

    /**
     * Accepts exactly six hex digits with an optional leading '#': "#D7AA5E" passes, while "D7AA5"
     * and null fail.
     */
    private static boolean validColor(String value) {
        if (value == null) return false;
        int start = value.startsWith("#") ? 1 : 0;
        if (value.length() - start != 6) return false;
        for (int i = start; i < value.length(); i++) {
            if (Character.digit(value.charAt(i), 16) < 0) return false;
        }
        return true;
    }

    /**
     * Alpha is always forced opaque: "#FFFFFF" becomes 0xFFFFFFFF, and invalid text yields the
     * fallback.
     */
    private static int parseColor(String value, int fallback) {
        return validColor(value)
                ? 0xFF000000 | Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16)
                : fallback;
    }

    /**
     * Color setting that ignores invalid strings, keeping the previous color instead of storing
     * bad text.
     */
    private static final class LeverColorValue extends ModuleConfigValue.StringValue {
        private LeverColorValue(String id, String defaultColor) { super(id, defaultColor); }

        @Override public void set(String value) {
            if (validColor(value)) super.set(value);
        }

        /**
         * Loading skips a missing or non-string entry and needs both the hex check and the
         * inherited validator to pass.
         */
        public void load(CompoundTag tag, HolderLookup.Provider registries) {
            if (!tag.contains("value", net.minecraft.nbt.Tag.TAG_STRING)) return;
            String candidate = tag.getString("value");
            if (validColor(candidate) && validator.test(candidate)) value = candidate;
        }
    }

    /**
     * Collision box one pixel tall, sized from the layout in Block.box's sixteenth-of-a-block
     * units.
     */
    public VoxelShape getVoxelShape() {
        PanelLeverGeometry.Layout layout = geometry();
        return Block.box(0, 0, 0, layout.width(), 1, layout.height());
    }

    /**
     * Panel footprint with the same layout width and height as the collision box.
     */
    public PolyVoxel getShape() {
        PanelLeverGeometry.Layout layout = geometry();
        return new PolyVoxel(0, 0, layout.width(), layout.height());
    }

    /**
     * Drawing is handled entirely by the client helper, which reads this lever's public getters.
     */
    @OnlyIn(Dist.CLIENT)
    public void render(AbstractPanelBlockEntity parent, PoseStack poseStack,
                       float partialTick, MultiBufferSource buffers, int light, int overlay) {
        AFNLeverClient.render(parent, poseStack, partialTick, buffers, light, overlay, this);
    }
}
