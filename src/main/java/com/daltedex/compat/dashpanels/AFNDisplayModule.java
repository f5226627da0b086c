/*
 * Panel module that keeps the latest received wireless payload and strength in an
 * AFNDisplayContent and serves them to the renderer as a gauge reading, text or a radio message,
 * depending on its Kind. Payloads and strength arrive through the receiver methods, which only set
 * a dirty flag. tick runs on the server, recomputes gauge bounds and clears that flag by marking
 * the parent block entity changed. For gauges, the lower and upper settings are expressions that
 * PanelExpressions compiles against the current rule limits. They are recompiled after a bound
 * edit or a change in rule revision, and evaluated again when any source they read changes.
 * Colours are parsed from hex config strings into cached ints by change listeners and again after
 * loading.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.compat.dashpanels.client.AFNPanelDisplayRenderer;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRulesConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Receiving display module behind the gauges, radios and info screens. Gauges show one number
 * between rule-driven bounds; radios show the latest pager message (avatar, name, body); info
 * screens show the received content as text. Every kind keeps the latest content after
 * activation ends.
 */
public final class AFNDisplayModule extends moth.boxxed.panels.api.module.Module implements IOutput, AFNPanelReceiver {
    /**
     * Width and height serve both the Block.box collision shape, in sixteenths of a block, and the
     * PolyVoxel footprint; for example, LARGE_RADIO spans 8 by 4.
     */
    public enum Kind {
        FAN_GAUGE(5, 4), CIRCULAR_GAUGE(3, 3), SMALL_RADIO(4, 2), LARGE_RADIO(8, 4), SMALL_INFO(4, 2), LARGE_INFO(8, 4);

        private final int width;
        private final int height;

        Kind(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width() { return width; }
        public int height() { return height; }
        public boolean gauge() { return this == FAN_GAUGE || this == CIRCULAR_GAUGE; }
        public boolean radio() { return this == SMALL_RADIO || this == LARGE_RADIO; }
    }

    /**
     * One radio message. Plain text has an anonymous identity: empty avatar and name.
     */
    public record Message(String avatar, String name, String body) {
        public static final Message EMPTY = new Message("", "", "");
    }

    private final Kind kind;
    private final AFNDisplayContent content;
    private final ModuleConfigValue.StringValue background;
    private final ModuleConfigValue.StringValue text = AFNEnergyColumnModule.color("afn_text_color", "FFFFFF");
    private final ModuleConfigValue.StringValue needle = AFNEnergyColumnModule.color("afn_needle_color", "E04A3F");
    private final ModuleConfigValue.StringValue scale = AFNEnergyColumnModule.color("afn_scale_color", "FFFFFF");
    private final ModuleConfigValue.BooleanValue showName = new ModuleConfigValue.BooleanValue("afn_show_name", false);
    private final PanelRuleConfigValue lower = new PanelRuleConfigValue("afn_lower", "0", false);
    private final PanelRuleConfigValue upper = new PanelRuleConfigValue("afn_upper", "100", false);
    /**
     * The last Source seen for each dependency name; each tick compares against it to decide
     * whether the bounds need evaluating.
     */
    private final Map<String, PanelExpressions.Source> observations = new HashMap<>();
    private PanelExpressions.Program program;
    private Set<String> dependencies = Set.of();
    private StructuredLimits limits;
    /**
     * Also the fallback bounds when loaded bounds are absent or invalid.
     */
    private PanelExpressions.Bounds bounds = new PanelExpressions.Bounds(0.0D, 100.0D, true);
    /**
     * Together with rulesDirty starting true, this makes the first gauge tick compile the program.
     */
    private long rulesRevision = -1L;
    private int backgroundRgb;
    private int textRgb = 0xFFFFFFFF;
    private int needleRgb = 0xFFE04A3F;
    private int scaleRgb = 0xFFFFFFFF;
    /**
     * Set when the payload, strength or bounds change; tick clears it after marking the parent
     * changed.
     */
    private boolean dirty;
    private boolean rulesDirty = true;

    public AFNDisplayModule(int x, int y, Kind kind) {
        this(type(kind), x, y, kind);
    }

    AFNDisplayModule(ModuleType<?> type, int x, int y, Kind kind) {
        super(type, x, y);
        this.kind = Objects.requireNonNull(kind);
        // Every kind retains its last payload once activation ends, and only gauges are numeric,
        // so a gauge ignores any payload that is not a single finite number.
        this.content = new AFNDisplayContent(true, kind.gauge());
        String defaultBackground = kind.gauge() ? "1B1F1E" : "101A18";
        this.background = AFNEnergyColumnModule.color("afn_background_color", defaultBackground);
        // Set here from the kind's default because the change listener only runs on later edits.
        this.backgroundRgb = rgb(defaultBackground, 0xFF101A18);
        lower.withPreview(this);
        upper.withPreview(this);
        // Editing a bound only flags it; compiling waits for the next server tick.
        lower.addChangeListener((before, after) -> rulesDirty = true);
        upper.addChangeListener((before, after) -> rulesDirty = true);
        // The background passes its previous colour as the fallback, while the other colours pass
        // fixed defaults.
        background.addChangeListener((before, after) -> backgroundRgb = rgb(after, backgroundRgb));
        text.addChangeListener((before, after) -> textRgb = rgb(after, 0xFFFFFFFF));
        needle.addChangeListener((before, after) -> needleRgb = rgb(after, 0xFFE04A3F));
        scale.addChangeListener((before, after) -> scaleRgb = rgb(after, 0xFFFFFFFF));
    }

    private static ModuleType<?> type(Kind kind) {
        return switch (kind) {
            case FAN_GAUGE -> DashpanelsCompat.FAN_GAUGE.get();
            case CIRCULAR_GAUGE -> DashpanelsCompat.CIRCULAR_GAUGE.get();
            case SMALL_RADIO -> DashpanelsCompat.SMALL_RADIO.get();
            case LARGE_RADIO -> DashpanelsCompat.LARGE_RADIO.get();
            case SMALL_INFO -> DashpanelsCompat.SMALL_INFO.get();
            case LARGE_INFO -> DashpanelsCompat.LARGE_INFO.get();
        };
    }

    public Kind kind() { return kind; }
    public PanelExpressions.Bounds bounds() { return bounds; }
    public int backgroundColor() { return backgroundRgb; }
    public int textColor() { return textRgb; }
    public int needleColor() { return needleRgb; }
    public int scaleColor() { return scaleRgb; }
    public boolean showName() { return Boolean.TRUE.equals(showName.get()); }

    /** The gauge reading between the bounds, 0 to 1, or NaN when no number was received. */
    public double normalized() {
        // AFNDisplayContent.number gives NaN for anything but a single finite real, so text or
        // vector payloads also read as NaN.
        double number = content.payload() == null ? Double.NaN : AFNDisplayContent.number(content.payload().value());
        return Double.isFinite(number) ? bounds.normalized(number) : Double.NaN;
    }

    /** The received content as text; "" when nothing was received. */
    public String displayText() {
        return content.payload() == null ? "" : AFNWirelessValue.asText(content.payload().value());
    }

    /** The radio message of the received content; EMPTY when nothing was received. */
    public Message message() {
        return content.payload() == null ? Message.EMPTY : message(content.payload().value());
    }

    /**
     * Reads pager dialogue JSON: avatar, name and a body from message, content or text, or from a
     * messages array mixing text and stock objects such as {"minecraft:apple":8}, shown as
     * "minecraft:apple x8". Anything that is not such an object is plain text.
     */
    public static Message message(AFNWirelessValue value) {
        String raw = AFNWirelessValue.asText(value);
        JsonElement json;
        try {
            // Only text whose first non-whitespace character is '{' is parsed; invalid JSON or a
            // non-object result gives a message with empty avatar and name and the raw text as the
            // body.
            json = raw.stripLeading().startsWith("{") ? JsonParser.parseString(raw) : null;
        } catch (JsonParseException | IllegalStateException invalid) {
            json = null;
        }
        if (json == null || !json.isJsonObject()) return new Message("", "", raw);
        JsonObject object = json.getAsJsonObject();
        String body = "";
        // The first of message, content and text that holds a primitive becomes the body; if it is
        // an empty string, the messages array is used instead.
        for (String key : new String[]{"message", "content", "text"}) {
            if (object.has(key) && object.get(key).isJsonPrimitive()) {
                body = object.get(key).getAsString();
                break;
            }
        }
        // Example: {"messages":["Hi",{"minecraft:apple":8,"minecraft:stick":2}]} joins to "Hi
        // minecraft:apple x8 minecraft:stick x2", with one space between non-empty parts.
        if (body.isEmpty() && object.has("messages") && object.get("messages").isJsonArray()) {
            StringBuilder joined = new StringBuilder();
            for (JsonElement part : object.getAsJsonArray("messages")) {
                // Parts that are neither primitives nor objects, such as nested arrays or null,
                // turn into "" in stock and are skipped.
                String piece = part.isJsonPrimitive() ? part.getAsString() : stock(part);
                if (piece.isEmpty()) continue;
                if (!joined.isEmpty()) joined.append(' ');
                joined.append(piece);
            }
            body = joined.toString();
        }
        return new Message(string(object, "avatar"), string(object, "name"), body);
    }

    private static String stock(JsonElement part) {
        if (!part.isJsonObject()) return "";
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : part.getAsJsonObject().entrySet()) {
            // Entries with non-numeric values are dropped, and getAsLong truncates fractions, so
            // 2.7 is shown as x2.
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isNumber()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(entry.getKey()).append(" x").append(entry.getValue().getAsLong());
        }
        return result.toString();
    }

    private static String string(JsonObject object, String key) {
        // A primitive of any type is converted to text, so a number 5 gives "5"; a missing key, an
        // object or an array gives "".
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    @Override public AFNWirelessPayload afnPanelPayload() { return content.payload(); }
    @Override public int afnPanelStrength() { return content.strength(); }
    @Override public void setAnalog(int strength) { setPanelStrength(strength); }
    /**
     * The |= keeps the flag set across several changes until tick clears it.
     */
    @Override public void setPanelStrength(int strength) { dirty |= content.setStrength(strength); }

    @Override
    public void acceptPanelPayload(AFNWirelessPayloadSnapshot snapshot) {
        dirty |= content.accept(snapshot);
    }

    /** Right-clicking a radio clears its current message. */
    @Override
    public InteractionResult onUse(Level level, Player player) {
        // Other kinds pass the click on; radios report success on both sides, but only the server
        // clears the payload.
        if (!kind.radio()) return InteractionResult.PASS;
        if (!level.isClientSide()) dirty |= content.clear();
        return InteractionResult.SUCCESS;
    }

    @Override
    public void createConfig(ModuleConfig.Builder builder) {
        // Gauges get the bound expressions, the name toggle and gauge colours; other kinds get
        // only the background and text colours.
        if (kind.gauge()) {
            builder.add(showName);
            builder.add(lower);
            builder.add(upper);
            builder.add(background);
            builder.add(needle);
            builder.add(scale);
        } else {
            builder.add(background);
            builder.add(text);
        }
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        content.save(tag);
        // The evaluated bounds are stored, not the expressions, so a reloaded gauge keeps its last
        // bounds until the first evaluation after loading.
        tag.putDouble("afn_display_lower", bounds.minimum());
        tag.putDouble("afn_display_upper", bounds.maximum());
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        content.load(tag);
        PanelExpressions.Bounds loaded = new PanelExpressions.Bounds(
            tag.getDouble("afn_display_lower"), tag.getDouble("afn_display_upper"), true);
        // Absent (0 to 0) or invalid stored bounds fall back to 0..100.
        bounds = loaded.valid() && loaded.minimum() < loaded.maximum()
            ? loaded : new PanelExpressions.Bounds(0.0D, 100.0D, true);
        // Colours are read from the config values after the base load; the background falls back
        // to its default string and then to a fixed colour.
        boolean result = super.loadData(tag, registries);
        backgroundRgb = rgb(background.get(), rgb(background.getDefault(), 0xFF101A18));
        textRgb = rgb(text.get(), 0xFFFFFFFF);
        needleRgb = rgb(needle.get(), 0xFFE04A3F);
        scaleRgb = rgb(scale.get(), 0xFFFFFFFF);
        // Forces a recompile on the next tick and drops any update pending from before the load.
        rulesDirty = true;
        dirty = false;
        return result;
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        // Work happens only on the server and only while the parent block entity exists and is not
        // removed.
        if (!(level instanceof ServerLevel) || parentBlockEntity == null || parentBlockEntity.isRemoved()) return;
        if (kind.gauge()) {
            boolean evaluate = false;
            // A new program's dependencies are the names used by both bound expressions;
            // observations are cleared and evaluate is set, so a recompile always leads to an
            // evaluation on the same tick.
            if (rulesDirty || rulesRevision != StructuredRulesConfig.configurationRevision()) {
                limits = StructuredRulesConfig.snapshotLimits();
                rulesRevision = StructuredRulesConfig.configurationRevision();
                program = PanelExpressions.compile(new PanelExpressions.Config(lower.get(), upper.get(), "15", ""), limits);
                Set<String> names = new HashSet<>(program.dependencies(PanelExpressions.Field.LOWER));
                names.addAll(program.dependencies(PanelExpressions.Field.UPPER));
                dependencies = Set.copyOf(names);
                observations.clear();
                rulesDirty = false;
                evaluate = true;
            }
            for (String name : dependencies) {
                PanelExpressions.Source current = source(name);
                // put returns the previous observation, so a name seen for the first time or a
                // changed source triggers evaluation.
                if (!Objects.equals(observations.put(name, current), current)) evaluate = true;
            }
            if (evaluate) {
                // The expressions read values through source, with the limits captured when the
                // program was compiled.
                PanelExpressions.Bounds next = program.bounds(PanelExpressions.context(this::source, limits));
                // Invalid bounds keep the previous ones.
                if (next.valid() && !next.equals(bounds)) {
                    bounds = next;
                    dirty = true;
                }
            }
        }
        // Marks the parent changed for saving and sends a block update, once per tick no matter
        // how many changes happened.
        if (dirty) {
            dirty = false;
            parentBlockEntity.setChanged();
            parentBlockEntity.blockChanged();
        }
    }

    /**
     * A dependency matching this module's own name reads its received value (null when there is
     * none) and its strength; any other name is resolved through PanelLinkPayloads.
     */
    private PanelExpressions.Source source(String name) {
        if (name.equals(getName())) {
            return new PanelExpressions.Source(content.payload() == null ? null : content.payload().value(),
                content.strength());
        }
        return PanelLinkPayloads.source(this, name);
    }

    private static int rgb(String source, int fallback) {
        return AFNEnergyColumnModule.rgb(source, fallback);
    }

    @Override
    public VoxelShape getVoxelShape() { return Block.box(0, 0, 0, kind.width, 0.5, kind.height); }

    @Override
    public PolyVoxel getShape() { return new PolyVoxel(0, 0, kind.width, kind.height); }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void render(AbstractPanelBlockEntity parent, PoseStack poses, float partialTick,
                       MultiBufferSource buffers, int light, int overlay) {
        // Drawing is left to AFNPanelDisplayRenderer, which reads the getters above; partialTick
        // and overlay are not passed on.
        AFNPanelDisplayRenderer.render(this, poses, buffers, light);
    }
}
