/*
 * Tracks blocks carrying hidden-terminal faces while an assembly transform moves them, possibly
 * into another level and with a rotation, and migrates their terminal data once the move is done.
 * beforeAssembly reads the transform's level, position mapping and rotation through reflected
 * methods and pushes one frame per call onto a thread-local stack. A later afterAssembly or
 * abortAssembly on the same thread pops that frame. While frames are open, isMoving and
 * inputDuringMove let other code recognise the moving blocks and read each host's input already
 * turned to its new orientation. afterAssembly migrates hosts whose target holds the expected
 * block and reports the failed sources as changed.
 */
package com.daltedex.compat.simulated;

import com.daltedex.hidden.HiddenTerminalService;
import com.daltedex.network.AFNLinkRange;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Sable-specific hooks; the assembly transform is accessed through reflection. */
public final class HiddenTerminalAssemblyCompat {
    /**
     * Stack of open assemblies for the current thread; the thread-local is removed once the stack
     * empties, so a null value means no assembly is open.
     */
    private static final ThreadLocal<Deque<Move>> MOVES = new ThreadLocal<>();
    /**
     * Looks up the three reflected methods once per transform class; a class lacking any of them
     * fails with IllegalStateException on first use.
     */
    private static final ClassValue<TransformAccess> ACCESS = new ClassValue<>() {
        @Override
        protected TransformAccess computeValue(Class<?> type) {
            try {
                return new TransformAccess(
                        type.getMethod("getLevel"),
                        type.getMethod("apply", BlockPos.class),
                        type.getMethod("getRotation"));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Unsupported Sable assembly transform",
                        exception);
            }
        }
    };

    private HiddenTerminalAssemblyCompat() {
    }

    /**
     * Returns false for null arguments or a negative, infinite or NaN range; otherwise it compares
     * squared distances, so a range of 8 accepts a squared distance up to 64 from the projected
     * center.
     */
    public static boolean nearPlayer(ServerPlayer player, BlockPos pos, double range) {
        if (player == null || pos == null || !Double.isFinite(range) || !(range >= 0)) {
            return false;
        }
        var center = AFNLinkRange.projectedCenter(player.level(), pos);
        return center.distanceToSqr(player.position()) <= range * range;
    }

    /**
     * Once a frame has been pushed, this call must be paired with afterAssembly or abortAssembly
     * on the same thread; with no outer assembly and no faces in the origin, nothing is pushed.
     */
    public static void beforeAssembly(ServerLevel origin, Object transform, Iterable<BlockPos> blocks) {
        Move move = null;
        Deque<Move> deque = MOVES.get();
        // With no outer assembly and no faces in the origin, there is nothing to track and no
        // stack to keep balanced.
        if (deque == null && !HiddenTerminalService.hasAnyFaces(origin)) {
            return;
        }
        if (HiddenTerminalService.hasAnyFaces(origin)) {
            TransformAccess access = ACCESS.get(transform.getClass());
            ServerLevel destination = (ServerLevel) invoke(access.level(), transform);
            Map<BlockPos, BlockPos> positions = new LinkedHashMap<>();
            Map<BlockPos, BlockState> sourceStates = new LinkedHashMap<>();
            for (BlockPos pos : blocks) {
                if (HiddenTerminalService.hasFaces(origin, pos)) {
                    // Immutable copies are stored because the iterated positions may be mutable
                    // and reused by the caller.
                    BlockPos source = pos.immutable();
                    BlockPos target =
                            ((BlockPos) invoke(access.position(), transform, source)).immutable();
                    positions.put(source, target);
                    sourceStates.put(source, origin.getBlockState(source));
                }
            }
            if (!positions.isEmpty()) {
                Rotation rotation = (Rotation) invoke(access.rotation(), transform);
                Map<Direction, Direction> directions = new EnumMap<>(Direction.class);
                // Maps every face through the rotation; for example, a clockwise quarter turn
                // sends NORTH to EAST, while UP and DOWN stay unchanged.
                for (Direction face : Direction.values()) {
                    directions.put(face, rotation.rotate(face));
                }
                Map<BlockPos, MovingHost> targets = new HashMap<>();
                // Keyed by target so that lookups in the destination level during the move find
                // the host's block and its input already rotated.
                positions.forEach((source, target) -> targets.put(
                        target,
                        new MovingHost(
                                sourceStates.get(source).getBlock(),
                                HiddenTerminalService.cachedHostInput(origin, source)
                                        .rotated(directions))));
                move = new Move(
                        origin,
                        destination,
                        positions,
                        targets,
                        sourceStates,
                        directions);
            }
        }
        if (move != null || deque != null) {
            if (deque == null) {
                deque = new ArrayDeque<>();
                MOVES.set(deque);
            }
            // The EMPTY placeholder is pushed for a nested call that has nothing to track, so each
            // later pop still removes the frame of its own call.
            deque.push(move != null ? move : Move.EMPTY);
        }
    }

    public static boolean isMoving(Level level, BlockPos pos) {
        Deque<Move> moves = MOVES.get();
        if (moves == null) return false;
        for (Move move : moves) {
            // Placeholders have null levels and empty maps, so they are skipped.
            if (move == Move.EMPTY) continue;
            if ((level == move.origin && move.positions.containsKey(pos))
                    || (level == move.destination && move.targets.containsKey(pos))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while any assembly frame is open on this thread, placeholders included.
     */
    public static boolean hasActiveMove() {
        return MOVES.get() != null;
    }

    /**
     * Searches all open moves, newest first, and answers only once the destination already holds
     * the expected block at pos; otherwise it returns null.
     */
    public static @Nullable HiddenTerminalService.HostInput inputDuringMove(Level level, BlockPos pos) {
        Deque<Move> moves = MOVES.get();
        if (moves == null) return null;
        for (Move move : moves) {
            if (level != move.destination) continue;
            MovingHost host = move.targets.get(pos);
            if (host != null && level.getBlockState(pos).is(host.block)) {
                return host.input;
            }
        }
        return null;
    }

    public static void afterAssembly(ServerLevel origin, Object transform, Iterable<BlockPos> blocks) {
        Deque<Move> deque = MOVES.get();
        if (deque == null || deque.isEmpty()) return;
        // The top frame belongs to this call because its matching beforeAssembly pushed it last.
        Move move = deque.peek();
        Set<BlockPos> failed = new HashSet<>();
        try {
            if (move != Move.EMPTY) {
                Map<BlockPos, BlockPos> successful = new LinkedHashMap<>();
                for (var entry : move.positions.entrySet()) {
                    BlockState expected = move.sourceStates.get(entry.getKey());
                    // A host counts as moved only when its target now holds the same block type;
                    // state properties are not compared.
                    if (move.destination.getBlockState(entry.getValue()).is(expected.getBlock())) {
                        successful.put(entry.getKey(), entry.getValue());
                    } else {
                        failed.add(entry.getKey());
                    }
                }
                // Within one level, a failed source can also be the target of another host that
                // did move, as in a shift of one block along a row; such positions now hold a
                // migrated host and must not be reported as changed.
                if (move.origin == move.destination) {
                    failed.removeAll(successful.values());
                }
                HiddenTerminalService.migrateBatch(
                        move.origin,
                        move.destination,
                        successful,
                        move.directions);
            }
        } finally {
            // Popping in finally keeps the stack balanced even if migration throws, and it happens
            // before failed sources are reported, so isMoving no longer treats them as moving.
            pop(deque);
            if (move != Move.EMPTY) {
                for (BlockPos failedSource : failed) {
                    BlockState old = move.sourceStates.get(failedSource);
                    BlockState current = move.origin.getBlockState(failedSource);
                    // Only a source whose block type actually changed is reported, with the
                    // captured state passed as the old one.
                    if (!current.is(old.getBlock())) {
                        HiddenTerminalService.blockChanged(move.origin, failedSource, old, current);
                    }
                }
            }
        }
    }

    /**
     * Drops the top frame when an assembly is abandoned, without migrating or reporting anything.
     */
    public static void abortAssembly() {
        Deque<Move> deque = MOVES.get();
        if (deque != null && !deque.isEmpty()) pop(deque);
    }

    private static void pop(Deque<Move> deque) {
        deque.pop();
        // Removing the thread-local when the stack is empty makes hasActiveMove false again.
        if (deque.isEmpty()) MOVES.remove();
    }

    /**
     * Wraps reflective failures in IllegalStateException; when the called method itself throws,
     * its own cause is kept instead of the reflection wrapper.
     */
    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException(
                    "Sable assembly transform failed",
                    exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Unable to read Sable assembly transform",
                    exception);
        }
    }

    /**
     * The reflected getLevel, apply(BlockPos) and getRotation methods of one transform class.
     */
    private record TransformAccess(
            Method level,
            Method position,
            Method rotation) {}

    private record MovingHost(
            Block block,
            HiddenTerminalService.HostInput input) {}

    /**
     * One assembly call: origin sources mapped to targets, targets mapped to moving hosts,
     * captured source states and the face rotation.
     */
    private record Move(
            ServerLevel origin,
            ServerLevel destination,
            Map<BlockPos, BlockPos> positions,
            Map<BlockPos, MovingHost> targets,
            Map<BlockPos, BlockState> sourceStates,
            Map<Direction, Direction> directions) {
        /**
         * Placeholder frame for a nested call that has nothing to track.
         */
        private static final Move EMPTY = new Move(
                null,
                null,
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of());
    }
}
