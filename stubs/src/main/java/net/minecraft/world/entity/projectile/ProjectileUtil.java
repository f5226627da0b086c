// Stand-in for Minecraft: finds the entity a ray hits first.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            // Unlike Minecraft, boxes are not inflated by pick radius and entities riding with the
            // shooter get no special handling.
            AABB bounds = entity.getBoundingBox();
            Optional<Vec3> hit = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0.0) {
                    found = entity;
                    foundAt = hit.orElse(start);
                    best = 0.0;
                }
            } else if (hit.isPresent()) {
                double distance = start.distanceToSqr(hit.get());
                if (distance < best || best == 0.0 && found == null) {
                    found = entity;
                    foundAt = hit.get();
                    best = distance;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }
}
