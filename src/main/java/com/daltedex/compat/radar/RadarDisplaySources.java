/*
 * Exposes radar readings as Create display link sources. One display source per RadarReading is
 * created in a deferred register under the create_afn namespace when the class loads. Then
 * register hands them to the mod event bus, and attach binds each supported reading to the radar
 * mod's block or block entity type for every readout kind. Each source reads its value as a raw
 * string from RadarReadout at the link's source position, and the same string serves mailbox raw
 * reads.
 */
package com.daltedex.compat.radar;

import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RadarDisplaySources {
    private static final DeferredRegister<DisplaySource> SOURCES = DeferredRegister
            .create(CreateRegistries.DISPLAY_SOURCE, "create_afn");
    /**
     * Built during class initialisation, so every reading has a holder before register passes
     * SOURCES to the bus; Map.copyOf makes the map immutable.
     */
    private static final Map<RadarReading, DeferredHolder<DisplaySource, Source>> READINGS = sources();
    /**
     * Kinds already bound: attach skips them, so repeated calls add no duplicates and still retry
     * kinds whose registry entry was missing earlier.
     */
    private static final Set<RadarReadout.Kind> ATTACHED = new HashSet<>();
    private static boolean registered;

    private RadarDisplaySources() {}

    private static Map<RadarReading, DeferredHolder<DisplaySource, Source>> sources() {
        EnumMap<RadarReading, DeferredHolder<DisplaySource, Source>> values = new EnumMap<>(RadarReading.class);
        for (RadarReading reading : RadarReading.values())
            values.put(reading, SOURCES.register(reading.id(), () -> new Source(reading)));
        return Map.copyOf(values);
    }

    public static void register(IEventBus modEventBus) {
        // The register is added to the event bus at most once, and only when the radar integration
        // is available.
        if (registered || !RadarCompat.isAvailable())
            return;
        SOURCES.register(modEventBus);
        registered = true;
    }

    public static void attach() {
        // Does nothing until register has run, so holders are only read after SOURCES has been
        // added to the bus.
        if (!registered || !RadarCompat.isAvailable())
            return;
        RadarReadout.prewarm();
        for (RadarReadout.Kind kind : RadarReadout.Kind.values()) {
            if (ATTACHED.contains(kind))
                continue;
            // Ids combine the radar mod's namespace with the kind's typeId.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(RadarCompat.MOD_ID, kind.typeId);
            // The transponder is bound by its block, and every other kind by its block entity
            // type.
            if (kind == RadarReadout.Kind.TRANSPONDER) {
                Block transponder = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                if (transponder == null)
                    continue;
                for (RadarReading reading : RadarReading.values())
                    if (kind.supports(reading))
                        DisplaySource.BY_BLOCK.add(transponder, READINGS.get(reading).get());
            } else {
                BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(id).orElse(null);
                if (type == null)
                    continue;
                for (RadarReading reading : RadarReading.values())
                    if (kind.supports(reading))
                        DisplaySource.BY_BLOCK_ENTITY.add(type, READINGS.get(reading).get());
            }
            ATTACHED.add(kind);
        }
    }

    private static final class Source extends DisplaySource implements MailboxRawDisplaySource {
        private final RadarReading reading;

        private Source(RadarReading reading) {
            this.reading = reading;
        }

        @Override
        public String readRaw(DisplayLinkContext context) {
            // Returns an empty string when there is no context or the level is not a server level.
            return context != null && context.level() instanceof ServerLevel level
                    ? RadarReadout.read(level, context.getSourcePos(), reading) : "";
        }

        public List<MutableComponent> provideText(
                DisplayLinkContext context, DisplayTargetStats statistics) {
            // The whole raw reading becomes a single literal line.
            return List.of(Component.literal(readRaw(context)));
        }

        @Override
        public Component getName() {
            return Component.translatable(reading.translationKey());
        }

        @Override
        public int getPassiveRefreshTicks() {
            // Asks the display link to refresh every 5 ticks.
            return 5;
        }
    }
}
