package com.daltedex.compat.netmusic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;

/**
 * Reflection bridge to NetMusic's music player, kept apart from the megaphone bridge in
 * {@link NetMusicCompat} so either can be present without the other.
 *
 * <p>Like the megaphone bridge, it reaches NetMusic only by class name: the player block entity
 * (its play state, countdown, redstone signal and one-slot disc inventory) and the song info that
 * NetMusic keeps on the disc. Current lyric and lyrics stay "": NetMusic keeps them client-side only.
 */
public final class NetMusicPlayerReadout {
    private static final String PLAYER_CLASS =
            "com.github.tartaricacid.netmusic.tileentity.TileEntityMusicPlayer";
    private static final String CD_CLASS = "com.github.tartaricacid.netmusic.item.ItemMusicCD";
    private static final String BLOCK_CLASS = "com.github.tartaricacid.netmusic.block.BlockMusicPlayer";
    /** NetMusic sets the countdown to the song length in ticks plus this margin when playback starts. */
    private static final int START_MARGIN_TICKS = 64;

    /**
     * This is set before the lookup, so a failed lookup is never retried. All access goes through
     * the synchronized playerClass().
     */
    private static boolean resolved;
    private static Class<?> playerClass;
    private static Field typeField;
    private static Method isPlay;
    private static Method getCurrentTime;
    private static Method hasSignal;
    private static Method getPlayerInv;
    private static Method getSongInfo;
    private static Property<?> cycleDisable;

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
        try {
            // TYPE is a static field, hence get(null).
            Object type = available() ? typeField.get(null) : null;
            return type instanceof BlockEntityType<?> t ? t : null;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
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
        try {
            Object inv = getPlayerInv.invoke(blockEntity);
            // The disc is read from slot 0 of the player's inventory, looked up on its runtime
            // class.
            ItemStack disc = (ItemStack) inv.getClass().getMethod("getStackInSlot", int.class).invoke(inv, 0);
            Object song = disc == null || disc.isEmpty() ? null : getSongInfo.invoke(null, disc);
            boolean playing = Boolean.TRUE.equals(isPlay.invoke(blockEntity));
            int duration = song == null ? 0 : song.getClass().getField("songTime").getInt(song);
            int countdown = (Integer) getCurrentTime.invoke(blockEntity);
            // Worked example: a 180 s song starts at 180 * 20 + 64 = 3664 ticks, giving 180
            // remaining. 600 ticks later, 3064 gives 150 remaining and 30 elapsed. The result is
            // clamped to 0..duration.
            int remaining = playing ? Math.max(0, Math.min(duration, (countdown - START_MARGIN_TICKS) / 20)) : 0;
            int elapsed = playing ? duration - remaining : 0;
            return switch (reading) {
                case PLAYING -> String.valueOf(playing);
                case REDSTONE -> String.valueOf(Boolean.TRUE.equals(hasSignal.invoke(blockEntity)));
                case HAS_DISC -> String.valueOf(disc != null && !disc.isEmpty());
                // Loop is on unless the block state's cycle-disable value is true. It reads ""
                // when that property did not resolve.
                case LOOP -> cycleDisable == null ? ""
                        : String.valueOf(!Boolean.TRUE.equals(blockEntity.getBlockState().getValue(cycleDisable)));
                case CURRENT_LYRIC, LYRICS -> "";
                // Every reading below needs the disc's song info and reads "" without it.
                default -> song == null ? "" : switch (reading) {
                    case TITLE -> text(song, "songName");
                    case TRANSLATED_TITLE -> text(song, "transName");
                    case SOURCE -> text(song, "songUrl");
                    case ARTISTS -> song.getClass().getField("artists").get(song) instanceof List<?> artists
                            ? String.join(", ", artists.stream().map(String::valueOf).toList()) : "";
                    case VIP -> String.valueOf(song.getClass().getField("vip").getBoolean(song));
                    case READ_ONLY -> String.valueOf(song.getClass().getField("readOnly").getBoolean(song));
                    case DURATION -> time(duration);
                    case ELAPSED -> time(elapsed);
                    case REMAINING -> time(remaining);
                    // Integer division floors, so 30 s of 180 s gives "16%".
                    case PROGRESS -> duration <= 0 ? "0%" : (elapsed * 100 / duration) + "%";
                    default -> "";
                };
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    private static String text(Object song, String field) throws ReflectiveOperationException {
        return song.getClass().getField(field).get(song) instanceof String s ? s : "";
    }

    private static String time(int seconds) {
        // 150 seconds formats as "2:30".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static synchronized Class<?> playerClass() {
        if (!resolved) {
            resolved = true;
            ClassLoader loader = NetMusicPlayerReadout.class.getClassLoader();
            try {
                Class<?> type = Class.forName(PLAYER_CLASS, false, loader);
                typeField = type.getField("TYPE");
                isPlay = type.getMethod("isPlay");
                getCurrentTime = type.getMethod("getCurrentTime");
                hasSignal = type.getMethod("hasSignal");
                getPlayerInv = type.getMethod("getPlayerInv");
                getSongInfo = Class.forName(CD_CLASS, false, loader).getMethod("getSongInfo", ItemStack.class);
                // Assigned only after every member resolved, so a non-null playerClass means they
                // are all set.
                playerClass = type;
            } catch (ReflectiveOperationException | LinkageError missing) {
                playerClass = null;
                return null;
            }
            // The loop property is optional. Its absence only empties the LOOP reading.
            try {
                cycleDisable = (Property<?>) Class.forName(BLOCK_CLASS, false, loader).getField("CYCLE_DISABLE").get(null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                cycleDisable = null;
            }
        }
        return playerClass;
    }
}
