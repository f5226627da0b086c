// Stand-in for Minecraft: a sound, known by its id (playing it is the engine's business).
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.Holder;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public class SoundEvent {
    /**
     * Only the id is encoded here, dropping a fixed range; Minecraft encodes both.
     */
    public static final Codec<SoundEvent> DIRECT_CODEC = ResourceLocation.CODEC.xmap(SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);
    public static final StreamCodec<ByteBuf, SoundEvent> DIRECT_STREAM_CODEC =
            ResourceLocation.STREAM_CODEC.map(SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);

    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0F, false); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }

    public ResourceLocation getLocation() { return location; }
    public float getRange(float volume) { return newSystem ? range : volume > 1.0F ? 16.0F * volume : 16.0F; }
    public Optional<Float> fixedRange() { return newSystem ? Optional.of(range) : Optional.empty(); }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
