/*
 * Static registry of replaceable callbacks that item and screen code call to open terminal
 * screens, show messages and send terminal actions, plus the immutable records those actions and
 * map snapshots travel in. Each callback starts as a no-op and is replaced by install,
 * installMapBridge or installSlotSender; passing null restores the no-op, so callers never have to
 * check for a missing hook. The fields are volatile, so a hook installed on one thread is seen by
 * calls made on another. Each record normalizes its input in the compact constructor, turning null
 * strings into empty ones cut to a code-point limit, null points into Point.EMPTY and non-finite
 * coordinates into zero.
 */
package com.daltedex.item;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Client-side hooks for the portable map terminal; every hook is a no-op until installed. */
public final class PortableMapTerminalClientHooks {
    private static volatile BiConsumer<InteractionHand, Boolean> opener = (h, configuration) -> {};
    private static volatile Consumer<Component> message = component -> {};
    private static volatile ConfigOpener configOpener = (stack, slot) -> {};
    private static volatile MapOpener mapOpener = (stack, slot) -> {};
    private static volatile Consumer<ConfigAction> configSender = action -> {};
    private static volatile Consumer<MapAction> mapSender = action -> {};
    private static volatile Consumer<TargetAction> targetRecorder = action -> {};
    private static volatile Consumer<Integer> stopSender = slot -> {};
    private static volatile Consumer<SlotAction> slotSender = action -> {};

    private PortableMapTerminalClientHooks() {}

    /**
     * Replaces only the screen opener and the message sink; the map bridge and the slot sender
     * stay as they are.
     */
    public static void install(BiConsumer<InteractionHand, Boolean> screenOpener, Consumer<Component> messageSink) {
        opener = screenOpener == null ? (h, configuration) -> {} : screenOpener;
        message = messageSink == null ? component -> {} : messageSink;
    }

    public static void open(InteractionHand hand, boolean configuration) { opener.accept(hand, configuration); }
    /**
     * Null components are dropped here instead of reaching the sink.
     */
    public static void info(Component component) { if (component != null) message.accept(component); }

    /**
     * Installs all six map hooks at once; each null argument resets only its own hook to a no-op.
     */
    public static void installMapBridge(ConfigOpener _configOpener, MapOpener _mapOpener, Consumer<ConfigAction> _configSender,
                                        Consumer<MapAction> _mapSender, Consumer<TargetAction> _targetRecorder,
                                        Consumer<Integer> _stopSender) {
        configOpener = _configOpener == null ? (stack, slot) -> {} : _configOpener;
        mapOpener = _mapOpener == null ? (stack, slot) -> {} : _mapOpener;
        configSender = _configSender == null ? action -> {} : _configSender;
        mapSender = _mapSender == null ? action -> {} : _mapSender;
        targetRecorder = _targetRecorder == null ? action -> {} : _targetRecorder;
        stopSender = _stopSender == null ? slot -> {} : _stopSender;
    }

    public static void installSlotSender(Consumer<SlotAction> _slotSender) {
        slotSender = _slotSender == null ? action -> {} : _slotSender;
    }

    public static void openConfiguration(ItemStack stack, int slot) {
        // Null or empty stacks open nothing; the opener receives a copy, so changes made by the
        // screen do not touch the caller's stack.
        if (stack != null && !stack.isEmpty()) configOpener.open(stack.copy(), slot);
    }

    public static void openMap(ItemStack stack, int slot) {
        if (stack != null && !stack.isEmpty()) mapOpener.open(stack.copy(), slot);
    }

    public static void submitConfig(ConfigAction action) { if (action != null) configSender.accept(action); }
    public static void submitMap(MapAction action) { if (action != null) mapSender.accept(action); }
    public static void recordTarget(TargetAction action) { if (action != null) targetRecorder.accept(action); }
    /**
     * No null filter is needed here because the slot is a primitive int.
     */
    public static void stopBroadcast(int slot) { stopSender.accept(slot); }
    public static void submitSlot(SlotAction action) { if (action != null) slotSender.accept(action); }

    @FunctionalInterface public interface ConfigOpener { void open(ItemStack stack, int slot); }
    @FunctionalInterface public interface MapOpener { void open(ItemStack stack, int slot); }

    public record ConfigAction(int slot, String name, String primaryFrequency, String secondaryFrequency,
                               PortableMapTerminalMode mode, boolean infiniteRange, boolean middleClickEnabled,
                               int signalStrength) {
        /**
         * Shorter form for callers without a signal strength; it uses 15, the top of the allowed
         * range.
         */
        public ConfigAction(int slot, String name, String primaryFrequency, String secondaryFrequency,
                            PortableMapTerminalMode mode, boolean infiniteRange, boolean middleClickEnabled) {
            this(slot, name, primaryFrequency, secondaryFrequency, mode, infiniteRange, middleClickEnabled, 15);
        }

        /**
         * Example: a signalStrength of 20 becomes 15 and -3 becomes 0, a null mode becomes
         * TRANSCEIVE, and the name is cut to 64 code points.
         */
        public ConfigAction {
            name = bounded(name, 64);
            primaryFrequency = bounded(primaryFrequency, 128);
            secondaryFrequency = bounded(secondaryFrequency, 128);
            mode = mode == null ? PortableMapTerminalMode.TRANSCEIVE : mode;
            signalStrength = Math.max(0, Math.min(15, signalStrength));
        }
    }

    public enum Action { ACTIVATE, DEACTIVATE, SET_POINT, SAVE_FAVORITE, DELETE_FAVORITE, RENAME_FAVORITE,
        REFRESH, FOLLOW_SELF, SET_MAP_ROTATION, SET_MAP_VIEWPORT }

    public record Point(String dimension, double x, double y, double z) {
        /**
         * Shared empty marker; isEmpty tests only the dimension, so any point with an empty
         * dimension counts as empty whatever its coordinates.
         */
        public static final Point EMPTY = new Point("", 0, 0, 0);
        public Point {
            dimension = bounded(dimension, 128);
            // A single non-finite coordinate zeroes all three, so a point is never kept in part.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) { x = 0; y = 0; z = 0; }
        }
        public boolean isEmpty() { return dimension.isEmpty(); }
        public String compact() { return compact(x) + ", " + compact(y) + ", " + compact(z); }
        private static String compact(double value) {
            // Whole values under 1e15 in magnitude print with no decimal part, so -3.0 gives "-3"
            // and 7.5 gives "7.5"; the bound keeps the long cast exact, and Locale.ROOT keeps a
            // dot as the decimal separator whatever the default locale.
            return value == Math.rint(value) && Math.abs(value) < 1.0e15
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
        }
    }

    public record MapAction(int slot, Action action, Point point, String name, boolean trackingSelf, boolean active,
                            int mapRotation, String mapViewportDimension,
                            double mapCenterX, double mapCenterZ, double mapWorldSpan) {
        /**
         * The shorter constructors fill in rotation 0, an empty viewport dimension, and a zero
         * center and span.
         */
        public MapAction(int slot, Action action, Point point, String name, boolean trackingSelf, boolean active) {
            this(slot, action, point, name, trackingSelf, active, 0, "", 0.0D, 0.0D, 0.0D);
        }

        public MapAction(int slot, Action action, Point point, String name, boolean trackingSelf, boolean active,
                         int mapRotation) {
            this(slot, action, point, name, trackingSelf, active, mapRotation, "", 0.0D, 0.0D, 0.0D);
        }

        public MapAction {
            // A null action falls back to REFRESH; the name is cut to 16 code points, the same
            // limit Favorite uses, and the rotation range is set by
            // PortableMapTerminalData.clampMapRotation.
            action = action == null ? Action.REFRESH : action;
            point = point == null ? Point.EMPTY : point;
            name = bounded(name, 16);
            mapRotation = PortableMapTerminalData.clampMapRotation(mapRotation);
            mapViewportDimension = bounded(mapViewportDimension, 128);
            // Each non-finite center or span value is zeroed on its own, unlike Point, which
            // zeroes all three.
            if (!Double.isFinite(mapCenterX)) mapCenterX = 0.0D;
            if (!Double.isFinite(mapCenterZ)) mapCenterZ = 0.0D;
            if (!Double.isFinite(mapWorldSpan)) mapWorldSpan = 0.0D;
        }
    }

    public record TargetAction(int slot, Point point, Point rayHit, Point rayBlock,
                               String entityId, String entityName, boolean continuous) {
        public TargetAction {
            point = point == null ? Point.EMPTY : point;
            rayHit = rayHit == null ? Point.EMPTY : rayHit;
            rayBlock = rayBlock == null ? Point.EMPTY : rayBlock;
            entityId = bounded(entityId, 96);
            entityName = bounded(entityName, 64);
        }
    }

    public record SlotAction(int terminalSlot, int boardInventorySlot, boolean remove) {
        public SlotAction {
            // The terminal slot is kept at 0 or above, while the board slot may go down to -1;
            // anything lower is raised to -1.
            terminalSlot = Math.max(0, terminalSlot);
            boardInventorySlot = Math.max(-1, boardInventorySlot);
        }
    }

    public record PointEntry(Point point, String label, boolean self, boolean edit) {
        public PointEntry { point = point == null ? Point.EMPTY : point; label = bounded(label, 64); }
    }

    public record Favorite(Point point, String name) {
        public Favorite { point = point == null ? Point.EMPTY : point; name = bounded(name, 16); }
    }

    public record MapSnapshot(Point self, Point editPoint, List<PointEntry> entries, List<Favorite> favorites,
                              boolean active, boolean trackingSelf, boolean authorized, boolean infiniteRange,
                              String deviceName, String value, boolean receiving) {
        public MapSnapshot(Point self, Point editPoint, List<PointEntry> entries, List<Favorite> favorites,
                           boolean active, boolean trackingSelf, boolean authorized, boolean infiniteRange,
                           String deviceName) {
            this(self, editPoint, entries, favorites, active, trackingSelf, authorized, infiniteRange, deviceName, "");
        }
        public MapSnapshot(Point self, Point editPoint, List<PointEntry> entries, List<Favorite> favorites,
                           boolean active, boolean trackingSelf, boolean authorized, boolean infiniteRange,
                           String deviceName, String value) {
            this(self, editPoint, entries, favorites, active, trackingSelf, authorized, infiniteRange, deviceName, value, false);
        }
        public MapSnapshot {
            self = self == null ? Point.EMPTY : self;
            editPoint = editPoint == null ? Point.EMPTY : editPoint;
            // Lists are copied into unmodifiable lists so later changes to the caller's lists do
            // not reach the snapshot; List.copyOf also throws on null elements.
            entries = entries == null ? List.of() : List.copyOf(entries);
            favorites = favorites == null ? List.of() : List.copyOf(favorites);
            deviceName = bounded(deviceName, 64);
            // value is only null-checked and has no length limit, unlike deviceName.
            value = value == null ? "" : value;
        }
        /**
         * Inactive, unauthorized snapshot with no points, favorites or device name.
         */
        public static MapSnapshot empty() { return new MapSnapshot(Point.EMPTY, Point.EMPTY, List.of(), List.of(), false, false, false, false, ""); }
    }

    /** Truncates to at most {@code limit} code points; null becomes empty. */
    private static String bounded(String value, int limit) {
        if (value == null) return "";
        // Counting code points keeps surrogate pairs together, so a limit of 1 on a two-char emoji
        // keeps the whole emoji.
        return value.codePoints().limit(limit).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }
}
