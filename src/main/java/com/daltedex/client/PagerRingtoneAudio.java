/*
 * Plays pager ringtones on the client, one sound per pager and channel pair. accept, hooked up
 * through install, stops any sound already playing for that pair and starts the new one, either
 * relative to the listener with no attenuation or at a block position with linear falloff. Each
 * client tick stops positioned sounds whose level has changed, whose chunk is not loaded, or which
 * are more than 64 blocks away. Logging out stops every sound.
 */
package com.daltedex.client;

import com.daltedex.pager.PagerRingtonePackets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class PagerRingtoneAudio {
    /**
     * PLAYING holds every sound that accept started; POSITIONS holds only those with a block
     * position, together with the level they began in. Both maps share the same Key.
     */
    private static final Map<Key, SoundInstance> PLAYING = new HashMap<>();
    private static final Map<Key, SpatialPlayback> POSITIONS = new HashMap<>();

    private PagerRingtoneAudio() {
    }

    public static void install() {
        PagerRingtonePackets.installClient(PagerRingtoneAudio::accept);
    }

    private static void accept(PagerRingtonePackets.Playback playback) {
        Minecraft minecraft = Minecraft.getInstance();
        Key key = new Key(playback.pager(), playback.channel());
        // Stopping first means any new playback for a key, even one with volume 0, silences the
        // previous sound.
        SoundInstance previous = PLAYING.remove(key);
        POSITIONS.remove(key);
        if (previous != null) {
            minecraft.getSoundManager().stop(previous);
        }
        // A zero or negative volume therefore acts as a stop command.
        if (playback.volume() <= 0 || minecraft.level == null || minecraft.player == null) return;

        BlockPos pos = playback.position();
        // Volume is capped at 100 and scaled to 0–1, so 150 plays at 1.0 and 40 at 0.4. Without a
        // position, the sound uses the PLAYERS source, no attenuation and relative coordinates
        // 0,0,0; with a position, it plays from the block centre in the BLOCKS source.
        SimpleSoundInstance instance = new SimpleSoundInstance(playback.sound(),
                pos == null ? SoundSource.PLAYERS : SoundSource.BLOCKS,
                Math.min(100, playback.volume()) / 100.0f, 1.0f,
                SoundInstance.createUnseededRandom(), false, 0,
                pos == null ? SoundInstance.Attenuation.NONE
                        : SoundInstance.Attenuation.LINEAR,
                pos == null ? 0.0 : pos.getX() + 0.5,
                pos == null ? 0.0 : pos.getY() + 0.5,
                pos == null ? 0.0 : pos.getZ() + 0.5,
                pos == null);
        PLAYING.put(key, instance);
        if (pos != null) {
            POSITIONS.put(key, new SpatialPlayback(pos, minecraft.level));
        }
        minecraft.getSoundManager().play(instance);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PLAYING.values().forEach(Minecraft.getInstance().getSoundManager()::stop);
        PLAYING.clear();
        POSITIONS.clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Iterator<Map.Entry<Key, SpatialPlayback>> iterator = POSITIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, SpatialPlayback> entry = iterator.next();
            BlockPos pos = entry.getValue().position();
            // Compares squared distance to the block centre with 64 * 64 = 4096, which gives a
            // 64-block cutoff.
            if (minecraft.level == null || minecraft.player == null
                    || minecraft.level != entry.getValue().level()
                    || !minecraft.level.hasChunkAt(pos)
                    || minecraft.player.distanceToSqr(pos.getCenter()) > 64 * 64) {
                // Sounds without a position are never checked here; they run until they finish,
                // are replaced, or the player logs out.
                SoundInstance sound = PLAYING.remove(entry.getKey());
                if (sound != null) minecraft.getSoundManager().stop(sound);
                iterator.remove();
            }
        }
    }

    private record Key(UUID pager, UUID channel) {
    }

    private record SpatialPlayback(BlockPos position, ClientLevel level) {
    }
}
