/*
 * Builds multi-block display planes from same-facing bridge blocks and routes player interaction
 * to the plane's controller. Placement takes its facing from an adjacent member where possible.
 * Adding, removing or re-facing a member, or any neighbour change inside the plane, schedules a
 * block tick one game tick later. That tick flood-fills the connected plane, splits it into
 * rectangles with BridgeRectanglePartition, and hands them to
 * AdaptiveBridgeBlockEntity.applyTopology before writing the four edge properties back into each
 * member's state. A per-level TopologyPass ensures one plane is rebuilt at most once per game
 * tick. Clicks go to the controller BridgeBlockEntity: auth boards, screen touches converted to
 * rectangle coordinates, and sneak-click management.
 */
package com.daltedex.bridge;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.block.AFNWrenchable;
import com.daltedex.block.ModelVoxelShapes;
import com.daltedex.network.EmbeddedBoardViewPayload;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One block of a display plane. Edge properties express whether each border is joined to
 * another plane member.
 */
public final class AdaptiveBridgeBlock extends Block implements EntityBlock, AFNWrenchable {
    /**
     * Horizontal only, so screenRightFor never reaches its default branch for a placed block.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Each edge flag is true when that border of the block is joined to another cell of the same
     * rectangle; only refreshStructure sets them.
     */
    public static final BooleanProperty LEFT = BooleanProperty.create("left");
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");
    public static final BooleanProperty TOP = BooleanProperty.create("top");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");

    @Override
    protected MapCodec<? extends Block> codec() {
        return Block.CODEC;
    }

    /**
     * Clicks with this item, matched by registry id, skip the block's own interaction entirely.
     */
    private static final ResourceLocation SYNAXIS_WIRING_TOOL =
            ResourceLocation.fromNamespaceAndPath("synaxis", "awe_in_wand");
    /**
     * Width of the non-touchable frame on an unjoined edge, as a fraction of a block (2 of 16
     * pixels).
     */
    private static final double SCREEN_BORDER = 0.125;

    /** Members already refreshed during the current game tick of one level. */
    private static final class TopologyPass {
        /**
         * Long.MIN_VALUE ensures the first tick in a level never matches and always clears the
         * set.
         */
        private long gameTime = Long.MIN_VALUE;
        private final Set<BlockPos> processed = new HashSet<>();
    }

    /**
     * Keyed weakly by level so a pass record does not keep an unloaded level reachable.
     */
    private final Map<Level, TopologyPass> topologyPasses = new WeakHashMap<>();
    /**
     * Outline shapes are computed once per block state in the constructor, so getShape is a plain
     * lookup.
     */
    private final Map<BlockState, VoxelShape> outlines;

    public AdaptiveBridgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(LEFT, false).setValue(RIGHT, false).setValue(TOP, false).setValue(BOTTOM, false));
        outlines = getShapeForEachState(AdaptiveBridgeBlock::buildOutline);
    }

    /**
     * Builds a box in the unrotated model space, inset on every unjoined edge. A joined RIGHT edge
     * removes the inset on the low-x side and a joined LEFT edge on the high-x side; TOP and
     * BOTTOM act on high and low y.
     */
    private static VoxelShape box(BlockState state, double inset, double z0, double z1) {
        double left = state.getValue(RIGHT) ? 0 : inset;
        double bottom = state.getValue(BOTTOM) ? 0 : inset;
        double right = state.getValue(LEFT) ? 16 : 16 - inset;
        double top = state.getValue(TOP) ? 16 : 16 - inset;
        return Block.box(left, bottom, z0, right, top, z1);
    }

    /**
     * Starts from a slab between z 0.125 and 15.125, carves a two-step recess into the back (inset
     * 1 pixel to z 0.21875, then inset 2 pixels to z 0.375), and adds a front plate from z 15.125
     * to 16 inset 0.625 on unjoined edges. With no edges joined the plate spans 0.625 to 15.375 on
     * both axes. The result is then rotated to the block's facing.
     */
    private static VoxelShape buildOutline(BlockState state) {
        final double frontZ = 15.125;
        final double minZ = 0.125;

        VoxelShape shape = Block.box(0, 0, minZ, 16, 16, frontZ);
        shape = Shapes.join(shape, box(state, 1.0, minZ, 0.21875), BooleanOp.ONLY_FIRST);
        shape = Shapes.join(shape, box(state, 2.0, 0.21875, 0.375), BooleanOp.ONLY_FIRST);
        shape = Shapes.or(shape, box(state, 0.625, frontZ, 16));

        // Corner pieces only on corners where neither adjoining edge is joined.
        for (BooleanProperty horizontal : List.of(RIGHT, LEFT)) {
            if (state.getValue(horizontal)) {
                continue;
            }
            // Corner pieces are 1.75 pixels square, so the far one ends at 15.875, just inside the
            // block.
            double x = horizontal == RIGHT ? 0.125 : 14.125;
            for (BooleanProperty vertical : List.of(BOTTOM, TOP)) {
                if (state.getValue(vertical)) {
                    continue;
                }
                double y = vertical == BOTTOM ? 0.125 : 14.125;
                shape = Shapes.or(shape, Block.box(x, y, 0, x + 1.75, y + 1.75, 0.375));
            }
        }
        return ModelVoxelShapes.rotateHorizontal(shape, state.getValue(FACING));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outlines.get(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision ignores the detailed outline: a full cube when the block properties allow
        // collision, otherwise nothing.
        return hasCollision ? Shapes.block() : Shapes.empty();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Fallback facing points back at the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        // clicked.relative(hitNormal) is the block that was actually clicked; a member there is
        // preferred over any other neighbour.
        Direction hitNormal = context.getClickedFace().getOpposite();
        Direction resolved = placementFacing(level, clicked.relative(hitNormal), hitNormal);
        if (resolved == null) {
            // Otherwise all six neighbours are scanned. The first matching member is kept, but one
            // whose facing equals the player-derived facing wins and ends the scan.
            for (Direction direction : Direction.values()) {
                Direction inherited = placementFacing(level, clicked.relative(direction), direction);
                if (inherited != null) {
                    if (resolved == null || inherited == facing) {
                        resolved = inherited;
                    }
                    if (inherited == facing) {
                        break;
                    }
                }
            }
        }
        return defaultBlockState().setValue(FACING, resolved == null ? facing : resolved);
    }

    /**
     * Returns the neighbour's facing only if it is loaded, is this block, and the offset lies in
     * that neighbour's plane. Clicking a north-facing member's front or back gives null, while
     * clicking its east or west side gives NORTH.
     */
    private Direction placementFacing(Level level, BlockPos position, Direction direction) {
        if (!level.hasChunkAt(position)) {
            return null;
        }
        BlockState state = level.getBlockState(position);
        if (!state.is(this)) {
            return null;
        }
        Direction facing = state.getValue(FACING);
        return isScreenPlaneDirection(direction, facing) ? facing : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Notifies neighbours after placement so adjacent members run updateShape and schedule
        // their own refresh.
        level.updateNeighborsAt(pos, this);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Edge-only changes written by refreshStructure keep the block and facing, so they do not
        // trigger another refresh and the rebuild cannot feed itself.
        if (!oldState.is(this) || oldState.getValue(FACING) != state.getValue(FACING)) {
            scheduleStructureRefresh(level, pos);
            schedulePlaneNeighbours(level, pos, state.getValue(FACING));
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block entity is cleared before super.onRemove, while it can still be fetched at this
        // position.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof AdaptiveBridgeBlockEntity entity) {
            entity.clearForBlockRemoval();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // Neighbours are scheduled with the old facing, since that is the plane the removed block
        // belonged to.
        if (!state.is(newState.getBlock()) || state.getValue(FACING) != newState.getValue(FACING)) {
            schedulePlaneNeighbours(level, pos, state.getValue(FACING));
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        Direction facing = state.getValue(FACING);
        // Only neighbours within the plane matter; changes in front of or behind the screen are
        // ignored. The state is returned unchanged because edges are only written during the
        // scheduled tick.
        if (isScreenPlaneDirection(direction, facing) && level instanceof Level gameLevel) {
            scheduleStructureRefresh(gameLevel, pos);
        }
        return state;
    }

    /**
     * Defers the rebuild to tick(), where the per-tick pass collapses many requests from one plane
     * into a single rebuild. Does nothing on the client, in unloaded chunks, or if the position no
     * longer holds this block.
     */
    private void scheduleStructureRefresh(Level level, BlockPos pos) {
        if (!level.isClientSide && level.hasChunkAt(pos) && level.getBlockState(pos).is(this)) {
            level.scheduleTick(pos, this, 1);
        }
    }

    /**
     * Static entry point for code that only has a position; it resolves the block instance before
     * scheduling.
     */
    public static void requestRefresh(Level level, BlockPos pos) {
        if (level.isClientSide || !level.hasChunkAt(pos)) {
            return;
        }
        if (level.getBlockState(pos).getBlock() instanceof AdaptiveBridgeBlock bridge) {
            bridge.scheduleStructureRefresh(level, pos);
        }
    }

    private void schedulePlaneNeighbours(Level level, BlockPos pos, Direction facing) {
        if (level.isClientSide) {
            return;
        }
        for (Direction direction : Direction.values()) {
            if (isScreenPlaneDirection(direction, facing)) {
                scheduleStructureRefresh(level, pos.relative(direction));
            }
        }
    }

    /**
     * Vertical directions always belong to the plane; horizontal ones only when perpendicular to
     * the facing. For facing NORTH, EAST, WEST, UP and DOWN qualify, NORTH and SOUTH do not.
     */
    private static boolean isScreenPlaneDirection(Direction direction, Direction facing) {
        return direction.getAxis() == Direction.Axis.Y || direction.getAxis() != facing.getAxis();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LEFT, RIGHT, TOP, BOTTOM);
    }

    /**
     * Copies the partition's edge flags for one cell onto the state, leaving facing untouched.
     */
    private static BlockState connectedState(BlockState state, BridgeRectanglePartition.Edges edges) {
        return state.setValue(LEFT, edges.left())
                .setValue(RIGHT, edges.right())
                .setValue(TOP, edges.top())
                .setValue(BOTTOM, edges.bottom());
    }

    /**
     * The right-hand side for a viewer looking at the front: a NORTH-facing screen is seen looking
     * south, so right is WEST.
     */
    public static Direction screenRightFor(Direction facing) {
        return switch (facing) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case WEST -> Direction.SOUTH;
            case EAST -> Direction.NORTH;
            default -> Direction.WEST;
        };
    }

    public static Direction screenDownFor(Direction facing) {
        return Direction.DOWN;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        // The set is emptied whenever game time moves on, so membership only means "handled
        // earlier in this same tick".
        TopologyPass pass = topologyPasses.computeIfAbsent(level, ignored -> new TopologyPass());
        long gameTime = level.getGameTime();
        if (pass.gameTime != gameTime) {
            pass.gameTime = gameTime;
            pass.processed.clear();
        }
        // A plane refreshed from another member this tick is not rebuilt again.
        if (!pass.processed.contains(position)) {
            refreshStructure(level, position, pass.processed);
        }
    }

    /**
     * Flood-fills the plane reachable from the seed and re-partitions it into rectangles.
     * The pass stops without changes if the plane exceeds the member cap or a previous
     * rectangle reaches into an unloaded chunk.
     */
    private void refreshStructure(Level level, BlockPos seed, Set<BlockPos> processed) {
        // Aborts when the seed is unloaded or has since been replaced.
        if (!level.hasChunkAt(seed)) {
            return;
        }
        BlockState seedState = level.getBlockState(seed);
        if (!seedState.is(this)) {
            return;
        }
        Direction facing = seedState.getValue(FACING);
        Direction right = screenRightFor(facing);
        // The flood fill follows only the four in-plane directions, so members stacked in front or
        // behind are not joined.
        Direction[] planeDirections = {right.getOpposite(), right, Direction.UP, Direction.DOWN};
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        Map<BridgeRectanglePartition.Point, BlockPos> members = new HashMap<>();
        Set<BridgeRectanglePartition.Rectangle> previous = new HashSet<>();
        pending.add(seed.immutable());
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            // Positions are marked visited before the facing check, so a non-member is tested once
            // even when reached from several sides.
            if (!visited.add(current) || !connectedAt(level, current, facing)) {
                continue;
            }
            // A plane of 4096 or more members is left entirely unchanged rather than partially
            // rebuilt.
            if (members.size() >= 4096) {
                return;
            }
            BridgeRectanglePartition.Point point = pointFor(seed, current, right);
            members.put(point, current);
            processed.add(current);
            // Each member's stored rectangle is rebuilt by subtracting its offset from its point.
            // A member at point (5,3) with offset (2,1) and size 4x3 yields a rectangle starting
            // at (3,2). Sizes outside 1..16 or offsets outside the size are discarded.
            if (level.getBlockEntity(current) instanceof AdaptiveBridgeBlockEntity member) {
                int width = member.structureWidth();
                int height = member.structureHeight();
                int offsetX = member.structureX();
                int offsetY = member.structureY();
                if (width >= 1 && width <= 16 && height >= 1 && height <= 16
                        && offsetX >= 0 && offsetX < width && offsetY >= 0 && offsetY < height) {
                    previous.add(new BridgeRectanglePartition.Rectangle(
                            point.x() - offsetX, point.y() - offsetY, width, height));
                }
            }
            for (Direction direction : planeDirections) {
                pending.addLast(current.relative(direction));
            }
        }
        // If any cell of a previous rectangle is in an unloaded chunk the refresh stops, since
        // that rectangle cannot be checked fully.
        for (BridgeRectanglePartition.Rectangle rectangle : previous) {
            for (BridgeRectanglePartition.Point point : rectangle.points()) {
                if (!level.hasChunkAt(positionFor(seed, point, right))) {
                    return;
                }
            }
        }
        BridgeRectanglePartition.Result partition =
                BridgeRectanglePartition.partition(members.keySet(), previous);
        // A false result from applyTopology leaves every block state untouched.
        if (!AdaptiveBridgeBlockEntity.applyTopology(level, seed, right, members, partition)) {
            return;
        }
        for (Map.Entry<BridgeRectanglePartition.Point, BlockPos> entry : members.entrySet()) {
            BridgeRectanglePartition.Point point = entry.getKey();
            BlockPos pos = entry.getValue();
            BlockState old = level.getBlockState(pos);
            BlockState updated = connectedState(old, partition.edgesAt(point));
            // Capabilities are invalidated for every member, since its role in the plane may have
            // changed even when the state did not.
            level.invalidateCapabilities(pos);
            if (!updated.equals(old)) {
                // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so writing edges does not call
                // updateShape on adjacent members.
                level.setBlock(pos, updated, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Clients are notified even when the block state itself is unchanged.
            level.sendBlockUpdated(pos, old, updated, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Maps a position to seed-relative plane coordinates: x grows toward screen right, y grows
     * downward. With seed (10,64,5), right WEST and position (8,62,5), x = (8-10)*-1 = 2 and y =
     * 64-62 = 2.
     */
    private static BridgeRectanglePartition.Point pointFor(BlockPos origin, BlockPos position, Direction right) {
        int horizontal = (position.getX() - origin.getX()) * right.getStepX()
                + (position.getZ() - origin.getZ()) * right.getStepZ();
        return new BridgeRectanglePartition.Point(horizontal, origin.getY() - position.getY());
    }

    /**
     * Inverse of pointFor: seed (10,64,5) and point (2,2) with right WEST give (8,62,5).
     */
    private static BlockPos positionFor(BlockPos origin, BridgeRectanglePartition.Point point, Direction right) {
        return origin.relative(right, point.x()).relative(Direction.DOWN, point.y());
    }

    /**
     * A position counts as a member only if loaded, this block, and facing the same way as the
     * seed.
     */
    private boolean connectedAt(Level level, BlockPos position, Direction facing) {
        if (!level.hasChunkAt(position)) {
            return false;
        }
        BlockState state = level.getBlockState(position);
        return state.is(this) && state.getValue(FACING) == facing;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdaptiveBridgeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is attached only on the server and only to states with neither LEFT nor TOP
        // joined, the only states that can be a rectangle's top-left cell. The block entity must
        // also report isOrigin before the controller's serverTick runs.
        if (!level.isClientSide && type == AFNBlockEntities.BRIDGE.get()
                && !state.getValue(LEFT) && !state.getValue(TOP)) {
            return (tickerLevel, position, blockState, entity) -> {
                if (entity instanceof AdaptiveBridgeBlockEntity member && member.isOrigin()) {
                    BridgeBlockEntity.serverTick(tickerLevel, position, blockState, member);
                }
            };
        }
        return null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                               Player player, InteractionHand hand, BlockHitResult hit) {
        // SKIP_DEFAULT_BLOCK_INTERACTION skips useWithoutItem and lets the item act, so
        // dismantling and placing another bridge block go ahead unhindered.
        if (AFNWrenchable.isDismantling(player, stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Sneaking with a bridge block item falls through, so the usual sneak handling below still
        // applies.
        if (!player.isShiftKeyDown() && stack.getItem() instanceof BlockItem blockItem
                && blockItem.getBlock() instanceof AdaptiveBridgeBlock) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        if (!stack.isEmpty() && SYNAXIS_WIRING_TOOL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Without a controller the click falls through to useWithoutItem, which then also passes.
        BridgeBlockEntity controller = controller(level, pos);
        if (controller == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (AFNItems.isAuthBoard(stack)) {
            // Auth board handling: install when the controller has none, remove on sneak,
            // otherwise show the stored data to readers and a lock message to others.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                if (!controller.hasCredential()) {
                    controller.installCredential(serverPlayer, stack);
                } else if (player.isShiftKeyDown()) {
                    controller.removeCredentialAssociation(serverPlayer);
                } else if (controller.authData().canRead(player.getUUID())) {
                    PacketDistributor.sendToPlayer(serverPlayer, EmbeddedBoardViewPayload.from(controller.authData()));
                } else {
                    player.displayClientMessage(Component.translatable("message.create_afn.terminal_locked"), true);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof AdaptiveBridgeBlockEntity member)) {
            return InteractionResult.PASS;
        }
        BridgeBlockEntity controller = member.controllerBridge();
        if (controller == null) {
            return InteractionResult.PASS;
        }
        // The client only gives lock feedback; touches and management are decided on the server.
        if (level.isClientSide && !player.isShiftKeyDown()) {
            ScreenHit timelineHit = screenHit(state, pos, hit);
            if (isScreenHit(state, hit, timelineHit) && controller.screenInteractionLocked()) {
                controller.showClientLockFeedback();
            }
        }
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            ScreenHit timelineHit = screenHit(state, pos, hit);
            if (!player.isShiftKeyDown() && isScreenHit(state, hit, timelineHit)) {
                // The touch is expressed in rectangle units: a member at structureX 2 hit at local
                // x 0.25 reports 2.25.
                controller.handleAdaptiveScreenTouch(serverPlayer,
                        member.structureX() + timelineHit.x(), member.structureY() + timelineHit.y());
            } else if (player.isShiftKeyDown()) {
                controller.openManagement(serverPlayer);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static BridgeBlockEntity controller(Level level, BlockPos position) {
        return level.getBlockEntity(position) instanceof AdaptiveBridgeBlockEntity member
                ? member.controllerBridge(): null;
    }

    /**
     * Converts the hit point to fractions of this block's face, with x from the viewer's left and
     * y from the top. For facing NORTH (right is WEST, stepX -1) a local x of 0.8 becomes 0.5 -
     * 0.3 = 0.2.
     */
    private static ScreenHit screenHit(BlockState state, BlockPos position, BlockHitResult hit) {
        Direction screenRight = screenRightFor(state.getValue(FACING));
        double localX = hit.getLocation().x - position.getX();
        double localZ = hit.getLocation().z - position.getZ();
        double horizontal = 0.5
                + (localX - 0.5) * screenRight.getStepX()
                + (localZ - 0.5) * screenRight.getStepZ();
        // Height is flipped so 0 is the top of the block.
        double vertical = 1.0 - (hit.getLocation().y - position.getY());
        return new ScreenHit(horizontal, vertical);
    }

    /**
     * Accepts only hits on the front face. Unjoined edges lose a 0.125 border, so with no edges
     * joined x 0.1 is rejected while x 0.2 is accepted.
     */
    private static boolean isScreenHit(BlockState state, BlockHitResult hit, ScreenHit local) {
        if (hit.getDirection() != state.getValue(FACING)) {
            return false;
        }
        double left = state.getValue(LEFT) ? 0 : SCREEN_BORDER;
        double right = state.getValue(RIGHT) ? 1 : 1 - SCREEN_BORDER;
        double top = state.getValue(TOP) ? 0 : SCREEN_BORDER;
        double bottom = state.getValue(BOTTOM) ? 1 : 1 - SCREEN_BORDER;
        return local.x() >= left && local.x() <= right && local.y() >= top && local.y() <= bottom;
    }

    /**
     * Fractional hit coordinates within one block face, 0 at the viewer's left and at the top.
     */
    private record ScreenHit(double x, double y) {
    }
}
