/*
 * Ties doors, trapdoors and fence gates to auth card readers mounted on blocks that touch them.
 * Queries find the target's lower door half and any paired sliding door, then scan the blocks
 * around each half for a reader facing away from that support. A reader that guards access forces
 * its target closed, and one that is also pulsing forces it open. The manual, redstone and reader
 * placement or removal paths all end in forceOpen or forceClosed. Those two write each part
 * through openPart or closePart and then emit one open or close game event.
 */
package com.daltedex.security;

import com.daltedex.block.DeviceKind;
import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;

/**
 * Centralizes locking of doors, trapdoors and gates: authority is derived only from a card reader
 * attached to a block next to the target.
 */
public final class CardReaderLockService {

    /**
     * Readers are found only with these facings, and the facing must equal the step from the
     * support block to the reader, so a reader counts only on a side face of its support, pointing
     * away from it.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    private CardReaderLockService() {}

    /**
     * Guarding means reader.guardsAccess() on the server but reader.hasCredential() on the client,
     * as decided in findReader.
     */
    public static boolean isGuarded(Level level, BlockPos target) {
        if (level == null || target == null) return false;
        return hasMatchingReader(level, target, level.getBlockState(target), ReaderMatch.GUARD, null);
    }

    /**
     * The candidate state lets a caller test a state that is not yet in the world. For an upper
     * door half, the lower half is still read from the level.
     */
    public static boolean isGuarded(Level level, BlockPos target, BlockState candidate) {
        return level != null && target != null && candidate != null
                && hasMatchingReader(level, target, candidate, ReaderMatch.GUARD, null);
    }

    /**
     * ACTIVE needs the server side, guardsAccess and isPulsing, so this is always false on a
     * client level.
     */
    public static boolean hasAuthorizingReader(Level level, BlockPos target) {
        if (level == null || target == null) return false;
        return hasMatchingReader(level, target, level.getBlockState(target), ReaderMatch.ACTIVE, null);
    }

    public static boolean hasAuthorizingReader(Level level, BlockPos target, BlockState candidate) {
        return level != null && target != null && candidate != null
                && hasMatchingReader(level, target, candidate, ReaderMatch.ACTIVE, null);
    }

    /** Alias for {@link #enforceAuthoritativeState}. */
    public static boolean denyManualToggle(Level level, BlockState state, BlockPos pos) {
        return enforceAuthoritativeState(level, state, pos);
    }

    /** Converge an authenticated door to open and a guarded but unauthenticated door to closed. */
    public static boolean enforceAuthoritativeState(Level level, BlockState state, BlockPos pos) {
        // Returns true for any guarded target even on the client, where nothing is written, so the
        // caller can consume the toggle on both sides.
        if (level == null || state == null || pos == null || !isGuarded(level, pos)) return false;
        if (!level.isClientSide) {
            if (hasAuthorizingReader(level, pos)) forceOpen(level, state, pos);
            else forceClosed(level, state, pos);
        }
        return true;
    }

    /** Returns true when the redstone update is consumed by a guarding reader. */
    public static boolean denyUnauthorizedRedstone(Level level, BlockState state, BlockPos pos) {
        // The incoming signal is never consulted: a guarded target follows only the readers, so a
        // powered door with no pulsing reader is closed.
        if (!isGuarded(level, pos)) return false;
        if (hasAuthorizingReader(level, pos)) forceOpen(level, state, pos);
        else forceClosed(level, state, pos);
        return true;
    }

    /** Directly opens every moving part of the target, including a paired sliding door. */
    public static void forceOpen(Level level, BlockState state, BlockPos pos) {
        if (level == null || state == null || pos == null) return;
        // wasOpen comes from the state passed in, not a fresh read, so the game event compares
        // against the caller's view of the target.
        boolean wasOpen = isOpen(state);
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
            // Both halves are handled from the lower position, so an upper-half position is moved
            // down by one.
            BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
            BlockState lowerState = level.getBlockState(lower);
            // The partner is found from the lower state read before any part changes. Pairing
            // depends only on half, hinge and facing, so the writes below would not alter it.
            BlockPos pairedLower = pairedSlidingDoorLower(level, lower, lowerState);
            // Each half is written on its own because the flags used in openPart omit neighbour
            // updates, so the game does not copy the change to the other half.
            openPart(level, lower);
            openPart(level, lower.above());
            if (pairedLower != null) {
                openPart(level, pairedLower);
                openPart(level, pairedLower.above());
            }
        } else openPart(level, pos);
        // Only one event is emitted, at the original position, even when up to four blocks
        // changed.
        emitStateChange(level, state, pos, wasOpen, true);
    }

    private static void openPart(Level level, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        // The position may hold something else, such as the block above a lower half, and such
        // blocks are left alone.
        if (!(current.getBlock() instanceof DoorBlock)
                && !(current.getBlock() instanceof TrapDoorBlock)
                && !(current.getBlock() instanceof FenceGateBlock)) return;
        BlockState opened = current;
        if (opened.hasProperty(BlockStateProperties.OPEN)) {
            opened = opened.setValue(BlockStateProperties.OPEN, true);
        }
        // POWERED is forced alongside OPEN, and closePart clears both the same way.
        if (opened.hasProperty(BlockStateProperties.POWERED)) {
            opened = opened.setValue(BlockStateProperties.POWERED, true);
        }
        // Opening a sliding door also sets VISIBLE to false. closePart never sets it back.
        if (opened.getBlock() instanceof SlidingDoorBlock && opened.hasProperty(SlidingDoorBlock.VISIBLE)) {
            opened = opened.setValue(SlidingDoorBlock.VISIBLE, false);
        }
        // setValue returns the same interned state when nothing changes, so an already open part
        // is neither written nor given a water tick.
        if (opened == current) return;
        // Sliding doors also get UPDATE_IMMEDIATE on top of the client update used for every other
        // block.
        int flags = opened.getBlock() instanceof SlidingDoorBlock
                ? Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE : Block.UPDATE_CLIENTS;
        level.setBlock(pos, opened, flags);
        scheduleWaterTick(level, pos, opened);
    }

    /** Directly closes every moving part of the target, including a paired sliding door. */
    public static void forceClosed(Level level, BlockState state, BlockPos pos) {
        if (level == null || state == null || pos == null) return;
        boolean wasOpen = isOpen(state);
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
            BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
            BlockState lowerState = level.getBlockState(lower);
            BlockPos pairedLower = pairedSlidingDoorLower(level, lower, lowerState);
            closePart(level, lower);
            closePart(level, lower.above());
            if (pairedLower != null) {
                closePart(level, pairedLower);
                closePart(level, pairedLower.above());
            }
        } else closePart(level, pos);
        emitStateChange(level, state, pos, wasOpen, false);
    }

    /**
     * Revalidates the targets around an existing reader.
     */
    public static void refreshReader(Level level, BlockPos readerPos, BlockState readerState) {
        // Nothing happens on the client, for null input, for other device kinds, or for a reader
        // state without FACING.
        if (!isCardReader(level, readerPos, readerState)) return;
        // departing is false, so this reader still counts while its neighbours are rechecked.
        synchronizePerimeter(level, readerPos, readerState, false);
    }

    /**
     * Removal hook: resynchronizes the reader's neighbours as if the reader no longer contributed
     * authority to them.
     */
    public static void releaseReader(Level level, BlockPos readerPos, BlockState readerState) {
        if (!isCardReader(level, readerPos, readerState)) return;
        synchronizePerimeter(level, readerPos, readerState, true);
    }

    private static boolean isCardReader(Level level, BlockPos readerPos, BlockState readerState) {
        return level != null && !level.isClientSide && readerPos != null && readerState != null
                && readerState.getBlock() instanceof TicketingDeviceBlock readerBlock
                && readerBlock.kind() == DeviceKind.AUTH_CARD_READER
                && readerState.hasProperty(TicketingDeviceBlock.FACING);
    }

    private static void synchronizePerimeter(Level level, BlockPos readerPos, BlockState readerState,
                                             boolean departing) {
        // The support is the block behind the reader, opposite its facing.
        BlockPos support = readerPos.relative(readerState.getValue(TicketingDeviceBlock.FACING).getOpposite());
        // A reader attaches to one support block, but that support can border both halves of a door.
        // Every neighbour is checked, while doors use the lower half as a stable identity so each
        // door is synchronized only once.
        HashSet<BlockPos> visitedDoors = new HashSet<>();
        for (Direction direction : Direction.values()) {
            BlockPos target = support.relative(direction);
            // Shifting by 4 turns block coordinates into chunk coordinates, for example x = -1
            // gives chunk -1. Targets in unloaded chunks are skipped rather than loaded.
            if (!level.hasChunk(target.getX() >> 4, target.getZ() >> 4)) continue;
            BlockState targetState = level.getBlockState(target);
            if (targetState.getBlock() instanceof DoorBlock && targetState.hasProperty(DoorBlock.HALF)) {
                BlockPos lower = targetState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                        ? target.below() : target;
                // A support beside a door at y and y + 1 yields the same lower position twice, and
                // add returns false the second time, so that door is synced once.
                if (!visitedDoors.add(lower)) continue;
            } else if (!(targetState.getBlock() instanceof TrapDoorBlock)
                    && !(targetState.getBlock() instanceof FenceGateBlock)) continue;
            // The target may be an upper half; the force methods find the lower half themselves.
            synchronizeTarget(level, target, targetState, readerPos, departing);
        }
    }

    private static void synchronizeTarget(Level level, BlockPos target, BlockState targetState,
                                          BlockPos readerPos, boolean departing) {
        // The reader is excluded only when departing, because its block may still be in the world
        // while the removal hook runs.
        BlockPos excludedReader = departing ? readerPos : null;
        if (hasAuthorizingReaderExcept(level, target, excludedReader)) {
            forceOpen(level, targetState, target);
        } else if (isGuardedExcept(level, target, excludedReader)) {
            forceClosed(level, targetState, target);
        } else if (departing) {
            restoreOrdinaryRedstone(level, targetState, target);
        }
    }

    /**
     * Once security no longer owns a target, apply its ordinary redstone state once.
     */
    private static void restoreOrdinaryRedstone(Level level, BlockState state, BlockPos pos) {
        boolean powered;
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
            BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    ? pos.below() : pos;
            // A signal at either half counts as powered.
            powered = level.hasNeighborSignal(lower) || level.hasNeighborSignal(lower.above());
            BlockPos pairedLower = pairedSlidingDoorLower(level, lower, level.getBlockState(lower));
            // The partner's halves are checked only if the door's own halves are unpowered, so a
            // signal at any of the four blocks opens both doors.
            if (!powered && pairedLower != null) {
                powered = level.hasNeighborSignal(pairedLower) || level.hasNeighborSignal(pairedLower.above());
            }
        } else powered = level.hasNeighborSignal(pos);
        if (powered) forceOpen(level, state, pos);
        else forceClosed(level, state, pos);
    }

    private static boolean isGuardedExcept(Level level, BlockPos target, BlockPos excludedReader) {
        return hasMatchingReader(level, target, level.getBlockState(target), ReaderMatch.GUARD, excludedReader);
    }

    private static boolean hasAuthorizingReaderExcept(Level level, BlockPos target, BlockPos excludedReader) {
        return hasMatchingReader(level, target, level.getBlockState(target), ReaderMatch.ACTIVE, excludedReader);
    }

    private static boolean hasMatchingReader(Level level, BlockPos target, BlockState state,
                                             ReaderMatch match, BlockPos excludedReader) {
        // A reader beside either half of the door or of its sliding partner guards all of them,
        // which is up to four searched positions.
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
            BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    ? target.below() : target;
            if (findReader(level, lower, match, excludedReader) != null
                    || findReader(level, lower.above(), match, excludedReader) != null) return true;
            // For a lower half the given state is reused, so a candidate lower state also decides
            // the pairing.
            BlockState lowerState = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    ? level.getBlockState(lower) : state;
            BlockPos pairedLower = pairedSlidingDoorLower(level, lower, lowerState);
            return pairedLower != null
                    && (findReader(level, pairedLower, match, excludedReader) != null
                    || findReader(level, pairedLower.above(), match, excludedReader) != null);
        }
        return findReader(level, target, match, excludedReader) != null;
    }

    private static BlockPos pairedSlidingDoorLower(Level level, BlockPos lower, BlockState lowerState) {
        if (!(lowerState.getBlock() instanceof SlidingDoorBlock)
                || !lowerState.hasProperty(DoorBlock.HALF)
                || lowerState.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER
                || !lowerState.hasProperty(DoorBlock.HINGE)
                || !lowerState.hasProperty(DoorBlock.FACING)) return null;
        DoorHingeSide hinge = lowerState.getValue(DoorBlock.HINGE);
        Direction facing = lowerState.getValue(DoorBlock.FACING);
        // The partner lies on the side away from the hinge. For example, hinge LEFT and facing
        // NORTH gives a clockwise step to the east. The partner must be the same block, a lower
        // half, with the opposite hinge and the same facing.
        BlockPos otherLower = lower.relative(hinge == DoorHingeSide.LEFT
                ? facing.getClockWise() : facing.getCounterClockWise());
        // A partner in an unloaded chunk is treated as absent.
        if (!level.hasChunk(otherLower.getX() >> 4, otherLower.getZ() >> 4)) return null;
        BlockState other = level.getBlockState(otherLower);
        return other.getBlock() == lowerState.getBlock()
                && other.hasProperty(DoorBlock.HALF)
                && other.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                && other.hasProperty(DoorBlock.HINGE)
                && other.getValue(DoorBlock.HINGE) != hinge
                && other.hasProperty(DoorBlock.FACING)
                && other.getValue(DoorBlock.FACING) == facing ? otherLower : null;
    }

    private static void closePart(Level level, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        if (!(current.getBlock() instanceof DoorBlock)
                && !(current.getBlock() instanceof TrapDoorBlock)
                && !(current.getBlock() instanceof FenceGateBlock)) return;
        BlockState closed = current;
        if (closed.hasProperty(BlockStateProperties.OPEN)) {
            closed = closed.setValue(BlockStateProperties.OPEN, false);
        }
        if (closed.hasProperty(BlockStateProperties.POWERED)) {
            closed = closed.setValue(BlockStateProperties.POWERED, false);
        }
        if (closed == current) return;
        // Unlike openPart, closing always uses only UPDATE_CLIENTS, with sliding doors included.
        level.setBlock(pos, closed, Block.UPDATE_CLIENTS);
        scheduleWaterTick(level, pos, closed);
    }

    private static boolean isOpen(BlockState state) {
        return state != null && state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN);
    }

    private static void emitStateChange(Level level, BlockState state, BlockPos pos,
                                        boolean wasOpen, boolean open) {
        // No event is sent on the client, or when the intended state equals the earlier one, such
        // as closing a door that was already closed.
        if (level.isClientSide || wasOpen == open) return;
        level.gameEvent(null, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
    }

    /**
     * Schedules the ordinary water update for a waterlogged trapdoor after its state was changed.
     */
    private static void scheduleWaterTick(Level level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof TrapDoorBlock
                && state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED)) {
            // The water tick uses water's own delay, the same delay a fluid update would normally
            // get.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
    }

    /**
     * GUARD matches any reader that guards access. ACTIVE also requires the server side and a
     * pulsing reader.
     */
    private enum ReaderMatch { GUARD, ACTIVE }

    private static TicketingDeviceBlockEntity findReader(Level level, BlockPos target,
                                                         ReaderMatch match, BlockPos excludedReader) {
        // Six supports times four facings gives 24 candidate positions. For example, with the
        // target at (0,0,0), support (1,0,0) and facing EAST, the reader is checked at (2,0,0).
        for (Direction supportSide : Direction.values()) {
            BlockPos support = target.relative(supportSide);
            for (Direction facing : HORIZONTAL) {
                BlockPos readerPos = support.relative(facing);
                // Skipping the excluded position lets a reader being removed drop out while its
                // block still exists.
                if (readerPos.equals(excludedReader)) continue;
                if (!level.hasChunk(readerPos.getX() >> 4, readerPos.getZ() >> 4)) continue;
                // The chunk is read directly after the hasChunk check, so the search never loads a
                // chunk.
                LevelChunk chunk = level.getChunkAt(readerPos);
                BlockState readerState = chunk.getBlockState(readerPos);
                // Both the block and its block entity must report AUTH_CARD_READER, and the
                // block's FACING must match the facing being tried.
                if (!(readerState.getBlock() instanceof TicketingDeviceBlock readerBlock)
                        || readerBlock.kind() != DeviceKind.AUTH_CARD_READER
                        || !readerState.hasProperty(TicketingDeviceBlock.FACING)
                        || readerState.getValue(TicketingDeviceBlock.FACING) != facing
                        || !(chunk.getBlockEntity(readerPos)
                                instanceof TicketingDeviceBlockEntity reader)
                        || reader.kind() != DeviceKind.AUTH_CARD_READER) continue;
                // The client relies on hasCredential instead of guardsAccess. ACTIVE never matches
                // on the client.
                boolean matchesGuard = match == ReaderMatch.GUARD
                        && (level.isClientSide ? reader.hasCredential() : reader.guardsAccess());
                boolean matchesActive = match == ReaderMatch.ACTIVE && !level.isClientSide
                        && reader.guardsAccess() && reader.isPulsing();
                // The first match is returned, searching supports in Direction.values() order and
                // then facings in HORIZONTAL order. Callers only test the result against null.
                if (matchesGuard || matchesActive) return reader;
            }
        }
        return null;
    }
}
