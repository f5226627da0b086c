package com.daltedex.compat.radar.machineconfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Reflective write access to the Create Radar mod for the machine config adapters.
 *
 * <p>Safe zones are Create Radar's {@code SafeZone(bounds, subLevelId)} records, kept by the network
 * filterer ({@code safeZones}, {@code updateSafeZones}) and mirrored on its monitors; a selection goes
 * through {@code receiveSelectedTargetFromMonitor}; a coordinate target through the pitch
 * controller's {@code setAndAcquirePos}; identification records through {@code IDManager.addIDRecord};
 * structure loading through Sable's {@code SubLevelContainer}. Filter items are told by their item
 * ids. An API whose class or member is missing is reported by {@link #unavailableApis()} and refuses
 * with an IllegalStateException, so the adapters reject such commands instead of guessing.
 */
final class RadarWriteAccess {
    private static final String ROOT = "com.happysg.radar.";
    private static final String NETWORK_API = ROOT + "api.network.RadarNetworkApi";
    /**
     * This is the parameter list of the radar network API's static lookups.
     */
    private static final Class<?>[] LEVEL_POS = {ServerLevel.class, BlockPos.class};
    private static final String SUBLEVEL_CONTAINER = "dev.ryanhcode.sable.api.sublevel.SubLevelContainer";
    /** The detection, identification and targeting filter items, by filterer slot. */
    private static final List<String> FILTERS = List.of(
            "create_radar:radar_filter_item", "create_radar:ident_filter_item", "create_radar:target_filter_item");
    static final String COORDINATE_TARGET = "coordinate target";
    static final String SAFE_ZONES = "safe zones";
    static final String TARGET_SELECTION = "target selection";
    static final String FILTER_ITEMS = "filter items";
    static final String STRUCTURE_LOADING = "structure loading";
    static final String ID_WRITES = "identification writes";

    final Class<?> pitch;
    final Class<?> yaw;
    final Class<?> filterer;
    final Class<?> monitor;
    final Class<?> sky;
    final Class<?> jammer;
    final Class<?> fire;
    private final Class<?> networkApi;
    private final Class<?> sableUtils;
    private final Class<?> physicsHandler;
    private final Class<?> idManager;
    private final Class<?> safeZone;
    private final Class<?> track;
    private final Class<?> targeting;
    private final Class<?> subLevels;
    private final Map<String, String> unavailable = new LinkedHashMap<>();

    /**
     * Throws when the radar network API itself is missing; a missing block class only disables
     * the kinds that need it.
     */
    RadarWriteAccess() throws ReflectiveOperationException {
        // Only this class's absence makes construction fail; every other missing type becomes
        // Void.
        networkApi = Class.forName(NETWORK_API, false, RadarWriteAccess.class.getClassLoader());
        pitch = type("block.controller.pitch.AutoPitchControllerBlockEntity");
        yaw = type("block.controller.yaw.AutoYawControllerBlockEntity");
        filterer = type("block.controller.networkcontroller.NetworkFiltererBlockEntity");
        monitor = type("block.monitor.MonitorBlockEntity");
        sky = type("block.radar.skyradar.SkyRadarBlockEntity");
        jammer = type("block.arad.jammer.JammerBlockEntity");
        fire = type("block.controller.firing.FireControllerBlockEntity");
        sableUtils = type("compat.vs2.SableUtils");
        physicsHandler = type("compat.vs2.PhysicsHandler");
        idManager = type("block.controller.id.IDManager");
        safeZone = type("block.behavior.networks.SafeZone");
        track = type("block.radar.track.RadarTrack");
        targeting = type("block.behavior.networks.config.TargetingConfig");
        Class<?> container;
        try {
            container = Class.forName(SUBLEVEL_CONTAINER, false, RadarWriteAccess.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError missing) {
            // Void has no getContainer, so the check below records structure loading as
            // unavailable.
            container = Void.class;
        }
        subLevels = container;
        if (jammer != Void.class && findField(jammer, "enabled") == null)
            unavailable.put(jammer.getName() + ".enabled", "field missing");
        // When pitch or TargetingConfig is missing, Void stands in for it, the lookup finds
        // nothing and the API is recorded as unavailable.
        if (findMethod(pitch, "setAndAcquirePos", new Class<?>[] { BlockPos.class, targeting, boolean.class }) == null
                || findField(targeting, "DEFAULT") == null)
            unavailable.put(COORDINATE_TARGET, "setAndAcquirePos or TargetingConfig.DEFAULT missing");
        if (safeZone == Void.class || findField(filterer, "safeZones") == null
                || findMethod(filterer, "updateSafeZones", new Class<?>[] { List.class }) == null)
            unavailable.put(SAFE_ZONES, "SafeZone or the filterer's safeZones missing");
        if (findMethod(filterer, "receiveSelectedTargetFromMonitor", new Class<?>[] { track, List.class }) == null)
            unavailable.put(TARGET_SELECTION, "receiveSelectedTargetFromMonitor missing");
        if (findMethod(subLevels, "getContainer", new Class<?>[] { Level.class }) == null)
            unavailable.put(STRUCTURE_LOADING, "Sable SubLevelContainer missing");
        if (findMethod(idManager, "addIDRecord", new Class<?>[] { UUID.class, String.class, String.class }) == null)
            unavailable.put(ID_WRITES, "IDManager.addIDRecord missing");
    }

    /** Owner (class or API) to reason, in discovery order. */
    Map<String, String> unavailableApis() {
        return Map.copyOf(unavailable);
    }

    boolean supports(RadarMachineAdapter.Kind kind) {
        return switch (kind) {
            case PITCH, T_PITCH -> pitch != Void.class;
            case YAW -> yaw != Void.class;
            // Every network write reads the current zones and selection first.
            case NETWORK -> filterer != Void.class && !unavailable.containsKey(SAFE_ZONES)
                    && !unavailable.containsKey(TARGET_SELECTION);
            case MONITOR -> monitor != Void.class && !unavailable.containsKey(SAFE_ZONES)
                    && !unavailable.containsKey(TARGET_SELECTION);
            case SKY -> sky != Void.class;
            // A jammer is supported only while its enabled field can be reached.
            case JAMMER -> jammer != Void.class && findField(jammer, "enabled") != null;
            case FIRE -> fire != Void.class;
        };
    }

    boolean transponderReady() {
        return sableUtils != Void.class && physicsHandler != Void.class && idManager != Void.class
                && !unavailable.containsKey(STRUCTURE_LOADING) && !unavailable.containsKey(ID_WRITES);
    }

    /** Calls a no-argument method of the target. */
    Object get(Object target, String name) {
        // Looked up on the runtime class, so inherited public and declared methods are both found.
        return call(target.getClass(), target, name, new Class<?>[0]);
    }

    Object invoke(Object target, String name, Class<?> type, Object argument) {
        return call(target.getClass(), target, name, new Class<?>[] { type }, argument);
    }

    /**
     * Calls a method looked up on owner (public first, then declared along the superclass chain).
     * A missing method or a checked failure becomes an IllegalStateException; a runtime failure
     * inside the radar method is rethrown as it is.
     */
    Object call(Class<?> owner, Object target, String name, Class<?>[] types, Object... arguments) {
        Method method = findMethod(owner, name, types);
        if (method == null) throw new IllegalStateException("radar_api_missing:" + name);
        try {
            // A static method is invoked without a target, so callers may pass null for one.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, arguments);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException("radar_api_failed:" + name, failure.getCause());
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("radar_api_inaccessible:" + name, failure);
        }
    }

    /** The controller class the provider belongs to, for methods declared there. */
    Class<?> owner(Object provider) {
        // Instances of subclasses of a controller still resolve to the controller class, where its
        // methods are declared.
        if (pitch.isInstance(provider)) return pitch;
        if (yaw.isInstance(provider)) return yaw;
        return provider.getClass();
    }

    boolean enabled(Object jammerEntity) {
        Field field = field(jammerEntity, "enabled");
        try {
            return field.getBoolean(jammerEntity);
        } catch (IllegalAccessException | IllegalArgumentException failure) {
            throw new IllegalStateException("radar_api_inaccessible:enabled", failure);
        }
    }

    void enabled(Object jammerEntity, boolean enabled) {
        Field field = field(jammerEntity, "enabled");
        try {
            field.setBoolean(jammerEntity, enabled);
        } catch (IllegalAccessException | IllegalArgumentException failure) {
            throw new IllegalStateException("radar_api_inaccessible:enabled", failure);
        }
    }

    /**
     * A controller is written only while its anchor, the eight blocks around it and its weapon
     * mount, if any, are loaded.
     */
    void preflightController(ServerLevel level, BlockEntity provider) {
        BlockPos anchor = provider.getBlockPos();
        // This checks the chunks of the anchor and its eight neighbours at the same height.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                if (!loaded(level, anchor.offset(x, 0, z))) throw new IllegalStateException("radar_controller_unloaded");
        // An Optional result is unwrapped. Anything but a BlockPos means no mount, and nothing
        // more is checked.
        Object mount = unwrap(call(networkApi, null, "getWeaponMountForController", LEVEL_POS, level, anchor));
        if (mount instanceof BlockPos pos && !loaded(level, pos)) throw new IllegalStateException("radar_controller_unloaded");
    }

    /**
     * Limits must be finite with min not above max; a given angle must be finite and inside the
     * limits. Yaw angles are folded into -180..180 first, so 270 is checked as -90.
     */
    void validateAngles(Object provider, double min, double max, Double angle) {
        if (!Double.isFinite(min) || !Double.isFinite(max) || min > max)
            throw new IllegalArgumentException("radar_invalid_limits");
        if (angle == null) return;
        if (!Double.isFinite(angle)) throw new IllegalArgumentException("radar_invalid_angle");
        // IEEEremainder rounds ties to the even quotient: 180 stays 180, while 540 becomes -180.
        double checked = yaw.isInstance(provider) ? Math.IEEEremainder(angle, 360.0d) : angle;
        if (checked < min || checked > max) throw new IllegalArgumentException("radar_angle_outside_limits");
    }

    /** Aims at (and, with flag, fires on) a coordinate; clear releases it. */
    void coordinate(Object provider, BlockPos coordinate, boolean flag, boolean clear) {
        if (unavailable.containsKey(COORDINATE_TARGET)) throw unavailable(COORDINATE_TARGET);
        Object config = staticValue(targeting, "DEFAULT");
        // DEFAULT is copied one record component at a time through its accessors, with only
        // autoFire replaced by flag. The constructor is then found by the component types.
        var components = targeting.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            values[i] = components[i].getName().equals("autoFire") ? flag : call(targeting, config, components[i].getName(), new Class<?>[0]);
        }
        try {
            config = targeting.getDeclaredConstructor(types).newInstance(values);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("radar_api_failed:TargetingConfig", failure);
        }
        call(pitch, provider, "setAndAcquirePos", new Class<?>[] { BlockPos.class, targeting, boolean.class }, coordinate, config, clear);
    }

    /** The network filterer that owns the endpoint, or null when it has none loaded. */
    BlockEntity network(ServerLevel level, BlockEntity endpoint) {
        if (filterer.isInstance(endpoint)) return endpoint;
        Object controller = unwrap(call(networkApi, null, "getNetworkController", LEVEL_POS, level, endpoint.getBlockPos()));
        // An unknown or unloaded controller gives null without loading its chunk.
        if (!(controller instanceof BlockPos pos) || !loaded(level, pos)) return null;
        BlockEntity network = level.getBlockEntity(pos);
        return filterer.isInstance(network) ? network : null;
    }

    /** Every radar, monitor and weapon endpoint of the network must be loaded before a write. */
    void preflightNetwork(ServerLevel level, BlockEntity network) {
        Object view = unwrap(call(networkApi, null, "getNetworkView", LEVEL_POS, level, network.getBlockPos()));
        if (view == null) throw new IllegalStateException("radar_network_missing");
        // Each of the three position collections must exist; a non-collection aborts the write.
        for (String name : List.of("radarPositions", "monitorPositions", "weaponEndpointPositions")) {
            if (!(get(view, name) instanceof Collection<?> positions))
                throw new IllegalStateException("radar_network_unavailable");
            for (Object position : positions)
                if (!(position instanceof BlockPos pos) || !loaded(level, pos))
                    throw new IllegalStateException("radar_network_unloaded");
        }
    }

    /** Slots 0, 1 and 2 take the detection, identification and targeting filter items. */
    boolean filterItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < FILTERS.size() && stack != null && !stack.isEmpty()
                && FILTERS.get(slot).equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    Collection<?> contacts(BlockEntity network) {
        Object contacts = call(networkApi, null, "getContacts", LEVEL_POS, network.getLevel(), network.getBlockPos());
        // A result that is not a collection reads as no contacts.
        return contacts instanceof Collection<?> values ? values : List.of();
    }

    List<?> zones(BlockEntity network) {
        if (unavailable.containsKey(SAFE_ZONES)) throw unavailable(SAFE_ZONES);
        try {
            // This is a snapshot, so later changes to the filterer's list do not show through.
            return findField(filterer, "safeZones").get(network) instanceof List<?> zones ? List.copyOf(zones) : List.of();
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("radar_api_inaccessible:safeZones", failure);
        }
    }

    Object selected(BlockEntity network) {
        return unwrap(call(networkApi, null, "getSelectedContact", LEVEL_POS, network.getLevel(), network.getBlockPos()));
    }

    /** Selects the track (null clears the selection); the network keeps its current zones. */
    void select(BlockEntity network, Object track) {
        if (unavailable.containsKey(TARGET_SELECTION)) throw unavailable(TARGET_SELECTION);
        // The current zones are passed back, so selecting never changes them.
        call(filterer, network, "receiveSelectedTargetFromMonitor", new Class<?>[] { this.track, List.class }, track, zones(network));
    }

    /** True when the track's position lies in one of the zones. */
    boolean inSafeZone(ServerLevel level, Object track, List<?> zones) {
        if (zones == null || zones.isEmpty()) return false;
        Object position = get(track, "getPosition");
        for (Object zone : zones)
            if (Boolean.TRUE.equals(call(safeZone, zone, "contains", new Class<?>[] { Level.class, Vec3.class }, level, position))) return true;
        return false;
    }

    Object safeZone(AABB bounds, UUID structure) {
        if (unavailable.containsKey(SAFE_ZONES)) throw unavailable(SAFE_ZONES);
        try {
            return safeZone.getDeclaredConstructor(AABB.class, UUID.class).newInstance(bounds, structure);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("radar_api_failed:SafeZone", failure);
        }
    }

    /** Mirrors the zones onto every loaded monitor of the network, as the monitors show them. */
    @SuppressWarnings("unchecked")
    void syncMonitorZones(ServerLevel level, BlockEntity network, List<?> zones) {
        if (unavailable.containsKey(SAFE_ZONES)) throw unavailable(SAFE_ZONES);
        Object view = unwrap(call(networkApi, null, "getNetworkView", LEVEL_POS, level, network.getBlockPos()));
        // Without a network view or monitor list, no monitor is touched.
        if (view == null || !(get(view, "monitorPositions") instanceof Collection<?> positions)) return;
        for (Object position : positions) {
            // Unloaded positions and blocks that are not monitors are skipped, not errors.
            if (!(position instanceof BlockPos pos) || !loaded(level, pos) || !monitor.isInstance(level.getBlockEntity(pos))) continue;
            BlockEntity display = level.getBlockEntity(pos);
            try {
                if (!(field(display, "safeZones").get(display) instanceof List<?> list)) continue;
                List<Object> target = (List<Object>) list;
                // The monitor's own list is refilled in place rather than replaced.
                target.clear();
                target.addAll(zones);
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException("radar_api_inaccessible:safeZones", failure);
            }
            // Each updated monitor is marked changed so the new zones are saved.
            display.setChanged();
        }
    }

    /** The id of the structure managing pos, or null when the position is on no structure. */
    UUID structureAt(ServerLevel level, BlockPos pos) {
        // The ServerLevel signature is tried first, then the Level one. A missing method yields
        // null instead of throwing.
        Object ship = optionalStatic(sableUtils, "getShipManagingPos", LEVEL_POS, level, pos);
        if (ship == null)
            ship = optionalStatic(sableUtils, "getShipManagingPos", new Class<?>[] { Level.class, BlockPos.class }, level, pos);
        if (ship == null) return null;
        return get(ship, "getUniqueId") instanceof UUID id ? id : null;
    }

    /** A structure is loaded while Sable's container for the level holds its sub-level. */
    boolean structureLoaded(ServerLevel level, UUID structure) {
        if (structure == null || unavailable.containsKey(STRUCTURE_LOADING)) return false;
        Object container = call(subLevels, null, "getContainer", new Class<?>[] { Level.class }, level);
        return container != null && call(subLevels, container, "getSubLevel", new Class<?>[] { UUID.class }, structure) != null;
    }

    List<UUID> connectedIds(ServerLevel level, BlockPos pos) {
        Object ids = call(physicsHandler, null, "getConnectedSublevelIds", new Class<?>[] { Level.class, BlockPos.class }, level, pos);
        List<UUID> result = new ArrayList<>();
        if (ids instanceof Collection<?> values)
            for (Object value : values) if (value instanceof UUID id) result.add(id);
        // Values that are not UUIDs are skipped, and the result is unmodifiable.
        return List.copyOf(result);
    }

    Object idRecord(UUID structure) {
        return call(idManager, null, "getIDRecordByShipId", new Class<?>[] { UUID.class }, structure);
    }

    /** A record component read through its accessor; a missing record or value reads as "". */
    String recordField(Object record, String name) {
        if (record == null) return "";
        Object value = get(record, name);
        return value == null ? "" : value.toString();
    }

    void writeId(UUID structure, String name, String code) {
        if (unavailable.containsKey(ID_WRITES)) throw unavailable(ID_WRITES);
        call(idManager, null, "addIDRecord", new Class<?>[] { UUID.class, String.class, String.class }, structure, code, name);
    }

    private IllegalStateException unavailable(String api) {
        return new IllegalStateException("radar_api_unavailable:" + api);
    }

    /** A missing class is recorded and stands as Void, which no block entity is an instance of. */
    private Class<?> type(String name) {
        try {
            return Class.forName(ROOT + name, false, RadarWriteAccess.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError missing) {
            // Recorded under the full class name, which unavailableApis() reports.
            unavailable.put(ROOT + name, "class missing");
            return Void.class;
        }
    }

    private Object staticValue(Class<?> owner, String name) {
        try {
            return findField(owner, name).get(null);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("radar_api_inaccessible:" + name, failure);
        }
    }

    private Object optionalStatic(Class<?> owner, String name, Class<?>[] types, Object... arguments) {
        return findMethod(owner, name, types) == null ? null : unwrap(call(owner, null, name, types, arguments));
    }

    private static Method findMethod(Class<?> owner, String name, Class<?>[] types) {
        try {
            // getMethod finds public methods, inherited ones included. Non-public ones are
            // searched class by class below.
            return owner.getMethod(name, types);
        } catch (NoSuchMethodException | LinkageError ignored) {
            // fall back to declared methods below
        }
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                // A method that cannot be made accessible is treated as missing.
                return method.trySetAccessible() ? method : null;
            } catch (NoSuchMethodException | LinkageError ignored) {
                // keep walking up
            }
        }
        return null;
    }

    private static Field findField(Class<?> owner, String name) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                return field.trySetAccessible() ? field : null;
            } catch (NoSuchFieldException | LinkageError ignored) {
                // keep walking up
            }
        }
        return null;
    }

    private static Field field(Object target, String name) {
        Field field = target == null ? null : findField(target.getClass(), name);
        if (field == null) throw new IllegalStateException("radar_api_missing:" + name);
        return field;
    }

    private static Object unwrap(Object value) {
        return value instanceof Optional<?> optional ? optional.orElse(null) : value;
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // The shift gives chunk coordinates (x = 17 gives 1, x = -1 gives -1). hasChunk only
        // checks that the chunk is loaded and does not load it.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
