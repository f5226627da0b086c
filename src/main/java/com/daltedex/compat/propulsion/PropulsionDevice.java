/*
 * Lists the Propulsion block ids and block entity class names, resolving each class only when
 * asked and only by name, so nothing fails if the mod is absent. Callers check installed(), then
 * resolve(), then look up methods through method or field.
 */
package com.daltedex.compat.propulsion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

/** Immutable device identities whose public classes are bound only while Propulsion is loaded. */
enum PropulsionDevice {
    /**
     * Declaration order matters: isThruster treats the first seven constants, up to
     * CREATIVE_VECTOR, as thrusters.
     */
    THRUSTER("thruster", "thruster.thruster.ThrusterBlockEntity"),
    CREATIVE("creative_thruster", "thruster.thruster.creative_thruster.CreativeThrusterBlockEntity"),
    ION("ion_thruster", "thruster.ion_thruster.IonThrusterBlockEntity"),
    SOLID("solid_fuel_thruster", "thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity"),
    VECTOR("vector_thruster", "thruster.vector_thruster.VectorThrusterBlockEntity"),
    LIQUID_VECTOR("liquid_vector_thruster", "thruster.vector_thruster.liquid_vector_thruster.LiquidVectorThrusterBlockEntity"),
    CREATIVE_VECTOR("creative_vector_thruster", "thruster.vector_thruster.creative_vector_thruster.CreativeVectorThrusterBlockEntity"),
    TRANSMISSION("redstone_transmission", "redstone_transmission.RedstoneTransmissionBlockEntity"),
    TILT("tilt_adapter", "tilt_adapter.TiltAdapterBlockEntity"),
    ADVANCED_TILT("advanced_tilt_adapter", "tilt_adapter.AdvancedTiltAdapterBlockEntity"),
    STIRLING("stirling_engine", "heat.engine.StirlingEngineBlockEntity"),
    CORAL("coral_generator", "platinum.CoralGeneratorBlockEntity");

    static final String MOD_ID = "createpropulsion";
    private static final String ROOT = "dev.propulsionteam.propulsionsimulated.content.";
    final String blockId;
    final String className;

    PropulsionDevice(String blockId, String className) {
        this.blockId = blockId;
        // Stored names are fully qualified by prepending the shared package root.
        this.className = ROOT + className;
    }

    ResourceLocation blockKey() { return ResourceLocation.fromNamespaceAndPath(MOD_ID, blockId); }

    boolean isThruster() { return ordinal() <= CREATIVE_VECTOR.ordinal(); }

    boolean isVector() { return this == VECTOR || this == LIQUID_VECTOR || this == CREATIVE_VECTOR; }

    Class<? extends BlockEntity> resolve() {
        try {
            // Loads without running static initializers; a missing class or one that is not a
            // BlockEntity subclass returns null.
            return Class.forName(className, false, PropulsionDevice.class.getClassLoader())
                    .asSubclass(BlockEntity.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static boolean installed() {
        // ModList can be null before mod loading sets it up, which counts as not installed.
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(MOD_ID);
    }

    static Method method(Class<?> type, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        // Public methods only, including inherited ones.
        return type.getMethod(name, parameters);
    }

    static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        // Only fields declared on this exact class are found; inherited fields throw
        // NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        // Access that cannot be granted is reported as IllegalAccessException carrying the field
        // name.
        if (!field.trySetAccessible()) throw new IllegalAccessException(name);
        return field;
    }

}
