/*
 * Runs a two-axis joystick panel module. Held input from a player moves a stick position in the
 * unit square, and structured rules turn that position into an output value, a redstone-style
 * strength, a trigger strength and a wireless payload. On the server, update() accepts client hold
 * packets and tick() recompiles rules, watches the sources those rules reference and glides the
 * stick back to a return node. Both routes end in evaluate(), which holds the state shared by the
 * rest of the class. The display fields are filled only by loadData from the synced tag, and the
 * accessors read them instead of the server fields when the level is client side.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.client.AFNJoystickClient;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Two-axis panel controller with structured analog rules. */
public final class AFNJoystickModule extends moth.boxxed.panels.api.module.Module implements IInput, IMultiInput, IExternalUpdatable, AFNPanelValue {
    /**
     * Key under which the trigger strength is reported by getValues; triggerPort appends it to the
     * module name.
     */
    public static final String TRIGGER = "trigger";

    /**
     * Changes to this and the other text and rule settings below go through invalidateRules in the
     * constructor, so they force a full recompile on the next tick or evaluate.
     */
    private final PanelTextConfigValue from = new PanelTextConfigValue("afn_joystick_from", "-1,-1").withPreview(this);
    private final PanelTextConfigValue to = new PanelTextConfigValue("afn_joystick_to", "1,1").withPreview(this);
    private final PanelRuleConfigValue sensitivity = new PanelRuleConfigValue("afn_sensitivity", "1", false).withPreview(this);
    private final PanelRuleConfigValue strength = new PanelRuleConfigValue("afn_strength", "15", false).withPreview(this);
    private final PanelRuleConfigValue condition = new PanelRuleConfigValue("afn_condition", "", true).withPreview(this);
    private final PanelTextConfigValue outputSyntax = new PanelTextConfigValue("afn_output_syntax", "").withPreview(this);
    private final PanelTextConfigValue nodes = new PanelTextConfigValue("afn_nodes", "0,0").withPreview(this);
    /**
     * These four boolean options only mark the module dirty, because they affect evaluation but
     * not the compiled programs.
     */
    private final ModuleConfigValue.BooleanValue pulse = new ModuleConfigValue.BooleanValue("afn_change_pulse", true);
    private final ModuleConfigValue.BooleanValue integer = new ModuleConfigValue.BooleanValue("afn_integer_output", false);
    private final ModuleConfigValue.BooleanValue memory = new ModuleConfigValue.BooleanValue("afn_joystick_memory", false);
    private final ModuleConfigValue.BooleanValue triggerInverted = new ModuleConfigValue.BooleanValue("afn_joystick_trigger_inverted", false);

    /**
     * Last source seen for each dependency name, compared in tick to notice upstream changes;
     * compile clears it so every dependency is observed again.
     */
    private final Map<String, PanelExpressions.Source> observations = new HashMap<>();
    private final PanelLeverSignal signal = new PanelLeverSignal();
    /**
     * Not final because loadData replaces it, which drops any hold session that was active before
     * the load.
     */
    private PanelLeverInput.Receiver input = new PanelLeverInput.Receiver();
    private PanelJoystickProgram.Program program;
    private PanelOutputSyntax outputProgram;
    private CompiledRule nodeProgram;
    private CompiledRule sensitivityProgram;
    /**
     * Return nodes in unit-square stick coordinates; the default is the centre.
     */
    private List<PanelJoystickProgram.Pair> nodePositions = List.of(new PanelJoystickProgram.Pair(0.5, 0.5));
    /**
     * Node the released stick is stepping towards; null means the nearest node is chosen again on
     * the next evaluate.
     */
    private PanelJoystickProgram.Pair returnTarget;
    private StructuredLimits limits;
    private Set<String> dependencies = Set.of();
    /**
     * Random per instance unless loadData restores a saved id; update rejects packets whose
     * afn_module_id differs.
     */
    private UUID moduleId = UUID.randomUUID();
    private UUID acknowledgedInput;
    /**
     * Payload revision, raised only when the transmitted value changes and held at Long.MAX_VALUE
     * rather than wrapping.
     */
    private long revision;
    private long acknowledgedSequence;
    /**
     * Compared with StructuredRulesConfig.configurationRevision() so that a change to the global
     * rule configuration also triggers a recompile.
     */
    private long rulesRevision = -1L;
    /**
     * Stick position, kept within 0..1 on both axes by update and loadData.
     */
    private double x = 0.5;
    private double y = 0.5;
    private double resolvedSensitivity = 1.0;
    /**
     * Stick position mapped into the rectangle, which starts as -1..1 on both axes to match the
     * default from and to settings.
     */
    private PanelJoystickProgram.Pair value = new PanelJoystickProgram.Pair(0.0, 0.0);
    private PanelJoystickProgram.Rectangle rectangle = new PanelJoystickProgram.Rectangle(
        new PanelJoystickProgram.Pair(-1.0, -1.0),
        new PanelJoystickProgram.Pair(1.0, 1.0)
    );
    /**
     * Server-side payload and strength; the display counterparts below come from saved data and
     * are what the client reads.
     */
    private AFNWirelessPayload payload;
    private AFNWirelessPayload displayPayload;
    private int outputStrength;
    private int displayStrength;
    private boolean triggerDown;
    private int triggerStrength;
    private boolean displayTriggered;
    private int displayTriggerStrength;
    /**
     * dirty requests an evaluate on the next tick, rulesDirty a recompile, nodesDirty a
     * recomputation of return nodes, and positionDirty records a stick move not yet evaluated.
     */
    private boolean dirty = true;
    private boolean rulesDirty = true;
    private boolean nodesDirty = true;
    private boolean positionDirty;
    private boolean inputActive;

    public AFNJoystickModule(int x, int y) { this(DashpanelsCompat.JOYSTICK.get(), x, y); }
    AFNJoystickModule(ModuleType<?> type, int x, int y) {
        super(type, x, y);
        from.addChangeListener((oldValue, newValue) -> invalidateRules());
        to.addChangeListener((oldValue, newValue) -> invalidateRules());
        sensitivity.addChangeListener((oldValue, newValue) -> invalidateRules());
        strength.addChangeListener((oldValue, newValue) -> invalidateRules());
        condition.addChangeListener((oldValue, newValue) -> invalidateRules());
        outputSyntax.addChangeListener((oldValue, newValue) -> invalidateRules());
        nodes.addChangeListener((oldValue, newValue) -> invalidateRules());
        pulse.addChangeListener((oldValue, newValue) -> dirty = true);
        integer.addChangeListener((oldValue, newValue) -> dirty = true);
        memory.addChangeListener((oldValue, newValue) -> dirty = true);
        triggerInverted.addChangeListener((oldValue, newValue) -> dirty = true);
    }

    public UUID animationId() { return moduleId; }
    public double x() { return x; }
    public double y() { return y; }
    public double sensitivity() { return resolvedSensitivity; }
    public boolean integerOutput() { return integer.get(); }
    public boolean memory() { return memory.get(); }
    public List<PanelJoystickProgram.Pair> returnNodes() { return nodePositions; }
    public PanelJoystickProgram.Rectangle rectangle() { return rectangle; }
    /**
     * True only for the same session and when the acknowledged sequence is at least the given one;
     * a null session is never acknowledged.
     */
    public boolean acknowledges(UUID session, long sequence) {
        return session != null && session.equals(acknowledgedInput) && acknowledgedSequence >= sequence;
    }

    @Override public int getAnalog() { return afnPanelStrength(); }
    /**
     * On the client this reads the loaded display state; on the server it reads the live trigger.
     */
    public boolean triggered() { return clientSide() ? displayTriggered : triggerDown; }
    public int triggerStrength() { return clientSide() ? displayTriggerStrength : triggerStrength; }
    public String triggerPort() { return getName() + " - " + TRIGGER; }
    /**
     * Exposes one named analog value; the method reference reads the trigger strength each time it
     * is asked.
     */
    @Override public void getValues(BiConsumer<String, AnalogResult> consumer) {
        consumer.accept(TRIGGER, this::triggerStrength);
    }
    @Override public int afnPanelStrength() { return clientSide() ? displayStrength : outputStrength; }
    @Override public AFNWirelessPayload afnPanelPayload() { return clientSide() ? displayPayload : payload; }

    /**
     * False when there is no parent or level, so detached modules use the server fields.
     */
    private boolean clientSide() {
        return parentBlockEntity != null && parentBlockEntity.getLevel() != null && parentBlockEntity.getLevel().isClientSide;
    }

    public void createConfig(ModuleConfig.Builder builder) {
        builder.add(from);
        builder.add(to);
        builder.add(sensitivity);
        builder.add(strength);
        builder.add(condition);
        builder.add(outputSyntax);
        builder.add(pulse);
        builder.add(integer);
        builder.add(memory);
        builder.add(triggerInverted);
        builder.add(nodes);
    }

    /**
     * Only a client that starts a hold returns SUCCESS; the server side and failed holds return
     * CONSUME, and position changes arrive later through update.
     */
    public InteractionResult onUse(Level level, Player player) {
        return level.isClientSide && AFNJoystickClient.tryStartHold(level, player, this)
            ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    public void update(ServerPlayer player, CompoundTag tag, HolderLookup.Provider registries) {
        // The packet is dropped silently unless the sender is a live, non-spectating,
        // building-allowed player in the same loaded level who can reach and interact with this
        // exact block entity and module, and unless the tag carries numeric coordinates, this
        // module's id and a hold id.
        if (parentBlockEntity == null || parentBlockEntity.isRemoved()
            || !(parentBlockEntity.getLevel() instanceof ServerLevel level)
            || player.level() != level || !player.isAlive() || player.isSpectator() || !player.mayBuild()
            || !level.mayInteract(player, getParentPos()) || !player.canInteractWithBlock(getParentPos(), 1.0)
            || !level.hasChunkAt(getParentPos()) || level.getBlockEntity(getParentPos()) != parentBlockEntity
            || parentBlockEntity.getModules().normalGet(getName()) != this
            || !tag.contains("afn_x", Tag.TAG_ANY_NUMERIC) || !tag.contains("afn_y", Tag.TAG_ANY_NUMERIC)
            || !tag.hasUUID("afn_module_id") || !moduleId.equals(tag.getUUID("afn_module_id"))
            || !tag.hasUUID("afn_hold_id")) return;
        double nextX = tag.getDouble("afn_x");
        double nextY = tag.getDouble("afn_y");
        // Checked before clamping because Math.clamp returns NaN for a NaN input, which would
        // otherwise reach the stored position.
        if (!Double.isFinite(nextX) || !Double.isFinite(nextY)) return;
        // The receiver decides from player, hold id, sequence, start and final flags and game
        // time; a refused packet leaves all state untouched.
        if (!input.accept(player.getUUID(), tag.getUUID("afn_hold_id"), tag.getLong("afn_sequence"),
            tag.getBoolean("afn_hold_start"), tag.getBoolean("afn_final"), level.getGameTime())) return;
        // Acknowledgement is recorded only after acceptance, so acknowledges() reflects the
        // receiver's latest accepted packet.
        acknowledgedInput = input.session();
        acknowledgedSequence = input.sequence();
        nextX = Math.clamp(nextX, 0.0, 1.0);
        nextY = Math.clamp(nextY, 0.0, 1.0);
        // Or-assigned so a move that has not been evaluated yet is not lost when a later packet
        // lands on the same spot.
        positionDirty |= x != nextX || y != nextY;
        x = nextX;
        y = nextY;
        // Cleared so that after release the return node is picked from the new position.
        returnTarget = null;
        long diagnosticStart = PanelLinkDiagnostics.operationStart();
        // A final packet always releases the trigger, whatever afn_triggered says.
        boolean heldTrigger = !tag.getBoolean("afn_final") && tag.getBoolean("afn_triggered");
        boolean triggerChanged = triggerDown != heldTrigger;
        triggerDown = heldTrigger;
        // A release or a trigger toggle forces a commit, so the block update and publish happen
        // even when nothing else changed.
        evaluate(level, tag.getBoolean("afn_final") || triggerChanged);
        PanelLinkDiagnostics.operation(this, input.sequence(), x, y, true, tag.getBoolean("afn_final"), diagnosticStart);
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        // Rule evaluation and return motion run only on the server.
        if (!(level instanceof ServerLevel server)) return;
        if (rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) compile();
        // Map.put returns the previous entry, so a first observation with a non-null source counts
        // as a change; a null source seen for the first time does not.
        for (String name : dependencies) {
            PanelExpressions.Source current = source(name);
            if (!Objects.equals(observations.put(name, current), current)) {
                dirty = true;
                nodesDirty = true;
            }
        }
        // advanceReturn is true only here, so the stick glides back one step per tick. For
        // example, with memory off, no active hold and a target at 0.5,0.5 while the stick rests
        // at 0.8,0.5, evaluate runs every tick until the stick arrives.
        boolean controlling = input.active(level.getGameTime());
        boolean returning = !memory.get() && !controlling && returnTarget != null
            && (x != returnTarget.x() || y != returnTarget.y());
        if (dirty || returning || inputActive != controlling || signal.expired(level.getGameTime())) evaluate(server, false, true);
    }

    /**
     * Sets both flags because a recompile without a re-evaluation would leave stale output.
     */
    private void invalidateRules() {
        dirty = true;
        rulesDirty = true;
    }

    /**
     * Snapshots the limits and revision first so that all four programs are built against the same
     * configuration.
     */
    private void compile() {
        limits = StructuredRulesConfig.snapshotLimits();
        rulesRevision = StructuredRulesConfig.configurationRevision();
        program = new PanelJoystickProgram.Program(from.get(), to.get(), strength.get(), condition.get(), limits);
        outputProgram = new PanelOutputSyntax(outputSyntax.get(), limits);
        nodeProgram = PanelJoystickNodes.compile(nodes.get(), limits);
        // A blank sensitivity falls back to the rule "1".
        sensitivityProgram = StructuredRuleCompiler.compileBridgeSignalStrength(
            sensitivity.get().isBlank() ? "1" : sensitivity.get(), limits);
        // The union of every root the programs read becomes the set tick watches for changes.
        HashSet<String> names = new HashSet<>(program.dependencies());
        names.addAll(outputProgram.dependencies());
        names.addAll(nodeProgram.referencedRoots());
        names.addAll(nodeProgram.referencedStrengthRoots());
        names.addAll(sensitivityProgram.referencedRoots());
        names.addAll(sensitivityProgram.referencedStrengthRoots());
        dependencies = Set.copyOf(names);
        observations.clear();
        rulesDirty = false;
        nodesDirty = true;
        // Compiled node rules may move the nodes, so the node set and return target are rebuilt on
        // the next evaluate.
        returnTarget = null;
        dirty = true;
    }

    /**
     * A rule naming this module reads its own current value and strength instead of a linked
     * payload.
     */
    private PanelExpressions.Source source(String name) {
        if (getName().equals(name)) {
            return new PanelExpressions.Source(new AFNWirelessValue.Real(value.components()), afnPanelStrength());
        }
        return PanelLinkPayloads.source(this, name);
    }

    private void evaluate(ServerLevel level, boolean finalCommit) {
        evaluate(level, finalCommit, false);
    }

    private void evaluate(ServerLevel level, boolean finalCommit, boolean advanceReturn) {
        // Also compiles when no program exists yet, so evaluate works even before the first tick.
        if (program == null || rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) compile();
        dirty = false;
        boolean moved = positionDirty;
        positionDirty = false;
        StructuredRootProvider context = PanelExpressions.context(this::source, limits);
        double previousSensitivity = resolvedSensitivity;
        // Sensitivity is NaN when rules are disabled, produce no value or produce a non-number,
        // and PanelJoystickGeometry.sensitivity turns that into the stored result.
        StructuredResolution sensitivityResult = StructuredRulesConfig.enabled() ? sensitivityProgram.evaluate(context) : null;
        resolvedSensitivity = PanelJoystickGeometry.sensitivity(sensitivityResult != null && sensitivityResult.hasValue()
            && sensitivityResult.value() instanceof StructuredValue.NumberValue number
                ? number.value().doubleValue() : Double.NaN);
        PanelJoystickProgram.Rectangle nextRectangle = program.rectangle(context);
        // Output is produced only when rules are enabled and both the program and its resolved
        // rectangle are valid.
        boolean ready = StructuredRulesConfig.enabled() && program.valid() && nextRectangle.valid();
        boolean boundsChanged = ready && !rectangle.equals(nextRectangle);
        List<PanelJoystickProgram.Pair> previousNodes = nodePositions;
        inputActive = input.active(level.getGameTime());
        // A trigger held when the hold has lapsed is released here, and the release counts as a
        // change below.
        boolean expiredTrigger = triggerDown && !inputActive;
        if (expiredTrigger) triggerDown = false;
        PanelJoystickProgram.Pair previous = value;
        if (ready) {
            rectangle = nextRectangle;
            // Nodes are re-resolved when their inputs changed or the rectangle moved, and the
            // return target is then picked again.
            if (nodesDirty || boundsChanged) {
                nodePositions = PanelJoystickNodes.positions(nodeProgram, context, limits, rectangle);
                nodesDirty = false;
                returnTarget = null;
            }
            // While held or with memory on the stick stays where it is; otherwise it steps towards
            // the nearest node when called from tick.
            if (inputActive || memory.get()) returnTarget = null;
            else {
                if (returnTarget == null) returnTarget = PanelJoystickNodes.nearest(x, y, nodePositions);
                if (advanceReturn && returnTarget != null) {
                    PanelJoystickProgram.Pair next = PanelJoystickNodes.step(x, y, returnTarget);
                    moved |= x != next.x() || y != next.y();
                    x = next.x();
                    y = next.y();
                }
            }
            value = rectangle.output(x, y, integer.get());
        } else {
            // Not ready means no nodes; nodesDirty makes them recompute as soon as the rules
            // become valid again.
            returnTarget = null;
            nodePositions = List.of();
            nodesDirty = true;
        }
        boolean changed = !previous.equals(value);
        // Rebuilt after value is updated so that a rule reading this module sees the new value.
        context = PanelExpressions.context(this::source, limits);
        AFNWirelessValue nextOutput = outputProgram.evaluate(new AFNWirelessValue.Real(value.components()), context, StructuredRulesConfig.enabled());
        boolean outputReady = nextOutput != null;
        boolean first = !signal.initialized();
        int oldStrength = outputStrength;
        int oldTrigger = triggerStrength;
        int configuredStrength = ready ? program.strength(context) : 0;
        // The trigger acts as an exclusive or with the inverted flag. For example, with inverted
        // on and no trigger held, the configured strength is reported.
        triggerStrength = triggerDown != triggerInverted.get() ? configuredStrength : 0;
        // When the output program fails, the strength passed to the signal is zero even if the
        // rules would give more.
        outputStrength = signal.update(level.getGameTime(), ready && program.active(context), ready && pulse.get(),
            moved && changed, inputActive, outputReady ? configuredStrength : 0);
        // A failed output transmits empty text rather than keeping the previous value.
        AFNWirelessValue transmitted = outputReady ? nextOutput : new AFNWirelessValue.Text("");
        // outputChanged also covers the first payload after construction or load, while
        // transmittedValueChanged is true only when an existing payload's value differs.
        boolean outputChanged = payload == null || !payload.value().equals(transmitted);
        boolean transmittedValueChanged = payload != null && !payload.value().equals(transmitted);
        if (outputChanged) {
            if (revision < Long.MAX_VALUE) revision++;
            // Name-based UUIDs are deterministic, so device and channel stay the same across
            // evaluations for one block position, module id and grid position.
            String anchor = level.dimension().location() + ":" + getParentPos().asLong();
            UUID device = UUID.nameUUIDFromBytes(("afn-panel:" + anchor).getBytes(StandardCharsets.UTF_8));
            UUID channel = UUID.nameUUIDFromBytes((moduleId + ":" + getPos().x + ":" + getPos().y).getBytes(StandardCharsets.UTF_8));
            payload = new AFNWirelessPayload(device, channel, revision, transmitted);
        }
        // Any visible change marks the block entity changed and sends a block update so that
        // clients receive the new saved state.
        if (finalCommit || first || moved || changed || outputChanged || boundsChanged || oldStrength != outputStrength
            || oldTrigger != triggerStrength || expiredTrigger || previousSensitivity != resolvedSensitivity
            || !previousNodes.equals(nodePositions)) {
            parentBlockEntity.setChanged();
            parentBlockEntity.blockChanged();
        }
        // The second argument is false only when publishing is caused by a freshly built payload
        // alone, with no commit, first run or strength change.
        if (finalCommit || first || outputChanged || oldStrength != outputStrength || oldTrigger != triggerStrength) {
            PanelLinkPayloads.publish(this,
                finalCommit || first || oldStrength != outputStrength || oldTrigger != triggerStrength
                    || transmittedValueChanged);
        }
    }

    /**
     * triggered() and afnPanelStrength() read the server fields here, and these values become the
     * client's display state.
     */
    @Override public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putUUID("afn_module_id", moduleId);
        tag.putLong("afn_revision", revision);
        tag.putDouble("afn_x", x);
        tag.putDouble("afn_y", y);
        tag.putBoolean("afn_triggered", triggered());
        tag.putInt("afn_trigger_strength", triggerStrength());
        tag.putDouble("afn_resolved_sensitivity", resolvedSensitivity);
        // Nodes are flattened into consecutive x, y doubles; loadData reads them back in pairs.
        ListTag savedNodes = new ListTag();
        for (PanelJoystickProgram.Pair node : nodePositions) {
            savedNodes.add(DoubleTag.valueOf(node.x()));
            savedNodes.add(DoubleTag.valueOf(node.y()));
        }
        tag.put("afn_node_positions", savedNodes);
        tag.putDouble("afn_value_x", value.x());
        tag.putDouble("afn_value_y", value.y());
        tag.putDouble("afn_from_x", rectangle.from().x());
        tag.putDouble("afn_from_y", rectangle.from().y());
        tag.putDouble("afn_to_x", rectangle.to().x());
        tag.putDouble("afn_to_y", rectangle.to().y());
        tag.putInt("afn_output_strength", afnPanelStrength());
        if (payload != null) tag.put("afn_output_value", AFNWirelessValueCodec.toTag(payload.value()));
        if (acknowledgedInput != null) {
            tag.putUUID("afn_input_session", acknowledgedInput);
            tag.putLong("afn_input_sequence", acknowledgedSequence);
        }
        return super.saveData(tag, registries);
    }

    @Override public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.hasUUID("afn_module_id")) moduleId = tag.getUUID("afn_module_id");
        // A negative saved revision is raised to zero.
        revision = Math.max(0L, tag.getLong("afn_revision"));
        x = finite(tag, "afn_x", 0.5);
        y = finite(tag, "afn_y", 0.5);
        x = Math.clamp(x, 0.0, 1.0);
        y = Math.clamp(y, 0.0, 1.0);
        resolvedSensitivity = PanelJoystickGeometry.sensitivity(finite(tag, "afn_resolved_sensitivity", 1.0));
        value = new PanelJoystickProgram.Pair(finite(tag, "afn_value_x", 0.0), finite(tag, "afn_value_y", 0.0));
        rectangle = new PanelJoystickProgram.Rectangle(
            new PanelJoystickProgram.Pair(finite(tag, "afn_from_x", -1.0), finite(tag, "afn_from_y", -1.0)),
            new PanelJoystickProgram.Pair(finite(tag, "afn_to_x", 1.0), finite(tag, "afn_to_y", 1.0)));
        ListTag savedNodes = tag.getList("afn_node_positions", Tag.TAG_DOUBLE);
        List<PanelJoystickProgram.Pair> loadedNodes = new ArrayList<>();
        // Reads at most 256 doubles, so at most 128 nodes; an odd trailing double is ignored, and
        // nodes outside the unit square, invalid nodes or duplicates are skipped.
        for (int i = 0; i + 1 < Math.min(256, savedNodes.size()); i += 2) {
            PanelJoystickProgram.Pair node = new PanelJoystickProgram.Pair(savedNodes.getDouble(i), savedNodes.getDouble(i + 1));
            if (node.valid() && node.x() >= 0.0 && node.x() <= 1.0 && node.y() >= 0.0 && node.y() <= 1.0
                && !loadedNodes.contains(node)) loadedNodes.add(node);
        }
        // A missing list means the rectangle's origin mapped to stick coordinates is the only
        // node, while a present but empty list stays empty.
        nodePositions = !tag.contains("afn_node_positions", Tag.TAG_LIST)
            ? List.of(rectangle.normalized(new PanelJoystickProgram.Pair(0.0, 0.0))) : List.copyOf(loadedNodes);
        // Display fields are clamped to 0..15 whatever the tag holds.
        displayStrength = Math.clamp(tag.getInt("afn_output_strength"), 0, 15);
        displayTriggered = tag.getBoolean("afn_triggered");
        displayTriggerStrength = Math.clamp(tag.getInt("afn_trigger_strength"), 0, 15);
        triggerDown = false;
        triggerStrength = 0;
        // An unreadable or absent saved value falls back to the loaded numeric value.
        AFNWirelessValue displayed = tag.contains("afn_output_value", Tag.TAG_COMPOUND)
            ? AFNWirelessValueCodec.fromTag(tag.getCompound("afn_output_value"))
                .orElse(new AFNWirelessValue.Real(value.components()))
            : new AFNWirelessValue.Real(value.components());
        // Display payloads use the module id as both device and channel, unlike the server payload
        // built in evaluate.
        displayPayload = new AFNWirelessPayload(moduleId, moduleId, revision, displayed);
        acknowledgedInput = tag.hasUUID("afn_input_session") ? tag.getUUID("afn_input_session") : null;
        acknowledgedSequence = Math.max(0L, tag.getLong("afn_input_sequence"));
        // Live server state starts fresh, so the next evaluate treats itself as the first run and
        // rebuilds and publishes the payload.
        outputStrength = 0;
        inputActive = false;
        signal.reset();
        input = new PanelLeverInput.Receiver();
        payload = null;
        boolean result = super.loadData(tag, registries);
        // Called after the base load so the next tick recompiles against the restored settings.
        invalidateRules();
        return result;
    }

    /**
     * Missing, non-numeric and non-finite entries all yield the fallback.
     */
    private static double finite(CompoundTag tag, String key, double fallback) {
        double value = tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getDouble(key) : fallback;
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Block.box units are sixteenths of a block, so the shape is a quarter-block square footprint
     * five units high.
     */
    public VoxelShape getVoxelShape() { return Block.box(0.0, 0.0, 0.0, 4.0, 5.0, 4.0); }
    public PolyVoxel getShape() { return new PolyVoxel(0, 0, 4, 4); }

    /**
     * Client-only rendering is handed to the client helper together with this module's state.
     */
    @OnlyIn(Dist.CLIENT) public void render(AbstractPanelBlockEntity panel, PoseStack poses,
            float partialTick, MultiBufferSource buffers, int light, int overlay) {
        AFNJoystickClient.render(panel, poses, partialTick, buffers, light, this);
    }
}
