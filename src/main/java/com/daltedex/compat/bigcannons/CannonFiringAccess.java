/*
 * Resolves Create Big Cannons contraption classes and members by name once, without running their
 * static initializers, so any missing member fails construction as a whole. target() classifies a
 * mounted contraption entity as an autocannon with a breech block entity or a big cannon that is
 * not a drop mortar. validTarget() repeats those checks against live world state before each
 * attempt. fire() wraps the reflected fireShot in CannonFirePulse's angle override and hands it to
 * the autocannon or big-cannon helper chosen by whether a breech was found.
 */
package com.daltedex.compat.bigcannons;

import com.daltedex.machineconfig.MachineConfigTarget;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Caches Big Cannons reflection members and fires loaded mounted cannon contraptions. */
final class CannonFiringAccess {
    private static final String ROOT = "rbasamoyai.createbigcannons.";
    private static final String CONTROL = ROOT + "cannon_control.";
    private final Class<?> cannonClass;
    private final Class<?> autocannonClass;
    private final Class<?> bigCannonClass;
    private final Class<?> breechClass;
    private final Field presentBlockEntities;
    private final Method getStartPos;
    private final Method isDropMortar;
    private final Method fireShot;
    private final Method canFire;
    private final Field firingCooldown;
    private final Method getRate;
    private final Method setRate;
    private final Field hasFired;
    private final Field previousYaw;
    private final Field previousPitch;

    /**
     * getField finds only public members, inherited ones included; firingCooldown is looked up as
     * declared and made accessible instead.
     */
    CannonFiringAccess() throws ReflectiveOperationException {
        ClassLoader loader = CannonFiringAccess.class.getClassLoader();
        this.cannonClass = Class.forName(
                CONTROL + "contraption.AbstractMountedCannonContraption", false, loader);
        this.autocannonClass = Class.forName(
                CONTROL + "contraption.MountedAutocannonContraption", false, loader);
        this.bigCannonClass = Class.forName(
                CONTROL + "contraption.MountedBigCannonContraption", false, loader);
        this.breechClass = Class.forName(
                ROOT + "cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity", false, loader);
        Class<?> contraptionClass = Class.forName(
                CONTROL + "contraption.PitchOrientedContraptionEntity", false, loader);
        this.getStartPos = cannonClass.getMethod("getStartPos");
        this.presentBlockEntities = cannonClass.getField("presentBlockEntities");
        this.isDropMortar = bigCannonClass.getMethod("isDropMortar");
        this.fireShot = cannonClass.getMethod("fireShot", ServerLevel.class, contraptionClass);
        this.canFire = breechClass.getMethod("canFire");
        this.firingCooldown = breechClass.getDeclaredField("firingCooldown");
        firingCooldown.setAccessible(true);
        this.getRate = breechClass.getMethod("getFireRate");
        this.setRate = breechClass.getMethod("setFireRate", int.class);
        this.hasFired = bigCannonClass.getField("hasFired");
        this.previousYaw = contraptionClass.getField("prevYaw");
        this.previousPitch = contraptionClass.getField("prevPitch");
    }

    /**
     * Returns null for a dead or non-contraption entity, a non-cannon contraption, an autocannon
     * without a breech at its start position, or a drop mortar.
     */
    Target target(BlockEntity mount, Object mounted) throws ReflectiveOperationException {
        if (mount == null || !(mounted instanceof AbstractContraptionEntity entity)
                || !entity.isAlive()) {
            return null;
        }
        Object contraption = entity.getContraption();
        if (!cannonClass.isInstance(contraption)) {
            return null;
        }
        Object breech = null;
        if (autocannonClass.isInstance(contraption)) {
            breech = breech(contraption);
            if (breech == null) {
                return null;
            }
        } else if (!bigCannonClass.isInstance(contraption)
                || (boolean) isDropMortar.invoke(contraption)) {
            // Drop mortars are not supported.
            return null;
        }
        return new Target(mount, contraption, entity, breech);
    }

    /**
     * The current mounted entity must be the same instance captured in the target.
     */
    boolean validTarget(ServerLevel level, Target target, Object current)
            throws ReflectiveOperationException {
        if (level == null || target == null || target.entity() != current) {
            return false;
        }
        BlockEntity mount = target.mount();
        ServerLevel mountLevel =
                MachineConfigTarget.serverLevelAtLocation(mount.getLevel(), mount.getBlockPos());
        // The mount must still be the block entity at its own position in a loaded chunk, and
        // entity, contraption and level must all be unchanged.
        if (mount.isRemoved() || !MachineConfigTarget.sameLevel(mount.getLevel(), level)
                || !MachineConfigTarget.sameLevel(target.entity().level(), level)
                || !target.entity().isAlive()
                || target.entity().getContraption() != target.cannon()
                || mountLevel == null || !mountLevel.isLoaded(mount.getBlockPos())
                || mountLevel.getBlockEntity(mount.getBlockPos()) != mount) {
            return false;
        }
        // The cannon kind is re-derived from the stored breech: null means a non-mortar big
        // cannon, otherwise the breech must still be the one at the start position.
        return target.breech() == null
                ? bigCannonClass.isInstance(target.cannon())
                        && !(boolean) isDropMortar.invoke(target.cannon())
                : autocannonClass.isInstance(target.cannon())
                        && target.breech() == breech(target.cannon());
    }

    /**
     * Non-finite aim angles give WAITING, so the queue simply tries again next tick.
     */
    CannonFirePulse.Attempt fire(ServerLevel level, Target target)
            throws ReflectiveOperationException {
        if (!(target.entity() instanceof OrientedContraptionEntity oriented)
                || !Float.isFinite(oriented.yaw) || !Float.isFinite(oriented.pitch)) {
            return CannonFirePulse.Attempt.WAITING;
        }
        CannonFirePulse.Fire shot = () -> CannonFirePulse.withFiringAngles(
                target.entity(), previousYaw, previousPitch, oriented.yaw, oriented.pitch,
                () -> fireShot.invoke(target.cannon(), level, target.entity()));
        return target.breech() == null
                ? CannonFirePulse.fireBigCannon(target.cannon(), hasFired, shot)
                : CannonFirePulse.fireAutocannon(
                        target.breech(), canFire, firingCooldown, getRate, setRate, shot);
    }

    /**
     * Reads the contraption's block entity map at its start position; null if the field is not a
     * Map or the entry is not an autocannon breech.
     */
    private Object breech(Object cannon) throws ReflectiveOperationException {
        Object blocks = presentBlockEntities.get(cannon);
        if (!(blocks instanceof Map<?, ?> map)) {
            return null;
        }
        Object breech = map.get(getStartPos.invoke(cannon));
        return breechClass.isInstance(breech) ? breech : null;
    }

    /**
     * breech is null for big cannons and set for autocannons; fire() and validTarget() branch on
     * that.
     */
    record Target(BlockEntity mount, Object cannon, AbstractContraptionEntity entity, Object breech) {
    }
}
