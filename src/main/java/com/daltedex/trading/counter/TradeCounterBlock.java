/*
 * Defines a counter block that faces horizontally and joins with counters beside it that face the
 * same way. The join state selects one of four precomputed outline shapes. Hit points are rotated
 * into a north-facing model space to find which region was clicked. A click on the front panel
 * opens the management menu. A click on the lower front strip dyes or edits the inscription.
 * Otherwise an accepted held item is traded one unit at a time. The block entity is bound on
 * placement, torn down on break or replacement, notified when the block behind it changes, and
 * ticked every tick.
 */
package com.daltedex.trading.counter;

import com.daltedex.AFNBlockEntities;
import com.daltedex.block.ModelVoxelShapes;
import com.daltedex.block.TicketingFrequencySlot;
import com.daltedex.data.WirelessPanelTitle;
import com.daltedex.trading.TradeCounterInteraction;
import com.daltedex.trading.TradeInventoryProtection;
import com.daltedex.trading.TradingStations;
import com.daltedex.trading.ui.TradeCounterMenu;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TradeCounterBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Join> JOIN = EnumProperty.create("join", Join.class);
    private static final Map<Join, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    public TradeCounterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(JOIN, Join.SINGLE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(TradeCounterBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, JOIN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front is turned toward the placing player, and the join is computed immediately so
        // the first state already matches its neighbours.
        return connected(defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite()),
                context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction side,
            BlockState neighbour,
            LevelAccessor level,
            BlockPos position,
            BlockPos neighbourPosition
    ) {
        Direction facing = state.getValue(FACING);
        // Only the two sideways neighbours affect the join, so changes above, below, in front or
        // behind return the state unchanged.
        if (!side.getAxis().isHorizontal() || side.getAxis() == facing.getAxis()) {
            return state;
        }
        return connected(state, level, position);
    }

    static BlockState connected(BlockState state, BlockGetter level, BlockPos position) {
        Direction facing = state.getValue(FACING);
        // For a north-facing counter, clockwise is east, so a matching counter at +x sets LEFT,
        // one at -x sets RIGHT, and both together give BOTH.
        boolean left = connects(state, level, position.relative(facing.getClockWise()));
        boolean right = connects(state, level, position.relative(facing.getCounterClockWise()));
        return state.setValue(JOIN, left ? right ? Join.BOTH : Join.LEFT : right ? Join.RIGHT : Join.SINGLE);
    }

    private static boolean connects(BlockState state, BlockGetter level, BlockPos position) {
        // A position in an unloaded chunk counts as not connected, so a counter at a chunk edge
        // does not read an unloaded chunk.
        if (level instanceof Level worldLevel && !worldLevel.hasChunkAt(position)) {
            return false;
        }
        BlockState neighbour = level.getBlockState(position);
        // Joining needs the same block and the same facing; a counter turned another way stays
        // separate.
        return neighbour.is(state.getBlock()) && neighbour.getValue(FACING) == state.getValue(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) {
            return state;
        }
        // Mirroring reverses which side is which, so LEFT and RIGHT swap while SINGLE and BOTH
        // stay the same.
        var join = switch (state.getValue(JOIN)) {
            case LEFT -> Join.RIGHT;
            case RIGHT -> Join.LEFT;
            case SINGLE -> Join.SINGLE;
            case BOTH -> Join.BOTH;
        };
        return rotate(state, mirror.getRotation(state.getValue(FACING))).setValue(JOIN, join);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos position, CollisionContext context) {
        // The lookup is two levels deep, join first and then facing, into maps built once when the
        // class loads.
        return SHAPES.get(state.getValue(JOIN)).get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos position, CollisionContext context) {
        return getShape(state, world, position, context);
    }

    private static Map<Join, Map<Direction, VoxelShape>> buildShapes() {
        // All boxes are in north-facing pixel space: a 5-pixel base over the whole block, a back
        // panel from z 14.75 to 16, and the two frequency slot shapes.
        VoxelShape lower = Block.box(0, 0, 0, 16, 5, 16);
        VoxelShape upper = Block.box(0, 5, 14.75, 16, 15.75, 16);
        VoxelShape upperA = TicketingFrequencySlot.COUNTER_A.shape();
        VoxelShape upperB = TicketingFrequencySlot.COUNTER_B.shape();
        VoxelShape upperJoined = ModelVoxelShapes.union(lower, upper, upperA, upperB);
        // The left side panel sits at high x and the right one at low x, matching the clockwise
        // side being +x when facing north.
        VoxelShape left = side(14.95, 16);
        VoxelShape right = side(0, 1.05);
        Map<Join, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Join.class);
        // A join drops the side panel on the joined side, so LEFT keeps only the right panel,
        // RIGHT keeps only the left panel, and BOTH keeps neither.
        shapes.put(Join.SINGLE, ModelVoxelShapes.horizontal(
                ModelVoxelShapes.union(upperJoined, left, right)));
        shapes.put(Join.LEFT, ModelVoxelShapes.horizontal(ModelVoxelShapes.union(upperJoined, right)));
        shapes.put(Join.RIGHT, ModelVoxelShapes.horizontal(ModelVoxelShapes.union(upperJoined, left)));
        shapes.put(Join.BOTH, ModelVoxelShapes.horizontal(upperJoined));
        // The result is an immutable copy, so the shared table cannot be changed after class
        // initialisation.
        return Map.copyOf(shapes);
    }

    // Sloped side panel approximated by a staircase of boxes.
    private static VoxelShape side(double minX, double maxX) {
        VoxelShape shape = Shapes.empty();
        int steps = 12;
        for (int index = 0; index < steps; index++) {
            // Twelve strips split z from 0 to 14.75, and each strip's top is the slope height at
            // its midpoint. The first strip spans about 0 to 1.23 with a top near 5.45, and the
            // last spans about 13.52 to 14.75 with a top near 15.30.
            double near = 14.75 * index / steps;
            double far = 14.75 * (index + 1) / steps;
            double roofHeight = 5 + 10.75 * (index + 0.5) / steps;
            shape = Shapes.or(shape, Block.box(minX, 5, near, maxX, roofHeight, far));
        }
        // Optimizing merges the twelve boxes into a simpler shape before it is stored.
        return shape.optimize();
    }

    public static boolean isManagementFace(BlockState state, BlockHitResult hit) {
        // Only hits on the front face, the side given by FACING, are considered.
        if (!(state.getBlock() instanceof TradeCounterBlock) || hit.getDirection() != state.getValue(FACING)) {
            return false;
        }
        Vec3 point = hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        Vec3 modelPoint = modelPoint(state, point);
        double facePixel = 14.75;
        // The hit must lie within 0.06 pixels of the back panel's front plane at 14.75. The height
        // must be 5 to 15.75, and x must fall between the two side panels at 1.05 and 14.95.
        if (Math.abs(modelPoint.z * 16 - facePixel) >= 0.06) {
            return false;
        }
        return modelPoint.y * 16 >= 5 && modelPoint.y * 16 <= 15.75
                && modelPoint.x * 16 >= 1.05 && modelPoint.x * 16 <= 14.95;
    }

    public static boolean isInscriptionFace(BlockState state, BlockHitResult hit) {
        if (!(state.getBlock() instanceof TradeCounterBlock) || hit.getDirection() != state.getValue(FACING)) {
            return false;
        }
        Vec3 point = hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        Vec3 modelPoint = modelPoint(state, point);
        // The tolerance here is in block units: within 0.004 of the base's front plane, below 5
        // pixels (0.3125) and inside a one-pixel margin on each side.
        if (Math.abs(modelPoint.z) >= 0.004) {
            return false;
        }
        return modelPoint.y >= 0 && modelPoint.y < 0.3125
                && modelPoint.x >= 0.0625 && modelPoint.x <= 0.9375;
    }

    public static int frequencySlot(BlockState state, BlockHitResult hit) {
        // Frequency slots only answer hits on the top face; anything else, or a block of another
        // type, gives -1.
        if (!(state.getBlock() instanceof TradeCounterBlock) || hit.getDirection() != Direction.UP) {
            return -1;
        }
        Vec3 point = hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        // Slot 0 is tried before slot 1, so if the two slot shapes overlap, slot 0 wins.
        for (int index = 0; index < 2; index++) {
            if (frequencySlotContains(state, point, index)) {
                return index;
            }
        }
        return -1;
    }

    static boolean frequencySlotContains(BlockState state, Vec3 localHit, int slot) {
        Vec3 point = modelPoint(state, localHit);
        return TicketingFrequencySlot.counter(slot).contains(point.x * 16, point.y * 16, point.z * 16);
    }

    private static Vec3 modelPoint(BlockState state, Vec3 point) {
        // Rotates a block-local point so that every facing is measured as if it faced north. For
        // EAST, a hit on the east face at x = 1 maps to model z = 0, which is the front.
        return switch (state.getValue(FACING)) {
            case NORTH -> point;
            case EAST -> new Vec3(point.z, point.y, 1 - point.x);
            case SOUTH -> new Vec3(1 - point.x, point.y, 1 - point.z);
            case WEST -> new Vec3(1 - point.z, point.y, point.x);
            default -> point;
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // With no counter entity, or when a spectator clicks, the result skips useWithoutItem and
        // leaves the held item's own use to run.
        if (!(level.getBlockEntity(position) instanceof TradeCounterBlockEntity counter) || player.isSpectator()) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Managers hitting the front panel get the menu. The client also reports success so both
        // sides agree the click was handled.
        if (counter.canManage(player) && isManagementFace(state, hit)) {
            if (player instanceof ServerPlayer serverPlayer) {
                TradeCounterMenu.open(serverPlayer, counter);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (counter.canManage(player) && isInscriptionFace(state, hit)) {
            // Only the main hand dyes or edits, so an off-hand pass for the same click does not
            // act a second time.
            if (player instanceof ServerPlayer serverPlayer && hand == InteractionHand.MAIN_HAND) {
                // A dye changes the colour and keeps the current glow. An ink sac keeps the colour
                // and sets the glow: on for a glow ink sac, off for a plain one.
                if (stack.getItem() instanceof DyeItem dye) {
                    dyeInscription(counter, serverPlayer, stack, new WirelessPanelTitle.Ink(
                            dye.getDyeColor(), counter.inscriptionInk().glowing()));
                } else if (stack.is(Items.GLOW_INK_SAC) || stack.is(Items.INK_SAC)) {
                    dyeInscription(counter, serverPlayer, stack, new WirelessPanelTitle.Ink(
                            counter.inscriptionInk().color(), stack.is(Items.GLOW_INK_SAC)));
                } else {
                    TradeCounterInteraction.openInscription(serverPlayer, counter);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Any other player, or a manager clicking elsewhere, trades one unit from the hand when
        // the counter advertises an order that accepts the held stack. Any failure is shown to the
        // player.
        if (counter.advertisesOrder() && counter.accepts(stack)) {
            if (player instanceof ServerPlayer serverPlayer) {
                TradeCounterInteraction.showTradeFailure(
                        serverPlayer, counter.playerTrade(serverPlayer, hand, 1, false));
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Passing on lets useWithoutItem run next, so an empty-hand style click still reaches the
        // face checks.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(position) instanceof TradeCounterBlockEntity counter && counter.canManage(player)) {
            // The inscription strip is checked before the management panel; a manager clicking
            // neither region gets PASS.
            boolean inscription = isInscriptionFace(state, hit);
            if (!inscription && !isManagementFace(state, hit)) {
                return InteractionResult.PASS;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                if (inscription) {
                    TradeCounterInteraction.openInscription(serverPlayer, counter);
                } else {
                    TradeCounterMenu.open(serverPlayer, counter);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    private static void dyeInscription(
            TradeCounterBlockEntity counter,
            ServerPlayer player,
            ItemStack stack,
            WirelessPanelTitle.Ink next
    ) {
        // Sound, game event, statistic and item consumption happen only when the entity reports
        // that the ink was applied.
        if (!counter.dyeInscription(player, next)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos blockPosition = counter.getBlockPos();
        // A dye item plays the dye sound; otherwise the sound follows the glow flag of the new
        // ink, choosing the glow ink sac or plain ink sac sound.
        SoundEvent sound = stack.getItem() instanceof DyeItem ? SoundEvents.DYE_USE
                : next.glowing() ? SoundEvents.GLOW_INK_SAC_USE : SoundEvents.INK_SAC_USE;
        level.playSound(null, blockPosition, sound, SoundSource.BLOCKS, 1, 1);
        level.gameEvent(player, GameEvent.BLOCK_CHANGE, blockPosition);
        player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
        stack.consume(1, player);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        if (!level.isClientSide && level.getBlockEntity(position) instanceof TradeCounterBlockEntity counter) {
            // Binding runs only on the server and receives the placed item stack.
            TradingStations.bindPlacedCounter(counter, stack);
        }
    }

    @Override
    public BlockState playerWillDestroy(
            Level level,
            BlockPos position,
            BlockState state,
            Player player
    ) {
        if (!level.isClientSide
                && level.getBlockEntity(position) instanceof TradeCounterBlockEntity counter) {
            // A breaking player is passed in so the teardown knows who broke the counter.
            TradeInventoryProtection.destroyCounter(counter, player);
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected void onRemove(
            BlockState state,
            Level level,
            BlockPos position,
            BlockState replacement,
            boolean moved
    ) {
        // When the replacement is the same block, as on a facing or join update, the entity is
        // kept. Only a real replacement tears it down, with no player.
        if (!replacement.is(this)
                && !level.isClientSide
                && level.getBlockEntity(position) instanceof TradeCounterBlockEntity counter) {
            TradeInventoryProtection.destroyCounter(counter, null);
        }
        super.onRemove(state, level, position, replacement, moved);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new TradeCounterBlockEntity(position, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos position, Block block, BlockPos neighbour, boolean moved) {
        // Only a change in the block directly behind the counter, opposite its facing, is
        // forwarded to the entity, and only on the server.
        if (level.isClientSide || !neighbour.equals(position.relative(state.getValue(FACING).getOpposite()))) {
            return;
        }
        if (level.getBlockEntity(position) instanceof TradeCounterBlockEntity counter) {
            counter.rearChanged();
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        // A ticker is returned only for the trade counter entity type and on both sides; other
        // types get null and are not ticked.
        if (type != AFNBlockEntities.TRADE_COUNTER.get()) {
            return null;
        }
        return (world, position, blockState, entity) -> ((TradeCounterBlockEntity) entity).tick();
    }

    public enum Join implements StringRepresentable {
        SINGLE,
        LEFT,
        RIGHT,
        BOTH;

        @Override
        public String getSerializedName() {
            // The lower-case constant name, such as "single" or "both", is the value stored for
            // the "join" state property.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
