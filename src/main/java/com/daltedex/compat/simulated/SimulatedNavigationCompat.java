/*
 * Links this mod's portable map terminal to the optional Simulated mod and its Sable sub-level
 * library entirely through reflection, so nothing here needs those mods at compile time. When the
 * navigation target registry fires, it builds a dynamic proxy of Simulated's navigation target
 * interface and registers it. A later default-components pass stamps that proxy onto every
 * portable map terminal, but only if the proxy was built first. Navigation table ticks, item
 * removals, inventory changes and chunk unloads are forwarded to PortableMapTerminalService, keyed
 * by the table's server level and block position. Those values come from a per-class accessor
 * cache and a weak per-table host cache that all entry points share. A separate path reads the yaw
 * of the sub-level that contains a block, for map rendering.
 */
package com.daltedex.compat.simulated;

import com.daltedex.AFNItems;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.item.PortableMapTerminalData;
import com.daltedex.item.PortableMapTerminalService;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.remote.AFNPhysicalStructureAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SimulatedNavigationCompat {
    /**
     * Each RegisterEvent's registry key is compared with this one, so only the navigation target
     * registry triggers proxy creation.
     */
    private static final ResourceKey<?> NAVIGATION_TARGET_REGISTRY = ResourceKey.createRegistryKey(
            ResourceLocation.fromNamespaceAndPath("simulated", "navigation_target")
    );
    /**
     * The proxy is registered under this id, and the proxy's toString returns it.
     */
    private static final ResourceLocation PORTABLE_TARGET_ID = ResourceLocation.fromNamespaceAndPath(
            "create_afn", "portable_terminal"
    );
    private static final String NAVIGATION_TARGET_CLASS =
            "dev.simulated_team.simulated.content.blocks.nav_table.navigation_target.NavigationTarget";
    private static final String TARGET_COMPONENT_CLASS =
            "dev.simulated_team.simulated.index.SimDataComponents";
    /**
     * Holds reflected getters per runtime class so each class is looked up once; classes lacking
     * the getters are not stored and are retried on every call.
     */
    private static final ConcurrentHashMap<Class<?>, Accessors> ACCESSORS = new ConcurrentHashMap<>();
    /**
     * Weak keys let unloaded tables be collected. The first level and position resolved for a
     * table are kept for as long as that object lives.
     */
    private static final Map<Object, NavigationHost> NAVIGATION_HOSTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set once by onRegister. It stays null when Simulated's interface is absent, which turns off
     * the default-component step.
     */
    private static volatile Object navigationTarget;
    private static volatile boolean registered;

    private SimulatedNavigationCompat() {
    }

    public static double mapOrientationRadians(Level level, BlockPos position) {
        // NaN marks "no partial tick", so the logical pose is used even on the client.
        return mapOrientationRadians(level, position, Float.NaN);
    }

    /**
     * Returns 0 for null input, a missing Sable API, a block outside any sub-level, or any
     * reflective failure, which means no rotation.
     */
    public static double mapOrientationRadians(Level level, BlockPos position, float partialTick) {
        if (level == null || position == null) {
            return 0.0;
        }
        MapOrientationApi api = MapOrientationAccess.API;
        if (api.helper() == null) {
            return 0.0;
        }
        try {
            // The containing sub-level is looked up in the root level.
            Level root = AFNLinkRange.rootLevel(level);
            // The query point is the block centre, for example block (3, 64, -2) becomes (3.5,
            // 64.5, -1.5).
            Object subLevel = api.containing().invoke(api.helper(), root, new Vector3d(
                    position.getX() + 0.5,
                    position.getY() + 0.5,
                    position.getZ() + 0.5));
            if (subLevel == null) {
                return 0.0;
            }
            Object pose = null;
            // The interpolated render pose is only tried on the client with a finite partial tick,
            // clamped into 0..1 (1.3 becomes 1.0).
            if (level.isClientSide() && Float.isFinite(partialTick)) {
                Method renderPose = MapRenderPoseAccess.RENDER_POSE;
                // renderPose exists only on the client sub-level class, so other sub-level types
                // fall back to the logical pose.
                if (renderPose != null && renderPose.getDeclaringClass().isInstance(subLevel)) {
                    pose = renderPose.invoke(subLevel,
                            Math.max(0.0F, Math.min(1.0F, partialTick)));
                }
            }
            if (pose == null) {
                pose = api.logicalPose().invoke(subLevel);
            }
            // The unit X and Z axes are rotated in place by the pose, and the rotated axes are
            // then reduced to a horizontal angle.
            Vector3d localX = new Vector3d(1.0, 0.0, 0.0);
            Vector3d localZ = new Vector3d(0.0, 0.0, 1.0);
            api.transformNormal().invoke(pose, localX);
            api.transformNormal().invoke(pose, localZ);
            return horizontalMapOrientation(localX, localZ);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return 0.0;
        }
    }

    /**
     * Adding both rotated axes cancels out tilt. For example, localX (0,0,1) and localZ (-1,0,0)
     * give sine 2 and cosine 0, and atan2 gives π/2.
     */
    private static double horizontalMapOrientation(Vector3dc localX, Vector3dc localZ) {
        double sine = localX.z() - localZ.x();
        double cosine = localX.x() + localZ.z();
        if (!Double.isFinite(sine) || !Double.isFinite(cosine)) {
            return 0.0;
        }
        // The squared length must exceed 1e-12 before atan2 is trusted; mirrored axes such as X
        // (-1,0,0) with Z (0,0,1) give 0 and 0 here.
        if (sine * sine + cosine * cosine > 1.0E-12) {
            return Math.atan2(sine, cosine);
        }

        // In the fallback, the axis with the longer horizontal projection decides the angle, so an
        // X axis turned vertical hands over to Z.
        double xLength = localX.x() * localX.x() + localX.z() * localX.z();
        double zLength = localZ.x() * localZ.x() + localZ.z() * localZ.z();
        if (xLength >= zLength && xLength > 1.0E-12) {
            return Math.atan2(localX.z(), localX.x());
        }
        if (zLength > 1.0E-12) {
            return Math.atan2(-localZ.x(), localZ.z());
        }
        return 0.0;
    }

    /**
     * A nested holder runs discovery on first use of API, only once; a failed lookup is cached as
     * UNAVAILABLE for the rest of the run.
     */
    private static final class MapOrientationAccess {
        private static final MapOrientationApi API = discover();

        private static MapOrientationApi discover() {
            try {
                ClassLoader loader = SimulatedNavigationCompat.class.getClassLoader();
                Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable", false, loader);
                Object helper = sable.getField("HELPER").get(null);
                if (helper == null) {
                    return MapOrientationApi.UNAVAILABLE;
                }
                Method containing = helper.getClass().getMethod("getContaining",
                        Level.class, Vector3dc.class);
                Class<?> subLevel = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel",
                        false, loader);
                Method logicalPose = subLevel.getMethod("logicalPose");
                Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc",
                        false, loader);
                Method normal = pose.getMethod("transformNormal", Vector3d.class);
                return new MapOrientationApi(helper, containing, logicalPose, normal);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return MapOrientationApi.UNAVAILABLE;
            }
        }
    }

    /**
     * Kept apart from MapOrientationAccess so that a missing client sub-level class only removes
     * render poses and leaves logical poses working.
     */
    private static final class MapRenderPoseAccess {
        private static final Method RENDER_POSE = discover();

        private static Method discover() {
            try {
                return Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel",
                        false, SimulatedNavigationCompat.class.getClassLoader())
                        .getMethod("renderPose", float.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return null;
            }
        }
    }

    private record MapOrientationApi(
            Object helper,
            Method containing,
            Method logicalPose,
            Method transformNormal
    ) {
        /**
         * A null helper marks this sentinel, and mapOrientationRadians checks the helper before
         * touching any method.
         */
        private static final MapOrientationApi UNAVAILABLE =
                new MapOrientationApi(null, null, null, null);
    }

    /**
     * The synchronized flag means repeated calls add each listener once. Chunk unloads go on the
     * game bus and the other two listeners go on the mod bus.
     */
    public static synchronized void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(SimulatedNavigationCompat::onRegister);
        modBus.addListener(SimulatedNavigationCompat::onModifyDefaultComponents);
        NeoForge.EVENT_BUS.addListener(SimulatedNavigationCompat::onChunkUnload);
    }

    private static void onRegister(RegisterEvent event) {
        // Any other registry is ignored, and a proxy that already exists is not rebuilt or
        // registered again.
        if (!NAVIGATION_TARGET_REGISTRY.equals(event.getRegistryKey()) || navigationTarget != null) {
            return;
        }
        try {
            Class<?> targetInterface = Class.forName(
                    NAVIGATION_TARGET_CLASS,
                    false,
                    SimulatedNavigationCompat.class.getClassLoader()
            );
            // Implements the optional Simulated interface without a compile-time dependency.
            navigationTarget = Proxy.newProxyInstance(
                    targetInterface.getClassLoader(),
                    new Class<?>[] {targetInterface},
                    new TargetHandler()
            );
            // A raw key is used because the registry's element type is unknown at compile time;
            // the supplier hands out the single shared proxy.
            ResourceKey rawKey = NAVIGATION_TARGET_REGISTRY;
            Supplier<Object> supplier = () -> navigationTarget;
            event.register(rawKey, PORTABLE_TARGET_ID, supplier);
        } catch (ClassNotFoundException | LinkageError ignored) {
            // When the interface class is absent, the target stays null and
            // onModifyDefaultComponents returns without doing anything.
            navigationTarget = null;
        }
    }

    private static void onModifyDefaultComponents(ModifyDefaultComponentsEvent event) {
        // Needs onRegister to have built the proxy already. It then sets Simulated's TARGET
        // component to the proxy on every portable map terminal by default.
        Object target = navigationTarget;
        if (target == null) {
            return;
        }
        try {
            Class<?> components = Class.forName(
                    TARGET_COMPONENT_CLASS,
                    false,
                    SimulatedNavigationCompat.class.getClassLoader()
            );
            Field field = components.getField("TARGET");
            Object type = field.get(null);
            // If the field holds anything other than a component type, the terminal's defaults are
            // left as they are.
            if (!(type instanceof DataComponentType<?> componentType)) {
                return;
            }
            event.modify(
                    (ItemLike) AFNItems.PORTABLE_MAP_TERMINAL.get(),
                    builder -> {
                        // Raw types: the component's value type is only known at runtime.
                        DataComponentPatch.Builder rawBuilder = (DataComponentPatch.Builder) builder;
                        rawBuilder.set((DataComponentType) componentType, target);
                    }
            );
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // A missing or changed component field leaves the default components untouched.
        }
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        // Only server-level unloads are forwarded; client chunk unloads are ignored.
        if (event.getLevel() instanceof ServerLevel level) {
            PortableMapTerminalService.navigationTableChunkUnloaded(level, event.getChunk().getPos());
        }
    }

    /**
     * Called from the navigation table tick. A table whose level or position cannot be resolved is
     * skipped.
     */
    public static void onNavTableTick(Object navTable) {
        NavigationHost host = hostOf(navTable);
        if (host == null) {
            return;
        }
        ServerLevel level = host.level();
        BlockPos position = host.position();
        // Runs every 10 ticks, staggered by block position.
        if (Math.floorMod(level.getGameTime() + position.asLong(), 10L) != 0L) {
            return;
        }
        Accessors accessors = accessors(navTable);
        if (accessors == null) {
            return;
        }
        // A missing or non-stack held item reaches the service as ItemStack.EMPTY.
        ItemStack stack = heldItemOf(navTable, accessors);
        PortableMapTerminalService.navigationTableTick(level, position, stack);
    }

    public static boolean enableBlueprintLongSignal(
            Object navTable, BlueprintRuntime.Admission admission) {
        NavigationHost host = hostOf(navTable);
        Accessors accessors = accessors(navTable);
        if (host == null || accessors == null || admission == null) {
            return false;
        }
        boolean enabled = PortableMapTerminalService.enableBlueprintNavigationLongSignal(
                host.level(), host.position(), heldItemOf(navTable, accessors), admission);
        if (enabled && navTable instanceof BlockEntity blockEntity) {
            blockEntity.setChanged();
        }
        return enabled;
    }

    public static void onNavTableItemRemoved(Object navTable) {
        // The stack still held by the table is passed on as the old stack; it is EMPTY when the
        // table's getters can't be found.
        Accessors accessors = accessors(navTable);
        ItemStack oldStack = accessors == null ? ItemStack.EMPTY : heldItemOf(navTable, accessors);
        onNavTableItemRemoved(navTable, oldStack);
    }

    /**
     * Used directly by onNavInventoryChanged, which already knows the removed stack.
     */
    private static void onNavTableItemRemoved(Object navTable, ItemStack oldStack) {
        NavigationHost host = hostOf(navTable);
        if (host != null) {
            PortableMapTerminalService.navigationTableItemRemoved(host.level(), host.position(), oldStack);
        }
    }

    // A portable map terminal may only be mounted while its mode can receive.
    public static boolean canMount(ItemStack stack) {
        // Empty stacks, null stacks and any item other than the terminal are always allowed.
        return stack == null
                || stack.isEmpty()
                || stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()
                || PortableMapTerminalData.mode(stack).canReceive();
    }

    // In creative mode the placed terminal is still taken from the player's hand.
    public static void consumeCreativeTerminalPlacement(
            Player player,
            InteractionHand hand,
            ItemStack placedStack,
            boolean switched) {
        // Acts only on the server, in creative mode, when switched is set and the placed stack is
        // a terminal.
        if (!switched || player == null || !player.getAbilities().instabuild
                || player.level().isClientSide() || placedStack == null || placedStack.isEmpty()
                || placedStack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            return;
        }
        // The hand is checked again because it may hold something else by now; only one terminal
        // is removed, and the inventory is then marked changed.
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty() || held.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            return;
        }
        held.shrink(1);
        player.getInventory().setChanged();
    }

    // Rebuilds a stack from the item info's item type and component patch.
    public static boolean canMountItemInfo(Object itemInfo) {
        // A null info, an unexpected type or patch, or a reflective failure is treated as
        // mountable.
        if (itemInfo == null) {
            return true;
        }
        try {
            Method typeMethod = itemInfo.getClass().getMethod("type");
            Method patchMethod = itemInfo.getClass().getMethod("patchMap");
            Object rawItem = typeMethod.invoke(itemInfo);
            Object rawPatch = patchMethod.invoke(itemInfo);
            if (!(rawItem instanceof Item item)
                    || !(rawPatch instanceof DataComponentPatch patch)) {
                return true;
            }
            // The patch is applied to a default stack so that the mode read by canMount reflects
            // the item info's components.
            ItemStack stack = item.getDefaultInstance();
            stack.applyComponents(patch);
            return canMount(stack);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return true;
        }
    }

    // The owning block entity is read from the inventory's "be" field.
    public static void onNavInventoryChanged(Object inventory, ItemStack oldStack) {
        // Only removals of a portable map terminal are forwarded.
        if (inventory == null || oldStack == null || oldStack.isEmpty()
                || oldStack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get()) {
            return;
        }
        try {
            // getDeclaredField searches only the runtime class, not its superclasses. A null owner
            // leaves hostOf with nothing to report, so nothing is forwarded.
            Field field = inventory.getClass().getDeclaredField("be");
            if (!field.canAccess(inventory)) {
                field.setAccessible(true);
            }
            onNavTableItemRemoved(field.get(inventory), oldStack);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    /**
     * Called by the proxy's getTarget. It returns null when the table's level and position cannot
     * be resolved.
     */
    private static Object targetFor(Object navTable) {
        NavigationHost host = hostOf(navTable);
        return host == null ? null : PortableMapTerminalService.navigationTableTarget(
                host.level(), host.position());
    }

    /**
     * Only successful lookups are cached, so a table that has no level yet is retried on later
     * calls.
     */
    private static NavigationHost hostOf(Object navTable) {
        if (navTable == null) {
            return null;
        }
        NavigationHost cached = NAVIGATION_HOSTS.get(navTable);
        if (cached != null) {
            return cached;
        }
        Accessors accessors = accessors(navTable);
        ServerLevel level = levelOf(navTable);
        if (level == null || accessors == null) {
            return null;
        }
        BlockPos position = blockPosOf(navTable, accessors);
        if (position == null) {
            return null;
        }
        // An immutable copy keeps the cached position from changing if the returned BlockPos is
        // mutable and later changes.
        NavigationHost host = new NavigationHost(level, position.immutable());
        NAVIGATION_HOSTS.put(navTable, host);
        return host;
    }

    private static ServerLevel levelOf(Object navTable) {
        Accessors accessors = accessors(navTable);
        if (accessors == null) {
            return null;
        }
        try {
            // A ServerLevel is used as it is; any other Level, such as one belonging to a
            // sub-level, is mapped through rootLevel.
            Object raw = accessors.level().invoke(navTable);
            if (raw instanceof ServerLevel level) {
                return level;
            }
            if (!(raw instanceof Level baseLevel)) {
                return null;
            }
            return AFNPhysicalStructureAdapter.rootLevel(baseLevel);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static BlockPos blockPosOf(Object navTable, Accessors accessors) {
        try {
            Object raw = accessors.position().invoke(navTable);
            return raw instanceof BlockPos pos ? pos : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static ItemStack heldItemOf(Object navTable, Accessors accessors) {
        try {
            Object raw = accessors.heldItem().invoke(navTable);
            return raw instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static Accessors accessors(Object navTable) {
        if (navTable == null) {
            return null;
        }
        Accessors cached = ACCESSORS.get(navTable.getClass());
        if (cached != null) {
            return cached;
        }
        Accessors found = findAccessors(navTable.getClass());
        if (found != null) {
            // putIfAbsent leaves one cached instance for each class when two first lookups race.
            ACCESSORS.putIfAbsent(navTable.getClass(), found);
        }
        return found;
    }

    /**
     * getMethod finds public no-argument getters, including inherited ones. Any missing getter
     * makes the whole set null.
     */
    private static Accessors findAccessors(Class<?> type) {
        try {
            return new Accessors(
                    type.getMethod("getLevel"),
                    type.getMethod("getBlockPos"),
                    type.getMethod("getHeldItem")
            );
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private record Accessors(Method level, Method position, Method heldItem) {
    }

    private record NavigationHost(ServerLevel level, BlockPos position) {
    }

    /**
     * getTarget's first argument is the navigation table. Object methods use identity, so the
     * proxy behaves correctly as a map key. Default interface methods run their own body, and any
     * other abstract method returns null.
     */
    private static final class TargetHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            return switch (method.getName()) {
                case "getTarget" -> targetFor(args == null ? null : args[0]);
                case "toString" -> PORTABLE_TARGET_ID.toString();
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == (args == null ? null : args[0]);
                default -> method.isDefault()
                        ? InvocationHandler.invokeDefault(proxy, method, args)
                        : null;
            };
        }
    }
}
