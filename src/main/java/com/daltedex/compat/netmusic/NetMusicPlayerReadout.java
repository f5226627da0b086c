package com.daltedex.compat.netmusic;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

/**
 * Reflection bridge to NetMusic's music player, kept apart from the megaphone bridge in
 * {@link NetMusicCompat} so either can be present without the other.
 *
 * <p>Like the megaphone bridge, it reaches NetMusic only by class name. The music player's class
 * and getter names are not known to this mod (no NetMusic music player name appears in its
 * files), so the player API reports itself unavailable: no player type is bound and every reading
 * falls back to "".
 */
public final class NetMusicPlayerReadout {
    /**
     * Why the music player cannot be read; logged once by callers that care.
     */
    public static final String UNAVAILABLE_REASON = "NetMusic music player class name unknown";

    private NetMusicPlayerReadout() {
    }

    /** True only when NetMusic is loaded and its music player class resolved. */
    public static boolean available() {
        ModList list = ModList.get();
        if (list == null || !list.isLoaded("netmusic")) {
            return false;
        }
        return playerClass() != null;
    }

    /** The music player's block entity type, or null while the player API is unavailable. */
    public static BlockEntityType<?> playerType() {
        return null;
    }

    public static boolean isMusicPlayer(BlockEntity blockEntity) {
        Class<?> type = playerClass();
        return blockEntity != null && type != null && type.isInstance(blockEntity);
    }

    /**
     * The formatted value of one reading, or "" when the block entity is missing, is not a music
     * player, or the value cannot be read.
     */
    public static String read(BlockEntity blockEntity, MusicPlayerReading reading) {
        if (reading == null || !isMusicPlayer(blockEntity)) {
            return "";
        }
        // No getter names are known for the player, so nothing can be read even from a match.
        return "";
    }

    /**
     * No class name for the music player is known, so there is nothing to resolve.
     */
    private static Class<?> playerClass() {
        return null;
    }
}
