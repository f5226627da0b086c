/*
 * Mailbox block that attaches to the face it was placed against and breaks when that support
 * becomes replaceable. Its kind fixes the outline shapes and whether a wrench cycles MODE, while
 * MODE and the block entity's received strength decide the redstone output. A sneaking click,
 * empty-handed or with any item except a wrench, asks the server to open the mailbox screen.
 * Neighbour updates, first placement, scheduled ticks and removal forward work to the block
 * entity. Outline shapes are built once, at class load, into per-direction tables for floor,
 * ceiling and wall mounts.
 */
package com.daltedex.block;

import com.daltedex.AFNBlockEntities;
import com.daltedex.block.entity.MailboxBlockEntity;
import com.daltedex.network.mailbox.MailboxPackets;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.WrenchableDirectionalBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;

/**
 * Mailbox mounted on a floor, wall or ceiling. Its shape, redstone output and
 * wrench behaviour depend on its {@link MailboxKind}.
 */
public class MailboxBlock extends WrenchableDirectionalBlock implements IBE<MailboxBlockEntity> {
    /** Horizontal orientation used when the mailbox is mounted on a floor or ceiling. */
    public static final DirectionProperty HORIZONTAL_FACING =
            DirectionProperty.create("horizontal_facing", direction -> direction.getAxis().isHorizontal());

    /**
     * Defaults to TRANSCEIVE for kinds with a configurable mode and to RECEIVE otherwise; only
     * configurable kinds let a wrench change it, and it gates the redstone output of those kinds.
     */
    public static final EnumProperty<MailboxMode> MODE = EnumProperty.create("mode", MailboxMode.class);
    /**
     * Read here only for shape selection: a powered standard mailbox swaps in the outline with the
     * longer antenna and crossbars.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Never null, because the constructor falls back to STANDARD.
     */
    private final MailboxKind kind;
    /**
     * Kept per instance because each block's codec has to rebuild a block of the same kind.
     */
    private final MapCodec<MailboxBlock> codec;

    /**
     * Built at class load: SHAPES holds the normal outline per kind, ACTIVE_STANDARD replaces the
     * standard entry while POWERED is true, and STOCK, used by stockShapeFor, has a plain rod
     * where the antenna would be.
     */
    private static final Map<MailboxKind, MountedShapes> SHAPES = buildShapes();
    private static final MountedShapes ACTIVE_STANDARD = standardShapes(false, true);
    private static final MountedShapes STOCK = standardShapes(true, false);

    static {
        // Spatial receivers stay attached to their support block when moved by a contraption.
        BlockMovementChecks.registerAttachedCheck((state, level, pos, direction) -> {
            // A spatial receiver counts as attached in the direction opposite its FACING, which is
            // toward its support block; e.g. a floor mount (FACING UP) stays attached to the block
            // below it.
            if (state.getBlock() instanceof MailboxBlock mailbox
                    && mailbox.kind().spatialReceiver() && state.getValue(FACING) == direction.getOpposite()) {
                return BlockMovementChecks.CheckResult.SUCCESS;
            }
            // Reverse case: the block being checked is the support of a neighbouring spatial
            // receiver that faces away from it, so that receiver is carried along too.
            BlockState neighbour = level.getBlockState(pos.relative(direction));
            if (neighbour.getBlock() instanceof MailboxBlock neighbourMailbox
                    && neighbourMailbox.kind().spatialReceiver() && neighbour.getValue(FACING) == direction) {
                return BlockMovementChecks.CheckResult.SUCCESS;
            }
            return BlockMovementChecks.CheckResult.PASS;
        });
    }

    /**
     * A kind-less block is a standard mailbox.
     */
    public MailboxBlock(BlockBehaviour.Properties properties) {
        this(properties, MailboxKind.STANDARD);
    }

    public MailboxBlock(BlockBehaviour.Properties properties, MailboxKind kind) {
        super(properties);
        this.kind = kind == null ? MailboxKind.STANDARD : kind;
        // The lambda captures this.kind, so it has to run after kind is assigned; blocks decoded
        // through it keep the same kind.
        this.codec = simpleCodec(props -> new MailboxBlock(props, this.kind));
        // Both facing properties start at NORTH and the block starts unpowered.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(HORIZONTAL_FACING, Direction.NORTH)
                .setValue(MODE, this.kind.configurableMode() ? MailboxMode.TRANSCEIVE : MailboxMode.RECEIVE)
                .setValue(POWERED, false));
    }

    public MailboxKind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Adds the three extra properties on top of the superclass's, which include FACING, so
        // every state carries all four.
        builder.add(HORIZONTAL_FACING, MODE, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the clicked face, so the mailbox points away from its support. Clicking a
        // block's underside (face DOWN) would hang it from a ceiling; returning null cancels that
        // placement.
        Direction face = context.getClickedFace();
        if (face == Direction.DOWN) {
            return null;
        }
        // The opposite of the player's horizontal look direction turns the front toward the player
        // on floor mounts.
        return defaultBlockState()
                .setValue(FACING, face)
                .setValue(HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite())
                .setValue(POWERED, false);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The support is the block one step behind the mailbox, against FACING, and any
        // non-replaceable block counts; e.g. a floor mount facing UP needs a non-replaceable block
        // below it. A DOWN-facing state never survives.
        Direction facing = state.getValue(FACING);
        if (facing == Direction.DOWN) {
            return false;
        }
        BlockPos support = pos.relative(facing.getOpposite());
        return !level.getBlockState(support).canBeReplaced();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // The client returns early, so breaking and the redstone refresh happen only on the
        // server.
        if (level.isClientSide) {
            return;
        }
        BlockPos support = pos.relative(state.getValue(FACING).getOpposite());
        // Only a change at the support position can break the block; destroyBlock with true drops
        // its item. The return skips the redstone refresh for a block that is already gone.
        if (neighborPos.equals(support) && !canSurvive(state, level, pos)) {
            level.destroyBlock(pos, true);
            return;
        }
        // Any other neighbour change, or a support that still holds, makes the block entity
        // re-read its redstone input.
        withBlockEntityDo(level, pos, MailboxBlockEntity::refreshRedstoneInput);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The refresh runs only when a new block arrives here, not when onPlace fires for a state
        // change of this same block such as a MODE or POWERED update.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            withBlockEntityDo(level, pos, MailboxBlockEntity::refreshRedstoneInput);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The block entity retries its remote directory first and then reconciles its wireless
        // state, in this order, on each scheduled tick.
        withBlockEntityDo(level, pos, mailbox -> {
            mailbox.retryRemoteDirectory();
            mailbox.reconcileWirelessAfterTransmit();
        });
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only a sneaking player opens the screen; a plain click passes so other handling can run.
        if (!player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        openScreen(level, pos, player);
        // sidedSuccess returns SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Checked first so a sneaking player holding a wrench never opens the screen; the default
        // block interaction is skipped for that click.
        if (AFNWrenchable.isDismantling(player, stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // A plain click with an item falls through to useWithoutItem, which passes as well.
        // Sneaking with any non-wrench item opens the screen.
        if (!player.isShiftKeyDown()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        openScreen(level, pos, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    private void openScreen(Level level, BlockPos pos, Player player) {
        // Only the server sends the open-screen packet, so the client half of the click does
        // nothing here. The block entity must be present at pos.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MailboxBlockEntity mailbox) {
            MailboxPackets.openScreen(serverPlayer, mailbox);
        }
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (level.getBlockEntity(pos) instanceof MailboxBlockEntity mailbox) {
            // Allowed when the wrench is used with no player at all, or by a player who may build
            // and whose UUID the block entity accepts for writing.
            if (player == null || (player.mayBuild() && mailbox.canWrite(player.getUUID()))) {
                // Kinds without a configurable mode fall back to the superclass wrench handling.
                if (!kind.configurableMode()) {
                    return super.onWrenched(state, context);
                }
                if (!level.isClientSide) {
                    // The server sets MODE to MODE.next() through the block entity's setter; the
                    // client only reports success.
                    mailbox.setMailboxMode(state.getValue(MODE).next());
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            // A refused wrench shows the locked message in the action bar (the true flag), sent
            // from the server only, and the interaction fails.
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.create_afn.terminal_locked"), true);
            }
            return InteractionResult.FAIL;
        }
        // Without a mailbox block entity the wrench use passes.
        return InteractionResult.PASS;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Kinds without a configurable mode always report as a signal source; configurable kinds
        // do so only in modes that can receive.
        return !kind.configurableMode() || state.getValue(MODE).canReceive();
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Matches isSignalSource: a configurable kind in a non-receiving mode emits 0. Otherwise
        // the block entity's received strength is used, or 0 if the block entity is missing.
        if (kind.configurableMode() && !state.getValue(MODE).canReceive()) {
            return 0;
        }
        return level.getBlockEntity(pos) instanceof MailboxBlockEntity mailbox ? mailbox.receivedStrength() : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Direct power uses the same strength as the weak signal but only when the queried side
        // equals FACING; every other side gets 0.
        return side == state.getValue(FACING) ? getSignal(state, level, pos, side) : 0;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Redstone connects on every side; only a null side is refused.
        return side != null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    private VoxelShape shapeFor(BlockState state) {
        // Only STANDARD reads POWERED; other kinds always use their single SHAPES entry.
        MountedShapes shapes = kind == MailboxKind.STANDARD && state.getValue(POWERED)
                ? ACTIVE_STANDARD : SHAPES.get(kind);
        return shapeFor(state, shapes);
    }

    /**
     * Outline with the stock rod in place of the antenna, the same for every kind and POWERED
     * value.
     */
    static VoxelShape stockShapeFor(BlockState state) {
        return shapeFor(state, STOCK);
    }

    private static VoxelShape shapeFor(BlockState state, MountedShapes shapes) {
        // FACING UP is a floor mount and DOWN a ceiling mount, and both are looked up by
        // HORIZONTAL_FACING; a wall mount is looked up by FACING itself.
        Direction facing = state.getValue(FACING);
        if (facing == Direction.UP) {
            return shapes.floor().get(state.getValue(HORIZONTAL_FACING));
        }
        if (facing == Direction.DOWN) {
            return shapes.ceiling().get(state.getValue(HORIZONTAL_FACING));
        }
        return shapes.wall().get(facing);
    }

    private static Map<MailboxKind, MountedShapes> buildShapes() {
        Map<MailboxKind, MountedShapes> shapes = new EnumMap<>(MailboxKind.class);
        shapes.put(MailboxKind.STANDARD, standardShapes(false, false));
        shapes.put(MailboxKind.DIRECTIONAL, mounted(receiverFlatShape(false), receiverWallShape(false)));
        shapes.put(MailboxKind.MODULATING, mounted(receiverFlatShape(true), receiverWallShape(true)));
        // Map.copyOf returns an unmodifiable map. Any kind without an entry here makes SHAPES.get
        // return null in shapeFor.
        return Map.copyOf(shapes);
    }

    private static MountedShapes mounted(VoxelShape flat, VoxelShape wall) {
        // The ceiling shape is the floor shape turned upside down. ModelVoxelShapes.horizontal
        // turns each of the three shapes into the per-direction map that the record holds.
        return new MountedShapes(
                ModelVoxelShapes.horizontal(flat),
                ModelVoxelShapes.horizontal(ModelVoxelShapes.upsideDown(flat)),
                ModelVoxelShapes.horizontal(wall));
    }

    private static MountedShapes standardShapes(boolean stock, boolean powered) {
        // Flat body: a full-width slab 6 pixels tall and 12 deep, plus both sockets and either the
        // stock rod or the antenna sticking out past the back edge at z 12.
        VoxelShape flat = ModelVoxelShapes.union(
                Block.box(0.0, 0.0, 0.0, 16.0, 6.0, 12.0),
                MailboxFrequencySockets.STANDARD_FLAT.shape(true),
                MailboxFrequencySockets.STANDARD_FLAT.shape(false),
                stock ? Block.box(2.0, 2.0, 12.0, 3.0, 3.0, 16.0) : antenna(false, powered));
        // Wall body: a plate 12 pixels tall against the back of the block (z 10 to 16), with the
        // same sockets and rod or antenna.
        VoxelShape wall = ModelVoxelShapes.union(
                Block.box(0.0, 0.0, 10.0, 16.0, 12.0, 16.0),
                MailboxFrequencySockets.STANDARD_WALL.shape(true),
                MailboxFrequencySockets.STANDARD_WALL.shape(false),
                stock ? Block.box(2.0, 12.0, 12.0, 3.0, 16.0, 13.0) : antenna(true, powered));
        return mounted(flat, wall);
    }

    private static VoxelShape antenna(boolean wall, boolean powered) {
        // Three stacked segments along z: the base, a slightly wider collar, then the mast, whose
        // end moves from 15.16 to 15.96 when powered.
        VoxelShape core = ModelVoxelShapes.union(
                antennaBox(wall, 2.0, 2.0, 12.0, 3.0, 3.0, 13.28),
                antennaBox(wall, 1.86, 1.86, 13.28, 3.14, 3.14, 13.56),
                antennaBox(wall, 2.1, 2.1, 13.56, 2.9, 2.9, powered ? 15.96 : 15.16));
        if (!powered) {
            return core;
        }
        // Powered adds two crossbars, one wide in x and one wide in y, both spanning z 14.36 to
        // 15.16.
        return ModelVoxelShapes.union(core,
                antennaBox(wall, 1.3, 2.1, 14.36, 3.7, 2.9, 15.16),
                antennaBox(wall, 2.1, 1.3, 14.36, 2.9, 3.7, 15.16));
    }

    private static VoxelShape antennaBox(boolean wall, double x1, double y1, double z1,
            double x2, double y2, double z2) {
        // For wall mounts, flat z becomes height and flat y becomes depth measured back from 15;
        // e.g. flat y 2 to 3 maps to z 12 to 13, the same depth as the stock wall rod.
        return wall
                ? Block.box(x1, z1, 15.0 - y2, x2, z2, 15.0 - y1)
                : Block.box(x1, y1, z1, x2, y2, z2);
    }

    private static VoxelShape receiverFlatShape(boolean modulating) {
        // Receiver kinds use a full 16 by 16 footprint, unlike the 12-deep standard slab; the
        // modulating and directional kinds differ only in the parts added above the body.
        VoxelShape common = ModelVoxelShapes.union(
                Block.box(0.0, 0.0, 0.0, 16.0, 6.0, 16.0),
                MailboxFrequencySockets.RECEIVER_FLAT.shape(true),
                MailboxFrequencySockets.RECEIVER_FLAT.shape(false));
        if (modulating) {
            return ModelVoxelShapes.union(common,
                    Block.box(5.8, 6.54, 10.9, 10.2, 8.8, 13.1),
                    Block.box(5.25, 6.31, 10.65, 5.8, 9.03, 13.35),
                    Block.box(10.2, 6.31, 10.65, 10.75, 9.03, 13.35),
                    Block.box(7.5, 5.5, 11.5, 8.5, 10.3, 12.5));
        }
        return ModelVoxelShapes.union(common,
                Block.box(4.2, 6.85, 11.94, 11.8, 7.45, 12.5),
                Block.box(5.1, 9.15, 11.76, 10.9, 9.75, 12.32),
                Block.box(6.05, 11.55, 11.54, 9.95, 12.15, 12.1),
                Block.box(7.5, 5.5, 11.5, 8.5, 13.85, 12.5));
    }

    /**
     * Wall counterpart of the receiver outline, with a full-height back plate at z 10 to 16 and
     * the extra parts moved onto the front face.
     */
    private static VoxelShape receiverWallShape(boolean modulating) {
        VoxelShape common = ModelVoxelShapes.union(
                Block.box(0.0, 0.0, 10.0, 16.0, 16.0, 16.0),
                MailboxFrequencySockets.RECEIVER_WALL.shape(true),
                MailboxFrequencySockets.RECEIVER_WALL.shape(false));
        if (modulating) {
            return ModelVoxelShapes.union(common,
                    Block.box(5.8, 10.9, 7.2, 10.2, 13.1, 9.46),
                    Block.box(5.25, 10.65, 6.97, 5.8, 13.35, 9.69),
                    Block.box(10.2, 10.65, 6.97, 10.75, 13.35, 9.69),
                    Block.box(7.5, 11.5, 5.2, 8.5, 12.5, 10.0));
        }
        return ModelVoxelShapes.union(common,
                Block.box(4.2, 11.94, 8.55, 11.8, 12.5, 9.15),
                Block.box(5.1, 11.76, 6.25, 10.9, 12.32, 6.85),
                Block.box(6.05, 11.54, 3.85, 9.95, 12.1, 4.45),
                Block.box(7.5, 11.5, 1.65, 8.5, 12.5, 10.0));
    }

    /**
     * Outline tables for the three mount types: floor and ceiling maps are keyed by
     * HORIZONTAL_FACING and the wall map by FACING.
     */
    private record MountedShapes(
            Map<Direction, VoxelShape> floor,
            Map<Direction, VoxelShape> ceiling,
            Map<Direction, VoxelShape> wall) {}

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        // Mobs never treat the mailbox as open space when pathfinding.
        return false;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Cleanup runs only when a different block replaces this one, not on a state change within
        // the same block. IBE.onRemove is then called in every case.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MailboxBlockEntity mailbox) {
            mailbox.clearForBlockRemoval();
        }
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // super.rotate handles the inherited properties; HORIZONTAL_FACING is rotated here as well
        // so floor and ceiling mounts turn with the structure.
        return super.rotate(state, rotation)
                .setValue(HORIZONTAL_FACING, rotation.rotate(state.getValue(HORIZONTAL_FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        BlockState mirrored = super.mirror(state, mirror);
        // HORIZONTAL_FACING is mirrored from the input state and set on the already mirrored
        // result.
        return mirrored.setValue(HORIZONTAL_FACING, mirror.mirror(state.getValue(HORIZONTAL_FACING)));
    }

    @Override
    public Class<MailboxBlockEntity> getBlockEntityClass() {
        return MailboxBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MailboxBlockEntity> getBlockEntityType() {
        return AFNBlockEntities.MAILBOX.get();
    }

    @Override
    protected @NotNull MapCodec<? extends MailboxBlock> codec() {
        return codec;
    }
}
