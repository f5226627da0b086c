package com.daltedex.compat.bigcannons;

import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

/** Public facade for Big Cannons MachineConfig fields with one reflection boundary. */
public final class BigCannonsCompat {
    /** Mod id of Create Big Cannons. */
    public static final String MOD_ID = "createbigcannons";

    /**
     * Stays null when construction fails; callers treat null as "fixed mount unsupported".
     */
    private static FixedCannonMountConfigAdapter adapter;
    private static CannonMountConfigAdapter cannonAdapter;
    /**
     * Guards adapter construction so repeated register calls reflect only once, even after a
     * failure.
     */
    private static boolean resolved;
    /**
     * Set only once the cannon mount adapter is bound to a registered block entity type.
     */
    private static boolean available;

    private BigCannonsCompat() {
    }

    /** @return help descriptions for the cannon mount and fixed cannon mount fields */
    public static List<MachineConfigFieldHost.Description> helpFields() {
        // Adapters built with null access serve only to describe their fields for help text.
        return List.of(new MachineConfigFieldHost.Description(new CannonMountConfigAdapter(null)),
                new MachineConfigFieldHost.Description(new FixedCannonMountConfigAdapter(null)));
    }

    /** @return whether Big Cannons is installed and activated */
    public static boolean isLoaded() {
        // ModList can be null early in startup, so a missing list counts as not loaded.
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(MOD_ID);
    }

    /** @return whether the cannon mount adapter has been bound to its block entity type */
    public static boolean isAvailable() {
        return available;
    }

    /** Registers the fixed cannon mount and cannon mount display sources on the mod bus. */
    public static void registerDisplaySources(IEventBus modBus) {
        if (!isLoaded()) {
            return;
        }
        FixedCannonMountDisplaySources.register(modBus);
        CannonMountDisplaySources.register(modBus);
    }

    /** Resolves the adapters once and binds them to the registered Big Cannons block entity types. */
    public static void register() {
        if (!isLoaded()) {
            return;
        }
        // Construction runs once, but type binding below runs on every call.
        if (!resolved) {
            resolved = true;
            try {
                adapter = new FixedCannonMountConfigAdapter(new FixedCannonMountAccess());
                // Fire pulse listeners are hooked here too, so fixed mounts can fire without a
                // cannon mount adapter.
                CannonFirePulse.register();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // Unsupported field shapes must leave the mod boot-safe.
                LogUtils.getLogger().warn(
                        "AFN fixed cannon mount compatibility unavailable: {}", failure.toString());
            }
            // Separate try blocks let one adapter fail without losing the other.
            try {
                cannonAdapter = new CannonMountConfigAdapter(new CannonMountAccess());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // Cannon-mount layout drift must not affect other fields.
                LogUtils.getLogger().warn(
                        "AFN cannon mount compatibility unavailable: {}", failure.toString());
            }
        }
        // A type lookup that returns null leaves the adapter unbound, and callers see it as
        // unavailable.
        BlockEntityType<?> type = mountType("fixed_cannon_mount");
        if (adapter != null && type != null) {
            MachineConfigRegistry.registerForType(type, adapter);
        }
        BlockEntityType<?> cannonType = mountType("cannon_mount");
        if (cannonAdapter != null && cannonType != null) {
            MachineConfigRegistry.registerForType(cannonType, cannonAdapter);
            available = true;
            // Register calls are idempotent, so calling this again after the fixed mount path is
            // harmless.
            CannonFirePulse.register();
            CannonMountControlService.register();
        }
    }

    /** Attaches the display sources to the registered mount block entity types. */
    public static void attachDisplaySources() {
        BlockEntityType<?> type = mountType("fixed_cannon_mount");
        if (adapter != null && type != null) {
            FixedCannonMountDisplaySources.attach(type);
        }
        BlockEntityType<?> cannonType = mountType("cannon_mount");
        // Gated on available rather than cannonAdapter, so display sources attach only after a
        // successful binding.
        if (available && cannonType != null) {
            CannonMountDisplaySources.attach(cannonType);
        }
    }

    /** @return the fixed cannon mount adapter, or {@code null} before successful resolution */
    static FixedCannonMountConfigAdapter adapter() {
        return adapter;
    }

    /** @return the cannon mount adapter, or {@code null} before successful resolution */
    static CannonMountConfigAdapter cannonAdapter() {
        return cannonAdapter;
    }

    /**
     * Returns null when the mod is absent or the id is not registered.
     */
    private static BlockEntityType<?> mountType(String id) {
        return isLoaded()
                ? BuiltInRegistries.BLOCK_ENTITY_TYPE
                        .getOptional(ResourceLocation.fromNamespaceAndPath(MOD_ID, id)).orElse(null)
                : null;
    }
}
