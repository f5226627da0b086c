// Stand-in for Minecraft's sound engine: tracks which sound instances are playing; no audio is made.
package net.minecraft.client.sounds;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final Set<SoundInstance> playing = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * A sound stays active here until it is stopped; Minecraft drops sounds once they finish.
     */
    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    public void stop(ResourceLocation id, SoundSource source) {
        playing.removeIf(sound -> (id == null || id.equals(sound.getLocation()))
                && (source == null || source == sound.getSource()));
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }
}
