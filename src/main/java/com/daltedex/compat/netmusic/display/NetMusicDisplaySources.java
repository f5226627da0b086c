package com.daltedex.compat.netmusic.display;

import com.daltedex.compat.netmusic.MusicPlayerReading;
import com.daltedex.compat.netmusic.NetMusicCompat;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.registry.CreateRegistries;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The optional NetMusic integration's Create display sources. The register is
 * only added to the mod bus when the {@code netmusic} modid is loaded, and the
 * block bindings wait until the NetMusic block entity types have resolved.
 *
 * <p>Two kinds of source: the big megaphone stream readout (JSON) and one
 * music player source per {@link MusicPlayerReading}.
 */
public final class NetMusicDisplaySources {

    /**
     * Holders are created eagerly at class load, but nothing reaches the registry until register
     * hands this register to the mod bus.
     */
    private static final DeferredRegister<DisplaySource> SOURCES = DeferredRegister.create(CreateRegistries.DISPLAY_SOURCE,
            "create_afn");

    private static final DeferredHolder<DisplaySource, MegaphoneDisplaySource> MEGAPHONE = SOURCES.register("megaphone",
            MegaphoneDisplaySource::new);

    /** One source per {@link MusicPlayerReading}, payloads fixed at registration. */
    private static final Map<MusicPlayerReading, DeferredHolder<DisplaySource, MusicPlayerDisplaySource>> MUSIC_PLAYER =
            musicPlayerSources();

    /**
     * These flags make register and each binding run at most once, so repeated calls do not add
     * the same source twice.
     */
    private static boolean registered;
    private static boolean attached;
    private static boolean musicPlayerAttached;

    private NetMusicDisplaySources() {
    }

    private static Map<MusicPlayerReading, DeferredHolder<DisplaySource, MusicPlayerDisplaySource>> musicPlayerSources() {
        // Every enum constant gets its own registered id, so reading ids must be unique or
        // registration clashes.
        var sources = new EnumMap<MusicPlayerReading, DeferredHolder<DisplaySource, MusicPlayerDisplaySource>>(MusicPlayerReading.class);
        for (MusicPlayerReading reading : MusicPlayerReading.values()) {
            sources.put(reading, SOURCES.register(reading.id(),
                    () -> new MusicPlayerDisplaySource(reading)));
        }
        // The map is made immutable; attachToBlocks relies on every reading having an entry.
        return Map.copyOf(sources);
    }

    /**
     * Registers the display source types on the mod bus, once, and only when
     * NetMusic is loaded.
     */
    public static void register(final IEventBus modBus) {
        // Probe by modid only — never load a netmusic class without it.
        var mods = ModList.get();
        // If NetMusic is absent the register stays detached, and attachToBlocks then does nothing.
        if (registered || mods == null || !mods.isLoaded("netmusic")) {
            return;
        }
        SOURCES.register(modBus);
        registered = true;
    }

    /** Binds the megaphone and music player sources once their block entity types have resolved. */
    public static void attachToBlocks() {
        // MEGAPHONE.get() would fail if the register was never put on the bus.
        if (!registered) {
            return;
        }
        // The megaphone and the music player are bound separately, so one can attach while the
        // other still waits; a null type leaves its flag false and a later call retries.
        if (!attached && NetMusicCompat.available()) {
            BlockEntityType<?> type = NetMusicCompat.megaphoneType();
            if (type != null) {
                DisplaySource.BY_BLOCK_ENTITY.add(type, MEGAPHONE.get());
                attached = true;
            }
        }
        if (!musicPlayerAttached && NetMusicCompat.musicPlayerAvailable()) {
            BlockEntityType<?> type = NetMusicCompat.musicPlayerType();
            if (type != null) {
                // All readings are bound to the same block entity type, giving the player one
                // source per reading.
                for (MusicPlayerReading reading : MusicPlayerReading.values()) {
                    DisplaySource.BY_BLOCK_ENTITY.add(type, MUSIC_PLAYER.get(reading).get());
                }
                musicPlayerAttached = true;
            }
        }
    }
}
