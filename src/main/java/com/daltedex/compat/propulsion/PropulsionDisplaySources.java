/*
 * Exposes readings from Propulsion block entities as Create display-link sources by calling their
 * getters through reflection. Registration creates one deferred display source per Reading under
 * the "create_afn" namespace. Once registration has run and blocks are in the registry, attach
 * binds each source to every device class it supports and adds it to Create's per-block source
 * list. When read, a source looks up the Reader bound to the block entity's exact class and
 * formats the getter results as text. Any missing chunk, entity, binding or reflective failure
 * yields an empty string instead.
 */
package com.daltedex.compat.propulsion;

import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** DalteDex display-only bridge for read-only Propulsion Simulated state. */
public final class PropulsionDisplaySources {
    /**
     * Set once the deferred register is hooked to the bus; until then attach does nothing.
     */
    private static boolean registered;
    /**
     * Guards attach so a second call cannot add duplicate entries to DisplaySource.BY_BLOCK.
     */
    private static boolean attached;

    private PropulsionDisplaySources() {
    }

    /**
     * When PropulsionDevice.installed() is false nothing is registered, which also leaves attach
     * and isAvailable inert.
     */
    public static void register(final IEventBus bus) {
        if (!PropulsionDevice.installed() || registered) {
            return;
        }
        Registration.SOURCES.register(bus);
        registered = true;
    }

    /**
     * Looks blocks up by registry key, so it must run after the block registry is filled; devices
     * whose block or block entity class cannot be found are skipped. A source is added to a block
     * only when bind succeeded, so a reading whose getter is absent on that class is not offered
     * there.
     */
    public static void attach() {
        if (!registered || attached) {
            return;
        }
        for (final PropulsionDevice device : PropulsionDevice.values()) {
            final Block block = BuiltInRegistries.BLOCK.getOptional(device.blockKey()).orElse(null);
            if (block == null) {
                continue;
            }
            final Class<? extends BlockEntity> type = device.resolve();
            if (type == null) {
                continue;
            }
            for (final Reading reading : Reading.values()) {
                if (!reading.supports(device)) {
                    continue;
                }
                final Source source = Registration.ENTRIES.get(reading).get();
                if (source.bind(device, type)) {
                    DisplaySource.BY_BLOCK.add(block, source);
                }
            }
        }
        attached = true;
    }

    /**
     * True only after attach and when at least one source bound a reader for some device class.
     */
    public static boolean isAvailable() {
        return attached && Registration.ENTRIES.values().stream()
                .anyMatch(entry -> !entry.get().readers.isEmpty());
    }

    /**
     * Each constant names the getter or getters called on the block entity; the lowercased
     * constant name forms the registry id and translation key suffix, e.g. TARGET_VECTOR gives
     * "propulsion_target_vector".
     */
    private enum Reading {
        THRUST("getCurrentThrust"), THROTTLE("getPower"), CLEAR_DISTANCE("getUnobstructedBlocks"),
        FUEL_AMOUNT("getFuelAmountMb"), FUEL_CAPACITY("getFuelCapacityMb"), SOLID_FUEL("getFuelStack"),
        BURN_TICKS("getDisplayBurnTimeRemaining"), ENERGY("getEnergyStoredFe"),
        ENERGY_CAPACITY("getTotalEnergyCapacityForComputer"),
        VECTOR("getCurrentVectorX", "getCurrentVectorY"),
        TARGET_VECTOR("getTargetVectorX", "getTargetVectorY"), GEAR("get_current_shift"),
        MODE("getTransmissionMode"), ANGLE("getCurrentAngle"), TARGET_ANGLE("getTargetAngle"),
        RPM("getSpeed"), ENGINE_ACTIVE("isEngineActive"), CORAL_AMOUNT("getCoralAmountMb"),
        CORAL_CAPACITY("getCoralCapacityMb");

        final String getter;
        /**
         * Non-null only for VECTOR and TARGET_VECTOR, whose value is printed as a pair of two
         * getter results.
         */
        final String secondGetter;

        Reading(final String getter) {
            this(getter, null);
        }

        Reading(final String getter, final String secondGetter) {
            this.getter = getter;
            this.secondGetter = secondGetter;
        }

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The switch is exhaustive, so a new constant without a case will not compile; this only
         * filters device kinds, and bind still checks that the getter exists.
         */
        boolean supports(final PropulsionDevice device) {
            return switch (this) {
                case THRUST, THROTTLE, CLEAR_DISTANCE -> device.isThruster();
                case FUEL_AMOUNT, FUEL_CAPACITY ->
                        device == PropulsionDevice.THRUSTER || device == PropulsionDevice.LIQUID_VECTOR;
                case SOLID_FUEL, BURN_TICKS -> device == PropulsionDevice.SOLID;
                // CORAL reads its capacity through a different getter; see Source.bind.
                case ENERGY, ENERGY_CAPACITY -> device == PropulsionDevice.ION
                        || device == PropulsionDevice.VECTOR || device == PropulsionDevice.CORAL;
                case VECTOR, TARGET_VECTOR -> device.isVector();
                case GEAR, MODE -> device == PropulsionDevice.TRANSMISSION;
                case ANGLE, TARGET_ANGLE ->
                        device == PropulsionDevice.TILT || device == PropulsionDevice.ADVANCED_TILT;
                case RPM, ENGINE_ACTIVE -> device == PropulsionDevice.STIRLING;
                case CORAL_AMOUNT, CORAL_CAPACITY -> device == PropulsionDevice.CORAL;
            };
        }
    }

    private static final class Registration {
        private static final DeferredRegister<DisplaySource> SOURCES =
                DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");

        /**
         * Built during class initialization, so every Reading is already queued on SOURCES by the
         * time register passes SOURCES to the bus.
         */
        private static final Map<Reading, DeferredHolder<DisplaySource, Source>> ENTRIES = entries();

        private static Map<Reading, DeferredHolder<DisplaySource, Source>> entries() {
            final EnumMap<Reading, DeferredHolder<DisplaySource, Source>> entries = new EnumMap<>(Reading.class);
            for (final Reading reading : Reading.values()) {
                // The supplier captures the reading; the Source itself is constructed only when
                // the registry fires.
                entries.put(reading, SOURCES.register("propulsion_" + reading.id(),
                        () -> new Source(reading)));
            }
            return entries;
        }
    }

    private record Reader(Method first, Method second) {
        String read(final BlockEntity blockEntity) throws ReflectiveOperationException {
            final String value = format(first.invoke(blockEntity));
            if (second == null) {
                return value;
            }
            final String other = format(second.invoke(blockEntity));
            // Two values give e.g. "[0.5,-1.0]"; if either side formats as empty, the whole result
            // is empty rather than half a pair.
            return value.isEmpty() || other.isEmpty() ? "" : "[" + value + "," + other + "]";
        }

        /**
         * Float and Double are matched before Number so non-finite values become empty; enums give
         * their lowercased name, item stacks only their count, and null or any other type is
         * empty.
         */
        private static String format(final Object value) {
            return switch (value) {
                case Float f -> Float.isFinite(f) ? f.toString() : "";
                case Double d -> Double.isFinite(d) ? d.toString() : "";
                case Number n -> n.toString();
                case Boolean b -> b.toString();
                case Enum<?> e -> e.name().toLowerCase(Locale.ROOT);
                case ItemStack s -> Integer.toString(s.getCount());
                case null, default -> "";
            };
        }
    }

    /**
     * One instance per Reading, shared by every block it was attached to; readers are keyed by
     * concrete block entity class.
     */
    private static final class Source extends DisplaySource implements MailboxRawDisplaySource {
        private final Reading reading;
        private final Map<Class<?>, Reader> readers = new HashMap<>();

        Source(final Reading reading) {
            this.reading = reading;
        }

        /**
         * Any failure to resolve a getter, including runtime and class-linking errors, returns
         * false and leaves no reader for that class.
         */
        boolean bind(final PropulsionDevice device, final Class<?> type) {
            try {
                final String getter = reading == Reading.ENERGY_CAPACITY && device == PropulsionDevice.CORAL
                        ? "getEnergyCapacityFe"
                        : reading.getter;
                final Method first = PropulsionDevice.method(type, getter);
                final Method second = reading.secondGetter == null
                        ? null : PropulsionDevice.method(type, reading.secondGetter);
                readers.put(type, new Reader(first, second));
                return true;
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return false;
            }
        }

        @Override
        public String readRaw(final DisplayLinkContext context) {
            if (context == null) {
                return "";
            }
            final BlockPos pos = context.getSourcePos();
            final ServerLevel level = MachineConfigTarget.serverLevelAtLocation(context.level(), pos);
            // Chunk coordinates are block x and z shifted right by 4, e.g. x = 37 gives chunk 2;
            // no block entity is read unless that chunk is present.
            if (level == null || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return "";
            }
            final BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null || blockEntity.isRemoved()) {
                return "";
            }
            // Lookup is by exact class, so a subclass of a bound type has no reader and reads as
            // empty.
            final Reader reader = readers.get(blockEntity.getClass());
            if (reader == null) {
                return "";
            }
            // An exception thrown by the getter arrives wrapped as a reflective exception and is
            // shown as an empty string.
            try {
                return reader.read(blockEntity);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return "";
            }
        }

        @Override
        public List<MutableComponent> provideText(final DisplayLinkContext context, final DisplayTargetStats stats) {
            // Always a single line holding the same raw text that readRaw returns.
            return List.of(Component.literal(readRaw(context)));
        }

        @Override
        public Component getName() {
            return Component.translatable("display_source.create_afn.propulsion_" + reading.id());
        }

        @Override
        public int getPassiveRefreshTicks() {
            // Refreshes every 10 ticks, half a second at the normal 20 ticks per second.
            return 10;
        }
    }
}
