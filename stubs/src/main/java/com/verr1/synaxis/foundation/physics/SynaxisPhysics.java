// Stand-in for SynaXis (Cimulink): finds the physics body a block rides on (physics is the engine's business: none here).
package com.verr1.synaxis.foundation.physics;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SynaxisPhysics {
    private SynaxisPhysics() {
    }

    public static Optional<UUID> bodyAt(Level level, BlockPos pos) {
        return Optional.empty();
    }
}
