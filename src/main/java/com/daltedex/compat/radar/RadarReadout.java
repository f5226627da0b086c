/*
 * Reads live values from another mod's radar, controller, jammer, warning-receiver and transponder
 * block entities through RadarReadAccess reflection and turns each into a bounded display string,
 * with "" for every failure. read() is the only public reader: it rejects off-thread or unloaded
 * calls, resolves a Kind from the block entity's class chain, redirects monitors to their
 * controller, and then dispatches to the point, selected-target, RWR, topology or scalar path. A
 * per-level cache of Sample objects, keyed by position and Kind, holds lazily filled topology,
 * contact frames, JSON encodings, the selected target and RWR data for one five-tick window, so
 * several readings in that window share one reflective pass. JSON outputs grow one element at a
 * time and stop at the last form that passes fits(). clear and clearAll drop cached samples.
 */
package com.daltedex.compat.radar;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class RadarReadout {
    /**
     * Each constant pairs a fully qualified class name, matched by KINDS against a block entity's
     * class or any superclass, with a type id string; the helper methods below group constants so
     * supports() can accept or reject a reading before any reflection runs.
     */
    enum Kind {
        GROUND("block.radar.bearing.RadarBearingBlockEntity", "radar_bearing"),
        PLANE("block.radar.plane.StationaryRadarBlockEntity", "plane_radar"),
        SKY("block.radar.skyradar.SkyRadarBlockEntity", "sky_radar"),
        SONAR("block.radar.sonar.bearing.SonarBearingBlockEntity", "sonar_bearing"),
        NETWORK("block.controller.networkcontroller.NetworkFiltererBlockEntity",
                "network_filterer_block_entity"),
        MONITOR("block.monitor.MonitorBlockEntity", "monitor"),
        YAW("block.controller.yaw.AutoYawControllerBlockEntity", "auto_yaw_controller"),
        PITCH("block.controller.pitch.AutoPitchControllerBlockEntity", "auto_pitch_controller"),
        T_PITCH("block.controller.tpitch.TPitchControllerBlockEntity", "t_pitch"),
        FIRE("block.controller.firing.FireControllerBlockEntity", "fire_controller"),
        RWR("block.arad.rwr.RadarWarningReceiverBlockEntity", "rwr_be"),
        JAMMER("block.arad.jammer.JammerBlockEntity", "directional_jammer"),
        TRANSPONDER("block.controller.id.IdentificationTransponder", "identification_transponder");

        final String className;
        final String typeId;

        /**
         * ROOT is a compile-time constant String, so it is already usable here even though the
         * enum's constants initialize before the outer class's other statics.
         */
        Kind(String packageName, String typeId) {
            className = ROOT + packageName;
            this.typeId = typeId;
        }

        boolean radar() {
            return this == GROUND || this == PLANE || this == SKY || this == SONAR;
        }

        boolean aim() {
            return this == YAW || this == PITCH || this == T_PITCH;
        }

        /**
         * Point-capable kinds are the four radars plus the network filterer and the monitor, which
         * all expose a contact or track collection.
         */
        boolean points() {
            return radar() || this == NETWORK || this == MONITOR;
        }

        /**
         * Acts as a whitelist: any reading not named in a case falls to default and is refused, so
         * read() returns "" without touching the block entity; for example, DISH_COUNT on a SONAR
         * block returns false.
         */
        boolean supports(RadarReading reading) {
            if (reading.isPointReading()) {
                return points();
            }
            if (reading.isSelectedReading()) {
                return points();
            }
            return switch (reading) {
                case RADAR_COUNT, MONITOR_COUNT, LINKED, WEAPON_COUNT -> points() || aim();
                case RUNNING -> radar() || aim() || this == MONITOR;
                case RANGE -> radar() || this == MONITOR;
                case ANGLE, ANGULAR_SPEED -> radar();
                case INPUT_SPEED -> radar() || aim();
                case DISH_COUNT -> this == GROUND || this == SKY;
                case ASSEMBLED -> this == SKY || this == SONAR;
                case STRUCTURE_VALID, SENSOR_COUNT -> this == SONAR;
                case MANUAL_YAW -> this == SKY;
                case TARGET_ANGLE, REQUESTED_ANGLE, MIN_ANGLE, MAX_ANGLE, LIMIT_CONSTRAINED,
                        AT_TARGET, ALIGNED -> aim();
                case ENGAGEMENT_RANGE -> this == PITCH || this == T_PITCH;
                case FIRING, POWERED -> this == FIRE;
                case RWR_SIGNAL, RWR_CONTACTS, RWR_COUNT -> this == RWR;
                case JAMMER_DISCHARGING, JAMMER_YAW, JAMMER_PITCH, JAMMER_TARGET_YAW,
                        JAMMER_TARGET_PITCH, JAMMER_SOURCE, JAMMER_POSITION, JAMMER_PROFILE,
                        JAMMER_LINKED, JAMMER_ENABLED -> this == JAMMER;
                case TARGET_AUTOMATIC -> this == NETWORK;
                case TRANSPONDER_NAME, TRANSPONDER_REGISTERED -> this == TRANSPONDER;
                default -> false;
            };
        }
    }

    private static final String ROOT = "com.happysg.radar.";
    private static final String NETWORK_API = ROOT + "api.network.RadarNetworkApi";
    /**
     * MAX_DEVICES caps cached samples per level, MAX_ENDPOINTS caps reflected collection sizes,
     * MAX_POINTS caps points kept in one frame, and MAX_INSPECTED_CONTACTS caps how many elements
     * any loop walks.
     */
    private static final int MAX_DEVICES = 256;
    private static final int MAX_ENDPOINTS = 512;
    static final int MAX_POINTS = 256;
    private static final int MAX_INSPECTED_CONTACTS = 4096;
    private static final Class<?>[] LEVEL_POS = {ServerLevel.class, BlockPos.class};
    /**
     * Keys are weak, so a level that is no longer referenced elsewhere drops its cached samples;
     * each inner map is created access-ordered in sample() and used as a least-recently-used
     * table.
     */
    private static final Map<ServerLevel, LinkedHashMap<Scope, Sample>> CACHE = new WeakHashMap<>();

    /**
     * ClassValue remembers the result per concrete class, including an empty Optional for
     * unrelated classes, so repeated lookups skip the superclass walk; the walk starts at the most
     * derived class, so a subclass of a listed class maps to that class's Kind.
     */
    private static final ClassValue<Optional<Kind>> KINDS = new ClassValue<>() {
        @Override
        protected Optional<Kind> computeValue(Class<?> type) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (Kind kind : Kind.values()) {
                    if (kind.className.equals(current.getName())) {
                        return Optional.of(kind);
                    }
                }
            }
            return Optional.empty();
        }
    };

    /**
     * Orders by id, then x, y and z, so the same contact set yields the same kept subset and
     * output order whatever order the source collection iterates in.
     */
    private static final Comparator<Point> POINT_ORDER = Comparator.comparing(Point::id)
            .thenComparingDouble(point -> point.position.x)
            .thenComparingDouble(point -> point.position.y)
            .thenComparingDouble(point -> point.position.z);

    /**
     * Fields after position stay null when details were not requested or the contact gave no
     * usable value, and encode() then omits them.
     */
    record Point(String id, Vec3 position, Vec3 velocity, String category, Long scannedTime,
                 String entityType, Boolean friendly, Boolean synthetic) {
    }

    /**
     * total is the size of the whole contact collection, while points holds at most MAX_POINTS
     * entries; a count-only frame has no points and both flags false, which tells pointReading()
     * to rebuild it for any output reading.
     */
    record Frame(int total, List<Point> points, boolean geometry, boolean details) {
    }

    /**
     * returned is how many elements made it into text, and truncated is true when that is fewer
     * than the frame's total.
     */
    record Encoding(String text, int returned, boolean truncated) {
    }

    private RadarReadout() {
    }

    /**
     * Hands each Kind class name and a fixed list of ROOT-relative support class names to
     * RadarReadAccess.prewarm, one call per name.
     */
    static void prewarm() {
        for (Kind kind : Kind.values()) {
            RadarReadAccess.prewarm(kind.className);
        }
        for (String name : List.of(
                "api.network.RadarNetworkApi", "api.network.RadarNetworkApi$1",
                "api.network.RadarNetworkView",
                "api.tracking.RadarSource", "api.tracking.RadarContact",
                "api.tracking.RadarContactMetadata", "api.tracking.BasicRadarContact",
                "block.radar.track.RadarTrack", "block.radar.track.RadarContactTrackAdapter",
                "api.monitor.MonitorRadarSnapshot", "block.arad.rwr.RwrRadarContact",
                "api.arad.ARADTargeting", "api.arad.ARADTargeting$RwrEmitterHeartbeat",
                "block.arad.aradnetworks.RadarContactRegistry", "block.behavior.networks.NetworkData",
                "block.behavior.networks.NetworkData$Group", "block.controller.id.IDManager",
                "block.controller.id.IDManager$IDRecord", "compat.vs2.PhysicsHandler",
                "compat.vs2.SableUtils")) {
            RadarReadAccess.prewarm(ROOT + name);
        }
    }

    /**
     * Every failure path, including reflection errors caught at the bottom, yields "" rather than
     * an exception, so callers can treat "" as no value; the thread check keeps the cache and
     * level reads on the server thread.
     */
    public static String read(ServerLevel level, BlockPos pos, RadarReading reading) {
        if (level == null || pos == null || reading == null || !RadarCompat.isAvailable()
                || !level.getServer().isSameThread() || !loaded(level, pos)) {
            return "";
        }
        try {
            // Transponder readings bypass Kind resolution and work from the block state's registry
            // id, so they run before any block entity lookup.
            if (reading == RadarReading.TRANSPONDER_NAME || reading == RadarReading.TRANSPONDER_REGISTERED) {
                return transponder(level, pos, reading);
            }
            BlockEntity source = level.getBlockEntity(pos);
            Kind kind = kind(source);
            if (kind == null || !kind.supports(reading) || !valid(source, level)) {
                return "";
            }
            // A monitor reads through the controller at getControllerPos, which must be loaded,
            // valid and itself a MONITOR; the sample is then keyed by the controller's position,
            // so all monitors of one controller share it.
            if (kind == Kind.MONITOR) {
                Object controlPos = RadarReadAccess.call(source, "getControllerPos");
                if (!(controlPos instanceof BlockPos controllerPos) || !loaded(level, controllerPos)) {
                    return "";
                }
                BlockEntity controller = level.getBlockEntity(controllerPos);
                if (!valid(controller, level) || kind(controller) != Kind.MONITOR) {
                    return "";
                }
                source = controller;
            }
            Sample sample = sample(level, source, kind);
            if (reading.isPointReading()) {
                return pointReading(level, source, kind, sample, reading);
            }
            if (reading.isSelectedReading()) {
                return selectedReading(level, source, kind, sample, reading);
            }
            if (reading == RadarReading.RWR_CONTACTS || reading == RadarReading.RWR_COUNT) {
                return rwrReading(level, source, sample, reading);
            }
            // LINKED reports only whether a network topology resolved; the three counts fall back
            // to "0" when it did not.
            if (reading == RadarReading.LINKED || reading == RadarReading.RADAR_COUNT
                    || reading == RadarReading.MONITOR_COUNT || reading == RadarReading.WEAPON_COUNT) {
                Topology topology = topology(level, source, sample);
                if (reading == RadarReading.LINKED) {
                    return Boolean.toString(topology != null);
                }
                if (topology == null) {
                    return "0";
                }
                int count = switch (reading) {
                    case RADAR_COUNT -> topology.radars.size();
                    case MONITOR_COUNT -> topology.monitors.size();
                    default -> topology.weapons.size();
                };
                return Integer.toString(count);
            }
            if (reading == RadarReading.TARGET_AUTOMATIC) {
                return scalar(targetAutomatic(source));
            }
            // Alignment and engagement readings also need the surrounding blocks and any weapon
            // mount loaded before the controller is asked.
            if ((reading == RadarReading.AT_TARGET || reading == RadarReading.ALIGNED
                    || reading == RadarReading.ENGAGEMENT_RANGE)
                    && !controllerMountsLoaded(level, source)) {
                return "";
            }
            return scalarReading(source, kind, reading);
        } catch (RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    /**
     * Drops every cached sample for one level; the next read there starts fresh samples.
     */
    public static void clear(ServerLevel level) {
        CACHE.remove(level);
    }

    public static void clearAll() {
        CACHE.clear();
    }

    /**
     * Prefers the public accessor when it returns a Boolean and otherwise reads the private
     * selectedWasAuto field, whatever it holds; scalar() formats either result.
     */
    static Object targetAutomatic(Object controller) {
        Object value = RadarReadAccess.call(controller, "isSelectedTargetAutomatic");
        return value instanceof Boolean ? value : RadarReadAccess.privateField(controller, "selectedWasAuto");
    }

    /**
     * Returns the sample for this position and kind, replacing it when the five-tick epoch changed
     * or a different block entity instance now occupies the position, so stale data never outlives
     * either condition.
     */
    private static Sample sample(ServerLevel level, BlockEntity source, Kind kind) {
        LinkedHashMap<Scope, Sample> entries = CACHE.computeIfAbsent(
                level, ignored -> new LinkedHashMap<>(16, 0.75F, true));
        Scope key = new Scope(source.getBlockPos().immutable(), kind);
        Sample sample = entries.get(key);
        // Samples are reused within the same five-tick window.
        long epoch = Math.floorDiv(level.getGameTime(), 5);
        if (sample == null || sample.epoch != epoch || sample.owner.get() != source) {
            sample = new Sample(epoch, source);
            entries.put(key, sample);
            // Because the map is access-ordered, its first key is the least recently used one;
            // with MAX_DEVICES at 256, adding a 257th entry evicts exactly that oldest entry.
            while (entries.size() > MAX_DEVICES) {
                entries.remove(entries.keySet().iterator().next());
            }
        }
        return sample;
    }

    /**
     * Resolves the network this block belongs to: controller position from the network API, a
     * loaded NETWORK controller, an endpoint budget check on its group, a network view that
     * reports the same controller, and three position lists; any failed step yields null.
     */
    private static Topology topology(ServerLevel level, BlockEntity source, Sample sample) {
        if (sample.topologyRead) {
            return sample.topology;
        }
        // The flag is set before any reflective call, so a failed or throwing lookup is not
        // retried within the window and later readings see the cached null.
        sample.topologyRead = true;
        Object controllerValue = unwrap(RadarReadAccess.staticCall(
                NETWORK_API, "getNetworkController", LEVEL_POS, level, source.getBlockPos()));
        if (!(controllerValue instanceof BlockPos controllerPos) || !loaded(level, controllerPos)) {
            return null;
        }
        BlockEntity controller = level.getBlockEntity(controllerPos);
        if (!valid(controller, level) || kind(controller) != Kind.NETWORK) {
            return null;
        }
        Object data = RadarReadAccess.staticCall(ROOT + "block.behavior.networks.NetworkData", "get", new Class[]{ServerLevel.class}, level);
        Object group = RadarReadAccess.invoke(data, "getGroup", new Class[]{ResourceKey.class, BlockPos.class}, level.dimension(), controllerPos);
        // Checked on the raw group fields before the network view is requested, so oversized
        // networks are refused without building their position lists.
        if (!topologyWithinBudget(group)) {
            return null;
        }
        Object networkView = unwrap(RadarReadAccess.staticCall(NETWORK_API, "getNetworkView", LEVEL_POS, level, controllerPos));
        if (!controllerPos.equals(RadarReadAccess.call(networkView, "controllerPos"))) {
            return null;
        }
        List<BlockPos> radars = positions(RadarReadAccess.call(networkView, "radarPositions"));
        List<BlockPos> monitors = positions(RadarReadAccess.call(networkView, "monitorPositions"));
        List<BlockPos> weapons = positions(RadarReadAccess.call(networkView, "weaponEndpointPositions"));
        if (radars == null || monitors == null || weapons == null) {
            return null;
        }
        sample.topology = new Topology(
                controllerPos.immutable(), new WeakReference<>(controller), radars, monitors, weapons);
        return sample.topology;
    }

    /**
     * Sums the three endpoint collections and fails as soon as the running total would exceed
     * MAX_ENDPOINTS; comparing against MAX_ENDPOINTS - total avoids an addition. Example: 300
     * radars and 200 monitors leave room for 12 weapons, so 13 weapons returns false. A missing or
     * non-collection field also fails.
     */
    static boolean topologyWithinBudget(Object group) {
        int total = 0;
        for (String field : List.of("radarEndpoints", "monitorEndpoints", "weaponEndpoints")) {
            Object endpoints = RadarReadAccess.field(group, field);
            if (!(endpoints instanceof Collection<?> positions) || positions.size() > MAX_ENDPOINTS - total) {
                return false;
            }
            total += positions.size();
        }
        return true;
    }

    /**
     * Rejects the whole list if it is oversized or holds any non-BlockPos element, and stores
     * immutable copies so later changes to mutable positions cannot alter cached topology.
     */
    private static List<BlockPos> positions(Object value) {
        if (!(value instanceof Collection<?> values) || values.size() > MAX_ENDPOINTS) {
            return null;
        }
        ArrayList<BlockPos> result = new ArrayList<>(values.size());
        for (Object element : values) {
            if (!(element instanceof BlockPos pos)) {
                return null;
            }
            result.add(pos.immutable());
        }
        return List.copyOf(result);
    }

    /**
     * A cached topology is revalidated on every use: the controller chunk must be loaded, the same
     * controller instance must still sit at its position, and every radar chunk must be loaded;
     * monitor and weapon positions are not checked here.
     */
    private static boolean available(ServerLevel level, Topology topology) {
        if (topology == null || !loaded(level, topology.controllerPos)) {
            return false;
        }
        BlockEntity owner = topology.owner.get();
        if (!valid(owner, level) || level.getBlockEntity(topology.controllerPos) != owner) {
            return false;
        }
        for (BlockPos radar : topology.radars) {
            if (!loaded(level, radar)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Network filterers get contacts from the network API at their controller, monitors from
     * getTracks, and radars from getContacts; anything other than a Collection becomes null.
     */
    private static Collection<?> contacts(ServerLevel level, BlockEntity source, Kind kind, Sample sample) {
        Object contacts;
        if (kind == Kind.NETWORK) {
            Topology topology = topology(level, source, sample);
            if (!available(level, topology)) {
                return null;
            }
            contacts = RadarReadAccess.staticCall(NETWORK_API, "getContacts", LEVEL_POS, level, topology.controllerPos);
        } else {
            contacts = RadarReadAccess.call(source, kind == Kind.MONITOR ? "getTracks" : "getContacts");
        }
        return contacts instanceof Collection<?> values ? values : null;
    }

    /**
     * Count readings need only the collection size, so they may store a count-only frame; other
     * readings rebuild the frame when it lacks geometry, or lacks details for TRACKS. Example:
     * POINT_COUNT first stores a count-only frame, POINTS_JSON then rebuilds it with geometry,
     * TRACKS rebuilds it again with details, and a later POINT_COUNT reuses that frame's total.
     */
    private static String pointReading(ServerLevel level, BlockEntity source, Kind kind, Sample sample, RadarReading reading) {
        boolean count = reading == RadarReading.POINT_COUNT || reading == RadarReading.TOTAL_COUNT;
        boolean details = reading == RadarReading.TRACKS;
        if (sample.frame == null || (!count && (!sample.frame.geometry || (details && !sample.frame.details)))) {
            Collection<?> contacts = contacts(level, source, kind, sample);
            if (contacts == null) {
                sample.frame = null;
                return "";
            }
            sample.frame = count
                    ? new Frame(contacts.size(), List.of(), false, false)
                    : snapshot(contacts, details);
            // Encodings were made from the previous frame, so they are discarded whenever the
            // frame is replaced.
            sample.encoded.clear();
        }
        Frame frame = sample.frame;
        if (count) {
            return Integer.toString(frame.total);
        }
        // Every reading other than POINTS_JSON and TRACKS, including the returned, truncated and
        // summary readings, shares the POINTS_ARRAY encoding, so their counts describe the array
        // output.
        RadarReading format = switch (reading) {
            case POINTS_JSON -> RadarReading.POINTS_JSON;
            case TRACKS -> RadarReading.TRACKS;
            default -> RadarReading.POINTS_ARRAY;
        };
        Encoding encoding = sample.encoded.computeIfAbsent(format, ignored -> encode(frame, format));
        return switch (reading) {
            case RETURNED_COUNT -> Integer.toString(encoding.returned);
            case TRUNCATED -> Boolean.toString(encoding.truncated);
            // Built by string concatenation because every inserted value is a number or a boolean,
            // which needs no JSON escaping.
            case POINTS_SUMMARY -> "{\"format\":\"points_array\",\"total_count\":" + frame.total
                    + ",\"returned_count\":" + encoding.returned
                    + ",\"truncated\":" + encoding.truncated + "}";
            default -> encoding.text;
        };
    }

    /**
     * Converts contacts to points and keeps the MAX_POINTS smallest under POINT_ORDER; total is
     * the full collection size, which also counts contacts skipped for a bad id or position or
     * beyond the inspection cap.
     */
    static Frame snapshot(Collection<?> contacts, boolean details) {
        // Keeps the lowest-ordered points using a max-heap bounded to MAX_POINTS.
        PriorityQueue<Point> selected = new PriorityQueue<>(MAX_POINTS, POINT_ORDER.reversed());
        int inspected = 0;
        for (Object contact : contacts) {
            // The counter advances before conversion, so invalid contacts also use up the
            // 4096-element inspection cap.
            if (inspected++ >= MAX_INSPECTED_CONTACTS) {
                break;
            }
            Point point = point(contact, details);
            if (point == null) {
                continue;
            }
            // The heap is reversed, so peek() is the largest kept point; a new point enters a full
            // heap only by evicting that point, which keeps the set bounded at MAX_POINTS.
            if (selected.size() < MAX_POINTS) {
                selected.add(point);
            } else if (POINT_ORDER.compare(point, selected.peek()) < 0) {
                selected.poll();
                selected.add(point);
            }
        }
        // PriorityQueue iteration is not sorted, so the kept points are copied and sorted before
        // being frozen into the frame.
        ArrayList<Point> ordered = new ArrayList<>(selected);
        ordered.sort(POINT_ORDER);
        return new Frame(contacts.size(), List.copyOf(ordered), true, details);
    }

    /**
     * A contact needs a non-blank String id and a finite Vec3 position, or it is dropped as null;
     * ids are cut to 128 code points, and details are read only when asked for.
     */
    private static Point point(Object contact, boolean details) {
        Object idValue = RadarReadAccess.call(contact, "getId");
        Object positionValue = RadarReadAccess.call(contact, "getPosition");
        if (!(idValue instanceof String rawId) || rawId.isBlank() || !(positionValue instanceof Vec3 position) || !finite(position)) {
            return null;
        }
        if (!details) {
            return new Point(shortText(rawId, 128), position,
                    null, null, null, null, null, null);
        }
        // Each detail is kept only when it has the expected type and a sane value: a finite
        // velocity, a non-empty category cut to 32 code points, a non-negative scanned time, a
        // String entity type and Boolean flags; several fields try alternate accessor names
        // through first().
        Object rawVelocity = RadarReadAccess.call(contact, "getVelocity");
        String rawCategory = text(RadarReadAccess.call(contact, "getCategory"));
        Object rawScannedTime = first(contact, "getScannedTime", "getRadarScannedTime", "scannedTime");
        Object rawEntityType = first(contact, "getEntityType", "getRadarEntityType", "entityType");
        Object rawFriendly = first(contact, "isFriendly", "isRadarFriendly", "friendly");
        Object rawSynthetic = first(contact, "isSynthetic", "isRadarSynthetic", "synthetic");
        return new Point(
                shortText(rawId, 128),
                position,
                rawVelocity instanceof Vec3 vector && finite(vector) ? vector : null,
                rawCategory.isEmpty() ? null : shortText(rawCategory, 32),
                rawScannedTime instanceof Number value && value.longValue() >= 0
                        ? value.longValue() : null,
                rawEntityType instanceof String value ? shortText(value, 128) : null,
                rawFriendly instanceof Boolean value ? value : null,
                rawSynthetic instanceof Boolean value ? value : null);
    }

    /**
     * Starts from the empty envelope, so an empty frame or a first element that is too large still
     * gives valid JSON; each point is appended and the whole envelope is re-serialized, and the
     * first result that fails fits() ends the loop with best holding the last text that fit.
     * Example: total 300 with 256 points that all fit gives returned 256 and truncated true.
     */
    static Encoding encode(Frame frame, RadarReading format) {
        ArrayList<JsonElement> included = new ArrayList<>();
        String best = envelope(included, frame.total, format);
        for (Point point : frame.points) {
            JsonElement element;
            // POINTS_ARRAY elements are bare [x, y, z] arrays; POINTS_JSON uses objects with only
            // a position, and TRACKS adds the id and each non-null detail.
            if (format == RadarReading.POINTS_ARRAY) {
                element = vector(point.position);
            } else {
                JsonObject object = new JsonObject();
                object.add("position", vector(point.position));
                if (format == RadarReading.TRACKS) {
                    object.addProperty("id", point.id);
                    if (point.velocity != null) {
                        object.add("velocity", vector(point.velocity));
                    }
                    if (point.category != null) {
                        object.addProperty("category", point.category);
                    }
                    if (point.scannedTime != null) {
                        object.addProperty("scanned_time", point.scannedTime);
                    }
                    if (point.entityType != null) {
                        object.addProperty("entity_type", point.entityType);
                    }
                    if (point.friendly != null) {
                        object.addProperty("friendly", point.friendly);
                    }
                    if (point.synthetic != null) {
                        object.addProperty("synthetic", point.synthetic);
                    }
                }
                element = object;
            }
            included.add(element);
            String candidate = envelope(included, frame.total, format);
            if (!fits(candidate)) {
                // Removing the rejected element keeps included.size() equal to the number of
                // elements in best, which the returned count relies on.
                included.removeLast();
                break;
            }
            best = candidate;
        }
        return new Encoding(best, included.size(), included.size() < frame.total);
    }

    /**
     * Serializes the current elements; POINTS_ARRAY is a bare array with no counts, while the
     * other formats wrap it under "tracks" or "points" with total, returned and truncated fields
     * derived from the list size.
     */
    private static String envelope(List<JsonElement> elements, int total, RadarReading format) {
        JsonArray array = new JsonArray();
        for (JsonElement element : elements) {
            array.add(element);
        }
        if (format == RadarReading.POINTS_ARRAY) {
            return array.toString();
        }
        JsonObject object = new JsonObject();
        object.add(format == RadarReading.TRACKS ? "tracks" : "points", array);
        object.addProperty("total_count", total);
        object.addProperty("returned_count", elements.size());
        object.addProperty("truncated", elements.size() < total);
        return object.toString();
    }

    /**
     * Resolves the selected target once per sample, remembering a null result as well: a monitor
     * matches its getSelectedEntity string against track ids over at most 4096 tracks, while every
     * other kind asks the network API for the selected contact at the resolved controller.
     */
    private static String selectedReading(ServerLevel level, BlockEntity source, Kind kind, Sample sample, RadarReading reading) {
        if (!sample.selectedRead) {
            sample.selectedRead = true;
            Object selected = null;
            if (kind == Kind.MONITOR) {
                Object selectedId = RadarReadAccess.call(source, "getSelectedEntity");
                Object tracks = RadarReadAccess.call(source, "getTracks");
                if (selectedId instanceof String && tracks instanceof Collection<?> values) {
                    int inspected = 0;
                    for (Object track : values) {
                        if (inspected++ >= MAX_INSPECTED_CONTACTS) {
                            break;
                        }
                        if (selectedId.equals(RadarReadAccess.call(track, "getId"))) {
                            selected = track;
                            break;
                        }
                    }
                }
            } else {
                Topology topology = topology(level, source, sample);
                if (available(level, topology)) {
                    Object contact = RadarReadAccess.staticCall(
                            NETWORK_API, "getSelectedContact", LEVEL_POS, level, topology.controllerPos);
                    selected = unwrap(contact);
                }
            }
            // The selected target goes through the same validation as frame points with details
            // on, so a target without a valid id and position reads as "".
            sample.selected = point(selected, true);
        }
        Point point = sample.selected;
        if (point == null) {
            return "";
        }
        // A detail the target did not supply reads as "" rather than a placeholder, and TARGET_ID
        // returns the id already shortened to 128 code points.
        return switch (reading) {
            case TARGET_POSITION -> coordinates(point.position);
            case TARGET_ID -> point.id;
            case TARGET_VELOCITY -> point.velocity == null ? "" : coordinates(point.velocity);
            case TARGET_CATEGORY -> point.category == null ? "" : point.category;
            case TARGET_FRIENDLY -> point.friendly == null ? "" : point.friendly.toString();
            default -> "";
        };
    }

    /**
     * Monitor RUNNING is true if any radar snapshot reports running true; after 512 snapshots
     * without one it returns "" instead of a guess.
     */
    private static String scalarReading(BlockEntity source, Kind kind, RadarReading reading) {
        if (kind == Kind.MONITOR && reading == RadarReading.RUNNING) {
            Object snapshots = RadarReadAccess.call(source, "getRadarSnapshots");
            if (!(snapshots instanceof Collection<?> values)) {
                return "";
            }
            int inspected = 0;
            for (Object snapshot : values) {
                if (inspected++ >= MAX_ENDPOINTS) {
                    return "";
                }
                if (Boolean.TRUE.equals(RadarReadAccess.call(snapshot, "running"))) {
                    return "true";
                }
            }
            return "false";
        }
        // Maps each remaining reading to an accessor name; aim controllers use different names for
        // RUNNING and INPUT_SPEED, and readings handled below get "" here.
        String method = switch (reading) {
            case RUNNING -> kind.aim() ? "isControllerRunning" : "isRunning";
            case RANGE -> "getRange";
            case ANGLE -> "getGlobalAngle";
            case ANGULAR_SPEED -> "getSweepAngularSpeedDegreesPerTick";
            case INPUT_SPEED -> kind.aim() ? "getAvailableInputSpeed" : "getInputRpm";
            case DISH_COUNT -> "getDishCount";
            case ASSEMBLED -> "isAssembled";
            case STRUCTURE_VALID -> "isStructureValid";
            case SENSOR_COUNT -> "getPanelCount";
            case MANUAL_YAW -> "isManualYawOverride";
            case TARGET_ANGLE -> "getTargetAngle";
            case REQUESTED_ANGLE -> "getRequestedTargetAngle";
            case MIN_ANGLE -> "getMinAngleDeg";
            case MAX_ANGLE -> "getMaxAngleDeg";
            case LIMIT_CONSTRAINED -> "isTargetLimitConstrained";
            case ENGAGEMENT_RANGE -> "getMaxEngagementRangeBlocks";
            case FIRING -> "isFiring";
            case POWERED -> "isPowered";
            case RWR_SIGNAL -> "getRedstoneSignal";
            case JAMMER_DISCHARGING -> "isDischarging";
            case JAMMER_YAW -> "getYaw";
            case JAMMER_PITCH -> "getPitch";
            case JAMMER_TARGET_YAW -> "getTargetYaw";
            case JAMMER_TARGET_PITCH -> "getTargetPitch";
            case JAMMER_SOURCE -> "getSelectedEmitterSource";
            case JAMMER_POSITION -> "getSelectedEmitterPosition";
            case JAMMER_PROFILE -> "getJammingProfile";
            case JAMMER_LINKED -> "isAradLinked";
            default -> "";
        };
        // These accessors take one boolean argument, passed as false; YAW uses atTargetYaw while
        // PITCH and T_PITCH use atTargetPitch.
        if (reading == RadarReading.AT_TARGET || reading == RadarReading.ALIGNED) {
            method = reading == RadarReading.ALIGNED
                    ? "isAlignedForFiring" : kind == Kind.YAW ? "atTargetYaw" : "atTargetPitch";
            return scalar(RadarReadAccess.invoke(source, method, new Class[]{boolean.class}, false));
        }
        if (reading == RadarReading.JAMMER_ENABLED) {
            return scalar(RadarReadAccess.field(source, "enabled"));
        }
        // Sonar input speed comes straight from KineticBlockEntity.getSpeed rather than a
        // reflected getInputRpm call.
        if (reading == RadarReading.INPUT_SPEED && kind == Kind.SONAR && source instanceof KineticBlockEntity kinetic) {
            return scalar(kinetic.getSpeed());
        }
        return method.isEmpty() ? "" : scalar(RadarReadAccess.call(source, method));
    }

    /**
     * Reads RWR contacts once per sample and refuses when any contributing source or emitter is
     * unloaded; rwrTotal stays -1 on failure, so RWR_COUNT is "", and because rwrRead is already
     * set the whole window then reads "". The JSON is built only when RWR_CONTACTS is first asked
     * for and is cached.
     */
    private static String rwrReading(ServerLevel level, BlockEntity source, Sample sample, RadarReading reading) {
        if (!sample.rwrRead) {
            sample.rwrRead = true;
            if (!rwrSourcesLoaded(level, source.getBlockPos())) {
                return "";
            }
            Object contacts = RadarReadAccess.invoke(source, "getRadarContacts", new Class[]{ServerLevel.class}, level);
            if (!(contacts instanceof Collection<?> values)) {
                return "";
            }
            sample.rwrTotal = values.size();
            // The total keeps the full size while only the first 4096 contacts are kept for
            // encoding.
            sample.rwrContacts = values.stream().limit(MAX_INSPECTED_CONTACTS).toList();
        }
        if (reading == RadarReading.RWR_COUNT) {
            return sample.rwrTotal < 0 ? "" : Integer.toString(sample.rwrTotal);
        }
        if (sample.rwrJson == null && sample.rwrContacts != null) {
            sample.rwrJson = encodeRwr(level, sample.rwrContacts, sample.rwrTotal);
        }
        return sample.rwrJson == null ? "" : sample.rwrJson;
    }

    /**
     * Builds one record per contact, sorts the records by source_id for stable output, then
     * appends them one at a time and stops at the first that would break fits(). Example: total 10
     * with 3 records fitting gives returned_count 3 and truncated true.
     */
    private static String encodeRwr(ServerLevel level, Collection<?> contacts, int total) {
        ArrayList<JsonObject> records = new ArrayList<>();
        int inspected = 0;
        for (Object contact : contacts) {
            if (inspected++ >= MAX_INSPECTED_CONTACTS) {
                break;
            }
            JsonObject record = new JsonObject();
            record.addProperty("source_id", shortText(
                    text(RadarReadAccess.call(contact, "sourceId")), 128));
            Object pos = RadarReadAccess.call(contact, "radarPos");
            // The radar position is reported in world coordinates from PhysicsHandler.getWorldVec
            // of the block centre, and only when its chunk is loaded and the result is finite.
            if (pos instanceof BlockPos radarPos && loaded(level, radarPos)) {
                Object world = RadarReadAccess.staticCall(
                        ROOT + "compat.vs2.PhysicsHandler", "getWorldVec", new Class[]{Level.class, Vec3.class}, level, radarPos.getCenter());
                if (world instanceof Vec3 vector && finite(vector)) {
                    record.add("radar_position", vector(vector));
                }
            }
            record.addProperty("radar_type", shortText(
                    text(RadarReadAccess.call(contact, "radarTypeId")), 128));
            addNumber(record, "bearing", RadarReadAccess.call(contact, "bearingDegrees"));
            addNumber(record, "signal_strength", RadarReadAccess.call(contact, "signalStrength"));
            // Each Boolean accessor becomes a snake-case key, such as lockCapable to lock_capable;
            // non-Boolean results are left out.
            for (String field : List.of("lockCapable", "withinRadarRange", "exactLocked", "engaged", "friendly")) {
                Object value = RadarReadAccess.call(contact, field);
                if (value instanceof Boolean bool) {
                    record.addProperty(snake(field), bool);
                }
            }
            records.add(record);
        }
        records.sort(Comparator.comparing(record -> record.get("source_id").getAsString()));
        JsonObject object = new JsonObject();
        JsonArray contactsJson = new JsonArray();
        object.add("contacts", contactsJson);
        object.addProperty("total_count", total);
        object.addProperty("returned_count", 0);
        // Starts as truncated whenever total is above zero, so the empty form stays consistent if
        // not even the first record fits.
        object.addProperty("truncated", total > 0);
        for (JsonObject record : records) {
            contactsJson.add(record);
            object.addProperty("returned_count", contactsJson.size());
            object.addProperty("truncated", contactsJson.size() < total);
            if (!fits(object.toString())) {
                contactsJson.remove(contactsJson.size() - 1);
                object.addProperty("returned_count", contactsJson.size());
                object.addProperty("truncated", true);
                break;
            }
        }
        return object.toString();
    }

    /**
     * Returns true only when every position that may feed the receiver is loaded: each in-range
     * source of each connected sublevel, and each emitter heartbeat for this dimension; an
     * oversized collection, a malformed element or a missing registry map also returns false.
     */
    private static boolean rwrSourcesLoaded(ServerLevel level, BlockPos radarPos) {
        Object ships = RadarReadAccess.staticCall(ROOT + "compat.vs2.PhysicsHandler", "getConnectedSublevelIds", new Class[]{Level.class, BlockPos.class}, level, radarPos);
        if (!(ships instanceof Collection<?> shipIds) || shipIds.size() > MAX_ENDPOINTS) {
            return false;
        }
        for (Object value : shipIds) {
            if (!(value instanceof UUID shipId)) {
                return false;
            }
            Object sources = RadarReadAccess.staticCall(
                    ROOT + "block.arad.aradnetworks.RadarContactRegistry", "getInRangeSources", new Class[]{ServerLevel.class, UUID.class}, level, shipId);
            if (!(sources instanceof Collection<?> ids) || ids.size() > MAX_ENDPOINTS) {
                return false;
            }
            for (Object id : ids) {
                if (!(id instanceof String source)) {
                    return false;
                }
                // Source ids have the form "<dimension>|<packed block position>".
                int separator = source.lastIndexOf('|');
                // lastIndexOf splits at the final separator, and the prefix must equal this
                // level's dimension id, so sources from another dimension fail the check.
                if (separator < 0 || !source.substring(0, separator).equals(level.dimension().location().toString())) {
                    return false;
                }
                try {
                    // BlockPos.of unpacks the packed long back into a position, whose chunk must
                    // then be loaded.
                    if (!loaded(level, BlockPos.of(Long.parseLong(source.substring(separator + 1))))) {
                        return false;
                    }
                } catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }
        Object registry = RadarReadAccess.staticField(ROOT + "api.arad.ARADTargeting", "RWR_EMITTERS");
        if (!(registry instanceof Map<?, ?> emitterMap)) {
            return false;
        }
        Object emitters = emitterMap.get(level.dimension());
        // A missing entry means no emitters in this dimension and passes; a non-map or oversized
        // entry fails.
        if (emitters != null && (!(emitters instanceof Map<?, ?> table) || table.size() > MAX_ENDPOINTS)) {
            return false;
        }
        if (emitters instanceof Map<?, ?> table) {
            for (Object heartbeat : table.values()) {
                Object emitter = RadarReadAccess.call(heartbeat, "radarPos");
                if (!(emitter instanceof BlockPos emitterPos) || !loaded(level, emitterPos)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Identifies the transponder by its block registry id rather than a block entity class, then
     * finds the managing ship, trying the ServerLevel signature first and the Level signature if
     * that gives null; REGISTERED is true when IDManager has a record for the ship UUID, and the
     * name reading passes that record's name text through MailboxRawDisplaySource.bounded.
     */
    private static String transponder(ServerLevel level, BlockPos pos, RadarReading reading) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        if (!id.toString().equals("create_radar:identification_transponder")) {
            return "";
        }
        Object sable = RadarReadAccess.staticCall(ROOT + "compat.vs2.SableUtils", "getShipManagingPos", LEVEL_POS, level, pos);
        if (sable == null) {
            sable = RadarReadAccess.staticCall(ROOT + "compat.vs2.SableUtils", "getShipManagingPos", new Class[]{Level.class, BlockPos.class}, level, pos);
        }
        Object shipId = RadarReadAccess.call(sable, "getUniqueId");
        Object record = shipId instanceof UUID uuid
                ? RadarReadAccess.staticCall(ROOT + "block.controller.id.IDManager", "getIDRecordByShipId", new Class[]{UUID.class}, uuid) : null;
        if (reading == RadarReading.TRANSPONDER_REGISTERED) {
            return Boolean.toString(record != null);
        }
        return MailboxRawDisplaySource.bounded(text(RadarReadAccess.call(record, "name")));
    }

    /**
     * Requires the chunks of the 3x3 blocks around the controller, which span more than one chunk
     * when the controller sits on a chunk edge; for example, x = 16 checks x = 15 in chunk 0 and x
     * = 16 and 17 in chunk 1. A reported weapon mount must also be loaded, and no mount counts as
     * loaded.
     */
    private static boolean controllerMountsLoaded(ServerLevel level, BlockEntity source) {
        BlockPos anchor = source.getBlockPos();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (!loaded(level, anchor.offset(x, 0, z))) {
                    return false;
                }
            }
        }
        Object mount = unwrap(RadarReadAccess.staticCall(NETWORK_API, "getWeaponMountForController", LEVEL_POS, level, anchor));
        return !(mount instanceof BlockPos pos) || loaded(level, pos);
    }

    /**
     * Returns the first non-null result across the alternate accessor names, so a Boolean false
     * ends the search as a real value.
     */
    private static Object first(Object target, String... names) {
        for (String name : names) {
            Object value = RadarReadAccess.call(target, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Object unwrap(Object value) {
        return value instanceof Optional<?> optional ? optional.orElse(null) : value;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Counts and cuts by code points, so a surrogate pair is never split; a 130 code point value
     * with a limit of 128 keeps its first 128.
     */
    private static String shortText(String value, int maximum) {
        return value.codePointCount(0, value.length()) <= maximum
                ? value : value.substring(0, value.offsetByCodePoints(0, maximum));
    }

    /**
     * Inserts an underscore before each capital and lowercases with Locale.ROOT, so the result
     * does not depend on the server's default locale.
     */
    private static String snake(String value) {
        return value.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
    }

    /**
     * Non-numeric or non-finite values leave the property out rather than writing NaN or infinity.
     */
    private static void addNumber(JsonObject object, String name, Object value) {
        if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
            object.addProperty(name, decimal(number.doubleValue()));
        }
    }

    /**
     * Booleans print as true or false, and numbers are rounded to four places and printed plainly,
     * so 1.23456 becomes 1.2346 and 2.50 becomes 2.5; non-finite numbers and vectors give "", and
     * other objects go through MailboxRawDisplaySource.bounded.
     */
    static String scalar(Object value) {
        if (value instanceof Boolean bool) {
            return bool.toString();
        }
        if (value instanceof Number number) {
            return Double.isFinite(number.doubleValue())
                    ? decimal(number.doubleValue()).toPlainString() : "";
        }
        if (value instanceof Vec3 vector) {
            return finite(vector) ? coordinates(vector) : "";
        }
        return value == null ? "" : MailboxRawDisplaySource.bounded(value.toString());
    }

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal form, so 0.1 stays 0.1;
     * stripTrailingZeros can produce exponent form, such as 1E+2 for 100, which is why the string
     * callers use toPlainString.
     */
    private static BigDecimal decimal(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static String coordinates(Vec3 vector) {
        return decimal(vector.x).toPlainString() + "," + decimal(vector.y).toPlainString()
                + "," + decimal(vector.z).toPlainString();
    }

    private static JsonArray vector(Vec3 vector) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(decimal(vector.x));
        coordinates.add(decimal(vector.y));
        coordinates.add(decimal(vector.z));
        return coordinates;
    }

    /**
     * Text must stay within both the code point limit and the UTF-8 byte limit, since multi-byte
     * characters can pass one and fail the other.
     */
    static boolean fits(String text) {
        return text.codePointCount(0, text.length()) <= ChannelTextLimits.maximumCodePoints()
                && text.getBytes(StandardCharsets.UTF_8).length <= ChannelTextLimits.maximumUtf8Bytes();
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * The arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, where
     * division by 16 would give 0.
     */
    private static boolean loaded(ServerLevel level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Besides not being removed, the instance must still be the one the level holds at its
     * position, which rejects a replaced or stale block entity.
     */
    private static boolean valid(BlockEntity source, ServerLevel level) {
        return source != null && !source.isRemoved() && source.getLevel() == level
                && loaded(level, source.getBlockPos())
                && level.getBlockEntity(source.getBlockPos()) == source;
    }

    private static Kind kind(BlockEntity source) {
        return source == null ? null : KINDS.get(source.getClass()).orElse(null);
    }

    /**
     * Position and kind together form the cache key, so two kinds at the same position get
     * separate samples.
     */
    private record Scope(BlockPos position, Kind kind) {
    }

    /**
     * The controller is held weakly so a cached topology does not keep it alive, and available()
     * checks the referenced instance against the one now at controllerPos.
     */
    private record Topology(BlockPos controllerPos, WeakReference<BlockEntity> owner,
                            List<BlockPos> radars, List<BlockPos> monitors, List<BlockPos> weapons) {
    }

    /**
     * Holds one window's lazily computed results for one device; each Read flag separates not
     * tried from tried and got null, so failed lookups are not repeated within the window.
     */
    private static final class Sample {
        final long epoch;
        final WeakReference<BlockEntity> owner;
        final EnumMap<RadarReading, Encoding> encoded = new EnumMap<>(RadarReading.class);
        boolean topologyRead;
        boolean selectedRead;
        boolean rwrRead;
        Topology topology;
        Frame frame;
        Point selected;
        /**
         * -1 means RWR contacts were not read successfully, which RWR_COUNT reports as "".
         */
        int rwrTotal = -1;
        String rwrJson;
        List<?> rwrContacts;

        Sample(long epoch, BlockEntity owner) {
            this.epoch = epoch;
            this.owner = new WeakReference<>(owner);
        }
    }
}
