/*
 * One block class serves several ticketing device kinds, and its kind field picks the placement
 * rule, outline shape, redstone and comparator behaviour, and interaction routing. The auth card
 * reader mounts on the horizontal face of a supporting block and breaks when that support can no
 * longer hold it; other kinds face the player who placed them. Clicks go through
 * getExternalFrequencySlot, which maps the hit point into the model's authored frame to find which
 * of two frequency slots was hit. The actual work is then handed to the TicketingDeviceBlockEntity
 * on the server side only. The same block entity also reports redstone pulses, gives up held
 * credentials and stored items when the block is removed, and is ticked.
 */
package com.daltedex.block;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketService;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.logistics.depot.SharedDepotBlockMethods;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TicketingDeviceBlock extends Block implements EntityBlock, AFNWrenchable {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Kept in the block state next to FACING; the constructor sets IDLE as the default.
     */
    public static final EnumProperty<DeviceFeedback> FEEDBACK = EnumProperty.create("feedback", DeviceFeedback.class);

    /**
     * Built once when the class loads; Map.copyOf makes both map levels immutable, so shapeFor
     * only reads them.
     */
    private static final Map<DeviceKind, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    /**
     * Fixed per block instance; many overrides below branch on it.
     */
    private final DeviceKind kind;

    public TicketingDeviceBlock(DeviceKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // Both properties need defaults, because getStateForPlacement only sets FACING and leaves
        // FEEDBACK at IDLE.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(FEEDBACK, DeviceFeedback.IDLE));
    }

    public DeviceKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The reader takes its facing from the clicked face. A click on the east side of a wall
        // gives FACING EAST, so the reader backs onto the block to its west.
        if (kind == DeviceKind.AUTH_CARD_READER) {
            Direction face = context.getClickedFace();
            // Returning null for a top or bottom face cancels placement, so a reader is never
            // placed on a floor or ceiling.
            return face.getAxis().isHorizontal() ? defaultBlockState().setValue(FACING, face) : null;
        }
        // Other kinds turn toward the player: a player looking north places a device facing SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (kind != DeviceKind.AUTH_CARD_READER) {
            return super.canSurvive(state, level, pos);
        }
        // The support is the block behind the reader. With FACING EAST it is pos.west(), and that
        // block's EAST face must be sturdy at its centre.
        Direction facing = state.getValue(FACING);
        BlockPos supportPos = pos.relative(facing.getOpposite());
        return facing.getAxis().isHorizontal()
                && level.getBlockState(supportPos).isFaceSturdy(level, supportPos, facing, SupportType.CENTER);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // Only readers depend on a support, and the break with drops happens on the server.
        if (kind != DeviceKind.AUTH_CARD_READER || level.isClientSide) {
            return;
        }
        BlockPos support = pos.relative(state.getValue(FACING).getOpposite());
        // Changes to any neighbour other than the support are ignored, even if they happen beside
        // the reader.
        if (neighborPos.equals(support) && !canSurvive(state, level, pos)) {
            level.destroyBlock(pos, true);
        }
    }

    @Override
    protected BlockState updateShape(
            BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Turns the reader into air when the update comes from its support side and the support no
        // longer holds it. Updates from other sides keep the state unchanged.
        if (kind == DeviceKind.AUTH_CARD_READER
                && direction == state.getValue(FACING).getOpposite()
                && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that flips the current facing, so FEEDBACK is
        // kept and only FACING changes.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FEEDBACK);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline and the collision use the same per-facing shape, so a player can stand on
        // exactly what they can click.
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    private VoxelShape shapeFor(BlockState state) {
        // FACING is always horizontal. For the reader, horizontalFromEast stores all four
        // horizontal facings, so the inner lookup finds an entry.
        return SHAPES.get(kind).get(state.getValue(FACING));
    }

    /**
     * The reader's shape is authored facing EAST and is turned with horizontalFromEast. Every
     * other kind goes through ModelVoxelShapes.horizontal.
     */
    private static Map<DeviceKind, Map<Direction, VoxelShape>> buildShapes() {
        Map<DeviceKind, Map<Direction, VoxelShape>> shapes = new EnumMap<>(DeviceKind.class);
        for (DeviceKind kind : DeviceKind.values()) {
            VoxelShape authored = authoredShape(kind);
            shapes.put(kind, kind == DeviceKind.AUTH_CARD_READER
                    ? horizontalFromEast(authored)
                    : ModelVoxelShapes.horizontal(authored));
        }
        return Map.copyOf(shapes);
    }

    /**
     * The east shape is the source each time. SOUTH, WEST and NORTH pass the facing before them in
     * the order EAST, SOUTH, WEST to rotateHorizontal.
     */
    private static Map<Direction, VoxelShape> horizontalFromEast(VoxelShape east) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        shapes.put(Direction.EAST, east);
        shapes.put(Direction.SOUTH, ModelVoxelShapes.rotateHorizontal(east, Direction.EAST));
        shapes.put(Direction.WEST, ModelVoxelShapes.rotateHorizontal(east, Direction.SOUTH));
        shapes.put(Direction.NORTH, ModelVoxelShapes.rotateHorizontal(east, Direction.WEST));
        return Map.copyOf(shapes);
    }

    /**
     * Coordinates are in Block.box pixel units from 0 to 16. The validator, reader and pillar
     * unions include their two frequency slot shapes, so clicks on the slots hit the block.
     */
    private static VoxelShape authoredShape(DeviceKind kind) {
        return switch (kind) {
            case INVOICE_MACHINE -> ModelVoxelShapes.union(
                    Block.box(1.1, 0.0, 1.0, 14.9, 0.85, 15.0),
                    Block.box(1.0, 0.85, 1.0, 15.0, 11.7, 15.0),
                    Block.box(0.75, 11.7, 0.75, 1.5, 14.45, 15.25),
                    Block.box(14.5, 11.7, 0.75, 15.25, 14.45, 15.25),
                    Block.box(1.5, 11.7, 0.75, 14.5, 14.45, 2.0),
                    Block.box(1.5, 11.7, 14.0, 14.5, 14.45, 15.25),
                    Block.box(1.65, 14.3, 2.15, 14.35, 15.0, 13.85));
            case TICKET_VALIDATOR -> ModelVoxelShapes.union(
                    Block.box(2.5, 0.0, 3.5, 13.5, 15.0, 12.5),
                    Block.box(3.5, 0.0, 12.5, 12.5, 15.0, 13.5),
                    Block.box(3.5, 0.0, 2.5, 12.5, 9.0, 3.5),
                    Block.box(3.5, 11.0, 2.5, 12.5, 15.0, 3.5),
                    Block.box(3.5, 9.0, 2.5, 4.5, 11.0, 3.5),
                    Block.box(11.5, 9.0, 2.5, 12.5, 11.0, 3.5),
                    Block.box(4.05, 7.9, 0.6, 11.95, 9.3, 2.95),
                    Block.box(4.1, 11.0, 1.9, 11.9, 11.48, 2.5),
                    TicketingFrequencySlot.VALIDATOR_A.shape(),
                    TicketingFrequencySlot.VALIDATOR_B.shape());
            // The reader's boxes lie within x 0 to 3.3, against the west side. That is where
            // canSurvive looks for support when FACING is EAST.
            case AUTH_CARD_READER -> ModelVoxelShapes.union(
                    Block.box(0.0, 0.0, 2.0, 3.0, 14.0, 3.4),
                    Block.box(0.0, 0.0, 4.0, 3.0, 14.0, 14.0),
                    Block.box(0.0, 0.0, 3.4, 1.0, 14.0, 4.0),
                    Block.box(-0.0625, 0.0, 0.875, 3.0, 14.0, 3.0),
                    Block.box(-0.0625, 0.0, 13.0, 3.0, 14.0, 15.125),
                    Block.box(1.3, 12.5, 6.5, 3.3, 13.5, 10.5),
                    TicketingFrequencySlot.READER_A.shape(),
                    TicketingFrequencySlot.READER_B.shape());
            case IDENTITY_PILLAR -> ModelVoxelShapes.union(
                    Block.box(1.5, 0.0, 1.5, 14.5, 2.25, 14.5),
                    Block.box(2.75, 2.25, 2.75, 13.25, 3.5, 13.25),
                    Block.box(4.0, 3.5, 4.0, 12.0, 12.0, 12.0),
                    Block.box(3.25, 12.0, 3.25, 12.75, 12.875, 12.75),
                    Block.box(2.5, 12.875, 2.5, 13.5, 13.5, 13.5),
                    Block.box(2.875, 13.5, 2.875, 13.125, 15.125, 13.125),
                    Block.box(2.5, 15.125, 2.5, 13.5, 16.0, 13.5),
                    TicketingFrequencySlot.PILLAR_A.shape(),
                    TicketingFrequencySlot.PILLAR_B.shape());
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit
    ) {
        // A dismantling wrench skips this block's handling and its useWithoutItem, so the held
        // item's own use can run.
        if (AFNWrenchable.isDismantling(player, stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Without a device entity nothing can be routed, so the click falls through to
        // useWithoutItem.
        if (!(level.getBlockEntity(pos) instanceof TicketingDeviceBlockEntity device)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The slot check wins over ordinary item use when the player is sneaking or holds a board,
        // or when a pillar is clicked with any item. Because && binds tighter than ||, the pillar
        // clause needs both the pillar kind and a non-empty stack.
        int externalSlot = getExternalFrequencySlot(state, pos, hit);
        if (externalSlot >= 0
                && (player.isShiftKeyDown() || AFNItems.isBoard(stack)
                || kind == DeviceKind.IDENTITY_PILLAR && !stack.isEmpty())) {
            // The client does nothing here but still reports success so the hand swings; only the
            // server changes the device.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                device.useExternalFrequencySlot(serverPlayer, externalSlot, stack, player.isShiftKeyDown());
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // An empty hand is left to useWithoutItem.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // This check runs on both sides, so items the device does not recognise fall through on
        // the client and the server alike.
        if (!device.recognizesInteraction(stack, player.isShiftKeyDown())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            device.handleItemInteraction(serverPlayer, stack, player.isShiftKeyDown());
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit
    ) {
        if (!(level.getBlockEntity(pos) instanceof TicketingDeviceBlockEntity device)) {
            return InteractionResult.PASS;
        }
        // Applies only while legacy workbench items are present, on the top face of an invoice
        // machine, and for a player who is neither sneaking nor spectating. The click is then
        // handed to Create's depot handling with an empty main hand.
        if (kind.isInvoiceMachine() && hit.getDirection() == Direction.UP
                && !player.isShiftKeyDown() && !player.isSpectator()
                && device.hasLegacyWorkbenchItems()) {
            // Without build permission or write access nothing happens, but the click is still
            // reported as handled and does not reach the branches below.
            if (!level.isClientSide && player.mayBuild() && device.canWrite(player.getUUID())) {
                SharedDepotBlockMethods.onUse(
                        ItemStack.EMPTY,
                        state,
                        level,
                        pos,
                        player,
                        InteractionHand.MAIN_HAND,
                        hit);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Computed on both sides but used only on the server; it is -1 for kinds without a
        // frequency pair or for a miss.
        int externalSlot = getExternalFrequencySlot(state, pos, hit);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Pillars always go to usePillar, even with slot -1, whether or not the player is
            // sneaking.
            if (kind == DeviceKind.IDENTITY_PILLAR) {
                device.usePillar(serverPlayer, externalSlot, player.isShiftKeyDown());
            } else if (kind.hasExternalFrequencyPair() && !player.isShiftKeyDown()) {
                // An offhand ticket (or, for readers, any presentable
                // credential) is used directly; otherwise the device
                // handles a plain ticketing use.
                ItemStack offhand = player.getOffhandItem();
                // The reader accepts whatever TicketService says can be presented; the other
                // paired kinds accept only a TicketItem.
                boolean presentingOffhand = kind == DeviceKind.AUTH_CARD_READER
                        ? TicketService.canPresentToReader(offhand)
                        : offhand.getItem() instanceof TicketItem;
                if (presentingOffhand) {
                    // The offhand item is used as though it were held in the hand, without
                    // sneaking.
                    device.handleItemInteraction(serverPlayer, offhand, false);
                } else {
                    device.handleTicketingUse(serverPlayer, externalSlot);
                }
            } else if (externalSlot >= 0 && !device.frequencyBoard(externalSlot).isEmpty()) {
                // Reached while sneaking on a paired kind. A hit on a filled slot counts as a
                // sneak use with an empty stack, which lets the device act on that board.
                device.useExternalFrequencySlot(serverPlayer, externalSlot, ItemStack.EMPTY, true);
            } else {
                // Covers kinds without a frequency pair and sneaking clicks that miss a filled
                // slot.
                device.handleEmptyHandInteraction(serverPlayer, player.isShiftKeyDown());
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Repeats the sneaking, empty-hand branch of useWithoutItem, using the device's own state and
     * the hit position. There is no pillar case, so a pillar also goes through the slot check
     * here.
     */
    public void configureOnSneak(
            TicketingDeviceBlockEntity device, ServerPlayer player, BlockHitResult hit
    ) {
        int slot = getExternalFrequencySlot(
                device.getBlockState(), hit.getBlockPos(), hit);
        if (slot >= 0 && !device.frequencyBoard(slot).isEmpty()) {
            device.useExternalFrequencySlot(player, slot, ItemStack.EMPTY, true);
        } else {
            device.handleEmptyHandInteraction(player, true);
        }
    }

    /**
     * Returns 0 or 1 for the slot whose box contains the hit point, or -1 if there is none.
     */
    int getExternalFrequencySlot(
            BlockState state, BlockPos pos, BlockHitResult hit
    ) {
        if (!kind.hasExternalFrequencyPair()) {
            return -1;
        }

        Direction facing = state.getValue(FACING);
        // Validator slots sit on the top face. Reader and pillar slots sit on the front face, the
        // one FACING names.
        boolean top = kind == DeviceKind.TICKET_VALIDATOR;
        if (hit.getDirection() != (top ? Direction.UP : facing)) {
            return -1;
        }

        // The reader's local frame is its EAST-authored one. The others use a frame where NORTH is
        // the identity.
        LocalHit local = kind == DeviceKind.AUTH_CARD_READER
                ? toReaderLocal(pos, facing, hit)
                : toAuthoredLocal(pos, facing, hit);
        // Slot 0 is tested first. Coordinates are scaled by 16 into the pixel units of the slot
        // boxes, so a local x of 0.25 becomes 4.
        for (int slot = 0; slot < 2; slot++) {
            if (TicketingFrequencySlot.of(kind, slot).contains(
                    local.x() * 16.0, local.y() * 16.0, local.z() * 16.0
            )) {
                return slot;
            }
        }
        return -1;
    }

    private static LocalHit toAuthoredLocal(
            BlockPos pos, Direction facing, BlockHitResult hit
    ) {
        // Subtracting the block position gives coordinates from 0 to 1 within the block cell.
        double worldX = hit.getLocation().x - pos.getX();
        double worldY = hit.getLocation().y - pos.getY();
        double worldZ = hit.getLocation().z - pos.getZ();
        return switch (facing) {
            // Example: facing EAST, a hit at (0.95, 0.5, 0.25) maps to local (0.25, 0.5, 0.05),
            // which is pixels (4, 8, 0.8).
            case EAST -> new LocalHit(worldZ, worldY, 1.0 - worldX);
            case SOUTH -> new LocalHit(1.0 - worldX, worldY, 1.0 - worldZ);
            case WEST -> new LocalHit(1.0 - worldZ, worldY, worldX);
            default -> new LocalHit(worldX, worldY, worldZ);
        };
    }

    private static LocalHit toReaderLocal(
            BlockPos pos, Direction facing, BlockHitResult hit
    ) {
        double worldX = hit.getLocation().x - pos.getX();
        double worldY = hit.getLocation().y - pos.getY();
        double worldZ = hit.getLocation().z - pos.getZ();
        return switch (facing) {
            case EAST -> new LocalHit(worldX, worldY, worldZ);
            // Example: facing SOUTH, a hit at (0.5, 0.6, 0.1) maps to local (0.1, 0.6, 0.5), the
            // same place on the EAST-authored model.
            case SOUTH -> new LocalHit(worldZ, worldY, 1.0 - worldX);
            case WEST -> new LocalHit(1.0 - worldX, worldY, 1.0 - worldZ);
            case NORTH -> new LocalHit(1.0 - worldZ, worldY, worldX);
            default -> new LocalHit(worldX, worldY, worldZ);
        };
    }

    /**
     * A hit point in 0 to 1 block units, turned into a model's authored orientation.
     */
    private record LocalHit(double x, double y, double z) {}

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Only kinds that emit a redstone pulse are treated as signal sources.
        return kind.emitsRedstonePulse();
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Full strength 15 while the device is pulsing, 0 otherwise, on every side.
        return level.getBlockEntity(pos) instanceof TicketingDeviceBlockEntity device
                && device.isPulsing() ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direct signal matches the weak signal, so a pulse also strongly powers the block
        // beside it.
        return getSignal(state, level, pos, direction);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return kind.isInvoiceMachine();
    }

    /** Reuses Create's depot comparator math. */
    @Override
    protected int getAnalogOutputSignal(BlockState state, Level world, BlockPos pos) {
        // Only invoice machines report comparator output; they get Create's depot calculation, and
        // every other kind reports 0.
        return kind.isInvoiceMachine()
                ? SharedDepotBlockMethods.getComparatorInputOverride(state, world, pos)
                : 0;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never path through an invoice machine; other kinds keep the default rule.
        return !kind.isInvoiceMachine() && super.isPathfindable(state, type);
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos,
                            BlockState newState, boolean isMoving) {
        // Runs only when the block becomes a different block. A state change such as a new
        // FEEDBACK or FACING value keeps the entity and its contents.
        if (!oldState.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof TicketingDeviceBlockEntity device) {
            // Drop the credential held by the device.
            ItemStack credential = device.removeCredentialForBlockDrop(oldState);
            // The credential is taken out on both sides but dropped only on the server, so it is
            // never duplicated.
            if (!credential.isEmpty() && !level.isClientSide) {
                popResource(level, pos, credential);
            }
            if (!level.isClientSide) {
                // destroy is called only when a workbench depot exists.
                if (device.workbenchDepot() != null) {
                    device.destroy();
                }
                // Drop the stored items on the server only.
                for (ItemStack stored : device.removeStoredItemsForBlockDrop()) {
                    // Each stored stack drops as its own item entity at the block position.
                    popResource(level, pos, stored);
                }
            }
        }
        // Super runs last because it can remove the block entity that the steps above read from.
        super.onRemove(oldState, level, pos, newState, isMoving);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every kind uses the same block entity class; its behaviour depends on the block's kind.
        return new TicketingDeviceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type
    ) {
        // Other block entity types get no ticker, which is what makes the cast below valid.
        if (type != AFNBlockEntities.TICKETING_DEVICE.get()) {
            return null;
        }
        return (tickerLevel, pos, tickerState, blockEntity) ->
                TicketingDeviceBlockEntity.serverTick(
                        tickerLevel,
                        pos,
                        tickerState,
                        (TicketingDeviceBlockEntity) blockEntity);
    }

    /**
     * Denies sneak-wrenching an invoice machine to players without write
     * access on the server; otherwise falls back to the default behaviour.
     */
    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Player player = context.getPlayer();
        // The check applies only to invoice machines, on the server, with a known player and a
        // device entity present. Anything else goes straight to the default wrench handling.
        if (kind.isInvoiceMachine()
                && player != null
                && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof TicketingDeviceBlockEntity device
                && !context.getLevel().isClientSide) {

            if (!device.canWrite(player.getUUID())) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.create_afn.device.no_owner_access"), true);
                // FAIL stops the default wrench handling; the true flag on displayClientMessage
                // shows the message above the hotbar.
                return InteractionResult.FAIL;
            }
        }
        return AFNWrenchable.super.onSneakWrenched(state, context);
    }
}
