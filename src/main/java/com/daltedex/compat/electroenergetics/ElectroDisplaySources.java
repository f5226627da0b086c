/*
 * Offers each device's readings as read-only Display Link sources. One deferred source is declared
 * per device and reading when the class is initialised. register binds that DeferredRegister to
 * the mod bus only when the add-on is loaded. attach does nothing before that point; afterwards it
 * links sources to the add-on's block entity types, each device at most once. Each Source reads
 * its value as text through ElectroReadout and gives an empty string whenever the block cannot be
 * read.
 */
package com.daltedex.compat.electroenergetics;

import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers read-only Display Link sources for ElectroEnergetics readings.
 */
public final class ElectroDisplaySources {
    public static final String MOD_ID = "electroenergetics";

    private record Key(ElectroDevice device, ElectroReading reading) {}

    /**
     * Must be declared before READINGS, whose initialiser calls SOURCES.register during static
     * initialisation.
     */
    private static final DeferredRegister<DisplaySource> SOURCES =
            DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE, "create_afn");
    private static final Map<Key, DeferredHolder<DisplaySource, Source>>
            READINGS = sources();
    /**
     * Records devices already linked. A device whose block entity type was not found is not added,
     * so a later attach call retries it.
     */
    private static final Set<ElectroDevice> ATTACHED = new HashSet<>();
    /**
     * Prevents binding SOURCES to the bus twice, and tells attach whether the deferred holders can
     * be resolved.
     */
    private static boolean registered;

    private ElectroDisplaySources() {}

    private static Map<Key, DeferredHolder<DisplaySource, Source>> sources() {
        var sources = new LinkedHashMap<Key,
                DeferredHolder<DisplaySource, Source>>();
        for (var device : ElectroDevice.values()) {
            for (var reading : device.readings()) {
                // Names look like electro_resistor_resistance; the supplier builds the Source only
                // when the registry asks for it.
                sources.put(new Key(device, reading), SOURCES.register(
                        "electro_" + device.typeId + "_" + reading.name().toLowerCase(Locale.ROOT),
                        () -> new Source(device, reading)));
            }
        }
        // Lookups are by Key value, so the immutable copy does not need the insertion order.
        return Map.copyOf(sources);
    }

    /** Registers immutable source descriptors only when the add-on is present. */
    public static void register(IEventBus modBus) {
        var mods = ModList.get();
        if (registered || mods == null || !mods.isLoaded(MOD_ID)) return;
        SOURCES.register(modBus);
        registered = true;
    }

    /** Runtime-attaches registered sources to gated add-on block entities. */
    public static void attach() {
        if (!registered) return;
        for (var kind : ElectroDevice.values()) {
            if (ATTACHED.contains(kind)) continue;
            BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE
                    .getOptional(ResourceLocation.fromNamespaceAndPath(
                            MOD_ID, kind.typeId))
                    .orElse(null);
            if (type == null) continue;
            for (var reading : kind.readings()) {
                // Only readings that ElectroReadout reports as available are linked. The device is
                // still marked attached afterwards, so skipped readings are not reconsidered on
                // later calls.
                if (ElectroReadout.available(kind, reading)) {
                    DisplaySource.BY_BLOCK_ENTITY.add(type, READINGS.get(
                            new Key(kind, reading)).get());
                }
            }
            ATTACHED.add(kind);
        }
    }

    private static final class Source extends DisplaySource implements MailboxRawDisplaySource {
        private final ElectroDevice device;
        private final ElectroReading reading;

        private Source(ElectroDevice device, ElectroReading reading) {
            this.device = device; this.reading = reading;
        }

        @Override public String readRaw(DisplayLinkContext context) {
            try {
                if (context == null || !(context.level() instanceof ServerLevel level)) return "";
                BlockPos pos = context.getSourcePos();
                // Shifting block coordinates right by 4 gives chunk coordinates, e.g. x = -1 gives
                // chunk -1. An unloaded chunk yields an empty string instead of being loaded.
                if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return "";
                return ElectroReadout.read(level.getBlockEntity(pos), device, reading);
            } catch (RuntimeException | LinkageError exception) {
                return "";
            }
        }

        public List<MutableComponent> provideText(
                DisplayLinkContext context, DisplayTargetStats stats) {
            // The whole raw string becomes one literal line.
            return List.of(Component.literal(readRaw(context)));
        }

        @Override public Component getName() {
            // For example, the RESISTANCE reading gives
            // create_afn.display_source.electro_resistance.
            return Component.translatable(reading.translationKey());
        }

        /**
         * The source refreshes every 20 ticks, once a second at the normal tick rate.
         */
        @Override public int getPassiveRefreshTicks() { return 20; }
    }
}
