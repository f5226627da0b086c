// Stand-in for SynaXis (Cimulink): where an endpoint sits: dimension, block position and the physics body it rides on, if any.
package com.verr1.synaxis.foundation.cimulink.game.endpoint;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record EndpointAddress(ResourceKey<Level> dimension, BlockPos pos, Optional<UUID> body) {
    public static EndpointAddress of(ResourceKey<Level> dimension, BlockPos pos) {
        return new EndpointAddress(dimension, pos.immutable(), Optional.empty());
    }

    public static EndpointAddress of(Level level, BlockPos pos) {
        return of(level.dimension(), pos);
    }

    public EndpointAddress withBody(Optional<UUID> body) {
        return new EndpointAddress(dimension, pos, body);
    }
}
