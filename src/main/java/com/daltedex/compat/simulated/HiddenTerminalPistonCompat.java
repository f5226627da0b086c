/*
 * Keeps hidden-terminal data attached to blocks that a piston pushes or pulls within one server
 * level. moveBlocks resolves the piston structure before the move and records each moved block
 * that carries faces. It pushes that record onto a thread-local stack while the real movement
 * runs, then migrates the terminal data to the moving targets. isMoving lets other code see the
 * affected positions while the movement runs. If the movement succeeds but migration is rejected,
 * the original source records are discarded.
 */
package com.daltedex.compat.simulated;

import com.daltedex.DalteDex;
import com.daltedex.hidden.HiddenTerminalService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;

public final class HiddenTerminalPistonCompat {
    /**
     * Per-thread stack of piston moves in progress, so nested movements each keep their own
     * record; null when none is active.
     */
    private static final ThreadLocal<Deque<Move>> MOVES = new ThreadLocal<>();

    private HiddenTerminalPistonCompat() {
    }

    /**
     * Returns whatever the supplied movement returns; the hidden-terminal bookkeeping wraps it
     * only when capture finds a host among the moved blocks.
     */
    public static boolean moveBlocks(
            Level level,
            BlockPos pistonPos,
            Direction facing,
            boolean extending,
            BooleanSupplier movement) {
        Move move = capture(level, pistonPos, facing, extending);
        // Nothing to track: the level is not a server level or has no faces, the structure cannot
        // move, or no moved block carries faces.
        if (move == null) {
            return movement.getAsBoolean();
        }
        Deque<Move> deque = MOVES.get();
        if (deque == null) {
            deque = new ArrayDeque<>();
            MOVES.set(deque);
        }
        // The record is pushed before the movement runs, so isMoving reports its sources and
        // targets during the move.
        deque.push(move);
        boolean moved = false;
        boolean migrationComplete = false;
        boolean returnedNormally = false;
        try {
            moved = movement.getAsBoolean();
            if (moved) {
                migrationComplete = migrate(move);
            }
            // Set only after the movement and migration have both returned, so an exception skips
            // the discard below while the finally still pops the frame.
            returnedNormally = true;
            return moved;
        } finally {
            pop(deque);
            // Discarding happens only after a completed move whose migration was rejected, and it
            // comes after the pop, so the sources are no longer reported as moving.
            if (returnedNormally && moved && !migrationComplete) {
                discardUnmigratedSources(move);
            }
        }
    }

    public static boolean isMoving(Level level, BlockPos pos) {
        Deque<Move> moves = MOVES.get();
        if (moves == null) {
            return false;
        }
        for (Move move : moves) {
            // Matches positions at both ends of the move, in the same level.
            if (move.level == level
                    && (move.sources.contains(pos) || move.targets.contains(pos))) {
                return true;
            }
        }
        return false;
    }

    private static Move capture(
            Level level,
            BlockPos pistonPos,
            Direction facing,
            boolean extending) {
        // Only server levels that currently hold faces need tracking.
        if (!(level instanceof ServerLevel server)
                || !HiddenTerminalService.hasAnyFaces(server)) {
            return null;
        }
        PistonStructureResolver resolver =
                new PistonStructureResolver(level, pistonPos, facing, extending);
        // A retracting piston removes its head before resolving, so the head is cleared while
        // resolving here and put back afterwards.
        BlockPos headPos = pistonPos.relative(facing);
        BlockState headState = level.getBlockState(headPos);
        // Only an actual piston head in front of a retracting piston is cleared, and it is put
        // back with the same flags.
        boolean clearHead = !extending && headState.is(Blocks.PISTON_HEAD);
        if (clearHead) {
            level.setBlock(headPos, Blocks.AIR.defaultBlockState(), 20);
        }
        boolean resolved;
        try {
            // The finally restores the head even if resolving throws, leaving the world as it was.
            resolved = resolver.resolve();
        } finally {
            if (clearHead) {
                level.setBlock(headPos, headState, 20);
            }
        }
        if (!resolved) {
            return null;
        }

        // Retraction pulls blocks back toward the piston: a piston facing north that retracts
        // moves each pulled block one step south.
        Direction movement = extending ? facing : facing.getOpposite();
        Map<BlockPos, BlockPos> positions = new LinkedHashMap<>();
        Map<BlockPos, BlockState> sourceStates = new LinkedHashMap<>();
        Map<BlockPos, UUID> sourceDevices = new LinkedHashMap<>();
        Set<BlockPos> sources = new LinkedHashSet<>();
        Set<BlockPos> targets = new LinkedHashSet<>();
        // getToPush lists only the blocks that will move, not those the piston destroys, so
        // destroyed blocks get no record.
        for (BlockPos candidate : resolver.getToPush()) {
            BlockPos source = candidate.immutable();
            if (!HiddenTerminalService.hasFaces(server, source)) {
                continue;
            }
            BlockPos target = source.relative(movement).immutable();
            positions.put(source, target);
            sourceStates.put(source, level.getBlockState(source));
            // The device id is kept so that the original source record can be discarded by id if
            // migration is rejected.
            sourceDevices.put(
                    source,
                    HiddenTerminalService.deviceIdAt(server, source));
            sources.add(source);
            targets.add(target);
        }
        if (positions.isEmpty()) {
            return null;
        }
        return new Move(
                server,
                positions,
                sourceStates,
                sourceDevices,
                sources,
                targets);
    }

    /**
     * Returns true only when every captured host reached its target and the batch migration
     * succeeded; a partial match rejects the whole batch.
     */
    private static boolean migrate(Move move) {
        Map<BlockPos, BlockPos> validPositions = new LinkedHashMap<>();
        Map<BlockPos, BlockState> validStates = new LinkedHashMap<>();
        for (var positionEntry : move.positions.entrySet()) {
            BlockPos source = positionEntry.getKey();
            BlockPos target = positionEntry.getValue();
            BlockState expected = move.sourceStates.get(source);
            // After the movement, each moved block sits at its target as a moving block entity,
            // and its moved state must equal the captured state exactly, properties included.
            if (move.level.getBlockEntity(target)
                            instanceof PistonMovingBlockEntity moving
                    && moving.getMovedState().equals(expected)) {
                validPositions.put(source, target);
                validStates.put(source, expected);
            }
        }
        if (validPositions.size() != move.positions.size()) {
            DalteDex.LOGGER.error(
                    "Hidden-terminal piston migration rejected: only {}/{} pushed blocks reached moving targets",
                    validPositions.size(),
                    move.positions.size());
            return false;
        }
        // Identity map, because a piston shifts blocks without turning them, so the faces keep
        // their directions.
        EnumMap<Direction, Direction> directions =
                new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            directions.put(direction, direction);
        }
        if (!HiddenTerminalService.migrateBatch(
                move.level,
                move.level,
                validPositions,
                directions)) {
            return false;
        }
        // Once the migration has succeeded, each target is marked with the block expected to land
        // there.
        for (var entry : validPositions.entrySet()) {
            HiddenTerminalService.markPistonLanding(
                    move.level,
                    entry.getValue(),
                    validStates.get(entry.getKey()).getBlock());
        }
        return validPositions.size() == move.positions.size();
    }

    /**
     * Counts the source records that were actually discarded and logs that count as an error.
     */
    private static void discardUnmigratedSources(Move move) {
        int discarded = 0;
        for (var entry : move.sourceDevices.entrySet()) {
            if (HiddenTerminalService.discardPistonSource(
                    move.level,
                    entry.getKey(),
                    entry.getValue())) {
                discarded++;
            }
        }
        DalteDex.LOGGER.error(
                "Hidden-terminal piston migration failed; discarded {} original source sidecars",
                discarded);
    }

    private static void pop(Deque<Move> deque) {
        deque.pop();
        // Clearing the thread-local when the stack is empty makes isMoving return false once the
        // outermost move ends.
        if (deque.isEmpty()) {
            MOVES.remove();
        }
    }

    /**
     * One piston movement within a single level: source-to-target positions, the captured state
     * and device id for each source, and the source and target sets checked by isMoving.
     */
    private record Move(
            ServerLevel level,
            Map<BlockPos, BlockPos> positions,
            Map<BlockPos, BlockState> sourceStates,
            Map<BlockPos, UUID> sourceDevices,
            Set<BlockPos> sources,
            Set<BlockPos> targets) {
    }
}
