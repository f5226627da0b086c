/*
 * Supplies the text a Create Display Link shows for a Create Addition Modular Accumulator source.
 * The accumulator is reached through reflection rather than compile-time types. readRaw filters by
 * source id and the config's Mode, then goes from the linked block entity to its controller with
 * methods cached by ACCESS. It passes the controller's IEnergyStorage to readEnergy, which formats
 * one of three numbers. A null result means this source or mode is not handled here, and "" means
 * the target is unusable.
 */
package com.daltedex.compat.createaddition;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

/// DisplayLink render integration for Create Addition's Modular Accumulator.
///
/// The accumulator API is reached reflectively, so Create Addition stays an optional dependency.
public final class CreateAdditionAccumulatorReadout {
    private static final String SOURCE_ID = "createaddition:modular_accumulator";
    private static final String ACCUMULATOR_CLASS =
        "com.mrh0.createaddition.blocks.modular_accumulator.ModularAccumulatorBlockEntity";

    /**
     * Results are cached per concrete block entity class. The superclass chain is walked, so
     * subclasses of the accumulator also resolve. getMethod only finds public methods, including
     * inherited ones. A lookup failure caches an empty result, so that class is not probed again.
     */
    private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
        @Override
        protected Optional<Access> computeValue(Class<?> type) {
            Class<?> current = type;
            while (current != null) {
                if (current.getName().equals(ACCUMULATOR_CLASS)) {
                    try {
                        return Optional.of(new Access(current,
                            current.getMethod("getController"),
                            current.getMethod("getControllerBE"),
                            current.getMethod("getEnergy")));
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                        return Optional.empty();
                    }
                }
                current = current.getSuperclass();
            }
            return Optional.empty();
        }
    };

    private CreateAdditionAccumulatorReadout() {
    }

    /// @return the raw energy value, null for another source ID or an unsupported mode, or "" for an invalid/stale target.
    public static String readRaw(String sourceId, DisplayLinkContext context) {
        if (!SOURCE_ID.equals(sourceId)) {
            return null;
        }
        if (context == null) {
            return "";
        }

        final CompoundTag config = context.sourceConfig();
        // A missing config reads as mode 0. Like any mode outside 2..4, it returns null rather
        // than "", the same as a foreign source id.
        final int mode = config == null ? 0 : config.getInt("Mode");
        if (mode < 2 || mode > 4) {
            return null;
        }

        try {
            final BlockEntity blockEntity = context.getSourceBlockEntity();
            if (blockEntity == null || blockEntity.isRemoved()) {
                return "";
            }
            final Level level = blockEntity.getLevel();
            // Energy is only read on the server side; a client-side level yields an empty string.
            if (level == null || level.isClientSide()) {
                return "";
            }
            final Access access = ACCESS.get(blockEntity.getClass()).orElse(null);
            if (access == null) {
                return "";
            }
            final Object controllerPos = access.controllerPosition().invoke(blockEntity);
            // The controller position must be a BlockPos in a loaded chunk before the controller
            // entity is requested, so an unloaded controller gives "".
            if (!(controllerPos instanceof BlockPos pos) || !level.hasChunkAt(pos)) {
                return "";
            }
            final Object controller = access.controller().invoke(blockEntity);
            // The controller must itself be an accumulator, be a block entity that is not removed,
            // and sit in the same level as the linked block.
            if (!access.type().isInstance(controller)
                || !(controller instanceof BlockEntity controllerBlockEntity)
                || controllerBlockEntity.isRemoved()
                || controllerBlockEntity.getLevel() != level) {
                return "";
            }
            final Object energyObject = access.energy().invoke(controller);
            if (!(energyObject instanceof IEnergyStorage energy)) {
                return "";
            }
            return readEnergy(energy, mode);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return "";
        }
    }

    /**
     * Mode 2 gives stored energy, mode 3 gives capacity, and mode 4 gives remaining space.
     * Negatives are clamped to 0. The subtraction is done in long, so for example a capacity of
     * 1000 with 250 stored gives "750", and a stored value above capacity gives "0" without int
     * overflow.
     */
    static String readEnergy(IEnergyStorage energy, int mode) {
        if (energy == null) {
            return "";
        }
        return switch (mode) {
            case 2 -> Integer.toString(Math.max(0, energy.getEnergyStored()));
            case 3 -> Integer.toString(Math.max(0, energy.getMaxEnergyStored()));
            case 4 -> Long.toString(Math.max(0L, (long) energy.getMaxEnergyStored() - energy.getEnergyStored()));
            default -> "";
        };
    }

    /**
     * The three methods are getController (the controller's position), getControllerBE (the
     * controller entity) and getEnergy (its storage).
     */
    private record Access(Class<?> type, Method controllerPosition, Method controller, Method energy) {
    }
}
