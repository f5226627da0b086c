// Stand-in for Sable: a kind of force-load ticket, named by id, whose keys are encoded with a codec.
package dev.ryanhcode.sable.api.sublevel.ticket;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;

public record SubLevelLoadingTicketType<T>(ResourceLocation id, Codec<T> codec) {
    public static <T> SubLevelLoadingTicketType<T> create(ResourceLocation id, Codec<T> codec) {
        return new SubLevelLoadingTicketType<>(id, codec);
    }
}
