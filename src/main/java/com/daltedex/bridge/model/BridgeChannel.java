/*
 * Holds one bridge channel's settings as an immutable value: a name, a primary frequency and an
 * optional information value, plus Synaxis ports, redstone bindings and display and map options.
 * Callers fill a mutable Builder whose setters mostly store raw input, and the private constructor
 * then validates, clamps and derives every field in one pass, so every instance that exists has
 * passed those checks. The with-methods copy the channel through toBuilder, change one setting and
 * rebuild, raising a revision counter where the value or output rule changes. toTag writes an NBT
 * compound, and fromTag reads schema 1 or 2 back through commonBuilder, returning empty on any
 * failure. Many boolean display options share one packed int, mapSourceMask.
 */
package com.daltedex.bridge.model;

import com.daltedex.data.ChannelTextStorage;
import com.daltedex.network.FrequencyExpression;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Immutable AFN Bridge channel descriptor.
 *
 * <p>A channel stores one local channel name plus a frequency and/or an information value, together with its
 * Synaxis ports, redstone bindings and display settings.</p>
 */
public final class BridgeChannel {
    /**
     * toTag always writes this version. fromTag accepts 1 up to this value, reads a missing
     * version as 1, and routes version 1 through its own branch.
     */
    public static final int SCHEMA_VERSION = 2;
    /**
     * Counted in UTF-16 chars by requireName, so a name made only of supplementary code points
     * holds at most eight of them.
     */
    public static final int MAX_NAME_LENGTH = 16;
    /**
     * Applied to the normalised primary and secondary frequencies, after FrequencyExpression has
     * produced its canonical form.
     */
    public static final int MAX_FREQUENCY_LENGTH = 128;
    /**
     * The constructor throws once a list exceeds this many distinct bindings, while fromTag stops
     * reading when it reaches the limit, so an oversized stored list loads truncated instead of
     * failing.
     */
    public static final int MAX_REDSTONE_BINDINGS = 112;
    /**
     * clampTimedActivationSeconds keeps timed activation within 0..600 seconds, and toTag writes
     * the value only when it is above zero.
     */
    public static final int MAX_TIMED_ACTIVATION_SECONDS = 600;
    /**
     * Same split as for bindings: building with more favourites throws, while readMapFavorites
     * keeps the first sixteen distinct points it can parse.
     */
    public static final int MAX_MAP_FAVORITES = 16;
    public static final int MAX_CHART_COMPONENTS = 8;
    /**
     * Both limits apply together in requireOutputRuleSource, which also checks activation
     * conditions and output signal strength expressions. A string of 1024 four-byte code points
     * would fit the code-point limit but fail the 4096-byte limit only beyond it, so the byte
     * check matters for multi-byte text.
     */
    public static final int MAX_OUTPUT_RULE_UTF8_BYTES = 4096;
    public static final int MAX_OUTPUT_RULE_CODE_POINTS = 1024;
    /**
     * Zoom is clamped into this range for map channels. Any other appearance stores
     * DEFAULT_MAP_ZOOM whatever the builder holds.
     */
    public static final int MIN_MAP_ZOOM = -4;
    public static final int MAX_MAP_ZOOM = 10;
    public static final int DEFAULT_MAP_ZOOM = 1;
    public static final int MAP_REDIRECT_ZOOM = 0;
    /**
     * clampMapRotation reduces rotation modulo this, so the stored value is always 0..3.
     */
    public static final int MAP_ROTATION_STEPS = 4;
    public static final int DEFAULT_MAP_ROTATION = 0;
    /**
     * The source bits form the low part of mapSourceMask. Bits 0 to 2 are the three legacy
     * sources, and the FTB source sits at bit 22, the highest of the 23 bits clampMapSourceMask
     * keeps.
     */
    public static final int MAP_SOURCE_GRID = 1;
    public static final int MAP_SOURCE_AFN = 1 << 1;
    public static final int MAP_SOURCE_XAERO = 1 << 2;
    /**
     * A mask holding all three of these bits is treated as "every source", and clampMapSourceMask
     * adds the FTB bit to it.
     */
    private static final int LEGACY_MAP_SOURCE_MASK = MAP_SOURCE_GRID | MAP_SOURCE_AFN | MAP_SOURCE_XAERO;
    public static final int MAP_SOURCE_FTB = 1 << 22;
    public static final int DEFAULT_MAP_SOURCE_MASK =
        MAP_SOURCE_GRID | MAP_SOURCE_AFN | MAP_SOURCE_XAERO | MAP_SOURCE_FTB;
    /**
     * From here on the constants reuse mapSourceMask as a packed flag word for options that are
     * not map sources. Hide bits mean "off when set", so a cleared bit shows the element, and the
     * default mask shows everything.
     */
    public static final int MAP_HIDE_CONNECTION = 1 << 3;
    public static final int MAP_HIDE_DISTANCE = 1 << 4;
    public static final int MAP_HIDE_COORDINATES = 1 << 7;
    public static final int MAP_DISPLAY_OUTPUT_SYNTAX = 1 << 12;
    public static final int MAP_DYNAMIC_ROTATION = 1 << 13;
    /**
     * The three dialogue bits are stored inverted, like the map hide bits. DIALOGUE_ALLOW_CLEAR is
     * the exception, because its set bit turns the option on.
     */
    public static final int DIALOGUE_HIDE_AVATAR = 1 << 14;
    public static final int DIALOGUE_HIDE_SENDER = 1 << 15;
    public static final int DIALOGUE_HIDE_MESSAGE = 1 << 16;
    public static final int DIALOGUE_ALLOW_CLEAR = 1 << 21;
    /**
     * The SHOW bits record that the option is enabled. The matching HIDDEN bits at 19 and 20
     * suppress it again, and mapEntitiesVisible and mapHostilesVisible need the SHOW bit set and
     * the HIDDEN bit clear.
     */
    public static final int MAP_SHOW_ENTITIES = 1 << 17;
    public static final int MAP_SHOW_HOSTILES = 1 << 18;
    public static final int MAP_ENTITIES_HIDDEN = 1 << 19;
    public static final int MAP_HOSTILES_HIDDEN = 1 << 20;
    /**
     * The legacy palette field occupies bits 5 and 6 and holds a palette index from 0 to 3 shifted
     * left by 5. withDisplayPalettes keeps it equal to the control palette.
     */
    public static final int MAP_PALETTE_1 = 1 << 5;
    public static final int MAP_PALETTE_2 = 1 << 6;
    public static final int MAP_PALETTE_MASK = MAP_PALETTE_1 | MAP_PALETTE_2;
    /**
     * The extended fields give the control and background palettes two bits each, at bits 8 to 9
     * and 10 to 11, so the two palettes can differ.
     */
    public static final int MAP_CONTROL_PALETTE_SHIFT = 8;
    public static final int MAP_BACKGROUND_PALETTE_SHIFT = 10;
    public static final int MAP_CONTROL_PALETTE_MASK = 0b11 << MAP_CONTROL_PALETTE_SHIFT;
    public static final int MAP_BACKGROUND_PALETTE_MASK = 0b11 << MAP_BACKGROUND_PALETTE_SHIFT;
    public static final int MAP_EXTENDED_PALETTE_MASK = MAP_CONTROL_PALETTE_MASK | MAP_BACKGROUND_PALETTE_MASK;
    /**
     * Combines the sources with the connection, distance and coordinate hide bits and the legacy
     * palette. It leaves out the extended palettes and the dialogue, entity, rotation and
     * output-syntax bits.
     */
    public static final int MAP_SOURCE_AND_OVERLAY_MASK =
        MAP_SOURCE_GRID | MAP_SOURCE_AFN | MAP_SOURCE_XAERO | MAP_SOURCE_FTB
            | MAP_HIDE_CONNECTION | MAP_HIDE_DISTANCE | MAP_PALETTE_MASK | MAP_HIDE_COORDINATES;
    /**
     * Zero means no explicit span. clampMapWorldSpan maps every non-positive or non-finite input
     * to it, and toTag omits the key in that case.
     */
    public static final double DEFAULT_MAP_WORLD_SPAN = 0.0;
    public static final double MAX_MAP_WORLD_SPAN = 120_000_000.0D;
    /**
     * fromTag rejects a compound larger than this plus the footprint storedTextBytes reports for
     * its value compounds, so stored text is allowed on top of the base budget.
     */
    public static final int MAX_NBT_BYTES = 48 * 1024;

    private final UUID id;
    private final String name;
    private final ChannelType type;
    /**
     * When true, the type is derived from the frequency and whether a value is present, and
     * builder.type is ignored. Builders created without a type, and every channel read by fromTag,
     * use this model.
     */
    private final boolean unifiedModel;
    private final boolean receiveEnabled;
    private final boolean displayEnabled;
    private final boolean infiniteRange;
    private final String frequency;
    /**
     * secondaryFrequency is non-empty only in MANUAL mode. The constructor blanks it for every
     * other mode, so a stale value cannot survive a mode change.
     */
    private final SecondaryMode secondaryMode;
    private final String secondaryFrequency;
    private final BridgeFrequencyBoards frequencyBoards;
    /**
     * informationValue is never null. When valuePresent is false it holds a TEXT default
     * placeholder, so callers that care about presence must check valuePresent or use
     * informationValueOptional.
     */
    private final boolean valuePresent;
    private final InformationValue informationValue;
    /**
     * Raised by one on each real value change or removal and held at Long.MAX_VALUE once reached.
     * Negative inputs become 0, so the counter never decreases through these methods.
     */
    private final long informationRevision;
    private final String outputRuleSource;
    private final long outputRuleRevision;
    private final boolean synaxisReceive;
    private final boolean synaxisPublish;
    private final boolean synaxisActivation;
    /**
     * Set when fromTag finds a receive or publish port but no explicit activation flag. Setting
     * synaxisActivation on the builder clears it again.
     */
    private final boolean legacySynaxisActivation;
    private final SynaxisFormat synaxisReceiveFormat;
    private final SynaxisFormat synaxisPublishFormat;
    private final SynaxisFormat synaxisActivationFormat;
    private final PortPosition synaxisReceivePosition;
    private final PortPosition synaxisPublishPosition;
    private final PortPosition synaxisActivationPosition;
    /**
     * Clamped to the redstone range 1..15. For example, 0 becomes 1 and 20 becomes 15, and the
     * builder default is 15.
     */
    private final int booleanStrength;
    private final List<RedstoneBinding> redstoneBindings;
    private final int timedActivationSeconds;
    private final boolean activateOnScreenEdit;
    private final boolean continuousActivation;
    private final String activationCondition;
    private final String outputSignalStrength;
    private final double displaySensitivity;
    private final double displayMinimum;
    private final double displayMaximum;
    private final String displayCharset;
    private final String displayAppearance;
    private final boolean barHorizontal;
    private final List<BridgeChartComponent> chartComponents;
    private final boolean changeConfirmation;
    private final boolean interactionEnabled;
    private final boolean showName;
    private final boolean showIdle;
    private final boolean integerAdjustment;
    private final boolean mapBackgroundHidden;
    /**
     * Besides sources, holds every packed display flag, and its palette bits always match
     * controlPalette and backgroundPalette, because the constructor rewrites them through
     * withDisplayPalettes.
     */
    private final int mapSourceMask;
    private final int controlPalette;
    private final int backgroundPalette;
    /**
     * A value of -1 is the builder default, and toTag writes each colour only when it differs from
     * -1.
     */
    private final int controlColor;
    private final int backgroundColor;
    private final int otherColor;
    private final Map<BridgeScreenColorSlot, Integer> screenColors;
    private final List<String> displayPresets;
    private final BridgeDialogueSender dialogueSender;
    /**
     * These three settings only matter for the map appearance. Any other appearance holds the
     * defaults, so they are dropped when a channel leaves map mode.
     */
    private final int mapZoom;
    private final int mapRotation;
    private final double mapWorldSpan;
    private final List<BridgeMapFavorite> mapFavoriteEntries;
    /**
     * mapFavorites is the point of each entry in mapFavoriteEntries, in the same order. It is kept
     * so callers can read plain points without unwrapping the entries.
     */
    private final List<BridgeMapPoint> mapFavorites;

    /**
     * Validates in dependency order. Type and frequency come first, then the value and Synaxis
     * checks that depend on them, then the appearance, whose final form decides which chart, map
     * and preset data is kept. Every rejection is an IllegalArgumentException or
     * NullPointerException, which fromTag turns into an empty result.
     */
    private BridgeChannel(Builder builder) {
        id = Objects.requireNonNull(builder.id, "Channel id");
        if (id.equals(new UUID(0L, 0L))) {
            throw new IllegalArgumentException("Zero UUID is not a valid channel id");
        }
        name = requireName(builder.name);
        unifiedModel = builder.unifiedModel;
        // Example: frequency "" with a value present gives INFORMATION, while frequency "ch1" or
        // no value gives FREQUENCY. A non-unified builder with a null type falls back to the same
        // rule.
        type = unifiedModel
            ? builder.frequency.isBlank() && builder.valuePresent ? ChannelType.INFORMATION : ChannelType.FREQUENCY
            : Objects.requireNonNullElseGet(builder.type, () ->
                builder.frequency.isBlank() && builder.valuePresent
                    ? ChannelType.INFORMATION : ChannelType.FREQUENCY);
        receiveEnabled = builder.receiveEnabled;
        displayEnabled = builder.displayEnabled;
        infiniteRange = builder.infiniteRange;
        // The validator's normalised form must equal the already normalised input, so a frequency
        // that normalises differently a second time is rejected. The stored frequency is therefore
        // canonical, and the length check applies to that canonical text.
        String normalizedFrequency = FrequencyExpression.normalize(builder.frequency);
        FrequencyExpression.Validation frequencyValidation = FrequencyExpression.validate(normalizedFrequency);
        if (!frequencyValidation.valid() || !normalizedFrequency.equals(frequencyValidation.normalized())
            || normalizedFrequency.length() > MAX_FREQUENCY_LENGTH) {
            throw new IllegalArgumentException("Invalid bridge frequency");
        }
        frequency = normalizedFrequency;
        secondaryMode = Objects.requireNonNullElse(builder.secondaryMode, SecondaryMode.NONE);
        String normalizedSecondary = FrequencyExpression.normalize(builder.secondaryFrequency);
        FrequencyExpression.Validation secondaryValidation = FrequencyExpression.validate(normalizedSecondary);
        if (!secondaryValidation.valid()
            || !normalizedSecondary.equals(secondaryValidation.normalized())
            || normalizedSecondary.length() > MAX_FREQUENCY_LENGTH) {
            throw new IllegalArgumentException("Invalid bridge secondary frequency");
        }
        // MANUAL is the only mode that carries its own frequency, so an empty one is an error.
        // Other modes discard whatever secondary text the builder held.
        if (secondaryMode == SecondaryMode.MANUAL && normalizedSecondary.isEmpty()) {
            throw new IllegalArgumentException("A manual secondary frequency is required");
        }
        secondaryFrequency = secondaryMode == SecondaryMode.MANUAL ? normalizedSecondary : "";
        // Boards are rebound to the final canonical frequencies so they can never disagree with
        // the channel's own fields.
        frequencyBoards = builder.frequencyBoards == null ? null
            : builder.frequencyBoards.withFrequencies(frequency, secondaryFrequency);
        integerAdjustment = builder.integerAdjustment;
        valuePresent = builder.valuePresent;
        InformationValue requested = builder.informationValue == null
            ? InformationValue.defaultFor(InformationSubtype.TEXT) : builder.informationValue;
        informationValue = requested;
        // Negative revisions, which can come from stored NBT, are raised to 0 so the saturating
        // increments in the with-methods start from a valid base.
        informationRevision = Math.max(0L, builder.informationRevision);
        outputRuleSource = requireOutputRuleSource(builder.outputRuleSource);
        outputRuleRevision = Math.max(0L, builder.outputRuleRevision);
        synaxisReceiveFormat = Objects.requireNonNullElse(builder.synaxisReceiveFormat, SynaxisFormat.REAL);
        synaxisPublishFormat = Objects.requireNonNullElse(builder.synaxisPublishFormat, SynaxisFormat.REAL);
        synaxisActivationFormat = Objects.requireNonNullElse(
            builder.synaxisActivationFormat,
            SynaxisFormat.REAL);
        // The builder setter enforces the same rule. This repeat covers any builder state that
        // bypasses that setter.
        if (synaxisActivationFormat != SynaxisFormat.REAL
            && synaxisActivationFormat != SynaxisFormat.BOOLEAN) {
            throw new IllegalArgumentException(
                "Synaxis activation format must be real or boolean");
        }
        // An incompatible port throws here. fromTag instead works out support first and switches
        // the port off, so a stored channel still loads.
        if (builder.synaxisReceive
            && !supportsSynaxisValuePort(unifiedModel, type, valuePresent,
            informationValue.subtype(), synaxisReceiveFormat)) {
            throw new IllegalArgumentException("Synaxis receive format is incompatible with the channel value");
        }
        if (builder.synaxisPublish
            && !supportsSynaxisValuePort(unifiedModel, type, valuePresent,
            informationValue.subtype(), synaxisPublishFormat)) {
            throw new IllegalArgumentException("Synaxis publish format is incompatible with the channel value");
        }
        synaxisReceive = builder.synaxisReceive;
        synaxisPublish = builder.synaxisPublish;
        synaxisActivation = builder.synaxisActivation;
        legacySynaxisActivation = builder.legacySynaxisActivation;
        synaxisReceivePosition = Objects.requireNonNullElse(builder.synaxisReceivePosition, PortPosition.CENTRE);
        synaxisPublishPosition = Objects.requireNonNullElse(builder.synaxisPublishPosition, PortPosition.CENTRE);
        synaxisActivationPosition = Objects.requireNonNullElse(
            builder.synaxisActivationPosition,
            PortPosition.CENTRE);
        booleanStrength = clampStrength(builder.booleanStrength);
        // Sensitivity must be finite and above zero. min equal to max passes this check, but a
        // chart appearance later needs validChartRange, which requires min strictly below max.
        displaySensitivity = requireFinitePositive(builder.displaySensitivity, "Display sensitivity");
        displayMinimum = requireFinite(builder.displayMinimum, "Display minimum");
        displayMaximum = requireFinite(builder.displayMaximum, "Display maximum");
        if (displayMinimum > displayMaximum) {
            throw new IllegalArgumentException("Display minimum exceeds maximum");
        }
        // A null or blank charset becomes "all". Other values are stripped and must be at most 32
        // chars with no control or format characters.
        displayCharset = requireOption(builder.displayCharset, 32, "all");
        // Unified channels accept any known appearance whatever their value. Legacy typed channels
        // restrict it by type and subtype, so for example an INFORMATION BOOLEAN channel asking
        // for "gauge" gets "default".
        String requestedAppearance = unifiedModel
            ? canonicalDisplayAppearance(builder.displayAppearance)
            : canonicalDisplayAppearance(type, informationValue.subtype(), builder.displayAppearance);
        // A chart appearance needs a usable range. With the builder defaults, -Double.MAX_VALUE to
        // Double.MAX_VALUE, max - min overflows to infinity, validChartRange fails and a requested
        // "bar" becomes "default". "bar_horizontal" is stored as "bar" plus the barHorizontal
        // flag.
        displayAppearance = isRealChartAppearance(requestedAppearance)
            && !validChartRange(displayMinimum, displayMaximum) ? "default"
            : "bar_horizontal".equals(requestedAppearance) ? "bar" : requestedAppearance;
        // The flag survives only when the final appearance is "bar". It is set by the explicit
        // builder flag or by asking for "bar_horizontal" directly.
        barHorizontal = "bar".equals(displayAppearance)
            && (builder.barHorizontal || "bar_horizontal".equals(requestedAppearance));
        List<BridgeChartComponent> requestedChartComponents = builder.chartComponents == null
            ? List.of() : builder.chartComponents;
        // The count is checked before the appearance filter, so too many components throw even
        // when the appearance would discard them all.
        if (requestedChartComponents.size() > MAX_CHART_COMPONENTS) {
            throw new IllegalArgumentException("Too many bridge chart component configurations");
        }
        List<BridgeChartComponent> safeChartComponents = new ArrayList<>(requestedChartComponents.size());
        // Components are kept only for chart appearances and "switch", which are the same
        // appearances toTag writes them for. A null component here throws.
        if (isRealChartAppearance(displayAppearance) || "switch".equals(displayAppearance)) {
            for (BridgeChartComponent component : requestedChartComponents) {
                safeChartComponents.add(Objects.requireNonNull(component,
                    "Null bridge chart component configuration"));
            }
        }
        chartComponents = List.copyOf(safeChartComponents);
        changeConfirmation = builder.changeConfirmation;
        // The output-syntax bit in the builder mask always disables interaction, whatever
        // interactionEnabled was set to.
        interactionEnabled = builder.interactionEnabled && (builder.mapSourceMask & MAP_DISPLAY_OUTPUT_SYNTAX) == 0;
        showName = builder.showName;
        showIdle = builder.showIdle;
        // Only the "map" appearance keeps the map background, zoom, rotation, span and favourites.
        // Every other appearance resets them.
        boolean mapCapable = isMapInteraction(requestedAppearance);
        mapBackgroundHidden = mapCapable && builder.mapBackgroundHidden;
        int requestedMapSourceMask = clampMapSourceMask(builder.mapSourceMask);
        // A negative palette means the builder never set one, because its setters clamp to 0..3.
        // The palette is then read from the mask, so a mask with extended control bits 0 and
        // legacy bits holding 2 gives controlPalette 2.
        controlPalette = builder.controlPalette < 0
            ? controlPaletteFromMask(requestedMapSourceMask)
            : clampPalette(builder.controlPalette);
        backgroundPalette = builder.backgroundPalette < 0
            ? backgroundPaletteFromMask(requestedMapSourceMask)
            : clampPalette(builder.backgroundPalette);
        // Writes the resolved palettes back into the mask, so the legacy, extended and field
        // values stored afterwards agree.
        mapSourceMask = withDisplayPalettes(requestedMapSourceMask, controlPalette, backgroundPalette);
        controlColor = BridgeDisplayColors.requireRgbOrInherited(builder.controlColor);
        backgroundColor = BridgeDisplayColors.requireRgbOrInherited(builder.backgroundColor);
        otherColor = BridgeDisplayColors.requireRgbOrInherited(builder.otherColor);
        screenColors = BridgeScreenColors.sanitize(builder.screenColors);
        // Presets are checked against the final appearance, not against the "logistics" context
        // the builder setter used.
        displayPresets = BridgeDisplayPresets.validate(builder.displayPresets, displayAppearance);
        dialogueSender = Objects.requireNonNullElse(builder.dialogueSender, BridgeDialogueSender.DEFAULT);
        mapZoom = mapCapable ? clampMapZoom(builder.mapZoom) : DEFAULT_MAP_ZOOM;
        mapRotation = mapCapable ? clampMapRotation(builder.mapRotation) : DEFAULT_MAP_ROTATION;
        mapWorldSpan = mapCapable ? clampMapWorldSpan(builder.mapWorldSpan) : DEFAULT_MAP_WORLD_SPAN;
        // The limit is applied to the raw list, before duplicates are rejected. Non-map channels
        // drop their favourites without looking at them, so a null or duplicate entry only fails
        // when the appearance is "map".
        if (builder.mapFavoriteEntries != null
            && builder.mapFavoriteEntries.size() > MAX_MAP_FAVORITES) {
            throw new IllegalArgumentException("Too many bridge map favourites");
        }
        List<BridgeMapFavorite> uniqueMapFavoriteEntries = new ArrayList<>();
        Set<BridgeMapPoint> uniqueMapFavoritePoints = new LinkedHashSet<>();
        if (mapCapable && builder.mapFavoriteEntries != null) {
            for (BridgeMapFavorite favorite : builder.mapFavoriteEntries) {
                if (favorite == null) {
                    throw new IllegalArgumentException("Null bridge map favourite");
                }
                if (!uniqueMapFavoritePoints.add(favorite.point())) {
                    throw new IllegalArgumentException("Duplicate bridge map favourite");
                }
                uniqueMapFavoriteEntries.add(favorite);
            }
        }
        mapFavoriteEntries = List.copyOf(uniqueMapFavoriteEntries);
        mapFavorites = mapFavoriteEntries.stream().map(BridgeMapFavorite::point).toList();
        // Null bindings are skipped, and a repeated binding throws rather than being merged. The
        // LinkedHashSet keeps first-seen order, which List.copyOf then fixes.
        Set<RedstoneBinding> uniqueBindings = new LinkedHashSet<>();
        if (builder.redstoneBindings != null) {
            for (RedstoneBinding binding : builder.redstoneBindings) {
                if (binding != null && !uniqueBindings.add(binding)) {
                    throw new IllegalArgumentException("Duplicate redstone binding");
                }
                // Checked after each insertion, so the failure happens as soon as the 113th
                // distinct binding arrives.
                if (uniqueBindings.size() > MAX_REDSTONE_BINDINGS) {
                    throw new IllegalArgumentException("Too many redstone bindings");
                }
            }
        }
        redstoneBindings = List.copyOf(uniqueBindings);
        timedActivationSeconds = clampTimedActivationSeconds(builder.timedActivationSeconds);
        activateOnScreenEdit = builder.activateOnScreenEdit;
        continuousActivation = builder.continuousActivation;
        activationCondition = requireActivationCondition(builder.activationCondition);
        outputSignalStrength = requireOutputSignalStrength(builder.outputSignalStrength);
    }

    /**
     * Starts a channel of the requested type. Omitting the type creates a part of the unified model, whose radio
     * behaviour is resolved from the frequency field and current information value.
     */
    public static Builder builder(UUID id, String name, ChannelType type) {
        return new Builder(id, name, type);
    }

    /** Starts a unified-model channel. */
    public static Builder builder(UUID id, String name) {
        return new Builder(id, name, null);
    }

    /** Creates a frequency channel. */
    public static BridgeChannel frequency(UUID id, String name) {
        return builder(id, name, ChannelType.FREQUENCY).build();
    }

    /**
     * Creates an information channel with the type's default value. Non-configurable (retired) subtypes are
     * rejected rather than silently changed.
     */
    public static BridgeChannel information(UUID id, String name, InformationSubtype subtype) {
        if (subtype == null || !subtype.configurable()) {
            throw new IllegalArgumentException("Retired information subtype cannot be created");
        }
        return builder(id, name, ChannelType.INFORMATION)
            .informationValue(InformationValue.defaultFor(subtype)).build();
    }

    /**
     * Rebuilds a builder that reproduces this channel when built. Order matters in places.
     * unifiedModel is reset because the typed Builder constructor turned it off.
     * displayOutputSyntax follows interactionEnabled, so the syntax bit still wins, and the full
     * mapSourceMask is set before palettes and colours.
     */
    public Builder toBuilder() {
        Builder builder = new Builder(id, name, type)
            .unifiedModel(unifiedModel)
            .receiveEnabled(receiveEnabled)
            .displayEnabled(displayEnabled)
            .infiniteRange(infiniteRange)
            .frequency(frequency)
            .secondaryMode(secondaryMode)
            .secondaryFrequency(secondaryFrequency)
            .frequencyBoards(frequencyBoards)
            .informationRevision(informationRevision)
            .outputRuleSource(outputRuleSource)
            .outputRuleRevision(outputRuleRevision)
            .synaxisReceive(synaxisReceive)
            .synaxisPublish(synaxisPublish)
            .synaxisActivation(synaxisActivation)
            .legacySynaxisActivation(legacySynaxisActivation)
            .synaxisReceiveFormat(synaxisReceiveFormat)
            .synaxisPublishFormat(synaxisPublishFormat)
            .synaxisActivationFormat(synaxisActivationFormat)
            .synaxisReceivePosition(synaxisReceivePosition)
            .synaxisPublishPosition(synaxisPublishPosition)
            .synaxisActivationPosition(synaxisActivationPosition)
            .booleanStrength(booleanStrength)
            .redstoneBindings(redstoneBindings)
            .timedActivationSeconds(timedActivationSeconds)
            .activateOnScreenEdit(activateOnScreenEdit)
            .continuousActivation(continuousActivation)
            .activationCondition(activationCondition)
            .outputSignalStrength(outputSignalStrength)
            .displaySensitivity(displaySensitivity)
            .displayRange(displayMinimum, displayMaximum)
            .displayCharset(displayCharset)
            .displayAppearance(displayAppearance)
            .barHorizontal(barHorizontal)
            .chartComponents(chartComponents)
            .changeConfirmation(changeConfirmation)
            .interactionEnabled(interactionEnabled)
            .displayOutputSyntax(displayOutputSyntax())
            .showName(showName)
            .showIdle(showIdle)
            .integerAdjustment(integerAdjustment)
            .mapBackgroundHidden(mapBackgroundHidden)
            .mapSourceMask(mapSourceMask)
            .controlPalette(controlPalette)
            .backgroundPalette(backgroundPalette)
            .displayColors(controlColor, backgroundColor)
            .otherColor(otherColor)
            .screenColors(screenColors)
            .displayPresets(displayPresets)
            .dialogueSender(dialogueSender)
            .mapZoom(mapZoom)
            .mapRotation(mapRotation)
            .mapWorldSpan(mapWorldSpan)
            .mapFavoriteEntries(mapFavoriteEntries);
        // Presence must be restored explicitly, because the typed Builder constructor presets
        // valuePresent from type == INFORMATION, which need not match this channel.
        return valuePresent ? builder.informationValue(informationValue) : builder.clearInformationValue();
    }

    /**
     * Checks acceptance first, so an incompatible value throws IllegalStateException without
     * building anything. An equal value that is already present returns this unchanged, so the
     * revision only rises on a real change, for example from 4 to 5.
     */
    public BridgeChannel withInformationValue(InformationValue value) {
        if (!acceptsInformationValue(value)) {
            throw new IllegalStateException("Information value is incompatible with this channel");
        }
        if (valuePresent && value.equals(informationValue)) {
            return this;
        }
        long nextRevision = informationRevision == Long.MAX_VALUE
            ? Long.MAX_VALUE : informationRevision + 1L;
        return toBuilder().informationValue(value).informationRevision(nextRevision).build();
    }

    /**
     * Removing an absent value is a no-op that keeps the revision. Otherwise the revision rises
     * and the TEXT placeholder replaces the value.
     */
    public BridgeChannel withoutInformationValue() {
        if (!valuePresent) {
            return this;
        }
        long nextRevision = informationRevision == Long.MAX_VALUE
            ? Long.MAX_VALUE : informationRevision + 1L;
        return toBuilder().clearInformationValue().informationRevision(nextRevision).build();
    }

    /**
     * Retired subtypes are always refused. A legacy typed channel in map mode also needs a value
     * that BridgeMapPoint.fromInformation can turn into a point, while unified channels skip that
     * check.
     */
    public boolean acceptsInformationValue(InformationValue value) {
        return value != null
            && value.subtype().configurable()
            && (unifiedModel || !isMapInteraction(displayAppearance)
            || BridgeMapPoint.fromInformation(value).isPresent());
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public ChannelType type() {
        return type;
    }

    public boolean receiveEnabled() {
        return receiveEnabled;
    }

    public boolean displayEnabled() {
        return displayEnabled;
    }

    public boolean infiniteRange() {
        return infiniteRange;
    }

    public String frequency() {
        return frequency;
    }

    /** Alias for {@link #frequency()}. */
    public String primaryFrequency() {
        return frequency;
    }

    public SecondaryMode secondaryMode() {
        return secondaryMode;
    }

    public String secondaryFrequency() {
        return secondaryFrequency;
    }

    public BridgeFrequencyBoards frequencyBoards() {
        return frequencyBoards;
    }

    public boolean attachAuth() {
        return secondaryMode == SecondaryMode.AUTH;
    }

    public boolean hasInformationValue() {
        return valuePresent;
    }

    public Optional<InformationValue> informationValueOptional() {
        return valuePresent ? Optional.of(informationValue) : Optional.empty();
    }

    /**
     * Returns the TEXT placeholder when no value is present, so check hasInformationValue before
     * trusting it.
     */
    public InformationValue informationValue() {
        return informationValue;
    }

    public InformationSubtype informationSubtype() {
        return informationValue.subtype();
    }

    public long informationRevision() {
        return informationRevision;
    }

    public String outputRuleSource() {
        return outputRuleSource;
    }

    public boolean hasOutputRule() {
        return !outputRuleSource.isEmpty();
    }

    public long outputRuleRevision() {
        return outputRuleRevision;
    }

    /**
     * Validation runs first and throws on bad text. Identical source returns this, so the revision
     * counter only changes with the text and saturates at Long.MAX_VALUE.
     */
    public BridgeChannel withOutputRuleSource(String source) {
        String safe = requireOutputRuleSource(source);
        if (safe.equals(outputRuleSource)) {
            return this;
        }
        long next = outputRuleRevision == Long.MAX_VALUE ? Long.MAX_VALUE : outputRuleRevision + 1L;
        return toBuilder().outputRuleSource(safe).outputRuleRevision(next).build();
    }

    public boolean synaxisReceive() {
        return synaxisReceive;
    }

    public boolean synaxisPublish() {
        return synaxisPublish;
    }

    public boolean synaxisActivation() {
        return synaxisActivation;
    }

    public boolean legacySynaxisActivation() {
        return legacySynaxisActivation;
    }

    /**
     * Returns only the receive format. Publish and activation formats can differ and have their
     * own getters.
     */
    public SynaxisFormat synaxisFormat() {
        return synaxisReceiveFormat;
    }

    public SynaxisFormat synaxisReceiveFormat() {
        return synaxisReceiveFormat;
    }

    public SynaxisFormat synaxisPublishFormat() {
        return synaxisPublishFormat;
    }

    public SynaxisFormat synaxisActivationFormat() {
        return synaxisActivationFormat;
    }

    public PortPosition synaxisReceivePosition() {
        return synaxisReceivePosition;
    }

    public PortPosition synaxisPublishPosition() {
        return synaxisPublishPosition;
    }

    public PortPosition synaxisActivationPosition() {
        return synaxisActivationPosition;
    }

    public int booleanStrength() {
        return booleanStrength;
    }

    public List<RedstoneBinding> redstoneBindings() {
        return redstoneBindings;
    }

    public int timedActivationSeconds() {
        return timedActivationSeconds;
    }

    public boolean activateOnScreenEdit() {
        return activateOnScreenEdit;
    }

    public boolean continuousActivation() {
        return continuousActivation;
    }

    public String activationCondition() {
        return activationCondition;
    }

    public boolean hasActivationCondition() {
        return !activationCondition.isEmpty();
    }

    /**
     * Applies the output-rule length and character rules, then turns whitespace-only input into
     * "", so hasActivationCondition is false for it.
     */
    public static String requireActivationCondition(String value) {
        String source = requireOutputRuleSource(value);
        return source.isBlank() ? "" : source;
    }

    public String outputSignalStrength() {
        return outputSignalStrength;
    }

    public boolean hasOutputSignalStrength() {
        return !outputSignalStrength.isEmpty();
    }

    /**
     * Same checks as activation conditions: whitespace-only input is stored as "" and counts as
     * absent.
     */
    public static String requireOutputSignalStrength(String value) {
        String source = requireOutputRuleSource(value);
        return source.isBlank() ? "" : source;
    }

    /**
     * Examples: 900 becomes 600 and -5 becomes 0.
     */
    public static int clampTimedActivationSeconds(int seconds) {
        return Math.max(0, Math.min(MAX_TIMED_ACTIVATION_SECONDS, seconds));
    }

    public double displaySensitivity() {
        return displaySensitivity;
    }

    public double displayMinimum() {
        return displayMinimum;
    }

    public double displayMaximum() {
        return displayMaximum;
    }

    public String displayCharset() {
        return displayCharset;
    }

    public String displayAppearance() {
        return displayAppearance;
    }

    public boolean barHorizontal() {
        return barHorizontal;
    }

    public List<BridgeChartComponent> chartComponents() {
        return chartComponents;
    }

    /**
     * Out-of-range indexes do not throw. The name falls back to "" and the bounds fall back to the
     * channel's own display range.
     */
    public String chartComponentName(int index) {
        return index >= 0 && index < chartComponents.size()
            ? chartComponents.get(index).name() : "";
    }

    public double chartMinimum(int index) {
        return index >= 0 && index < chartComponents.size()
            ? chartComponents.get(index).minimum() : displayMinimum;
    }

    public double chartMaximum(int index) {
        return index >= 0 && index < chartComponents.size()
            ? chartComponents.get(index).maximum() : displayMaximum;
    }

    public boolean changeConfirmation() {
        return changeConfirmation;
    }

    public boolean interactionEnabled() {
        return interactionEnabled;
    }

    public boolean showName() {
        return showName;
    }

    public boolean showIdle() {
        return showIdle;
    }

    public boolean integerAdjustment() {
        return integerAdjustment;
    }

    public boolean mapBackgroundHidden() {
        return mapBackgroundHidden;
    }

    public int mapSourceMask() {
        return mapSourceMask;
    }

    /**
     * The hide bits are inverted, so a cleared bit means the element is shown.
     */
    public boolean mapShowConnection() {
        return (mapSourceMask & MAP_HIDE_CONNECTION) == 0;
    }

    public boolean mapShowDistance() {
        return (mapSourceMask & MAP_HIDE_DISTANCE) == 0;
    }

    public boolean mapShowCoordinates() {
        return (mapSourceMask & MAP_HIDE_COORDINATES) == 0;
    }

    public boolean mapDynamicRotation() {
        return (mapSourceMask & MAP_DYNAMIC_ROTATION) != 0;
    }

    public boolean mapShowEntities() {
        return (mapSourceMask & MAP_SHOW_ENTITIES) != 0;
    }

    public boolean mapShowHostiles() {
        return (mapSourceMask & MAP_SHOW_HOSTILES) != 0;
    }

    /** Whether the mask enables entities without also marking them hidden. */
    public static boolean mapEntitiesVisible(int mask) {
        // Example: a mask with both MAP_SHOW_ENTITIES and MAP_ENTITIES_HIDDEN set masks to a value
        // other than MAP_SHOW_ENTITIES and returns false.
        return (mask & (MAP_SHOW_ENTITIES | MAP_ENTITIES_HIDDEN)) == MAP_SHOW_ENTITIES;
    }

    public static boolean mapHostilesVisible(int mask) {
        return (mask & (MAP_SHOW_HOSTILES | MAP_HOSTILES_HIDDEN)) == MAP_SHOW_HOSTILES;
    }

    /** Converts a capability to its matching hidden flag; any other value yields 0. */
    public static int mapVisibilityBit(int capability) {
        return capability == MAP_SHOW_ENTITIES ? MAP_ENTITIES_HIDDEN
            : capability == MAP_SHOW_HOSTILES ? MAP_HOSTILES_HIDDEN : 0;
    }

    public boolean displayOutputSyntax() {
        return (mapSourceMask & MAP_DISPLAY_OUTPUT_SYNTAX) != 0;
    }

    /**
     * Same value as controlPalette. The background palette is separate.
     */
    public int displayPalette() {
        return controlPalette;
    }

    public int controlPalette() {
        return controlPalette;
    }

    public int backgroundPalette() {
        return backgroundPalette;
    }

    public int controlColor() {
        return controlColor;
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    public int otherColor() {
        return otherColor;
    }

    /**
     * Equal colours return this. Otherwise the builder's colour setters validate the new values,
     * and build runs all channel checks again.
     */
    public BridgeChannel withDisplayColors(int controls, int background) {
        if (controls == controlColor && background == backgroundColor) {
            return this;
        }
        return toBuilder().displayColors(controls, background).build();
    }

    public BridgeChannel withOtherColor(int value) {
        if (value == otherColor) {
            return this;
        }
        return toBuilder().otherColor(value).build();
    }

    /**
     * Expands the stored "bar" plus flag back into "bar_horizontal". The constructor collapses
     * that form again, so it round-trips through the builder.
     */
    public String chartInteractionAppearance() {
        return barHorizontal ? "bar_horizontal" : displayAppearance;
    }

    public Map<BridgeScreenColorSlot, Integer> screenColors() {
        return screenColors;
    }

    public List<String> displayPresets() {
        return displayPresets;
    }

    /**
     * The dialogue options live in mapSourceMask. Three are inverted hide bits, so a cleared bit
     * shows the element. dialogueLatestOnly and dialogueShowMessage read the same bit, and replies
     * share the presets list.
     */
    public boolean dialogueShowAvatar() { return (mapSourceMask & DIALOGUE_HIDE_AVATAR) == 0; }
    public boolean dialogueShowSender() { return (mapSourceMask & DIALOGUE_HIDE_SENDER) == 0; }
    public boolean dialogueLatestOnly() { return (mapSourceMask & DIALOGUE_HIDE_MESSAGE) == 0; }
    public boolean dialogueShowMessage() { return dialogueLatestOnly(); }
    public List<String> dialogueReplies() { return displayPresets; }
    public BridgeDialogueSender dialogueSender() { return dialogueSender; }
    public boolean dialogueAllowClear() { return (mapSourceMask & DIALOGUE_ALLOW_CLEAR) != 0; }

    public String interactionMode() {
        return displayAppearance;
    }

    public int mapZoom() {
        return mapZoom;
    }

    public int mapRotation() {
        return mapRotation;
    }

    public double mapWorldSpan() {
        return mapWorldSpan;
    }

    public List<BridgeMapFavorite> mapFavoriteEntries() {
        return mapFavoriteEntries;
    }

    public List<BridgeMapPoint> mapFavorites() {
        return mapFavorites;
    }

    /**
     * The first point of mapData, which is empty unless the channel is in map mode and holds a
     * value.
     */
    public Optional<BridgeMapPoint> mapTarget() {
        return mapData().firstPoint();
    }

    /**
     * Passes null when no value is present or the appearance is not "map", so
     * BridgeMapData.fromInformation decides the empty result.
     */
    public BridgeMapData mapData() {
        return BridgeMapData.fromInformation(
            valuePresent && isMapInteraction(displayAppearance) ? informationValue : null);
    }

    /** Replaces the map interaction's information value with the given target, encoded for the current subtype. */
    public BridgeChannel withMapTarget(BridgeMapPoint target) {
        Objects.requireNonNull(target, "Map target");
        if (!isMapInteraction(displayAppearance)) {
            throw new IllegalStateException("Only map interaction channels accept map targets");
        }
        InformationValue replacement = switch (valuePresent ? informationValue.subtype() : InformationSubtype.REAL) {
            case REAL, BOOLEAN -> target.asRealValue();
            case TEXT -> new InformationValue.TextValue(target.asText());
            case COORDINATE, PLAYER -> throw new IllegalStateException("Read-only information cannot use a map editor");
        };
        return withInformationValue(replacement);
    }

    /**
     * These map setters require map mode. The constructor clamps the values, so for example zoom
     * 50 is stored as 10 and rotation 5 as 1.
     */
    public BridgeChannel withMapZoom(int zoom) {
        if (!isMapInteraction(displayAppearance)) {
            throw new IllegalStateException("Only map interaction channels have map zoom");
        }
        return toBuilder().mapZoom(zoom).build();
    }

    public BridgeChannel withMapRotation(int rotation) {
        if (!isMapInteraction(displayAppearance)) {
            throw new IllegalStateException("Only map interaction channels have map rotation");
        }
        return toBuilder().mapRotation(rotation).build();
    }

    public BridgeChannel withMapWorldSpan(double span) {
        if (!isMapInteraction(displayAppearance)) {
            throw new IllegalStateException("Only map interaction channels have map span");
        }
        return toBuilder().mapWorldSpan(span).build();
    }

    /**
     * Rebuilds the entry list from plain points. A point that already has an entry keeps that
     * entry, and a new point gets an automatic entry built with its list index. A point given
     * twice yields two entries with one point, which the constructor rejects as a duplicate.
     */
    public BridgeChannel withMapFavorites(List<BridgeMapPoint> favorites) {
        if (!isMapInteraction(displayAppearance)) {
            throw new IllegalStateException("Only map interaction channels have map favourites");
        }
        List<BridgeMapFavorite> named = new ArrayList<>();
        List<BridgeMapPoint> safe = favorites == null ? List.of() : favorites;
        for (int index = 0; index < safe.size(); index++) {
            BridgeMapPoint point = safe.get(index);
            BridgeMapFavorite retained = mapFavoriteEntries.stream()
                .filter(entry -> entry.point().equals(point)).findFirst().orElse(null);
            named.add(retained == null ? BridgeMapFavorite.automatic(point, index) : retained);
        }
        return toBuilder().mapFavoriteEntries(named).build();
    }

    public BridgeChannel withMapFavoriteEntries(List<BridgeMapFavorite> favorites) {
        if (!isMapInteraction(displayAppearance)) {
            throw new IllegalStateException("Only map interaction channels have map favourites");
        }
        return toBuilder().mapFavoriteEntries(favorites).build();
    }

    /**
     * Trims and lowercases the request first. "logistics", "stock" and "dialogue" pass for any
     * type. Otherwise only INFORMATION channels keep an appearance: REAL keeps bar,
     * bar_horizontal, gauge or map, TEXT keeps map, BOOLEAN keeps switch, and everything else
     * becomes "default".
     */
    public static String canonicalDisplayAppearance(ChannelType type, InformationSubtype subtype, String value) {
        String requested = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (requested.equals("logistics") || requested.equals("stock") || requested.equals("dialogue")) {
            return requested;
        }
        if (type == ChannelType.INFORMATION && subtype == InformationSubtype.REAL) {
            return switch (requested) {
                case "bar", "bar_horizontal", "gauge", "map" -> requested;
                default -> "default";
            };
        }
        if (type == ChannelType.INFORMATION && subtype == InformationSubtype.TEXT) {
            return "map".equals(requested) ? "map" : "default";
        }
        if (type == ChannelType.INFORMATION && subtype == InformationSubtype.BOOLEAN) {
            return "switch".equals(requested) ? "switch" : "default";
        }
        return "default";
    }

    /** Canonicalises an interaction mode without regard to the channel value. */
    public static String canonicalInteractionMode(String value) {
        return canonicalDisplayAppearance(value);
    }

    /**
     * The value-agnostic form used by unified channels. It accepts every known appearance and maps
     * anything else, including null, to "default".
     */
    private static String canonicalDisplayAppearance(String value) {
        String requested = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (requested) {
            case "switch", "bar", "bar_horizontal", "gauge", "map", "logistics", "stock", "dialogue" -> requested;
            default -> "default";
        };
    }

    public static boolean isRealChartAppearance(String appearance) {
        return "bar".equals(appearance) || "bar_horizontal".equals(appearance)
            || "gauge".equals(appearance);
    }

    public static boolean isMapInteraction(String mode) {
        return "map".equals(mode);
    }

    public static boolean isLogisticsInteraction(String mode) {
        return "logistics".equals(mode);
    }

    public static boolean isStockInteraction(String mode) {
        return "stock".equals(mode);
    }

    public static boolean isDialogueInteraction(String mode) {
        return "dialogue".equals(mode);
    }

    /**
     * The range must be finite and strictly increasing, and its width must be finite too. Example:
     * -1e308 to 1e308 fails, because the difference overflows to infinity.
     */
    public static boolean validChartRange(double minimum, double maximum) {
        return Double.isFinite(minimum) && Double.isFinite(maximum) && minimum < maximum
            && Double.isFinite(maximum - minimum);
    }

    public int openSynaxisPortCount() {
        return (synaxisReceive ? 1 : 0) + (synaxisPublish ? 1 : 0) + (synaxisActivation ? 1 : 0);
    }

    /** Stable Synaxis port keys owned by this channel. */
    public String receivePortKey() {
        return "channel_" + id + "_receive";
    }

    public String publishPortKey() {
        return "channel_" + id + "_publish";
    }

    public String activationPortKey() {
        return "channel_" + id + "_activate";
    }

    /**
     * Writes many fields only when they differ from the builder defaults, and fromTag restores
     * those defaults when a key is absent. Some options are written twice, once inside
     * map_source_mask and once as a separate boolean key, and fromTag reads both forms.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        if (frequencyBoards != null) {
            tag.put("frequency_boards", frequencyBoards.toTag());
        }
        tag.putInt("schema_version", SCHEMA_VERSION);
        tag.putUUID("id", id);
        tag.putString("name", name);
        tag.putBoolean("enabled", receiveEnabled);
        tag.putBoolean("display_enabled", displayEnabled);
        if (infiniteRange) {
            tag.putBoolean("infinite_range", true);
        }
        tag.putString("primary_frequency", frequency);
        tag.putString("secondary_mode", secondaryMode.serializedName());
        if (secondaryMode == SecondaryMode.MANUAL) {
            tag.putString("secondary_frequency", secondaryFrequency);
        }
        tag.putBoolean("value_present", valuePresent);
        if (valuePresent) {
            tag.putString("value_subtype", informationValue.subtype().serializedName());
            tag.put("value", informationValue.toTag());
        }
        tag.putLong("value_revision", informationRevision);
        if (!outputRuleSource.isEmpty()) {
            tag.putString("output_rule", outputRuleSource);
        }
        tag.putLong("output_rule_revision", outputRuleRevision);
        tag.putBoolean("synaxis_receive", synaxisReceive);
        tag.putBoolean("synaxis_publish", synaxisPublish);
        tag.putBoolean("synaxis_activation", synaxisActivation);
        if (legacySynaxisActivation) {
            tag.putBoolean("legacy_synaxis_activation", true);
        }
        tag.putString("synaxis_receive_format",
            synaxisReceiveFormat.serializedName());
        tag.putString("synaxis_publish_format",
            synaxisPublishFormat.serializedName());
        tag.putString("synaxis_activation_format",
            synaxisActivationFormat.serializedName());
        // fromTag uses this single-format key as the fallback for the receive and publish formats
        // when their own keys are missing or cannot be parsed.
        tag.putString("synaxis_format", synaxisReceiveFormat.serializedName());
        tag.put("synaxis_receive_position", synaxisReceivePosition.toTag());
        tag.put("synaxis_publish_position", synaxisPublishPosition.toTag());
        tag.put("synaxis_activation_position", synaxisActivationPosition.toTag());
        tag.putInt("boolean_strength", booleanStrength);
        tag.putDouble("display_sensitivity", displaySensitivity);
        tag.putDouble("display_minimum", displayMinimum);
        tag.putDouble("display_maximum", displayMaximum);
        tag.putString("display_charset", displayCharset);
        tag.putString("display_appearance", displayAppearance);
        if (barHorizontal) {
            tag.putBoolean("bar_horizontal", true);
        }
        // Palettes are always in 0..3, so storing them as bytes loses nothing.
        tag.putByte("control_palette", (byte) controlPalette);
        tag.putByte("background_palette", (byte) backgroundPalette);
        if (controlColor != -1) {
            tag.putInt("control_color", controlColor);
        }
        if (backgroundColor != -1) {
            tag.putInt("background_color", backgroundColor);
        }
        if (otherColor != -1) {
            tag.putInt("other_color", otherColor);
        }
        BridgeScreenColors.writeInto(tag, screenColors);
        // The appearance check matches the constructor, which drops components for other
        // appearances. The list is therefore empty then anyway, and the key is written only when
        // it has entries.
        if ((isRealChartAppearance(displayAppearance)
            || "switch".equals(displayAppearance)) && !chartComponents.isEmpty()) {
            ListTag components = new ListTag();
            chartComponents.forEach(component -> components.add(component.toTag()));
            tag.put("chart_components", components);
        }
        tag.putBoolean("change_confirmation", changeConfirmation);
        if (!interactionEnabled) {
            tag.putBoolean("interaction_enabled", false);
        }
        if (!showName) {
            tag.putBoolean("show_name", false);
        }
        if (!showIdle) {
            tag.putBoolean("show_idle", false);
        }
        if (integerAdjustment) {
            tag.putBoolean("integer_adjustment", true);
        }
        // The mask already holds the output-syntax and hide bits, so the separate boolean keys
        // below repeat information that is stored here.
        if (mapSourceMask != DEFAULT_MAP_SOURCE_MASK) {
            tag.putInt("map_source_mask", mapSourceMask);
        }
        if (!dialogueSender.equals(BridgeDialogueSender.DEFAULT)) {
            tag.put("dialogue_sender", dialogueSender.toTag());
        }
        if (!mapShowConnection()) {
            tag.putBoolean("map_show_connection", false);
        }
        if (!mapShowDistance()) {
            tag.putBoolean("map_show_distance", false);
        }
        if (!mapShowCoordinates()) {
            tag.putBoolean("map_show_coordinates", false);
        }
        if (displayOutputSyntax()) {
            tag.putBoolean("display_output_syntax", true);
        }
        if (!displayPresets.isEmpty()) {
            ListTag presets = new ListTag();
            displayPresets.forEach(item -> presets.add(StringTag.valueOf(item)));
            tag.put("display_presets", presets);
        }
        // Map-only keys are written only in map mode, matching the constructor, which resets these
        // fields for other appearances.
        if (isMapInteraction(displayAppearance)) {
            if (mapBackgroundHidden) { tag.putBoolean("map_background_hidden", true); }
            tag.putInt("map_zoom", mapZoom);
            if (mapRotation != DEFAULT_MAP_ROTATION) { tag.putInt("map_rotation", mapRotation); }
            if (mapWorldSpan > 0.0D) { tag.putDouble("map_world_span", mapWorldSpan); }
            if (!mapFavoriteEntries.isEmpty()) {
                ListTag favorites = new ListTag();
                mapFavoriteEntries.forEach(favorite -> favorites.add(favorite.toTag()));
                tag.put("map_favorites", favorites);
            }
        }
        if (!redstoneBindings.isEmpty()) {
            ListTag list = new ListTag();
            redstoneBindings.forEach(binding -> list.add(binding.toTag()));
            tag.put("redstone_bindings", list);
        }
        if (timedActivationSeconds > 0) {
            tag.putInt("timed_activation_seconds", timedActivationSeconds);
        }
        if (activateOnScreenEdit) {
            tag.putBoolean("activate_on_screen_edit", true);
        }
        if (continuousActivation) {
            tag.putBoolean("continuous_activation", true);
        }
        if (hasActivationCondition()) {
            tag.putString("activation_condition", activationCondition);
        }
        if (hasOutputSignalStrength()) {
            tag.putString("output_signal_strength", outputSignalStrength);
        }
        return tag;
    }

    /** Stored text footprint of both value fields, allowed on top of the NBT size limit. */
    static long storedTextBytes(CompoundTag tag) {
        return ChannelTextStorage.footprint(tag.getCompound("value"), "value")
            + ChannelTextStorage.footprint(tag.getCompound("information_value"), "value");
    }

    /**
     * Never throws for bad data. A size over the budget, a missing id or name, or an unknown
     * schema return empty early, and any RuntimeException during parsing or building is caught and
     * also gives empty.
     */
    public static Optional<BridgeChannel> fromTag(CompoundTag tag, Direction bridgeFront) {
        if (tag == null || tag.sizeInBytes() > MAX_NBT_BYTES + storedTextBytes(tag)
            || !tag.hasUUID("id") || !tag.contains("name", Tag.TAG_STRING)) {
            return Optional.empty();
        }
        int schemaVersion = tag.contains("schema_version", Tag.TAG_ANY_NUMERIC)
            ? tag.getInt("schema_version") : 1;
        if (schemaVersion < 1 || schemaVersion > SCHEMA_VERSION) {
            return Optional.empty();
        }
        try {
            ChannelType legacyType;
            Builder builder;
            // Schema 1 requires a readable type key. Both branches still switch to the unified
            // model, so the constructor derives the final type from frequency and value presence,
            // and the parsed type is used only for the Synaxis support checks.
            if (schemaVersion == 1) {
                Optional<ChannelType> parsedType = tag.contains("type", Tag.TAG_STRING)
                    ? ChannelType.parse(tag.getString("type")) : Optional.empty();
                if (parsedType.isEmpty()) {
                    return Optional.empty();
                }
                legacyType = parsedType.get();
                builder = commonBuilder(tag, bridgeFront, legacyType).unifiedModel(true);
                // A legacy frequency channel maps attach_auth to the AUTH secondary mode and keeps
                // no value. A legacy information channel gets an empty frequency, and an unknown
                // subtype or unreadable value falls back to the TEXT or subtype default instead of
                // failing.
                if (legacyType == ChannelType.FREQUENCY) {
                    builder.frequency(tag.contains("frequency", Tag.TAG_STRING) ? tag.getString("frequency") : "")
                        .secondaryMode(tag.getBoolean("attach_auth") ? SecondaryMode.AUTH : SecondaryMode.NONE)
                        .clearInformationValue();
                } else {
                    builder.frequency("").secondaryMode(SecondaryMode.NONE);
                    InformationSubtype subtype = tag.contains("information_subtype", Tag.TAG_STRING)
                        ? InformationSubtype.parse(tag.getString("information_subtype"))
                        .orElse(InformationSubtype.TEXT) : InformationSubtype.TEXT;
                    InformationValue value = tag.contains("information_value", Tag.TAG_COMPOUND)
                        ? InformationValue.fromTag(subtype, tag.getCompound("information_value"))
                        .orElseGet(() -> InformationValue.defaultFor(subtype))
                        : InformationValue.defaultFor(subtype);
                    builder.informationValue(value).informationRevision(
                        tag.contains("information_revision", Tag.TAG_ANY_NUMERIC)
                            ? Math.max(0L, tag.getLong("information_revision")) : 0L);
                }
            } else {
                // value_present must be a byte tag. Otherwise the channel is read as having no
                // value. The inferred type uses the same rule as the constructor.
                boolean present = tag.contains("value_present", Tag.TAG_BYTE)
                    && tag.getBoolean("value_present");
                String primary = tag.contains("primary_frequency", Tag.TAG_STRING)
                    ? tag.getString("primary_frequency") : "";
                legacyType = primary.isEmpty() && present ? ChannelType.INFORMATION : ChannelType.FREQUENCY;
                builder = commonBuilder(tag, bridgeFront, legacyType)
                    .unifiedModel(true)
                    .frequency(primary);
                // A frequency_boards key of the wrong NBT type rejects the whole channel instead
                // of being ignored.
                if (tag.contains("frequency_boards")) {
                    if (!tag.contains("frequency_boards", Tag.TAG_COMPOUND)) {
                        return Optional.empty();
                    }
                    builder.frequencyBoards(BridgeFrequencyBoards.fromTag(
                        tag.getCompound("frequency_boards")));
                }
                // An unknown secondary mode, subtype or value makes orElseThrow throw, and the
                // catch below turns that into an empty result.
                SecondaryMode mode = tag.contains("secondary_mode", Tag.TAG_STRING)
                    ? SecondaryMode.parse(tag.getString("secondary_mode")).orElseThrow() : SecondaryMode.NONE;
                builder.secondaryMode(mode)
                    .secondaryFrequency(tag.contains("secondary_frequency", Tag.TAG_STRING)
                        ? tag.getString("secondary_frequency") : "");
                long valueRevision = tag.contains("value_revision", Tag.TAG_ANY_NUMERIC)
                    ? Math.max(0L, tag.getLong("value_revision")) : 0L;
                if (present) {
                    if (!tag.contains("value_subtype", Tag.TAG_STRING)
                        || !tag.contains("value", Tag.TAG_COMPOUND)) {
                        return Optional.empty();
                    }
                    InformationSubtype subtype = InformationSubtype
                        .parse(tag.getString("value_subtype")).orElseThrow();
                    InformationValue value = InformationValue
                        .fromTag(subtype, tag.getCompound("value")).orElseThrow();
                    builder.informationValue(value).informationRevision(valueRevision);
                } else {
                    builder.clearInformationValue().informationRevision(valueRevision);
                }
            }
            // Favourites and chart components are read leniently: unreadable entries are skipped
            // rather than failing the channel.
            readMapFavorites(tag, builder);
            readChartComponents(tag, builder);
            // Unparseable formats fall back to the legacy format or to REAL. The activation format
            // is also filtered to REAL or BOOLEAN, so the strict builder setter cannot throw on
            // stored data.
            SynaxisFormat legacyFormat = tag.contains("synaxis_format", Tag.TAG_STRING)
                ? SynaxisFormat.parse(tag.getString("synaxis_format"))
                .orElse(SynaxisFormat.REAL) : SynaxisFormat.REAL;
            SynaxisFormat receiveFormat = tag.contains("synaxis_receive_format", Tag.TAG_STRING)
                ? SynaxisFormat.parse(tag.getString("synaxis_receive_format"))
                .orElse(legacyFormat) : legacyFormat;
            SynaxisFormat publishFormat = tag.contains("synaxis_publish_format", Tag.TAG_STRING)
                ? SynaxisFormat.parse(tag.getString("synaxis_publish_format"))
                .orElse(legacyFormat) : legacyFormat;
            SynaxisFormat activationFormat = tag.contains("synaxis_activation_format", Tag.TAG_STRING)
                ? SynaxisFormat.parse(tag.getString("synaxis_activation_format"))
                .filter(format -> format == SynaxisFormat.REAL
                    || format == SynaxisFormat.BOOLEAN)
                .orElse(SynaxisFormat.REAL) : SynaxisFormat.REAL;
            builder.synaxisReceiveFormat(receiveFormat)
                .synaxisPublishFormat(publishFormat)
                .synaxisActivationFormat(activationFormat);
            // Support is worked out from the builder state before build, and an unsupported port
            // is switched off. Because unifiedModel is always true here, only value presence and
            // whether the subtype is configurable decide the result.
            boolean receiveSupported = supportsSynaxisValuePort(builder.unifiedModel,
                legacyType, builder.valuePresent, builder.informationValue.subtype(), receiveFormat);
            boolean publishSupported = supportsSynaxisValuePort(builder.unifiedModel,
                legacyType, builder.valuePresent, builder.informationValue.subtype(), publishFormat);
            builder.synaxisReceive(receiveSupported && tag.getBoolean("synaxis_receive"));
            builder.synaxisPublish(publishSupported && tag.getBoolean("synaxis_publish"));
            // The synaxisActivation setter clears the legacy flag, so the legacy flag must be set
            // after it. A tag without an explicit activation flag but with a receive or publish
            // port is migrated to legacy activation.
            boolean hasExplicitActivation = tag.contains("synaxis_activation", Tag.TAG_BYTE);
            builder.synaxisActivation(hasExplicitActivation && tag.getBoolean("synaxis_activation"));
            boolean migratedLegacyActivation = !hasExplicitActivation
                && (tag.getBoolean("synaxis_receive") || tag.getBoolean("synaxis_publish"));
            builder.legacySynaxisActivation(tag.getBoolean("legacy_synaxis_activation")
                || migratedLegacyActivation);
            // Unparseable bindings are skipped and repeats are dropped. Reading stops at the
            // limit, so a stored list cannot make the constructor throw for count or duplicates.
            List<RedstoneBinding> bindings = new ArrayList<>();
            Set<RedstoneBinding> seenBindings = new LinkedHashSet<>();
            if (tag.contains("redstone_bindings", Tag.TAG_LIST)) {
                ListTag list = tag.getList("redstone_bindings", Tag.TAG_COMPOUND);
                for (int index = 0; index < list.size() && bindings.size() < MAX_REDSTONE_BINDINGS; index++) {
                    RedstoneBinding.fromTag(list.getCompound(index), bridgeFront)
                        .ifPresent(binding -> {
                            if (seenBindings.add(binding)) bindings.add(binding);
                        });
                }
            }
            builder.redstoneBindings(bindings);
            return Optional.of(builder.build());
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Reads the fields shared by both schemas. Booleans whose default is true are kept true unless
     * the key is an explicit byte. getInt on a missing mask returns 0, so the background palette
     * and coordinate visibility fall back to 0 and "shown". The whole mask is set before the
     * per-flag setters that change it.
     */
    private static Builder commonBuilder(
        CompoundTag tag,
        Direction bridgeFront,
        ChannelType legacyType
    ) {
        return builder(tag.getUUID("id"), tag.getString("name"), legacyType)
            .receiveEnabled(!tag.contains("enabled", Tag.TAG_BYTE) || tag.getBoolean("enabled"))
            .displayEnabled(!tag.contains("display_enabled", Tag.TAG_BYTE)
                || tag.getBoolean("display_enabled"))
            .infiniteRange(tag.getBoolean("infinite_range"))
            .timedActivationSeconds(tag.contains("timed_activation_seconds", Tag.TAG_ANY_NUMERIC)
                ? clampTimedActivationSeconds(tag.getInt("timed_activation_seconds")) : 0)
            .activateOnScreenEdit(tag.getBoolean("activate_on_screen_edit"))
            .continuousActivation(tag.getBoolean("continuous_activation"))
            .activationCondition(tag.getString("activation_condition"))
            .outputSignalStrength(tag.getString("output_signal_strength"))
            .outputRuleSource(tag.contains("output_rule", Tag.TAG_STRING)
                ? tag.getString("output_rule") : "")
            .outputRuleRevision(tag.contains("output_rule_revision", Tag.TAG_ANY_NUMERIC)
                ? Math.max(0L, tag.getLong("output_rule_revision")) : 0L)
            .booleanStrength(tag.contains("boolean_strength", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("boolean_strength") : 15)
            .displaySensitivity(tag.contains("display_sensitivity", Tag.TAG_ANY_NUMERIC)
                ? tag.getDouble("display_sensitivity") : 1.0D)
            .displayRange(
                tag.contains("display_minimum", Tag.TAG_ANY_NUMERIC)
                    ? tag.getDouble("display_minimum") : -Double.MAX_VALUE,
                tag.contains("display_maximum", Tag.TAG_ANY_NUMERIC)
                    ? tag.getDouble("display_maximum") : Double.MAX_VALUE)
            .displayCharset(tag.contains("display_charset", Tag.TAG_STRING)
                ? tag.getString("display_charset") : "all")
            .displayAppearance(tag.contains("display_appearance", Tag.TAG_STRING)
                ? tag.getString("display_appearance") : "default")
            .barHorizontal(tag.getBoolean("bar_horizontal")
                || "bar_horizontal".equals(tag.getString("display_appearance")))
            .controlPalette(tag.contains("control_palette", Tag.TAG_ANY_NUMERIC)
                ? tag.getByte("control_palette")
                : controlPaletteFromMask(tag.contains("map_source_mask", Tag.TAG_ANY_NUMERIC)
                    ? tag.getInt("map_source_mask") : DEFAULT_MAP_SOURCE_MASK))
            .backgroundPalette(tag.contains("background_palette", Tag.TAG_ANY_NUMERIC)
                ? tag.getByte("background_palette")
                : backgroundPaletteFromMask(tag.getInt("map_source_mask")))
            .displayColors(
                tag.contains("control_color", Tag.TAG_ANY_NUMERIC)
                    ? tag.getInt("control_color") : -1,
                tag.contains("background_color", Tag.TAG_ANY_NUMERIC)
                    ? tag.getInt("background_color") : -1)
            .otherColor(tag.contains("other_color", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("other_color") : -1)
            .screenColors(tag.contains("screen_colors", Tag.TAG_COMPOUND)
                ? BridgeScreenColors.load(tag.getCompound("screen_colors")) : Map.of())
            .changeConfirmation(!tag.contains("change_confirmation", Tag.TAG_BYTE)
                || tag.getBoolean("change_confirmation"))
            .interactionEnabled(!tag.contains("interaction_enabled", Tag.TAG_BYTE)
                || tag.getBoolean("interaction_enabled"))
            .showName(!tag.contains("show_name", Tag.TAG_BYTE) || tag.getBoolean("show_name"))
            .showIdle(!tag.contains("show_idle", Tag.TAG_BYTE) || tag.getBoolean("show_idle"))
            .integerAdjustment(tag.getBoolean("integer_adjustment"))
            .mapBackgroundHidden(tag.getBoolean("map_background_hidden"))
            .mapSourceMask(tag.contains("map_source_mask", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("map_source_mask") : DEFAULT_MAP_SOURCE_MASK)
            .displayOutputSyntax(tag.getBoolean("display_output_syntax")
                || tag.contains("map_source_mask", Tag.TAG_ANY_NUMERIC)
                && (tag.getInt("map_source_mask") & MAP_DISPLAY_OUTPUT_SYNTAX) != 0)
            .mapShowConnection(!tag.contains("map_show_connection", Tag.TAG_BYTE)
                || tag.getBoolean("map_show_connection"))
            .mapShowDistance(!tag.contains("map_show_distance", Tag.TAG_BYTE)
                || tag.getBoolean("map_show_distance"))
            .mapShowCoordinates(tag.contains("map_show_coordinates", Tag.TAG_BYTE)
                ? tag.getBoolean("map_show_coordinates")
                : (tag.getInt("map_source_mask") & MAP_HIDE_COORDINATES) == 0)
            .displayPresets(readDisplayPresets(tag))
            .dialogueSender(BridgeDialogueSender.fromTag(tag.getCompound("dialogue_sender")))
            .mapZoom(tag.contains("map_zoom", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("map_zoom") : DEFAULT_MAP_ZOOM)
            .mapRotation(tag.contains("map_rotation", Tag.TAG_ANY_NUMERIC)
                ? tag.getInt("map_rotation") : DEFAULT_MAP_ROTATION)
            .mapWorldSpan(tag.contains("map_world_span", Tag.TAG_ANY_NUMERIC)
                ? tag.getDouble("map_world_span") : DEFAULT_MAP_WORLD_SPAN)
            .synaxisReceivePosition(tag.contains("synaxis_receive_position", Tag.TAG_COMPOUND)
                ? PortPosition.fromTag(tag.getCompound("synaxis_receive_position"),
                PortPosition.CENTRE) : PortPosition.CENTRE)
            .synaxisPublishPosition(tag.contains("synaxis_publish_position", Tag.TAG_COMPOUND)
                ? PortPosition.fromTag(tag.getCompound("synaxis_publish_position"),
                PortPosition.CENTRE) : PortPosition.CENTRE)
            .synaxisActivationPosition(tag.contains("synaxis_activation_position", Tag.TAG_COMPOUND)
                ? PortPosition.fromTag(tag.getCompound("synaxis_activation_position"),
                PortPosition.CENTRE) : PortPosition.CENTRE);
    }

    /**
     * More than 32 presets throws, which fromTag turns into an empty result. Presets are checked
     * against the raw stored appearance, and the constructor checks them again against the
     * canonical one.
     */
    private static List<String> readDisplayPresets(CompoundTag tag) {
        if (!tag.contains("display_presets", Tag.TAG_LIST)) {
            return List.of();
        }
        ListTag list = tag.getList("display_presets", Tag.TAG_STRING);
        if (list.size() > 32) {
            throw new IllegalArgumentException("Too many bridge display presets");
        }
        List<String> presets = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); index++) {
            presets.add(list.getString(index));
        }
        return BridgeDisplayPresets.validate(presets, tag.getString("display_appearance"));
    }

    /**
     * Entries that cannot be parsed are skipped and repeated points are dropped. Each entry's
     * position in the stored list is passed to BridgeMapFavorite.fromTag, and reading stops after
     * sixteen kept favourites.
     */
    private static void readMapFavorites(CompoundTag tag, Builder builder) {
        if (!tag.contains("map_favorites", Tag.TAG_LIST)) { return; }
        ListTag favoritesTag = tag.getList("map_favorites", Tag.TAG_COMPOUND);
        List<BridgeMapFavorite> favorites = new ArrayList<>();
        Set<BridgeMapPoint> seen = new LinkedHashSet<>();
        for (int index = 0; index < favoritesTag.size() && favorites.size() < MAX_MAP_FAVORITES; index++) {
            int favoriteIndex = index;
            BridgeMapFavorite.fromTag(favoritesTag.getCompound(index), favoriteIndex).ifPresent(favorite -> {
                if (seen.add(favorite.point())) { favorites.add(favorite); }
            });
        }
        builder.mapFavoriteEntries(favorites);
    }

    /**
     * Unreadable components are skipped, and reading stops once eight are kept, so the
     * constructor's count limit cannot fail on stored data.
     */
    private static void readChartComponents(CompoundTag tag, Builder builder) {
        if (!tag.contains("chart_components", Tag.TAG_LIST)) {
            return;
        }
        ListTag componentsTag = tag.getList("chart_components", Tag.TAG_COMPOUND);
        List<BridgeChartComponent> components = new ArrayList<>();
        for (int index = 0; index < componentsTag.size()
            && components.size() < MAX_CHART_COMPONENTS; index++) {
            BridgeChartComponent.fromTag(componentsTag.getCompound(index))
                .ifPresent(components::add);
        }
        builder.chartComponents(components);
    }

    /**
     * Uses NORTH as the bridge front for redstone binding parsing.
     */
    public static Optional<BridgeChannel> fromTag(CompoundTag tag) {
        return fromTag(tag, Direction.NORTH);
    }

    /**
     * Frequency channels accept BOOLEAN or any numeric format. Information channels accept a
     * numeric format only for REAL values and BOOLEAN only for BOOLEAN values, so TEXT and other
     * subtypes never support a Synaxis value port.
     */
    public static boolean supportsSynaxis(
        ChannelType type,
        InformationSubtype subtype,
        SynaxisFormat format
    ) {
        if (type == ChannelType.FREQUENCY) {
            return format == SynaxisFormat.BOOLEAN
                || format != null && format.numeric();
        }
        return subtype == InformationSubtype.REAL
            && format != null && format.numeric()
            || subtype == InformationSubtype.BOOLEAN
            && format == SynaxisFormat.BOOLEAN;
    }

    /**
     * A null format is never supported. A unified channel accepts any format when it has no value,
     * and otherwise only needs a configurable subtype. Legacy channels use the type-based rules.
     */
    private static boolean supportsSynaxisValuePort(
        boolean unifiedModel, ChannelType legacyType, boolean valuePresent,
        InformationSubtype subtype, SynaxisFormat format) {
        if (format == null) {
            return false;
        }
        if (unifiedModel) {
            return !valuePresent || subtype != null && subtype.configurable();
        }
        return supportsSynaxis(legacyType, subtype, format);
    }

    /**
     * Lowercases with Locale.ROOT after full validation, so comparisons do not depend on the
     * default locale. Invalid names throw instead of being compared.
     */
    public static String canonicalName(String value) {
        return requireName(value).toLowerCase(Locale.ROOT);
    }

    /**
     * Surrounding whitespace is rejected, not trimmed. The length is counted in UTF-16 chars, and
     * control and format characters are rejected code point by code point.
     */
    private static String requireName(String value) {
        if (value == null || !value.equals(value.trim()) || value.isEmpty()
            || value.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Channel name must contain 1 to 16 trimmed characters");
        }
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            if (Character.isISOControl(codePoint)
                || Character.getType(codePoint) == Character.FORMAT) {
                throw new IllegalArgumentException("Channel name contains unsafe characters");
            }
            offset += Character.charCount(codePoint);
        }
        return value;
    }

    private static int clampStrength(int value) {
        return Math.max(1, Math.min(15, value));
    }

    public static int clampMapZoom(int value) {
        return Math.max(MIN_MAP_ZOOM, Math.min(MAX_MAP_ZOOM, value));
    }

    /** Masks with all three legacy sources also gain the FTB source; only the low 23 flag bits are kept. */
    public static int clampMapSourceMask(int value) {
        if ((value & LEGACY_MAP_SOURCE_MASK) == LEGACY_MAP_SOURCE_MASK) {
            value |= MAP_SOURCE_FTB;
        }
        return value & 0x7fffff;
    }

    public static int clampPalette(int value) {
        return Math.max(0, Math.min(3, value));
    }

    /**
     * An extended value of 0 cannot be told apart from "not set", so 0 falls back to the legacy
     * bits. Example: extended bits 0 and legacy bits 0b11 give 3.
     */
    public static int controlPaletteFromMask(int mask) {
        int extended = (mask & MAP_CONTROL_PALETTE_MASK) >> MAP_CONTROL_PALETTE_SHIFT;
        return extended != 0 ? extended : (mask & MAP_PALETTE_MASK) >> 5;
    }

    public static int backgroundPaletteFromMask(int mask) {
        return (mask & MAP_BACKGROUND_PALETTE_MASK) >> MAP_BACKGROUND_PALETTE_SHIFT;
    }

    /** Keeps legacy masks readable while saving control and background accents independently. */
    public static int withDisplayPalettes(int mask, int controls, int background) {
        int accent = clampPalette(controls);
        return (clampMapSourceMask(mask) & ~(MAP_PALETTE_MASK | MAP_EXTENDED_PALETTE_MASK))
            | (accent << 5) | (accent << MAP_CONTROL_PALETTE_SHIFT)
            | (clampPalette(background) << MAP_BACKGROUND_PALETTE_SHIFT);
    }

    /**
     * floorMod keeps negative input in range. For example, -1 becomes 3 and 5 becomes 1.
     */
    public static int clampMapRotation(int value) {
        return Math.floorMod(value, MAP_ROTATION_STEPS);
    }

    public static double clampMapWorldSpan(double value) {
        if (!Double.isFinite(value) || value <= 0.0D) { return DEFAULT_MAP_WORLD_SPAN; }
        return Math.min(value, MAX_MAP_WORLD_SPAN);
    }

    private static double requireFinite(double value, String field) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(field + " must be finite");
        }
        return value;
    }

    private static double requireFinitePositive(double value, String field) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            throw new IllegalArgumentException(field + " must be finite and positive");
        }
        return value;
    }

    /**
     * Null or blank input becomes the fallback. Other input is stripped and then checked for
     * length in chars and for control or format characters.
     */
    private static String requireOption(String value, int maximum, String fallback) {
        String result = value == null || value.isBlank() ? fallback : value.strip();
        if (result.length() > maximum) {
            throw new IllegalArgumentException("Display option is too long");
        }
        for (int offset = 0; offset < result.length();) {
            int codePoint = result.codePointAt(offset);
            if (Character.isISOControl(codePoint)
                || Character.getType(codePoint) == Character.FORMAT) {
                throw new IllegalArgumentException("Display option contains unsafe characters");
            }
            offset += Character.charCount(codePoint);
        }
        return result;
    }

    /**
     * Size is checked before the character scan. Unpaired surrogates are rejected explicitly,
     * since UTF-8 encoding would otherwise replace them silently. Among control characters only
     * newline, carriage return and tab pass, and the section sign is always refused.
     */
    private static String requireOutputRuleSource(String value) {
        String source = value == null ? "" : value;
        if (source.codePointCount(0, source.length()) > MAX_OUTPUT_RULE_CODE_POINTS
            || source.getBytes(StandardCharsets.UTF_8).length > MAX_OUTPUT_RULE_UTF8_BYTES) {
            throw new IllegalArgumentException("Bridge output rule is too long");
        }
        for (int offset = 0; offset < source.length();) {
            char first = source.charAt(offset);
            if (Character.isHighSurrogate(first)) {
                if (offset + 1 >= source.length()
                    || !Character.isLowSurrogate(source.charAt(offset + 1))) {
                    throw new IllegalArgumentException("Bridge output rule contains invalid Unicode");
                }
            } else if (Character.isLowSurrogate(first)) {
                throw new IllegalArgumentException("Bridge output rule contains invalid Unicode");
            }
            int codePoint = source.codePointAt(offset);
            if (codePoint == '§' || (Character.isISOControl(codePoint)
                && codePoint != '\n' && codePoint != '\r' && codePoint != '\t')
                || Character.getType(codePoint) == Character.FORMAT) {
                throw new IllegalArgumentException("Bridge output rule contains unsafe characters");
            }
            offset += Character.charCount(codePoint);
        }
        return source;
    }

    /**
     * Mutable and unchecked until build, apart from palettes, colours, screen colours, presets,
     * activation format and the dialogue sender, which are normalised or checked as they are set.
     * Setters return this for chaining, and a builder can be built more than once.
     */
    public static final class Builder {
        private final UUID id;
        private String name;
        private ChannelType type;
        private boolean unifiedModel;
        private boolean receiveEnabled = true;
        private boolean displayEnabled = true;
        private boolean infiniteRange;
        private String frequency = "";
        private SecondaryMode secondaryMode = SecondaryMode.NONE;
        private String secondaryFrequency = "";
        private BridgeFrequencyBoards frequencyBoards;
        private boolean valuePresent;
        private InformationValue informationValue = InformationValue.defaultFor(InformationSubtype.TEXT);
        private long informationRevision;
        private String outputRuleSource = "";
        private long outputRuleRevision;
        private boolean synaxisReceive;
        private boolean synaxisPublish;
        private boolean synaxisActivation;
        private boolean legacySynaxisActivation;
        private SynaxisFormat synaxisReceiveFormat = SynaxisFormat.REAL;
        private SynaxisFormat synaxisPublishFormat = SynaxisFormat.REAL;
        private SynaxisFormat synaxisActivationFormat = SynaxisFormat.REAL;
        private PortPosition synaxisReceivePosition = PortPosition.CENTRE;
        private PortPosition synaxisPublishPosition = PortPosition.CENTRE;
        private PortPosition synaxisActivationPosition = PortPosition.CENTRE;
        private int booleanStrength = 15;
        private List<RedstoneBinding> redstoneBindings = List.of();
        private int timedActivationSeconds;
        private boolean activateOnScreenEdit;
        private boolean continuousActivation;
        private String activationCondition = "";
        private String outputSignalStrength = "";
        private double displaySensitivity = 1.0D;
        private double displayMinimum = -Double.MAX_VALUE;
        private double displayMaximum = Double.MAX_VALUE;
        private String displayCharset = "all";
        private String displayAppearance = "default";
        private boolean barHorizontal;
        /**
         * -1 means "derive from the mask" at build time. The public setters clamp to 0..3, so once
         * set, the palette cannot return to the derive state.
         */
        private int controlPalette = -1;
        private int backgroundPalette = -1;
        private int controlColor = -1;
        private int backgroundColor = -1;
        private int otherColor = -1;
        private Map<BridgeScreenColorSlot, Integer> screenColors = Map.of();
        private List<BridgeChartComponent> chartComponents = List.of();
        private boolean changeConfirmation = true;
        private boolean interactionEnabled = true;
        private boolean showName = true;
        private boolean showIdle = true;
        private boolean integerAdjustment;
        private boolean mapBackgroundHidden;
        private int mapSourceMask = DEFAULT_MAP_SOURCE_MASK;
        private List<String> displayPresets = List.of();
        private BridgeDialogueSender dialogueSender = BridgeDialogueSender.DEFAULT;
        private int mapZoom = DEFAULT_MAP_ZOOM;
        private int mapRotation = DEFAULT_MAP_ROTATION;
        private double mapWorldSpan = DEFAULT_MAP_WORLD_SPAN;
        private List<BridgeMapFavorite> mapFavoriteEntries = List.of();

        /**
         * A null type selects the unified model. An INFORMATION type starts with a present TEXT
         * default value, and FREQUENCY starts without one.
         */
        private Builder(UUID id, String name, ChannelType type) {
            this.id = id;
            this.name = name;
            this.type = type;
            unifiedModel = type == null;
            valuePresent = type == ChannelType.INFORMATION;
        }

        public Builder name(String value) {
            name = value;
            return this;
        }

        public Builder type(ChannelType value) {
            type = value;
            return this;
        }

        private Builder unifiedModel(boolean value) {
            unifiedModel = value;
            return this;
        }

        public Builder receiveEnabled(boolean value) {
            receiveEnabled = value;
            return this;
        }

        public Builder displayEnabled(boolean value) {
            displayEnabled = value;
            return this;
        }

        public Builder infiniteRange(boolean value) {
            infiniteRange = value;
            return this;
        }

        public Builder frequency(String value) {
            frequency = value == null ? "" : value;
            return this;
        }

        /** Alias for {@link #frequency(String)}. */
        public Builder primaryFrequency(String value) {
            return frequency(value);
        }

        public Builder secondaryMode(SecondaryMode value) {
            secondaryMode = Objects.requireNonNullElse(value, SecondaryMode.NONE);
            return this;
        }

        public Builder secondaryFrequency(String value) {
            secondaryFrequency = value == null ? "" : value;
            return this;
        }

        public Builder frequencyBoards(BridgeFrequencyBoards value) {
            frequencyBoards = value;
            return this;
        }

        /** Sets the AUTH secondary mode, or clears it back to NONE. */
        public Builder attachAuth(boolean value) {
            secondaryMode = value ? SecondaryMode.AUTH : SecondaryMode.NONE;
            secondaryFrequency = "";
            return this;
        }

        /**
         * A null value still marks the value present, with the TEXT default substituted.
         */
        public Builder informationValue(InformationValue value) {
            informationValue = value == null
                ? InformationValue.defaultFor(InformationSubtype.TEXT) : value;
            valuePresent = true;
            return this;
        }

        public Builder clearInformationValue() {
            valuePresent = false;
            informationValue = InformationValue.defaultFor(InformationSubtype.TEXT);
            return this;
        }

        public Builder informationRevision(long value) {
            informationRevision = value;
            return this;
        }

        public Builder outputRuleSource(String value) {
            outputRuleSource = value == null ? "" : value;
            return this;
        }

        public Builder outputRuleRevision(long value) {
            outputRuleRevision = value;
            return this;
        }

        public Builder synaxisReceive(boolean value) {
            synaxisReceive = value;
            return this;
        }

        public Builder synaxisPublish(boolean value) {
            synaxisPublish = value;
            return this;
        }

        /**
         * Clears the legacy activation flag, so legacySynaxisActivation must be called afterwards
         * to keep it, as fromTag does.
         */
        public Builder synaxisActivation(boolean value) {
            synaxisActivation = value;
            legacySynaxisActivation = false;
            return this;
        }

        public Builder legacySynaxisActivation(boolean value) {
            legacySynaxisActivation = value;
            return this;
        }

        /**
         * Sets the receive and publish formats to the same value and leaves the activation format
         * unchanged.
         */
        public Builder synaxisFormat(SynaxisFormat value) {
            SynaxisFormat normalized = Objects.requireNonNullElse(
                value,
                SynaxisFormat.REAL);
            synaxisReceiveFormat = normalized;
            synaxisPublishFormat = normalized;
            return this;
        }

        public Builder synaxisReceiveFormat(SynaxisFormat value) {
            synaxisReceiveFormat = Objects.requireNonNullElse(
                value,
                SynaxisFormat.REAL);
            return this;
        }

        public Builder synaxisPublishFormat(SynaxisFormat value) {
            synaxisPublishFormat = Objects.requireNonNullElse(
                value,
                SynaxisFormat.REAL);
            return this;
        }

        /**
         * Rejects a non-REAL, non-BOOLEAN format immediately instead of waiting for build.
         */
        public Builder synaxisActivationFormat(SynaxisFormat value) {
            SynaxisFormat normalized = Objects.requireNonNullElse(
                value,
                SynaxisFormat.REAL);
            if (normalized != SynaxisFormat.REAL
                && normalized != SynaxisFormat.BOOLEAN) {
                throw new IllegalArgumentException(
                    "Synaxis activation format must be real or boolean");
            }
            synaxisActivationFormat = normalized;
            return this;
        }

        public Builder synaxisFormats(SynaxisFormat receive, SynaxisFormat publish) {
            synaxisReceiveFormat(receive);
            synaxisPublishFormat(publish);
            return this;
        }

        public Builder synaxisReceivePosition(PortPosition value) {
            synaxisReceivePosition = value;
            return this;
        }

        public Builder synaxisPublishPosition(PortPosition value) {
            synaxisPublishPosition = value;
            return this;
        }

        public Builder synaxisActivationPosition(PortPosition value) {
            synaxisActivationPosition = value;
            return this;
        }

        public Builder booleanStrength(int value) {
            booleanStrength = value;
            return this;
        }

        /**
         * List.copyOf snapshots the list, so later changes to the caller's list do not reach the
         * channel.
         */
        public Builder redstoneBindings(List<RedstoneBinding> value) {
            redstoneBindings = value == null ? List.of() : List.copyOf(value);
            return this;
        }

        public Builder timedActivationSeconds(int value) {
            timedActivationSeconds = value;
            return this;
        }

        public Builder activateOnScreenEdit(boolean value) {
            activateOnScreenEdit = value;
            return this;
        }

        public Builder continuousActivation(boolean value) {
            continuousActivation = value;
            return this;
        }

        public Builder activationCondition(String value) {
            activationCondition = value == null ? "" : value;
            return this;
        }

        public Builder outputSignalStrength(String value) {
            outputSignalStrength = value == null ? "" : value;
            return this;
        }

        public Builder displaySensitivity(double value) {
            displaySensitivity = value;
            return this;
        }

        public Builder displayRange(double minimum, double maximum) {
            displayMinimum = minimum;
            displayMaximum = maximum;
            return this;
        }

        public Builder displayCharset(String value) {
            displayCharset = value;
            return this;
        }

        public Builder displayAppearance(String value) {
            displayAppearance = value;
            return this;
        }

        /** Alias for {@link #displayAppearance(String)}. */
        public Builder interactionMode(String value) {
            displayAppearance = value;
            return this;
        }

        public Builder barHorizontal(boolean value) {
            barHorizontal = value;
            return this;
        }

        public Builder controlPalette(int value) {
            controlPalette = BridgeChannel.clampPalette(value);
            return this;
        }

        public Builder backgroundPalette(int value) {
            backgroundPalette = BridgeChannel.clampPalette(value);
            return this;
        }

        public Builder controlColor(int value) {
            controlColor = BridgeDisplayColors.requireRgbOrInherited(value);
            return this;
        }

        public Builder backgroundColor(int value) {
            backgroundColor = BridgeDisplayColors.requireRgbOrInherited(value);
            return this;
        }

        public Builder otherColor(int value) {
            otherColor = BridgeDisplayColors.requireRgbOrInherited(value);
            return this;
        }

        public Builder screenColors(Map<BridgeScreenColorSlot, Integer> value) {
            screenColors = BridgeScreenColors.sanitize(value);
            return this;
        }

        public Builder displayColors(int controls, int background) {
            controlColor(controls);
            backgroundColor(background);
            return this;
        }

        public Builder chartComponents(List<BridgeChartComponent> value) {
            chartComponents = value == null ? List.of() : List.copyOf(value);
            return this;
        }

        public Builder changeConfirmation(boolean value) {
            changeConfirmation = value;
            return this;
        }

        public Builder interactionEnabled(boolean value) {
            interactionEnabled = value;
            return this;
        }

        /** Enabling output syntax display also disables interaction. */
        public Builder displayOutputSyntax(boolean value) {
            mapSourceMask = value
                ? mapSourceMask | MAP_DISPLAY_OUTPUT_SYNTAX
                : mapSourceMask & ~MAP_DISPLAY_OUTPUT_SYNTAX;
            if (value) {
                interactionEnabled = false;
            }
            return this;
        }

        public Builder showName(boolean value) {
            showName = value;
            return this;
        }

        public Builder showIdle(boolean value) {
            showIdle = value;
            return this;
        }

        public Builder integerAdjustment(boolean value) {
            integerAdjustment = value;
            return this;
        }

        public Builder mapBackgroundHidden(boolean value) {
            mapBackgroundHidden = value;
            return this;
        }

        /**
         * Replaces the whole mask, including palette, dialogue and visibility bits, so call it
         * before the per-flag setters, not after.
         */
        public Builder mapSourceMask(int value) {
            mapSourceMask = BridgeChannel.clampMapSourceMask(value);
            return this;
        }

        public Builder mapShowConnection(boolean value) {
            mapSourceMask = value ? mapSourceMask & ~MAP_HIDE_CONNECTION
                : mapSourceMask | MAP_HIDE_CONNECTION;
            return this;
        }

        public Builder mapShowDistance(boolean value) {
            mapSourceMask = value ? mapSourceMask & ~MAP_HIDE_DISTANCE
                : mapSourceMask | MAP_HIDE_DISTANCE;
            return this;
        }

        public Builder mapShowCoordinates(boolean value) {
            mapSourceMask = value ? mapSourceMask & ~MAP_HIDE_COORDINATES
                : mapSourceMask | MAP_HIDE_COORDINATES;
            return this;
        }

        public Builder mapDynamicRotation(boolean value) {
            mapSourceMask = value
                ? mapSourceMask | MAP_DYNAMIC_ROTATION
                : mapSourceMask & ~MAP_DYNAMIC_ROTATION;
            return this;
        }

        /**
         * Changing the capability always clears the matching hidden bit, so the result is plainly
         * shown or not enabled.
         */
        public Builder mapShowEntities(boolean value) {
            mapSourceMask = (value ? mapSourceMask | MAP_SHOW_ENTITIES
                    : mapSourceMask & ~MAP_SHOW_ENTITIES)
                & ~MAP_ENTITIES_HIDDEN;
            return this;
        }

        public Builder mapShowHostiles(boolean value) {
            mapSourceMask = (value ? mapSourceMask | MAP_SHOW_HOSTILES
                    : mapSourceMask & ~MAP_SHOW_HOSTILES)
                & ~MAP_HOSTILES_HIDDEN;
            return this;
        }

        /**
         * Updates controlPalette and the mask together. It keeps the explicit background palette,
         * or the one already in the mask while none is set.
         */
        public Builder displayPalette(int value) {
            controlPalette = BridgeChannel.clampPalette(value);
            mapSourceMask = BridgeChannel.withDisplayPalettes(mapSourceMask, controlPalette,
                backgroundPalette < 0
                    ? BridgeChannel.backgroundPaletteFromMask(mapSourceMask) : backgroundPalette);
            return this;
        }

        /**
         * Checked against "logistics" here. build checks again against the channel's real
         * appearance, which can reject or change what passed here.
         */
        public Builder displayPresets(List<String> value) {
            displayPresets = BridgeDisplayPresets.validate(value, "logistics");
            return this;
        }

        public Builder dialogueShowAvatar(boolean value) {
            mapSourceMask = value ? mapSourceMask & ~DIALOGUE_HIDE_AVATAR
                : mapSourceMask | DIALOGUE_HIDE_AVATAR;
            return this;
        }
        public Builder dialogueShowSender(boolean value) {
            mapSourceMask = value ? mapSourceMask & ~DIALOGUE_HIDE_SENDER
                : mapSourceMask | DIALOGUE_HIDE_SENDER;
            return this;
        }
        public Builder dialogueShowMessage(boolean value) { return dialogueLatestOnly(value); }
        public Builder dialogueLatestOnly(boolean value) {
            mapSourceMask = value ? mapSourceMask & ~DIALOGUE_HIDE_MESSAGE
                : mapSourceMask | DIALOGUE_HIDE_MESSAGE;
            return this;
        }
        public Builder dialogueReplies(List<String> value) { return displayPresets(value); }
        public Builder dialogueSender(BridgeDialogueSender value) {
            dialogueSender = Objects.requireNonNull(value);
            return this;
        }
        public Builder dialogueAllowClear(boolean value) {
            mapSourceMask = value
                ? mapSourceMask | DIALOGUE_ALLOW_CLEAR
                : mapSourceMask & ~DIALOGUE_ALLOW_CLEAR;
            return this;
        }

        public Builder mapZoom(int value) {
            mapZoom = value;
            return this;
        }

        public Builder mapRotation(int value) {
            mapRotation = value;
            return this;
        }

        public Builder mapWorldSpan(double value) {
            mapWorldSpan = value;
            return this;
        }

        /**
         * Unlike the constructor, repeated points are dropped silently here. Each automatic entry
         * is numbered by its position among the kept points, and a null point throws.
         */
        public Builder mapFavorites(List<BridgeMapPoint> value) {
            List<BridgeMapPoint> safe = value == null ? List.of() : List.copyOf(value);
            List<BridgeMapFavorite> named = new ArrayList<>(safe.size());
            Set<BridgeMapPoint> seen = new LinkedHashSet<>();
            for (BridgeMapPoint point : safe) {
                if (point == null) { throw new IllegalArgumentException("Null bridge map favourite"); }
                if (seen.add(point)) { named.add(BridgeMapFavorite.automatic(point, named.size())); }
            }
            mapFavoriteEntries = List.copyOf(named);
            return this;
        }

        public Builder mapFavoriteEntries(List<BridgeMapFavorite> value) {
            mapFavoriteEntries = value == null ? List.of() : List.copyOf(value);
            return this;
        }

        /**
         * All remaining validation happens in the private constructor, so an invalid configuration
         * throws here rather than at the setter that caused it.
         */
        public BridgeChannel build() {
            return new BridgeChannel(this);
        }
    }
}
