/*
 * Checks whether two redstone link endpoints are within the server link range and maps block
 * positions into root-level coordinates. Every geometric step goes through a reflective helper
 * that binds to Sable once, when the class loads. within uses Create's own range check when that
 * helper is unavailable or the world is not a Level. Otherwise it compares the squared distance
 * between block centers with the link range squared, preferring Sable's distance method and else
 * projecting both centers. ReceiverProjection captures one receiver's root position and containing
 * sub-level, so callers can repeatedly express peers as vectors in that receiver's rotated frame.
 */
package com.daltedex.network;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Redstone link range checks and position projection, using Sable sub-level transforms when Sable
 * is present and Create's own range check otherwise.
 */
public final class AFNLinkRange {
    private AFNLinkRange() {}

    /**
     * The comparison is strict, so a peer exactly linkRange away is out of range: with a range of
     * 256 the limit is 65536, and a squared distance of 65536 fails. A linkable compared with
     * itself is always in range.
     */
    static boolean within(LevelAccessor world, IRedstoneLinkable from, IRedstoneLinkable to) {
        if (from == to) return true;
        if (!SableProjection.available()) {
            return RedstoneLinkNetworkHandler.withinRange(from, to);
        }

        // Only a Level can be resolved to a root level, so any other LevelAccessor uses Create's
        // check.
        if (!(world instanceof Level level)) {
            return RedstoneLinkNetworkHandler.withinRange(from, to);
        }

        Level rootLevel = SableProjection.rootLevel(level);
        // Distances are measured between block centers, so (0,0,0) becomes (0.5,0.5,0.5).
        Vector3d fromCenter = center(from.getLocation());
        Vector3d toCenter = center(to.getLocation());
        int range = AllConfigs.server().logistics.linkRange.get();
        // Both factors are widened to double before multiplying, so a large configured range
        // cannot overflow int; 50000 squared is 2.5e9, beyond the int maximum.
        double maximumSquaredDistance = (double)range * (double)range;

        // A null result means the distance method is missing, threw, or returned something other
        // than a Number.
        Double supportedDistance = SableProjection.distanceSquared(rootLevel, fromCenter, toCenter);
        if (supportedDistance != null) {
            return supportedDistance < maximumSquaredDistance;
        }

        // Fallback for Sable builds whose distance helper is absent.
        SableProjection.project(rootLevel, fromCenter);
        // project mutates both vectors in place, so the distance below is taken in root
        // coordinates. A position whose projection fails keeps its unprojected value.
        SableProjection.project(rootLevel, toCenter);
        return fromCenter.distanceSquared(toCenter) < maximumSquaredDistance;
    }

    /**
     * Returns a fresh mutable vector, which callers may project in place.
     */
    private static Vector3d center(BlockPos position) {
        return new Vector3d(position.getX() + 0.5D, position.getY() + 0.5D, position.getZ() + 0.5D);
    }

    /** Resolves a level to its root level through the guarded projection layer. */
    public static Level rootLevel(Level level) {
        // Returns the argument unchanged when Sable is absent or the level is null.
        return SableProjection.rootLevel(level);
    }

    /** Projects the center of a block position and returns it as a Minecraft vector. */
    public static Vec3 projectedCenter(Level level, BlockPos position) {
        Vector3d fallback = center(position);
        return projectedPosition(level, new Vec3(fallback.x, fallback.y, fallback.z));
    }

    /**
     * Projects a logical position and falls back to the unprojected value if the projection yields
     * non-finite coordinates.
     */
    public static Vec3 projectedPosition(Level level, Vec3 position) {
        // Null or non-finite input is returned as the same object without projection, so the
        // result is null only for a null argument.
        if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            return position;
        }

        Vector3d fallback = new Vector3d(position.x, position.y, position.z);
        // With no level there is nothing to project against, so an unprojected copy is returned.
        if (level == null) return new Vec3(fallback.x, fallback.y, fallback.z);

        // A copy is projected so that fallback keeps the original values for the restore below.
        Vector3d projected = new Vector3d(fallback);
        SableProjection.project(SableProjection.rootLevel(level), projected);
        // Projection that produced NaN or infinity is replaced by the unprojected position.
        if (!Double.isFinite(projected.x) || !Double.isFinite(projected.y) || !Double.isFinite(projected.z)) {
            projected.set(fallback);
        }
        return new Vec3(projected.x, projected.y, projected.z);
    }

    /**
     * Reusable relative transform from peer positions to a specific receiver.
     *
     * @param level level of the receiver
     * @param receiverPosition block position of the receiver
     */
    public static ReceiverProjection receiverProjection(Level level, BlockPos receiverPosition) {
        return new ReceiverProjection(level, receiverPosition);
    }

    /** Resolved descriptor for projecting peers into one receiver's coordinate frame. */
    public static final class ReceiverProjection {
        /**
         * Null when constructed with a null level; relativeTo then skips projecting the source.
         */
        private final Level rootLevel;
        /**
         * Starts as the receiver's block center and is overwritten in root coordinates by the
         * constructor.
         */
        private final Vector3d receiverWorldPosition;
        /**
         * Null when no sub-level holds the receiver or Sable is absent; rotation is then skipped
         * and treated as success.
         */
        private final Object receiverSubLevel;

        private ReceiverProjection(Level level, BlockPos receiverPosition) {
            this.rootLevel = level == null ? null : SableProjection.rootLevel(level);
            this.receiverWorldPosition = center(receiverPosition);
            // The sub-level is looked up with the unprojected center, before the projection below
            // overwrites it in place; swapping the steps would search with the root-space
            // position.
            this.receiverSubLevel = rootLevel == null
                ? null : SableProjection.containing(rootLevel, receiverWorldPosition);

            // Store the receiver in root coordinates.
            if (rootLevel != null) {
                SableProjection.project(rootLevel, receiverWorldPosition);
            }
        }

        /**
         * Writes {@code projected(source) - receiver}, rotated into the receiver's sub-level frame, to
         * the supplied vector.
         */
        public Vector3d relativeTo(BlockPos sourcePosition, Vector3d destination) {
            // A null source fills every component with NaN, so callers can detect it. destination
            // is overwritten and returned, letting one vector be reused across many peers.
            if (destination == null) throw new IllegalArgumentException("A destination vector is required");
            if (sourcePosition == null) return destination.set(Double.NaN);

            destination.set(
                sourcePosition.getX() + 0.5D,
                sourcePosition.getY() + 0.5D,
                sourcePosition.getZ() + 0.5D);

            // Positions are projected with translation; the difference vector is only rotated.
            if (rootLevel != null) SableProjection.project(rootLevel, destination);
            // With the receiver at root (10.5, 64.5, 10.5) and a peer projecting to (12.5, 64.5,
            // 10.5), the difference is (2, 0, 0) before rotation, and stays so when the receiver
            // is in no sub-level. The rotation result is not checked here, so if rotation cannot
            // run the unrotated difference is returned.
            destination.sub(receiverWorldPosition);
            SableProjection.transformNormalInverse(receiverSubLevel, destination);
            return destination;
        }

        /**
         * Writes a root-coordinate peer position's receiver-relative vector, rotated into the
         * receiver's sub-level frame, to the supplied vector.
         *
         * @param sourceWorldPosition root-coordinate peer position
         * @param destination reusable destination vector
         */
        public Vector3d relativeToWorld(Vec3 sourceWorldPosition, Vector3d destination) {
            // The source is already in root coordinates, so it is only offset and rotated, never
            // projected.
            if (destination == null) throw new IllegalArgumentException("A destination vector is required");
            if (sourceWorldPosition == null) return destination.set(Double.NaN);

            destination.set(sourceWorldPosition.x, sourceWorldPosition.y, sourceWorldPosition.z);
            destination.sub(receiverWorldPosition);
            // A failed transform is marked with NaN components.
            if (!SableProjection.transformNormalInverse(receiverSubLevel, destination)) {
                destination.set(Double.NaN);
            }
            return destination;
        }
    }

    /**
     * Reflective access to the optional Sable helper; every lookup falls back to {@code null} when
     * Sable or one of its methods is absent.
     */
    private static final class SableProjection {
        /**
         * Resolved once in the static initializer. Each handle may be null on its own, and each
         * caller checks only the handles it uses.
         */
        private static final Method GET_CONTAINING;
        private static final Method GET_ROOT_LEVEL;
        private static final Method LOGICAL_POSE;
        private static final Method TRANSFORM_POSITION;
        private static final Method TRANSFORM_NORMAL_INVERSE;
        private static final Method DISTANCE_SQUARED;
        private static final Method PROJECT_OUT;
        /**
         * Holds the static HELPER instance of the Sable class; null means Sable is absent, which
         * available reports.
         */
        private static final Object HELPER;

        static {
            Method containing = null;
            Method rootLevel = null;
            Method pose = null;
            Method transform = null;
            Method transformNormalInverse = null;
            Method distance = null;
            Method projectOut = null;
            Object helper = null;
            // Helper methods are matched by name and parameter shape among public methods. The
            // sub-level and pose types are never named; they come from the return types of
            // getContaining and logicalPose.
            try {
                Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
                Field helperField = sable.getField("HELPER");
                helper = helperField.get(null);
                if (helper != null) {
                    distance = findDistance(helper.getClass());
                    projectOut = findProjectOut(helper.getClass());
                    containing = findContaining(helper.getClass());
                    if (containing != null) {
                        Class<?> subLevelType = containing.getReturnType();
                        try {
                            rootLevel = subLevelType.getMethod("getLevel");
                        } catch (NoSuchMethodException ignored) {
                            rootLevel = null;
                        }
                        try {
                            pose = subLevelType.getMethod("logicalPose");
                            Class<?> poseType = pose.getReturnType();
                            transform = poseType.getMethod("transformPosition", Vector3d.class);
                            // Looked up separately so that a missing inverse transform still
                            // leaves pose and transform usable for projection.
                            try {
                                transformNormalInverse = poseType.getMethod("transformNormalInverse", Vector3d.class);
                            } catch (ReflectiveOperationException | LinkageError ignored) {
                                transformNormalInverse = null;
                            }
                        } catch (ReflectiveOperationException | LinkageError ignored) {
                            pose = null;
                            transform = null;
                            transformNormalInverse = null;
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Any failure, including the Sable class not being found, clears every handle, so
                // later calls behave as though Sable were absent.
                helper = null;
                containing = null;
                rootLevel = null;
                pose = null;
                transform = null;
                transformNormalInverse = null;
                distance = null;
                projectOut = null;
            }
            // Assigned from locals because each static final must be assigned exactly once,
            // whichever path the initializer took.
            HELPER = helper;
            GET_CONTAINING = containing;
            GET_ROOT_LEVEL = rootLevel;
            LOGICAL_POSE = pose;
            TRANSFORM_POSITION = transform;
            TRANSFORM_NORMAL_INVERSE = transformNormalInverse;
            DISTANCE_SQUARED = distance;
            PROJECT_OUT = projectOut;
        }

        /**
         * On a server, the level registered for the same dimension is taken as the root.
         */
        private static Level rootLevel(Level level) {
            if (level == null || HELPER == null) return level;

            // Prefer the canonical server world; fall back to Sable's level accessor.
            if (level.getServer() != null) {
                Level server = level.getServer().getLevel(level.dimension());
                if (server != null) return server;
            }

            // getLevel is only invoked on an instance of the sub-level type that declares it. A
            // non-Level result or an exception returns the input level.
            if (GET_ROOT_LEVEL == null || !GET_ROOT_LEVEL.getDeclaringClass().isInstance(level)) return level;
            try {
                Object root = GET_ROOT_LEVEL.invoke(level);
                return root instanceof Level rootLevel ? rootLevel : level;
            } catch (Throwable ignored) {
                return level;
            }
        }

        private static boolean available() {
            return HELPER != null;
        }

        /**
         * Returns the first public getContaining whose parameters accept a Level and a Vector3dc.
         * getMethods has no defined order, so if several overloads match, any one may be chosen.
         */
        private static Method findContaining(Class<?> helperType) {
            for (Method method : helperType.getMethods()) {
                if (!method.getName().equals("getContaining") || method.getParameterCount() != 2) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (Level.class.isAssignableFrom(parameters[0])
                    && Vector3dc.class.isAssignableFrom(parameters[1])) return method;
            }
            return null;
        }

        /**
         * Matches distanceSquaredWithSubLevels taking a Level and two Vector3dc points.
         */
        private static Method findDistance(Class<?> helperType) {
            for (Method method : helperType.getMethods()) {
                if (!method.getName().equals("distanceSquaredWithSubLevels") || method.getParameterCount() != 3) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (Level.class.isAssignableFrom(parameters[0])
                    && Vector3dc.class.isAssignableFrom(parameters[1])
                    && Vector3dc.class.isAssignableFrom(parameters[2])) return method;
            }
            return null;
        }

        /**
         * The third parameter must accept a Vector3d because it receives the output. project
         * passes the same vector as input and output, so the position is rewritten in place.
         */
        private static Method findProjectOut(Class<?> helperType) {
            for (Method method : helperType.getMethods()) {
                if (!method.getName().equals("projectOutOfSubLevel") || method.getParameterCount() != 3) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (Level.class.isAssignableFrom(parameters[0])
                    && Vector3dc.class.isAssignableFrom(parameters[1])
                    && Vector3d.class.isAssignableFrom(parameters[2])) return method;
            }
            return null;
        }

        /**
         * Boxed so that null can signal that no Sable distance is available, letting within fall
         * back to projecting.
         */
        private static Double distanceSquared(Level level, Vector3d first, Vector3d second) {
            if (HELPER == null || DISTANCE_SQUARED == null) return null;
            try {
                Object value = DISTANCE_SQUARED.invoke(HELPER, level, first, second);
                return value instanceof Number number ? number.doubleValue() : null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Returns null for missing inputs, missing handles or an exception. Otherwise it returns
         * Sable's result, which may itself be null when no sub-level contains the position.
         */
        private static Object containing(Level rootLevel, Vector3dc position) {
            if (HELPER == null || GET_CONTAINING == null || rootLevel == null || position == null) return null;
            try {
                return GET_CONTAINING.invoke(HELPER, rootLevel, position);
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * A null sub-level means the vector is already in the root frame, so nothing is rotated
         * and success is reported. Otherwise the vector is rotated in place, and false is returned
         * for missing handles, an exception or a non-finite result.
         */
        private static boolean transformNormalInverse(Object subLevel, Vector3d direction) {
            if (subLevel == null) return true;
            if (direction == null || LOGICAL_POSE == null || TRANSFORM_NORMAL_INVERSE == null) return false;
            try {
                Object pose = LOGICAL_POSE.invoke(subLevel);
                TRANSFORM_NORMAL_INVERSE.invoke(pose, direction);
                return Double.isFinite(direction.x) && Double.isFinite(direction.y) && Double.isFinite(direction.z);
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * projectOutOfSubLevel is preferred when present. Otherwise the containing sub-level's
         * pose moves the position in place, and a position outside every sub-level is left
         * unchanged.
         */
        private static void project(Level rootLevel, Vector3d position) {
            if (HELPER == null) return;
            try {
                if (PROJECT_OUT != null) {
                    PROJECT_OUT.invoke(HELPER, rootLevel, position, position);
                    return;
                }
                if (GET_CONTAINING == null || LOGICAL_POSE == null || TRANSFORM_POSITION == null) return;

                Object subLevel = GET_CONTAINING.invoke(HELPER, rootLevel, position);
                if (subLevel != null) {
                    Object pose = LOGICAL_POSE.invoke(subLevel);
                    TRANSFORM_POSITION.invoke(pose, position);
                }
            } catch (Throwable ignored) {
                // Projection failures are non-fatal; the position is left as is.
            }
        }
    }
}
