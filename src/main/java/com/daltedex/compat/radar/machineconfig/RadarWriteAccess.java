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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Reflective write access to the Create Radar mod for the machine config adapters.
 *
 * <p>Every class and member name used here comes from this mod's own radar files (RadarCompat,
 * RadarReadout and the adapters). Write APIs whose names appear nowhere in them (safe zones,
 * target selection, coordinate targets, transponder id writes, filter item identity and structure
 * loading) are reported by {@link #unavailableApis()} and refuse with an IllegalStateException, so
 * the adapters reject such commands instead of guessing.
 */
final class RadarWriteAccess {
    private static final String ROOT = "com.happysg.radar.";
    private static final String NETWORK_API = ROOT + "api.network.RadarNetworkApi";
    private static final Class<?>[] LEVEL_POS = {ServerLevel.class, BlockPos.class};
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
    private final Map<String, String> unavailable = new LinkedHashMap<>();

    /**
     * Throws when the radar network API itself is missing; a missing block class only disables
     * the kinds that need it.
     */
    RadarWriteAccess() throws ReflectiveOperationException {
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
        if (jammer != Void.class && findField(jammer, "enabled") == null)
            unavailable.put(jammer.getName() + ".enabled", "field missing");
        unavailable.put(COORDINATE_TARGET, "no coordinate target method named in AFN's radar files");
        unavailable.put(SAFE_ZONES, "no safe zone class or getter named in AFN's radar files");
        unavailable.put(TARGET_SELECTION, "no target selection setter named in AFN's radar files");
        unavailable.put(FILTER_ITEMS, "no filter item names in AFN's radar files");
        unavailable.put(STRUCTURE_LOADING, "no structure loading check named in AFN's radar files");
        unavailable.put(ID_WRITES, "no identification record writer named in AFN's radar files");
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
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                if (!loaded(level, anchor.offset(x, 0, z))) throw new IllegalStateException("radar_controller_unloaded");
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
        double checked = yaw.isInstance(provider) ? Math.IEEEremainder(angle, 360.0d) : angle;
        if (checked < min || checked > max) throw new IllegalArgumentException("radar_angle_outside_limits");
    }

    void coordinate(Object provider, BlockPos coordinate, boolean flag, boolean clear) {
        throw unavailable(COORDINATE_TARGET);
    }

    /** The network filterer that owns the endpoint, or null when it has none loaded. */
    BlockEntity network(ServerLevel level, BlockEntity endpoint) {
        if (filterer.isInstance(endpoint)) return endpoint;
        Object controller = unwrap(call(networkApi, null, "getNetworkController", LEVEL_POS, level, endpoint.getBlockPos()));
        if (!(controller instanceof BlockPos pos) || !loaded(level, pos)) return null;
        BlockEntity network = level.getBlockEntity(pos);
        return filterer.isInstance(network) ? network : null;
    }

    /** Every radar, monitor and weapon endpoint of the network must be loaded before a write. */
    void preflightNetwork(ServerLevel level, BlockEntity network) {
        Object view = unwrap(call(networkApi, null, "getNetworkView", LEVEL_POS, level, network.getBlockPos()));
        if (view == null) throw new IllegalStateException("radar_network_missing");
        for (String name : List.of("radarPositions", "monitorPositions", "weaponEndpointPositions")) {
            if (!(get(view, name) instanceof Collection<?> positions))
                throw new IllegalStateException("radar_network_unavailable");
            for (Object position : positions)
                if (!(position instanceof BlockPos pos) || !loaded(level, pos))
                    throw new IllegalStateException("radar_network_unloaded");
        }
    }

    /** Without filter item names no stack can be recognised as a radar filter. */
    boolean filterItem(int slot, ItemStack stack) {
        return false;
    }

    Collection<?> contacts(BlockEntity network) {
        Object contacts = call(networkApi, null, "getContacts", LEVEL_POS, network.getLevel(), network.getBlockPos());
        return contacts instanceof Collection<?> values ? values : List.of();
    }

    List<?> zones(BlockEntity network) {
        throw unavailable(SAFE_ZONES);
    }

    Object selected(BlockEntity network) {
        return unwrap(call(networkApi, null, "getSelectedContact", LEVEL_POS, network.getLevel(), network.getBlockPos()));
    }

    void select(BlockEntity network, Object track) {
        throw unavailable(TARGET_SELECTION);
    }

    /** No zone means no safe zone; checking real zones needs the unavailable zone API. */
    boolean inSafeZone(ServerLevel level, Object track, List<?> zones) {
        if (zones == null || zones.isEmpty()) return false;
        throw unavailable(SAFE_ZONES);
    }

    Object safeZone(AABB bounds, UUID structure) {
        throw unavailable(SAFE_ZONES);
    }

    void syncMonitorZones(ServerLevel level, BlockEntity network, List<?> zones) {
        throw unavailable(SAFE_ZONES);
    }

    /** The id of the structure managing pos, or null when the position is on no structure. */
    UUID structureAt(ServerLevel level, BlockPos pos) {
        Object ship = optionalStatic(sableUtils, "getShipManagingPos", LEVEL_POS, level, pos);
        if (ship == null)
            ship = optionalStatic(sableUtils, "getShipManagingPos", new Class<?>[] { Level.class, BlockPos.class }, level, pos);
        if (ship == null) return null;
        return get(ship, "getUniqueId") instanceof UUID id ? id : null;
    }

    boolean structureLoaded(ServerLevel level, UUID structure) {
        return false;
    }

    List<UUID> connectedIds(ServerLevel level, BlockPos pos) {
        Object ids = call(physicsHandler, null, "getConnectedSublevelIds", new Class<?>[] { Level.class, BlockPos.class }, level, pos);
        List<UUID> result = new ArrayList<>();
        if (ids instanceof Collection<?> values)
            for (Object value : values) if (value instanceof UUID id) result.add(id);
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
        throw unavailable(ID_WRITES);
    }

    private IllegalStateException unavailable(String api) {
        return new IllegalStateException("radar_api_unavailable:" + api);
    }

    /** A missing class is recorded and stands as Void, which no block entity is an instance of. */
    private Class<?> type(String name) {
        try {
            return Class.forName(ROOT + name, false, RadarWriteAccess.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError missing) {
            unavailable.put(ROOT + name, "class missing");
            return Void.class;
        }
    }

    private Object optionalStatic(Class<?> owner, String name, Class<?>[] types, Object... arguments) {
        return findMethod(owner, name, types) == null ? null : unwrap(call(owner, null, name, types, arguments));
    }

    private static Method findMethod(Class<?> owner, String name, Class<?>[] types) {
        try {
            return owner.getMethod(name, types);
        } catch (NoSuchMethodException | LinkageError ignored) {
            // fall back to declared methods below
        }
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, types);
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
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
