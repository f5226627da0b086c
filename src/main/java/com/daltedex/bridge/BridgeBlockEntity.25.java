package com.daltedex.bridge;
import com.daltedex.bridge.model.BridgeChannel;
import com.daltedex.bridge.model.BridgeChartComponent;
import com.daltedex.bridge.model.BridgeDisplayColors;
import com.daltedex.bridge.model.BridgeDisplayPresets;
import com.daltedex.bridge.model.BridgeMapData;
import com.daltedex.bridge.model.BridgeMapFavorite;
import com.daltedex.bridge.model.BridgeMapPoint;
import com.daltedex.bridge.model.BridgeScreenColorSlot;
import com.daltedex.bridge.model.BridgeScreenColors;
import com.daltedex.bridge.model.InformationValue;
import com.daltedex.data.ChannelTextStorage;
import com.daltedex.pager.PagerMessage;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;
import com.daltedex.structured.StructuredRuleWork;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * This block entity exposes its displayed channels through the auth board, computer, remote wake
 * and structured rule interfaces it implements.
 */
public class BridgeBlockEntity extends BlockEntity
        implements AuthBoardVisualAccess, AuthBoardSecurityAccess, BridgeComputerAccess,
                   AFNRemoteWakeService.RemoteWakeTarget, StructuredRuleWork {
    /**
     * This is an immutable snapshot of one channel as shown on screen. The compact constructor
     * normalises every field, so instances built through any overload or through fromTag obey the
     * same limits.
     */
    public record DisplayedChannelView(
            String title,
            String typeLabel,
            String value,
            int strength,
            boolean active,
            int displayIndex,
            int displayCount,
            String appearance,
            double minimum,
            double maximum,
            double realValue,
            boolean booleanValue,
            List<Double> realValues,
            boolean mapBackgroundHidden,
            BridgeMapPoint devicePoint,
            BridgeMapPoint targetPoint,
            int mapZoom,
            int mapRotation,
            double mapWorldSpan,
            List<BridgeMapPoint> mapFavorites,
            List<BridgeMapFavorite> mapFavoriteEntries,
            boolean pendingConfirmation,
            List<BridgeChartComponent> chartComponents,
            boolean realValueOverwide,
            boolean interactionEnabled,
            boolean showName,
            double pendingTouchU,
            double pendingTouchV,
            int mapSourceMask,
            boolean showIdle,
            String logisticsGroupName,
            String logisticsStatement,
            boolean barHorizontal,
            int controlPalette,
            int backgroundPalette,
            int controlColor,
            int backgroundColor,
            List<String> displayPresets,
            int otherColor,
            List<PagerMessage> dialogueMessages,
            Map<BridgeScreenColorSlot, Integer> screenColors
    ) {
        /**
         * Every overload and every with-method passes through here, so all clamping and capping
         * happens exactly once per instance.
         */
        public DisplayedChannelView {
            // Dialogue history is kept only for a dialogue appearance. Any other appearance always
            // ends up with an empty list.
            dialogueMessages = BridgeChannel.isDialogueInteraction(appearance)
                    ? BridgeDialogueHistory.bounded(dialogueMessages)
                    : List.of();
            screenColors = BridgeScreenColors.sanitize(screenColors);
            controlColor = BridgeDisplayColors.requireRgbOrInherited(controlColor);
            backgroundColor = BridgeDisplayColors.requireRgbOrInherited(backgroundColor);
            otherColor = BridgeDisplayColors.requireRgbOrInherited(otherColor);
            displayPresets = BridgeDisplayPresets.validate(displayPresets);
            // "bar_horizontal" is an older appearance name for a bar with the horizontal flag set.
            boolean legacyHorizontalBar = "bar_horizontal".equals(appearance);
            // The horizontal flag survives only for bar appearances, so any other appearance
            // always carries false. The legacy "bar_horizontal" name forces it to true even when
            // the caller passed false.
            barHorizontal = ("bar".equals(appearance) || legacyHorizontalBar) && (barHorizontal || legacyHorizontalBar);
            // The rename has to come after the flag is computed, because the flag test reads the
            // legacy name. It also has to come before the component limit lookup, so a legacy
            // horizontal bar gets the limit for "bar".
            if (legacyHorizontalBar) appearance = "bar";
            logisticsGroupName = cleanLabel(logisticsGroupName);
            logisticsStatement = logisticsStatement == null ? "" : logisticsStatement;
            // A statement over 1024 code points is discarded entirely, not truncated. The count is
            // in code points, so a surrogate pair counts as one.
            if (logisticsStatement.codePointCount(0, logisticsStatement.length()) > 1024) logisticsStatement = "";
            List<Double> safe = realValues == null ? List.of() : realValues;
            int realLimit = BridgeScreenValuePolicy.realComponentLimit(appearance);
            // The overwide flag applies only to "real" channels that are not maps. Once it is set
            // by the caller it stays set. It also turns on when more components arrive than the
            // appearance allows, even though the extra components are then dropped.
            realValueOverwide = !"map".equals(appearance)
                    && "real".equals(typeLabel)
                    && (realValueOverwide || safe.size() > realLimit);
            List<Double> bounded = new ArrayList<>(Math.min(realLimit, safe.size()));
            // The limit counts kept components, not input positions. Null and non-finite entries
            // are skipped without using a slot. For example, with a limit of 8 and 10 inputs of
            // which 2 are NaN, all 8 finite values are kept, and the flag is still set because 10
            // > 8.
            for (Double component : safe) {
                if (bounded.size() >= realLimit) break;
                if (component != null && Double.isFinite(component)) {
                    bounded.add(InformationValue.RealValue.truncate(component));
                }
            }
            // The list is never empty. With no usable components it falls back to the truncated
            // scalar value, or to 0.0 when that is non-finite. This is what keeps getFirst below
            // from throwing.
            realValues = bounded.isEmpty()
                    ? List.of(Double.isFinite(realValue) ? InformationValue.RealValue.truncate(realValue) : 0.0)
                    : List.copyOf(bounded);
            // The scalar value is always re-derived from the first component, so a scalar passed
            // alongside a non-empty component list is ignored.
            realValue = realValues.getFirst();
            // An overwide real value is shown with blank text rather than a partial list.
            if (realValueOverwide) value = "";
            // A missing device point becomes the origin, so toTag can write it without a null
            // check.
            devicePoint = devicePoint == null ? new BridgeMapPoint(0, 0, 0) : devicePoint;
            // Zoom is clamped to -4..10. For example, 15 becomes 10 and -9 becomes -4.
            mapZoom = Math.max(-4, Math.min(10, mapZoom));
            mapRotation = BridgeChannel.clampMapRotation(mapRotation);
            mapWorldSpan = BridgeChannel.clampMapWorldSpan(mapWorldSpan);
            controlPalette = BridgeChannel.clampPalette(controlPalette);
            backgroundPalette = BridgeChannel.clampPalette(backgroundPalette);
            // The palettes are clamped first and then folded into the source mask, so the mask and
            // the two palette fields always agree.
            mapSourceMask = BridgeChannel.withDisplayPalettes(mapSourceMask, controlPalette, backgroundPalette);
            List<BridgeMapPoint> safeFavorites = mapFavorites == null ? List.of() : mapFavorites;
            // At most 16 favourite points and 16 favourite entries are kept. The excess is cut
            // from the end.
            mapFavorites = List.copyOf(safeFavorites.subList(0, Math.min(16, safeFavorites.size())));
            List<BridgeMapFavorite> safeEntries = mapFavoriteEntries == null ? List.of() : mapFavoriteEntries;
            mapFavoriteEntries = List.copyOf(safeEntries.subList(0,
                    Math.min(16, safeEntries.size())));
            // Points given without entries produce automatic entries, one per point with its
            // index. The reverse direction is not derived here. fromTag builds the points list
            // from the entries instead.
            if (mapFavoriteEntries.isEmpty() && !mapFavorites.isEmpty()) {
                List<BridgeMapPoint> favoritePoints = mapFavorites;
                mapFavoriteEntries = IntStream.range(0, favoritePoints.size())
                        .mapToObj(index -> BridgeMapFavorite.automatic(favoritePoints.get(index), index))
                        .toList();
            }
            List<BridgeChartComponent> safeComponents = chartComponents == null ? List.of() : chartComponents;
            // At most 8 chart components are kept.
            chartComponents = List.copyOf(safeComponents.subList(0, Math.min(8, safeComponents.size())));
            // A non-finite touch coordinate falls back to the centre, 0.5. Every value is then
            // clamped into 0..1.
            pendingTouchU = Mth.clamp(Double.isFinite(pendingTouchU) ? pendingTouchU : 0.5, 0.0, 1.0);
            pendingTouchV = Mth.clamp(Double.isFinite(pendingTouchV) ? pendingTouchV : 0.5, 0.0, 1.0);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle,
                String logisticsGroupName,
                String logisticsStatement,
                boolean barHorizontal,
                int controlPalette,
                int backgroundPalette,
                int controlColor,
                int backgroundColor,
                List<String> displayPresets,
                int otherColor
        ) {
            // This overload takes no dialogue history and no screen color overrides, and passes
            // empty ones.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, otherColor, List.of(), Map.of());
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle,
                String logisticsGroupName,
                String logisticsStatement,
                boolean barHorizontal,
                int controlPalette,
                int backgroundPalette,
                int controlColor,
                int backgroundColor,
                List<String> displayPresets
        ) {
            // The other color defaults to -1, which toTag treats as unset.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, -1);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle,
                String logisticsGroupName,
                String logisticsStatement,
                boolean barHorizontal,
                int controlPalette,
                int backgroundPalette
        ) {
            // Control and background colors default to -1 (unset), with no display presets.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    -1, -1, List.of());
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV,
                int mapSourceMask,
                boolean showIdle
        ) {
            // This overload takes no palettes. They are recovered from the mask, so a mask
            // carrying palettes keeps them.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, "", "", false,
                    BridgeChannel.controlPaletteFromMask(mapSourceMask),
                    BridgeChannel.backgroundPaletteFromMask(mapSourceMask));
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents,
                boolean realValueOverwide,
                boolean interactionEnabled,
                boolean showName,
                double pendingTouchU,
                double pendingTouchV
        ) {
            // The default mask is used here with both palettes at 0. The canonical constructor
            // then folds those palettes into the mask.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, 4_194_311, true, "", "", false, 0, 0);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                int mapRotation,
                double mapWorldSpan,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation,
                List<BridgeChartComponent> chartComponents
        ) {
            // The overwide flag is derived with a fixed threshold of 8, whatever the appearance.
            // The canonical constructor still applies the appearance limit on top.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount, appearance,
                    minimum, maximum, realValue, booleanValue, realValues, mapBackgroundHidden,
                    devicePoint, targetPoint, mapZoom, mapRotation, mapWorldSpan, mapFavorites,
                    mapFavoriteEntries, pendingConfirmation, chartComponents,
                    "real".equals(typeLabel) && realValues != null && realValues.size() > 8,
                    true, true, 0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                boolean mapBackgroundHidden,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation
        ) {
            // Rotation 0 and span 0.0 are passed here. The canonical constructor runs them through
            // the channel clamps.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, 0, 0.0, mapFavorites,
                    mapFavoriteEntries, pendingConfirmation, List.of(), false, true, true,
                    0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues,
                BridgeMapPoint devicePoint,
                BridgeMapPoint targetPoint,
                int mapZoom,
                List<BridgeMapPoint> mapFavorites,
                List<BridgeMapFavorite> mapFavoriteEntries,
                boolean pendingConfirmation
        ) {
            this(title, typeLabel, value, strength, active, displayIndex, displayCount,
                    appearance, minimum, maximum, realValue, booleanValue, realValues, false,
                    devicePoint, targetPoint, mapZoom, 0, 0.0, mapFavorites, mapFavoriteEntries,
                    pendingConfirmation, List.of(), false, true, true, 0.5, 0.5,
                    4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue,
                List<Double> realValues
        ) {
            // With no map data given, the device point is the origin, there is no target, and zoom
            // is 1.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount, appearance, minimum, maximum,
                    realValue, booleanValue, realValues, false, new BridgeMapPoint(0, 0, 0), null, 1, 0, 0.0, List.of(), List.of(), false, List.of(),
                    false, true, true, 0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(
                String title,
                String typeLabel,
                String value,
                int strength,
                boolean active,
                int displayIndex,
                int displayCount,
                String appearance,
                double minimum,
                double maximum,
                double realValue,
                boolean booleanValue
        ) {
            // The scalar value becomes the single component.
            this(title, typeLabel, value, strength, active, displayIndex, displayCount, appearance, minimum, maximum,
                    realValue, booleanValue, List.of(realValue), false,
                    new BridgeMapPoint(0, 0, 0), null, 1, 0, 0.0, List.of(), List.of(), false, List.of(), false,
                    true, true, 0.5, 0.5, 4_194_311, true);
        }

        public DisplayedChannelView(String title, String typeLabel, String value, int strength, boolean active) {
            // The default range is 0..15 with the "default" appearance.
            this(title, typeLabel, value, strength, active, 0, 0, "default", 0.0, 15.0, 0.0, false, List.of(0.0), false,
                    new BridgeMapPoint(0, 0, 0), null, 1, 0, 0.0, List.of(), List.of(), false, List.of(), false,
                    true, true, 0.5, 0.5, 4_194_311, true);
        }

        /**
         * A cleared bit means shown. Setting bit 8 hides the connection line.
         */
        public boolean mapShowConnection() {
            return (mapSourceMask & 8) == 0;
        }

        /**
         * Real channels read map data from their components, and other channels parse the text.
         * When nothing parses, a non-null target point becomes a single unnamed point.
         */
        public BridgeMapData mapData() {
            BridgeMapData data = "real".equals(typeLabel)
                    ? BridgeMapData.fromInformation(new InformationValue.RealValue(realValues))
                    : BridgeMapData.parseText(value);
            return data.isEmpty() && targetPoint != null
                    ? new BridgeMapData(List.of(new BridgeMapData.NamedPoint(targetPoint, "")), List.of(), List.of())
                    : data;
        }

        public boolean mapShowDistance() {
            return (mapSourceMask & 0x10) == 0;
        }

        public boolean mapShowCoordinates() {
            return (mapSourceMask & 0x80) == 0;
        }

        /**
         * This returns the control palette. The background palette is not consulted.
         */
        public int displayPalette() {
            return controlPalette;
        }

        public String chartComponentName(int index) {
            return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).name() : "";
        }

        /**
         * An index outside the chart components falls back to the channel's own range.
         */
        public double chartMinimum(int index) {
            return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).minimum() : minimum;
        }

        public double chartMaximum(int index) {
            return index >= 0 && index < chartComponents.size() ? chartComponents.get(index).maximum() : maximum;
        }

        public DisplayedChannelView withDevicePoint(BridgeMapPoint replacement) {
            // This returns the same instance when nothing changes, so callers can compare by
            // reference.
            if (replacement == null || replacement.equals(devicePoint)) return this;
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, replacement, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, otherColor, dialogueMessages,
                    screenColors);
        }

        public DisplayedChannelView withDisplayColors(int controls, int background) {
            return withDisplayColors(controls, background, otherColor);
        }

        public DisplayedChannelView withDisplayColors(int controls, int background, int other) {
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controls, background, displayPresets, other, dialogueMessages, screenColors);
        }

        public DisplayedChannelView withOtherColor(int value) {
            return withDisplayColors(controlColor, backgroundColor, value);
        }

        public DisplayedChannelView withDisplayPresets(List<String> options) {
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, options, otherColor, dialogueMessages,
                    screenColors);
        }

        public DisplayedChannelView withScreenColors(Map<BridgeScreenColorSlot, Integer> overrides) {
            Map<BridgeScreenColorSlot, Integer> sanitized = BridgeScreenColors.sanitize(overrides);
            // Overrides are compared after sanitizing, so inputs that sanitize to the current map
            // reuse this instance.
            if (screenColors.equals(sanitized)) return this;
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue, realValues,
                    mapBackgroundHidden, devicePoint, targetPoint, mapZoom, mapRotation,
                    mapWorldSpan, mapFavorites, mapFavoriteEntries, pendingConfirmation,
                    chartComponents, realValueOverwide, interactionEnabled, showName,
                    pendingTouchU, pendingTouchV, mapSourceMask, showIdle, logisticsGroupName,
                    logisticsStatement, barHorizontal, controlPalette, backgroundPalette,
                    controlColor, backgroundColor, displayPresets, otherColor, dialogueMessages,
                    sanitized);
        }

        /**
         * The messages are bounded only when the appearance is a dialogue one. Otherwise they are
         * dropped by the canonical constructor.
         */
        public DisplayedChannelView withDialogueMessages(List<PagerMessage> messages) {
            return new DisplayedChannelView(title, typeLabel, value, strength, active, displayIndex,
                    displayCount, appearance, minimum, maximum, realValue, booleanValue,
                    realValues, mapBackgroundHidden, devicePoint, targetPoint,
                    mapZoom, mapRotation, mapWorldSpan, mapFavorites, mapFavoriteEntries,
                    pendingConfirmation, chartComponents, realValueOverwide,
                    interactionEnabled, showName, pendingTouchU, pendingTouchV,
                    mapSourceMask, showIdle, logisticsGroupName, logisticsStatement,
                    barHorizontal, controlPalette, backgroundPalette, controlColor,
                    backgroundColor, displayPresets, otherColor, messages, screenColors);
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("title", cleanLabel(title));
            tag.putString("type", cleanLabel(typeLabel));
            ChannelTextStorage.put(tag, "value", value == null ? "" : value);
            // Strength is clamped to 0..15 only when written. A view held in memory can still
            // carry an out-of-range value.
            tag.putInt("strength", Math.max(0, Math.min(15, strength)));
            tag.putBoolean("active", active);
            tag.putInt("display_index", Math.max(0, displayIndex));
            tag.putInt("display_count", Math.max(0, displayCount));
            // A null appearance is written as "default", matching the fallback in fromTag.
            tag.putString("appearance", appearance == null ? "default" : appearance);
            // The flag is written only when true. An absent key reads as false.
            if (barHorizontal) tag.putBoolean("bar_horizontal", true);
            tag.putByte("control_palette", (byte) controlPalette);
            tag.putByte("background_palette", (byte) backgroundPalette);
            // A negative color means "inherit" and is not written. fromTag restores -1 when the
            // key is absent.
            if (controlColor >= 0) tag.putInt("control_color", controlColor);
            if (backgroundColor >= 0) tag.putInt("background_color", backgroundColor);
            if (otherColor >= 0) tag.putInt("other_color", otherColor);
            BridgeScreenColors.writeInto(tag, screenColors);
            if (!displayPresets.isEmpty()) {
                ListTag options = new ListTag();
                displayPresets.forEach(option -> options.add(StringTag.valueOf(option)));
                tag.put("display_presets", options);
            }
            if (!dialogueMessages.isEmpty()) {
                ListTag messages = new ListTag();
                dialogueMessages.forEach(message -> messages.add(message.toTag()));
                tag.put("dialogue_messages", messages);
            }
            // Non-finite bounds are written as the 0..15 defaults so the tag always holds finite
            // numbers.
            tag.putDouble("minimum", Double.isFinite(minimum) ? minimum : 0.0);
            tag.putDouble("maximum", Double.isFinite(maximum) ? maximum : 15.0);
            tag.putDouble("real_value", Double.isFinite(realValue) ? realValue : 0.0);
            ListTag encodedValues = new ListTag();
            // Every component here is finite, because the canonical constructor filtered them.
            realValues.forEach(component -> encodedValues.add(DoubleTag.valueOf(component)));
            tag.put("real_values", encodedValues);
            if (realValueOverwide) tag.putBoolean("real_value_overwide", true);
            tag.putBoolean("boolean_value", booleanValue);
            if (mapBackgroundHidden) tag.putBoolean("map_background_hidden", true);
            // The default mask is not written. fromTag restores the same value when the key is
            // absent, so both sides must change together.
            if (mapSourceMask != 4_194_311) tag.putInt("map_source_mask", mapSourceMask);
            tag.putBoolean("pending_confirmation", pendingConfirmation);
            // Touch coordinates are persisted only while a confirmation is pending. Otherwise they
            // reload as 0.5.
            if (pendingConfirmation) {
                tag.putDouble("pending_touch_u", pendingTouchU);
                tag.putDouble("pending_touch_v", pendingTouchV);
            }
            // Only false is written for these three flags. fromTag reads an absent key as true.
            if (!interactionEnabled) tag.putBoolean("interaction_enabled", false);
            if (!showName) tag.putBoolean("show_name", false);
            if (!showIdle) tag.putBoolean("show_idle", false);
            if (!logisticsGroupName.isEmpty()) tag.putString("logistics_group_name", logisticsGroupName);
            if (!logisticsStatement.isEmpty()) tag.putString("logistics_statement", logisticsStatement);
            // The device point is always present after construction, so it is written
            // unconditionally.
            tag.put("map_device", devicePoint.toTag());
            if (targetPoint != null) tag.put("map_target", targetPoint.toTag());
            tag.putInt("map_zoom", mapZoom);
            if (mapRotation != 0) tag.putInt("map_rotation", mapRotation);
            // A span of zero or less is omitted and reloads as 0.0.
            if (mapWorldSpan > 0.0) tag.putDouble("map_world_span", mapWorldSpan);
            if (!mapFavoriteEntries.isEmpty()) {
                ListTag encodedFavorites = new ListTag();
                mapFavoriteEntries.forEach(favorite -> encodedFavorites.add(favorite.toTag()));
                tag.put("map_favorites", encodedFavorites);
            }
            if (!chartComponents.isEmpty()) {
                ListTag encodedComponents = new ListTag();
                chartComponents.forEach(component -> encodedComponents.add(component.toTag()));
                tag.put("chart_components", encodedComponents);
            }
            return tag;
        }

        /**
         * Missing keys fall back to the same defaults the short constructors use, and the
         * canonical constructor re-applies every limit.
         */
        static DisplayedChannelView fromTag(CompoundTag tag) {
            List<String> options = new ArrayList<>();
            ListTag encodedOptions = tag.getList("display_presets", Tag.TAG_STRING);
            // Presets are capped at 32 while reading, before the constructor validates them.
            for (int index = 0; index < encodedOptions.size() && index < 32; index++) {
                options.add(encodedOptions.getString(index));
            }
            List<Double> realValues = new ArrayList<>();
            boolean realValueOverwide = tag.getBoolean("real_value_overwide");
            // The limit is looked up from the raw stored appearance, which may still be the legacy
            // name. The constructor applies its own limit again after renaming it.
            int realLimit = BridgeScreenValuePolicy.realComponentLimit(tag.getString("appearance"));
            if (tag.contains("real_values", Tag.TAG_LIST)) {
                ListTag encoded = tag.getList("real_values", Tag.TAG_DOUBLE);
                // The stored flag is kept, and it is also set when the stored list exceeds the
                // limit, so trimming on load still blanks the text.
                realValueOverwide |= encoded.size() > realLimit;
                for (int index = 0; index < encoded.size() && index < realLimit; index++) {
                    double component = encoded.getDouble(index);
                    if (Double.isFinite(component)) realValues.add(component);
                }
            }
            // A device point that fails to parse falls back to the origin.
            BridgeMapPoint devicePoint = tag.contains("map_device", Tag.TAG_COMPOUND)
                    ? BridgeMapPoint.fromTag(tag.getCompound("map_device")).orElse(new BridgeMapPoint(0, 0, 0))
                    : new BridgeMapPoint(0, 0, 0);
            // A target that fails to parse is treated as no target.
            BridgeMapPoint targetPoint = tag.contains("map_target", Tag.TAG_COMPOUND)
                    ? BridgeMapPoint.fromTag(tag.getCompound("map_target")).orElse(null)
                    : null;
            List<BridgeMapFavorite> mapFavoriteEntries = new ArrayList<>();
            if (tag.contains("map_favorites", Tag.TAG_LIST)) {
                ListTag encoded = tag.getList("map_favorites", Tag.TAG_COMPOUND);
                // The cap counts accepted entries. The raw list index is passed through even when
                // earlier entries failed to parse.
                for (int index = 0; index < encoded.size() && mapFavoriteEntries.size() < 16; index++) {
                    BridgeMapFavorite.fromTag(encoded.getCompound(index), index).ifPresent(mapFavoriteEntries::add);
                }
            }
            // Points are derived from the parsed entries, so the two lists always line up one to
            // one.
            List<BridgeMapPoint> mapFavorites = mapFavoriteEntries.stream().map(BridgeMapFavorite::point).toList();
            List<BridgeChartComponent> chartComponents = new ArrayList<>();
            if (tag.contains("chart_components", Tag.TAG_LIST)) {
                ListTag encoded = tag.getList("chart_components", Tag.TAG_COMPOUND);
                for (int index = 0; index < encoded.size() && chartComponents.size() < 8; index++) {
                    BridgeChartComponent.fromTag(encoded.getCompound(index)).ifPresent(chartComponents::add);
                }
            }
            return new DisplayedChannelView(
                    tag.getString("title"),
                    tag.getString("type"),
                    ChannelTextStorage.get(tag, "value"),
                    tag.getInt("strength"),
                    tag.getBoolean("active"),
                    Math.max(0, tag.getInt("display_index")),
                    Math.max(0, tag.getInt("display_count")),
                    tag.contains("appearance", Tag.TAG_STRING) ? tag.getString("appearance") : "default",
                    tag.contains("minimum", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("minimum") : 0.0,
                    tag.contains("maximum", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("maximum") : 15.0,
                    tag.contains("real_value", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("real_value") : 0.0,
                    tag.getBoolean("boolean_value"),
                    realValues,
                    tag.getBoolean("map_background_hidden"),
                    devicePoint,
                    targetPoint,
                    tag.contains("map_zoom", Tag.TAG_ANY_NUMERIC) ? tag.getInt("map_zoom") : 1,
                    tag.contains("map_rotation", Tag.TAG_ANY_NUMERIC) ? tag.getInt("map_rotation") : 0,
                    tag.contains("map_world_span", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("map_world_span") : 0.0,
                    mapFavorites,
                    mapFavoriteEntries,
                    tag.getBoolean("pending_confirmation"),
                    chartComponents,
                    realValueOverwide,
                    !tag.contains("interaction_enabled", Tag.TAG_BYTE) || tag.getBoolean("interaction_enabled"),
                    !tag.contains("show_name", Tag.TAG_BYTE) || tag.getBoolean("show_name"),
                    tag.contains("pending_touch_u", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("pending_touch_u") : 0.5,
                    tag.contains("pending_touch_v", Tag.TAG_ANY_NUMERIC) ? tag.getDouble("pending_touch_v") : 0.5,
                    tag.contains("map_source_mask", Tag.TAG_ANY_NUMERIC) ? tag.getInt("map_source_mask") : 4_194_311,
                    !tag.contains("show_idle", Tag.TAG_BYTE) || tag.getBoolean("show_idle"),
                    tag.getString("logistics_group_name"),
                    tag.getString("logistics_statement"),
                    tag.getBoolean("bar_horizontal") || "bar_horizontal".equals(tag.getString("appearance")),
                    tag.contains("control_palette", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("control_palette")
                            : BridgeChannel.controlPaletteFromMask(tag.getInt("map_source_mask")),
                    tag.contains("background_palette", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("background_palette")
                            : BridgeChannel.backgroundPaletteFromMask(tag.getInt("map_source_mask")),
                    tag.contains("control_color", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("control_color") : -1,
                    tag.contains("background_color", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("background_color") : -1,
                    options,
                    tag.contains("other_color", Tag.TAG_ANY_NUMERIC)
                            ? tag.getInt("other_color") : -1,
                    BridgeDialogueHistory.fromTag(tag.getList("dialogue_messages", Tag.TAG_COMPOUND)).messages(),
                    tag.contains("screen_colors", Tag.TAG_COMPOUND)
                            ? BridgeScreenColors.load(tag.getCompound("screen_colors"))
                            : Map.of());
        }
    }
}
