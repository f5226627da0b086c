// Stand-in for SynaXis (Cimulink): resolves what block the client's cursor hit for the wiring wand.
package com.verr1.synaxis.foundation.cimulink.view.client;

import com.verr1.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class CimulinkClientHitResolver {
    public record ResolvedHit(BlockPos pos, Vec3 modelHitPos, Optional<BlockEntity> blockEntity, Optional<UUID> body) {
    }

    private CimulinkClientHitResolver() {
    }

    public static Optional<ResolvedHit> resolve(Level level, BlockHitResult hit) {
        if (level == null || hit == null) return Optional.empty();
        BlockPos pos = hit.getBlockPos();
        return Optional.of(new ResolvedHit(pos, hit.getLocation(), Optional.ofNullable(level.getBlockEntity(pos)),
                SynaxisPhysics.bodyAt(level, pos)));
    }
}
