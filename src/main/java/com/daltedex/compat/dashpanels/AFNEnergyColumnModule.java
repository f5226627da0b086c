/*
 * Shows one received number as a coloured column whose bounds and two split points come from rule
 * expressions. Payloads and strength arrive through the receiver calls into content and set dirty.
 * On each server tick the rules are rebuilt into a program when they are edited or the global rule
 * revision moves. The program is re-evaluated whenever any source it depends on changes. The
 * resolved state is saved to the tag so the client renderer, which reads normalized() and
 * displayColor(), draws what the server evaluated.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.client.AFNEnergyColumnRenderer;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRulesConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Segmented battery-style display of one received number between rule-driven bounds, coloured by
 * which of the three ranges split by two nodes the value falls in.
 */
public final class AFNEnergyColumnModule extends moth.boxxed.panels.api.module.Module implements IOutput, AFNPanelReceiver {
    /**
     * The horizontal variants swap the width and height of their vertical counterparts and keep
     * the same segment count.
     */
    public enum Variant {
        VERTICAL("afn_energy_column", false, 1, 4, 10),
        HORIZONTAL("afn_horizontal_energy_column", true, 4, 1, 10),
        LONG_VERTICAL("afn_long_energy_column", false, 2, 10, 20),
        LONG_HORIZONTAL("afn_long_horizontal_energy_column", true, 10, 2, 20);

        private final String id;
        private final boolean horizontal;
        private final int width;
        private final int height;
        private final int segments;

        Variant(String id, boolean horizontal, int width, int height, int segments) {
            this.id = id;
            this.horizontal = horizontal;
            this.width = width;
            this.height = height;
            this.segments = segments;
        }

        /** Also the module and item id, and the model name under block/dashpanels. */
        public String id() { return id; }
        public boolean horizontal() { return horizontal; }
        public int segments() { return segments; }
    }

    /**
     * Opaque ARGB fallbacks, indexed like colors and rgb: first, second, third range.
     */
    private static final int[] DEFAULT_COLORS = {0xFFE04A3F, 0xFFF2C94C, 0xFF5BC96A};

    private final Variant variant;
    /**
     * Holds the last received payload and strength; its accept and setStrength results report
     * whether anything changed, which feeds dirty.
     */
    private final AFNDisplayContent content = new AFNDisplayContent(true, true);
    /**
     * Rule text for the bounds; edits only flag rulesDirty, and the program is rebuilt on the next
     * server tick.
     */
    private final PanelRuleConfigValue lower = new PanelRuleConfigValue("afn_lower", "0", false);
    private final PanelRuleConfigValue upper = new PanelRuleConfigValue("afn_upper", "100", false);
    // Nodes may be blank (one and two thirds of the range), which a rule value refuses.
    private final PanelTextConfigValue firstNode = new PanelTextConfigValue("afn_first_node", "");
    private final PanelTextConfigValue secondNode = new PanelTextConfigValue("afn_second_node", "");
    /**
     * Colour strings checked by validColor, in range order.
     */
    private final ModuleConfigValue.StringValue[] colors = {
        color("afn_first_range_color", "E04A3F"),
        color("afn_second_range_color", "F2C94C"),
        color("afn_third_range_color", "5BC96A")};
    /**
     * Parsed ARGB per range, so rendering never parses strings; kept in step by the colour
     * listeners and by loadData.
     */
    private final int[] rgb = DEFAULT_COLORS.clone();
    /**
     * Last source seen per dependency name; put returning a different previous value is what
     * triggers re-evaluation.
     */
    private final Map<String, PanelExpressions.Source> observations = new HashMap<>();
    /**
     * Stays null until the first server tick, which always builds it because rulesDirty starts
     * true.
     */
    private PanelEnergyColumnProgram program;
    private StructuredLimits limits;
    private PanelEnergyColumnProgram.State state = PanelEnergyColumnProgram.State.DEFAULTS;
    /**
     * Global rule configuration revision the program and limits were built against; a mismatch
     * forces a rebuild even if this module's rules are unchanged.
     */
    private long rulesRevision = -1L;
    /**
     * Set when payload, strength or evaluated state changed since the parent block entity was last
     * notified.
     */
    private boolean dirty;
    private boolean rulesDirty = true;

    public AFNEnergyColumnModule(int x, int y, Variant variant) {
        this(type(variant), x, y, variant);
    }

    /**
     * Rule and node edits only mark the program stale, while colour edits are parsed at once into
     * rgb.
     */
    AFNEnergyColumnModule(ModuleType<?> type, int x, int y, Variant variant) {
        super(type, x, y);
        this.variant = Objects.requireNonNull(variant);
        for (PanelRuleConfigValue rule : new PanelRuleConfigValue[]{lower, upper}) {
            rule.withPreview(this);
            rule.addChangeListener((before, after) -> rulesDirty = true);
        }
        for (PanelTextConfigValue node : new PanelTextConfigValue[]{firstNode, secondNode}) {
            node.withPreview(this);
            node.addChangeListener((before, after) -> rulesDirty = true);
        }
        for (int index = 0; index < colors.length; index++) {
            // Copied so the lambda captures an effectively final band index.
            int band = index;
            colors[index].addChangeListener((before, after) -> rgb[band] = rgb(after, DEFAULT_COLORS[band]));
        }
    }

    /**
     * Maps each variant to its registered module type; the switch covers all four constants.
     */
    private static ModuleType<?> type(Variant variant) {
        return switch (variant) {
            case VERTICAL -> DashpanelsCompat.ENERGY_COLUMN.get();
            case HORIZONTAL -> DashpanelsCompat.HORIZONTAL_ENERGY_COLUMN.get();
            case LONG_VERTICAL -> DashpanelsCompat.LONG_ENERGY_COLUMN.get();
            case LONG_HORIZONTAL -> DashpanelsCompat.LONG_HORIZONTAL_ENERGY_COLUMN.get();
        };
    }

    public Variant variant() { return variant; }
    public int width() { return variant.width; }
    public int height() { return variant.height; }
    public PanelEnergyColumnProgram.State state() { return state; }

    /** True while the content holds a single number. */
    public boolean hasValue() {
        // A payload whose value converts to NaN or infinity counts as no value.
        return content.payload() != null && Double.isFinite(AFNDisplayContent.number(content.payload().value()));
    }

    /** The received number's place between the bounds, 0 to 1; 0 without a value. */
    public double normalized() {
        return hasValue() ? state.normalized(AFNDisplayContent.number(content.payload().value())) : 0.0D;
    }

    /** The colour of the range the value lies in; the first range's colour without a value. */
    public int displayColor() {
        // The band chosen by the state for the current number picks the entry in rgb.
        return hasValue() ? rgb[state.band(AFNDisplayContent.number(content.payload().value()))] : rgb[0];
    }

    @Override public AFNWirelessPayload afnPanelPayload() { return content.payload(); }
    @Override public int afnPanelStrength() { return content.strength(); }
    @Override public void setAnalog(int strength) { setPanelStrength(strength); }
    /**
     * Or-assignment keeps a pending change flagged when this call changes nothing.
     */
    @Override public void setPanelStrength(int strength) { dirty |= content.setStrength(strength); }

    @Override
    public void acceptPanelPayload(AFNWirelessPayloadSnapshot snapshot) {
        dirty |= content.accept(snapshot);
    }

    @Override
    public void createConfig(ModuleConfig.Builder builder) {
        builder.add(lower);
        builder.add(upper);
        builder.add(firstNode);
        builder.add(secondNode);
        for (ModuleConfigValue.StringValue color : colors) builder.add(color);
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        // Content first, then the resolved state, then the base data, mirrored by loadData.
        content.save(tag);
        // The resolved state is saved so the client draws the bounds the server evaluated.
        tag.putDouble("afn_column_lower", state.bounds().minimum());
        tag.putDouble("afn_column_upper", state.bounds().maximum());
        tag.putDouble("afn_column_first", state.firstNode());
        tag.putDouble("afn_column_second", state.secondNode());
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        content.load(tag);
        PanelExpressions.Bounds bounds = new PanelExpressions.Bounds(
            tag.getDouble("afn_column_lower"), tag.getDouble("afn_column_upper"), true);
        // Stored bounds that are invalid, or absent (0 to 0), fall back to the defaults.
        state = bounds.valid() && bounds.minimum() < bounds.maximum()
            ? new PanelEnergyColumnProgram.State(bounds, tag.getDouble("afn_column_first"), tag.getDouble("afn_column_second"))
            : PanelEnergyColumnProgram.State.DEFAULTS;
        // Colours are reparsed after the base load, so rgb matches the config values as they stand
        // once loading is done.
        boolean result = super.loadData(tag, registries);
        for (int index = 0; index < colors.length; index++) rgb[index] = rgb(colors[index].get(), DEFAULT_COLORS[index]);
        // The program is rebuilt from the loaded rule text on the next server tick; freshly loaded
        // data needs no resync.
        rulesDirty = true;
        dirty = false;
        return result;
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState blockState) {
        // Only the server evaluates rules; the client uses the state synced through saveData.
        if (!(level instanceof ServerLevel) || parentBlockEntity == null || parentBlockEntity.isRemoved()) return;
        boolean evaluate = false;
        if (rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) {
            limits = StructuredRulesConfig.snapshotLimits();
            rulesRevision = StructuredRulesConfig.configurationRevision();
            program = new PanelEnergyColumnProgram(lower.get(), upper.get(), firstNode.get(), secondNode.get(), limits);
            observations.clear();
            rulesDirty = false;
            evaluate = true;
        }
        // After a rebuild observations is empty, so every put returns null and forces an
        // evaluation.
        for (String name : program.dependencies()) {
            PanelExpressions.Source current = source(name);
            if (!Objects.equals(observations.put(name, current), current)) evaluate = true;
        }
        if (evaluate) {
            PanelEnergyColumnProgram.State next = program.evaluate(PanelExpressions.context(this::source, limits), state);
            // Only a differing result flags a sync, so steady values cost no block updates.
            if (!next.equals(state)) dirty = true;
            state = next;
        }
        // Notifies the parent once per tick at most, however many changes accumulated.
        if (dirty) {
            dirty = false;
            parentBlockEntity.setChanged();
            parentBlockEntity.blockChanged();
        }
    }

    private PanelExpressions.Source source(String name) {
        // A rule naming this module reads its own received value and strength.
        if (name.equals(getName())) {
            // The value is null while nothing has been received.
            return new PanelExpressions.Source(content.payload() == null ? null : content.payload().value(),
                content.strength());
        }
        return PanelLinkPayloads.source(this, name);
    }

    static ModuleConfigValue.StringValue color(String name, String value) {
        ModuleConfigValue.StringValue result = new ModuleConfigValue.StringValue(name, value);
        result.withValidator(AFNEnergyColumnModule::validColor);
        return result;
    }

    /**
     * One leading '#' is stripped, then exactly six hex digits are required: "#E04A3F" passes,
     * "E04A3" and "##E04A3F" fail.
     */
    static boolean validColor(String source) {
        if (source == null) return false;
        String hex = source.startsWith("#") ? source.substring(1) : source;
        if (hex.length() != 6) return false;
        for (int index = 0; index < hex.length(); index++)
            if (Character.digit(hex.charAt(index), 16) < 0) return false;
        return true;
    }

    /** RRGGBB or #RRGGBB as opaque ARGB; anything else gives the fallback. */
    static int rgb(String source, int fallback) {
        // For "5BC96A", 0xFF000000 | 0x5BC96A gives 0xFF5BC96A.
        return validColor(source)
            ? 0xFF000000 | Integer.parseInt(source.startsWith("#") ? source.substring(1) : source, 16) : fallback;
    }

    @Override
    public VoxelShape getVoxelShape() { return Block.box(0, 0, 0, variant.width, 0.5, variant.height); }

    @Override
    public PolyVoxel getShape() { return new PolyVoxel(0, 0, variant.width, variant.height); }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void render(AbstractPanelBlockEntity parent, PoseStack poses, float partialTick,
                       MultiBufferSource buffers, int light, int overlay) {
        AFNEnergyColumnRenderer.render(this, poses, partialTick, buffers, light);
    }
}
