/*
 * Horizontally facing cash register block whose status lamp is OFF, RED or GREEN, with the real
 * work handed to CashRegisterBlockEntity. Using a presentable item on the face opposite FACING
 * calls pay, an empty-hand use of that face by the owner opens the inscription screen, and
 * placement by a player records that player as owner. The shape is built once from model boxes
 * plus a tilted console approximated by slices, then rotated per facing; frequencySlot maps a
 * top-face hit back into the untilted console frame to pick one of two ticketing sockets. Block
 * ticks drive the entity's advance, a green, pulsing register emits a full redstone signal, and
 * breaking the block drops the stored funds.
 */
package com.daltedex.trading.cashregister;

import com.daltedex.block.AFNWrenchable;
import com.daltedex.block.ModelVoxelShapes;
import com.daltedex.block.TicketingFrequencySlot;
import com.daltedex.trading.TradeCounterInteraction;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class CashRegisterBlock extends BaseEntityBlock implements AFNWrenchable
{
    private static final MapCodec<CashRegisterBlock> CODEC = simpleCodec(CashRegisterBlock::new);
    public static final EnumProperty<Status> STATUS = EnumProperty.create("status", Status.class);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Pivot in pixel units (sixteenths of a block) and tilt angle of the console; consoleBox and
     * frequencySlot both use them and the derived COS and SIN, so the collision shape and the hit
     * mapping agree on the tilt.
     */
    public static final double CONSOLE_PIVOT_Y = 9.0D;
    public static final double CONSOLE_PIVOT_Z = 3.25D;
    public static final float CONSOLE_ANGLE = 22.5F;
    private static final double COS = Math.cos(Math.toRadians(CONSOLE_ANGLE));
    private static final double SIN = Math.sin(Math.toRadians(CONSOLE_ANGLE));
    /**
     * The two sockets are given in the untilted console frame and differ only in x, 6.25 against
     * 9.75.
     */
    private static final TicketingFrequencySlot FIRST = new TicketingFrequencySlot(6.25D, 9.9125D, 5.55D, 2.5D, 0.625D, Direction.UP);
    private static final TicketingFrequencySlot SECOND = new TicketingFrequencySlot(9.75D, 9.9125D, 5.55D, 2.5D, 0.625D, Direction.UP);
    /**
     * Static fields initialise in textual order, so COS and SIN are already set when shapes() runs
     * consoleBox here.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapes();

    public CashRegisterBlock(final BlockBehaviour.Properties properties)
    {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH)
                .setValue(STATUS, Status.OFF));
    }

    public enum Status implements StringRepresentable
    {
        OFF("off"),
        RED("red"),
        GREEN("green");

        private final String name;

        Status(final String name)
        {
            this.name = name;
        }

        @Override
        public String getSerializedName()
        {
            return this.name;
        }
    }

    public static TicketingFrequencySlot socket(final int index)
    {
        // Any index other than 0, including negative ones, selects the second socket.
        return index == 0 ? FIRST : SECOND;
    }

    @Override
    protected MapCodec<CashRegisterBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state)
    {
        return RenderShape.MODEL;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, STATUS);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context)
    {
        // FACING points back toward the placing player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation)
    {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror)
    {
        // Mirroring is expressed as the rotation the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state)
    {
        return new CashRegisterBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context)
    {
        return SHAPES.get(state.getValue(FACING));
    }

    private static Map<Direction, VoxelShape> shapes()
    {
        // The last three parts are tilted console slabs; the first of them starts at y 4.42, the
        // top of the base box.
        final VoxelShape model = ModelVoxelShapes.union(box(1.12D, 0.0D, 1.25D, 14.88D, 4.42D, 14.34D),
                box(1.12D, 4.42D, 1.25D, 14.88D, 6.736D, 3.47D),
                box(1.12D, 6.736D, 1.25D, 3.086D, 7.642D, 3.47D),
                box(12.914D, 6.736D, 1.25D, 14.88D, 7.642D, 3.47D),
                box(3.086D, 6.736D, 2.34D, 12.914D, 7.642D, 3.47D),
                box(1.12D, 7.642D, 1.25D, 14.88D, 9.57D, 3.47D),
                box(6.35D, 9.57D, 1.61D, 9.65D, 9.89D, 3.17D),
                box(6.62D, 9.89D, 1.82D, 9.38D, 10.48D, 2.96D),
                consoleBox(1.0D, 4.42D, 3.25D, 15.0D, 9.6D, 15.25D, 16),
                consoleBox(5.0D, 9.6D, 4.3D, 7.5D, 10.225D, 6.8D, 6),
                consoleBox(8.5D, 9.6D, 4.3D, 11.0D, 10.225D, 6.8D, 6));
        // Filled for all four horizontal directions, which are the only values FACING takes, so
        // the lookup in getShape never misses; copyOf freezes it.
        final EnumMap<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (final Direction facing : Direction.Plane.HORIZONTAL)
            shapes.put(facing, ModelVoxelShapes.rotateHorizontal(model, facing.getOpposite()));
        return Map.copyOf(shapes);
    }

    // Approximates a box tilted about the console pivot with a stack of axis-aligned slices.
    private static VoxelShape consoleBox(final double x0, final double y0, final double z0, final double x1,
                                         final double y1, final double z1, final int steps)
    {
        // Each slice covers 1/steps of the depth, tilts its near and far z edges and its y bounds
        // about the pivot, and is unioned in. For the 16-step main console (z 3.25 to 15.25),
        // slice 0 has near 3.25 and far 4.0, giving from ≈ 3.25 − 4.58·0.383 ≈ 1.50, to ≈ 3.25 +
        // 0.75·0.924 + 0.6·0.383 ≈ 4.17 and top ≈ 9 + 0.6·0.924 ≈ 9.55.
        VoxelShape shape = Shapes.empty();

        for (int step = 0; step < steps; step++)
        {
            final double near = z0 + (z1 - z0) * step / steps;
            final double far = z0 + (z1 - z0) * (step + 1) / steps;
            final double from = CONSOLE_PIVOT_Z + (near - CONSOLE_PIVOT_Z) * COS + (y0 - CONSOLE_PIVOT_Y) * SIN;
            final double to = CONSOLE_PIVOT_Z + (far - CONSOLE_PIVOT_Z) * COS + (y1 - CONSOLE_PIVOT_Y) * SIN;
            final double top = CONSOLE_PIVOT_Y + (y1 - CONSOLE_PIVOT_Y) * COS
                    - (near - CONSOLE_PIVOT_Z) * SIN;
            shape = Shapes.or(shape, box(
                    x0,
                    y0 == 4.42D ? 4.1D : CONSOLE_PIVOT_Y + (y0 - CONSOLE_PIVOT_Y) * COS
                            - (far - CONSOLE_PIVOT_Z) * SIN,
                    from,
                    x1,
                    top,
                    to
            ));
        }

        // optimize merges the stacked slices into fewer boxes.
        return shape.optimize();
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack held, final BlockState state,
                                              final Level level, final BlockPos pos, final Player player,
                                              final InteractionHand hand, final BlockHitResult hit)
    {
        // SKIP_DEFAULT_BLOCK_INTERACTION skips useWithoutItem so a dismantling wrench acts as an
        // item only.
        if (!(level.getBlockEntity(pos) instanceof CashRegisterBlockEntity register)
                || player.isSpectator() || AFNWrenchable.isDismantling(player, held))
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;

        // PASS_TO_DEFAULT_BLOCK_INTERACTION lets useWithoutItem handle other faces and items that
        // cannot pay.
        if (hit.getDirection() != state.getValue(FACING).getOpposite()
                || !CashRegisterFunds.canPresent(held))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        if (player instanceof ServerPlayer serverPlayer)
            register.pay(serverPlayer, hand);
        // The client reports success for the hand swing; only the server runs pay.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    // Maps a top-face hit into the untilted console frame and returns the socket it lands on, or -1.
    public static int frequencySlot(final BlockState state, final BlockHitResult hit)
    {
        if (!(state.getBlock() instanceof CashRegisterBlock) || hit.getDirection() != Direction.UP)
            return -1;

        // The hit is taken relative to the block centre, scaled to pixels and turned by the
        // facing's yaw into the model frame; the +8 offsets move the origin back to the block
        // corner, and the pivot is then subtracted before undoing the tilt.
        final Vec3 point = hit.getLocation().subtract(Vec3.atCenterOf(hit.getBlockPos()))
                .scale(16.0D)
                .yRot((float) Math.toRadians(state.getValue(FACING).toYRot()));
        final double x = point.x + 8.0D;
        final double y = point.y + 8.0D - CONSOLE_PIVOT_Y;
        final double z = point.z + 8.0D - CONSOLE_PIVOT_Z;
        final double flatY = CONSOLE_PIVOT_Y + y * COS + z * SIN;
        final double flatZ = CONSOLE_PIVOT_Z - y * SIN + z * COS;

        for (int index = 0; index < 2; index++)
        {
            final TicketingFrequencySlot socket = socket(index);
            // A hit matches when it lies within 1.25 pixels in x, 1.33 in z and 0.25 vertically of
            // the socket's x(), z() and face() values; the first match wins.
            if (Math.abs(x - socket.x()) <= 1.25D && Math.abs(flatZ - socket.z()) <= 1.33D
                    && Math.abs(flatY - socket.face()) <= 0.25D)
                return index;
        }

        return -1;
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
                            @Nullable final LivingEntity placer, final ItemStack stack)
    {
        // Only a player placing the block on the server sets an owner; other placers leave it
        // unset.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof CashRegisterBlockEntity register)
            register.setOwner(player.getUUID());
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit)
    {
        if (!(level.getBlockEntity(pos) instanceof CashRegisterBlockEntity register) || player.isSpectator())
            return InteractionResult.PASS;
        // Only the owner, hitting the face opposite FACING, opens the inscription screen.
        if (hit.getDirection() != state.getValue(FACING).getOpposite() || !register.isOwner(player))
            return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer)
            TradeCounterInteraction.openInscription(serverPlayer, register);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean isSignalSource(final BlockState state)
    {
        return true;
    }

    @Override
    protected int getSignal(final BlockState state, final BlockGetter level, final BlockPos pos, final Direction side)
    {
        // Power is 15 only while the status is GREEN and the entity reports a pulse;
        // getDirectSignal returns the same, so neighbouring blocks are strongly powered too.
        return state.getValue(STATUS) == Status.GREEN
                && level.getBlockEntity(pos) instanceof CashRegisterBlockEntity register
                && register.isPulsing() ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final Direction side)
    {
        return this.getSignal(state, level, pos, side);
    }

    @Override
    protected void tick(final BlockState state, final ServerLevel level, final BlockPos pos,
                        final RandomSource random)
    {
        if (level.getBlockEntity(pos) instanceof CashRegisterBlockEntity register)
            register.advance(level);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
                            final BlockState replacement, final boolean moved)
    {
        // Funds drop only on real removal: not when moved, and not when replaced by the same
        // block, as a STATUS change is. This must run before super.onRemove, which removes the
        // block entity.
        if (!moved && !state.is(replacement.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof CashRegisterBlockEntity register)
            register.dropFunds(server);
        super.onRemove(state, level, pos, replacement, moved);
    }
}
