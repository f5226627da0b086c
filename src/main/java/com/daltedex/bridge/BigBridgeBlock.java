/*
 * Implements a two-by-two multiblock display whose lower-left cell is the controller holding a
 * BridgeBlockEntity, while the other three cells carry forwarding part entities. Placement
 * validates all four cells, then setPlacedBy writes the other three and schedules a one-tick check
 * on each. tick, neighborChanged and onRemove keep the structure whole: they delete any cell whose
 * siblings are missing and tear down the rest when one cell is broken. Clicks are converted into
 * the controller's north-facing local space, sorted by hitRegion into buttons, screen, credential
 * slot or body, and routed to the controller entity. Shapes are authored facing north and rotated
 * once at class load.
 */
package com.daltedex.bridge;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.network.EmbeddedBoardViewPayload;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BigBridgeBlock extends Block implements EntityBlock {
    /**
     * Direction the front face points; placement sets it opposite to the player's horizontal look,
     * so the screen faces whoever placed it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Which cell of the 2x2 this block is; partPos and controllerPos convert between a cell and
     * the lower-left controller position.
     */
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /**
     * Registry id compared against the held item's key in isSynaxisWiringTool; a match makes
     * useItemOn skip the block's own click handling.
     */
    private static final ResourceLocation SYNAXIS_WIRING_TOOL =
            ResourceLocation.fromNamespaceAndPath("synaxis", "awe_in_wand");
    // Guards against re-entrant dismantling while removing the other parts of the same structure.
    private static final ThreadLocal<Set<DismantleKey>> DISMANTLING = ThreadLocal.withInitial(HashSet::new);

    /**
     * right marks cells one step along widthDirection(facing) from the controller, upper marks
     * cells one block above it; the serialized name is the blockstate value.
     */
    public enum Part implements StringRepresentable {
        LOWER_LEFT("lower_left", false, false),
        LOWER_RIGHT("lower_right", true, false),
        UPPER_LEFT("upper_left", false, true),
        UPPER_RIGHT("upper_right", true, true);

        private final String name;
        private final boolean right;
        private final boolean upper;

        Part(String name, boolean right, boolean upper) {
            this.name = name;
            this.right = right;
            this.upper = upper;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }

        /**
         * Swaps left and right but keeps height, because reflecting the structure flips its width
         * axis and not its vertical one.
         */
        private Part mirrored() {
            return switch (this) {
                case LOWER_LEFT -> LOWER_RIGHT;
                case LOWER_RIGHT -> LOWER_LEFT;
                case UPPER_LEFT -> UPPER_RIGHT;
                case UPPER_RIGHT -> UPPER_LEFT;
            };
        }
    }

    /**
     * All sixteen part and facing combinations are built at class load, so shapeFor is two map
     * lookups instead of rotating boxes on every shape query.
     */
    private static final Map<Part, Map<Direction, VoxelShape>> PART_SHAPES = buildPartShapes();

    public BigBridgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.LOWER_LEFT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The clicked cell becomes the controller; the other three cells extend clockwise of
        // facing and upward from it.
        BlockPos controller = context.getClickedPos();
        for (Part part : Part.values()) {
            BlockPos target = partPos(controller, facing, part);
            BlockState candidate = defaultBlockState().setValue(FACING, facing).setValue(PART, part);
            // Every cell must be within build height, inside the world border, replaceable unless
            // it is the clicked cell itself, and free of colliding entities for that part's shape;
            // any failure returns null, which cancels the placement.
            if (context.getLevel().isOutsideBuildHeight(target)
                    || !context.getLevel().getWorldBorder().isWithinBounds(target)
                    || (!target.equals(controller) && !context.getLevel().getBlockState(target).canBeReplaced())
                    || !context.getLevel().isUnobstructed(candidate, target, CollisionContext.empty())) {
                return null;
            }
        }
        // Only the controller state is placed here; the other cells are written afterwards in
        // setPlacedBy.
        return defaultBlockState().setValue(FACING, facing).setValue(PART, Part.LOWER_LEFT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only on the server and only from the controller, so the three extra cells are
        // written once per placement.
        if (level.isClientSide || state.getValue(PART) != Part.LOWER_LEFT) {
            return;
        }
        Direction facing = state.getValue(FACING);
        for (Part part : Part.values()) {
            BlockPos target = partPos(pos, facing, part);
            // The controller already exists, so only the other three cells are written, each with
            // UPDATE_ALL so clients and neighbours see it.
            if (part != Part.LOWER_LEFT) {
                level.setBlock(target, state.setValue(PART, part), Block.UPDATE_ALL);
            }
            // All four cells, controller included, get a one-tick check that runs tick and removes
            // the cell if the structure turned out incomplete.
            level.scheduleTick(target, this, 1);
        }
        level.updateNeighborsAt(pos, this);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The facing is turned by the mirror's rotation for that facing; unless the mirror is
        // NONE, left and right cells are also swapped so the structure stays consistent.
        BlockState rotated = this.rotate(state, mirror.getRotation(state.getValue(FACING)));
        return mirror == Mirror.NONE ? rotated : rotated.setValue(PART, state.getValue(PART).mirrored());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeFor(state);
    }

    private static VoxelShape shapeFor(BlockState state) {
        return PART_SHAPES.get(state.getValue(PART)).get(state.getValue(FACING));
    }

    /**
     * Each part's north shape is kept as authored and rotated for EAST, SOUTH and WEST; vertical
     * directions are never stored because FACING is horizontal.
     */
    private static Map<Part, Map<Direction, VoxelShape>> buildPartShapes() {
        Map<Part, Map<Direction, VoxelShape>> result = new EnumMap<>(Part.class);
        for (Part part : Part.values()) {
            VoxelShape north = authoredPartShape(part);
            Map<Direction, VoxelShape> facings = new EnumMap<>(Direction.class);
            facings.put(Direction.NORTH, north);
            facings.put(Direction.EAST, rotateShape(north, Direction.EAST));
            facings.put(Direction.SOUTH, rotateShape(north, Direction.SOUTH));
            facings.put(Direction.WEST, rotateShape(north, Direction.WEST));
            result.put(part, facings);
        }
        return result;
    }

    /**
     * Values are in pixels (0–16) as box() takes them, for a north-facing block whose right cells
     * lie toward +x. Left cells reach x=16 and right cells start at x=0, so the two halves meet
     * flush at the seam, while the outer edges keep a margin (left from 1.72 or 2, right up to
     * 14.28 or 14).
     */
    private static VoxelShape authoredPartShape(Part part) {
        double left = 1.72D;
        double right = 14.28D;
        double minX = part.right ? 0.0D : left;
        double maxX = part.right ? right : 16.0D;
        // Lower cells are a base slab up to 3.1 px plus the screen body from there to the top of
        // the block.
        if (!part.upper) {
            VoxelShape base = box(minX, 0.0D, 0.7D, maxX, 3.1D, 15.3D);
            double screenMinX = part.right ? 0.0D : 2.0D;
            double screenMaxX = part.right ? 14.0D : 16.0D;
            VoxelShape crt = box(screenMinX, 3.1D, 1.0D, screenMaxX, 16.0D, 15.0D);
            return Shapes.or(base, crt).optimize();
        }

        // Upper cells are the screen body up to 11.8 px, a small rear knob and a top contact strip
        // along the seam, each with mirrored x ranges for left and right cells.
        double screenMinX = part.right ? 0.0D : 2.0D;
        double screenMaxX = part.right ? 14.0D : 16.0D;
        VoxelShape crt = box(screenMinX, 0.0D, 1.0D, screenMaxX, 11.8D, 15.0D);
        double rearMinX = part.right ? 12.7D : 2.6D;
        double rearMaxX = part.right ? 13.3D : 3.2D;
        double rearMinY = part.right ? 10.55D : 10.65D;
        double rearMaxY = part.right ? 11.15D : 11.25D;
        VoxelShape rearFastener = box(rearMinX, rearMinY, 14.7D, rearMaxX, rearMaxY, 15.3D);

        double topMinX = part.right ? 0.0D : 13.1D;
        double topMaxX = part.right ? 2.9D : 16.0D;
        // The left strip 13.1–16 and the right strip 0–2.9 together span 13.1/16 to 18.9/16 in
        // controller space, which lies inside hitRegion's credential area of 13/16 to 19/16.
        VoxelShape topContact = box(topMinX, 11.6D, 6.0D, topMaxX, 12.15D, 11.8D);
        return Shapes.or(crt, topContact, rearFastener).optimize();
    }

    /**
     * Works per AABB in block units (0–1) with the same mapping that toAuthoredLocal inverts: for
     * EAST, a north box at x 0–0.25, z 0.5–1 becomes x 0–0.5, z 0–0.25.
     */
    private static VoxelShape rotateShape(VoxelShape source, Direction facing) {
        VoxelShape result = Shapes.empty();
        for (AABB box : source.toAabbs()) {
            AABB rotated = switch (facing) {
                case NORTH -> box;
                case EAST -> new AABB(1.0D - box.maxZ, box.minY, box.minX, 1.0D - box.minZ, box.maxY, box.maxX);
                case SOUTH -> new AABB(1.0D - box.maxX, box.minY, 1.0D - box.maxZ, 1.0D - box.minX, box.maxY, 1.0D - box.minZ);
                case WEST -> new AABB(box.minZ, box.minY, 1.0D - box.maxX, box.maxZ, box.maxY, 1.0D - box.minX);
                default -> box;
            };
            // Boxes are unioned one at a time and the result is optimized once at the end.
            result = Shapes.or(result, Shapes.create(rotated));
        }
        return result.optimize();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the controller gets the full BridgeBlockEntity; the other cells get
        // BigBridgePartBlockEntity, which reaches the controller through controller().
        return state.getValue(PART) == Part.LOWER_LEFT
                ? new BridgeBlockEntity(pos, state)
                : new BigBridgePartBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type) {
        // Only the controller with the bridge entity type gets a ticker, so the part entities
        // never tick.
        if (state.getValue(PART) != Part.LOWER_LEFT || type != AFNBlockEntities.BRIDGE.get()) {
            return null;
        }
        return (BlockEntityTicker<T>) new BlockEntityTicker<BridgeBlockEntity>() {
            @Override
            public void tick(Level tickerLevel, BlockPos pos, BlockState tickerState, BridgeBlockEntity entity) {
                tickLegacyOrRuntime(tickerLevel, pos, tickerState, entity);
            }
        };
    }

    private static void tickLegacyOrRuntime(Level level, BlockPos pos, BlockState state, BridgeBlockEntity bridge) {
        // When migrateLegacy reports true, the normal serverTick is skipped for that tick.
        if (BridgeAdaptiveMigration.migrateLegacy(bridge)) {
            return;
        }
        BridgeBlockEntity.serverTick(level, pos, state, bridge);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // Any cell resolves to the controller entity; a broken or mismatched structure yields null
        // and the click falls through to default handling.
        BridgeBlockEntity bridge = controller(level, pos, state);
        if (bridge == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The wiring tool skips useWithoutItem, so clicks with it never reach the screen or button
        // handling.
        if (isSynaxisWiringTool(stack)) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        HitRegion region = hitRegion(state, pos, hit);
        // With any other item, clicks outside the credential slot go on to useWithoutItem, so the
        // screen and buttons still work with a full hand. An auth board is taken anywhere:
        // clicking the screen with one while no credential is installed reaches handleCredential
        // with slotHit false and installs it.
        if (region != HitRegion.CREDENTIAL && !AFNItems.isAuthBoard(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            handleCredential(serverPlayer, bridge, stack, region == HitRegion.CREDENTIAL);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit) {
        BridgeBlockEntity bridge = controller(level, pos, state);
        if (bridge == null) {
            return InteractionResult.PASS;
        }
        HitRegion region = hitRegion(state, pos, hit);
        // Lock feedback is shown only on the client and does not stop the server path below.
        if (level.isClientSide && region == HitRegion.SCREEN && bridge.screenInteractionLocked()) {
            bridge.showClientLockFeedback();
        }
        // Everything below runs only on the server; the client just reports success for the click.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        switch (region) {
            case POWER -> bridge.toggleBigScreenPower(serverPlayer);
            case LOCK -> bridge.toggleScreenInteractionLocked(serverPlayer);
            // Paging the display needs read access; other players get the locked message on the
            // action bar.
            case PREVIOUS, NEXT -> {
                if (bridge.canRead(player.getUUID())) {
                    if (region == HitRegion.PREVIOUS) {
                        bridge.selectPreviousDisplay();
                    } else {
                        bridge.selectNextDisplay();
                    }
                } else {
                    player.displayClientMessage(
                            Component.translatable("message.create_afn.terminal_locked"),
                            true);
                }
            }
            case SCREEN -> {
                // The touch is passed in controller-relative, north-facing block units, with x
                // running across both columns and y up both rows.
                LocalHit local = toAuthoredLocal(controllerPos(pos, state), state.getValue(FACING), hit);
                bridge.handleBigScreenTouch(serverPlayer, local.x, local.y);
            }
            case CREDENTIAL -> handleCredential(serverPlayer, bridge, ItemStack.EMPTY, true);
            // A plain click on the body does nothing; only sneaking opens management.
            case BODY -> {
                if (player.isShiftKeyDown()) {
                    bridge.openManagement(serverPlayer);
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static boolean isSynaxisWiringTool(ItemStack stack) {
        return !stack.isEmpty()
                && SYNAXIS_WIRING_TOOL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Fixed priority: installing a held auth board wins whenever no credential is present.
     * Otherwise only a slot hit acts, where sneaking removes the association, read access sends
     * the board view to the player, and anyone else sees the locked message. A bare slot hit with
     * no credential does nothing, and so does an off-slot board while a credential is already
     * installed.
     */
    private static void handleCredential(
            ServerPlayer player,
            BridgeBlockEntity bridge,
            ItemStack held,
            boolean slotHit) {
        if (!slotHit && !AFNItems.isAuthBoard(held)) {
            return;
        }
        if (AFNItems.isAuthBoard(held) && !bridge.hasCredential()) {
            bridge.installCredential(player, held);
        } else if (slotHit && bridge.hasCredential()) {
            if (player.isShiftKeyDown()) {
                bridge.removeCredentialAssociation(player);
            } else if (bridge.canRead(player.getUUID())) {
                PacketDistributor.sendToPlayer(player,
                        EmbeddedBoardViewPayload.from(bridge.authData()));
            } else {
                player.displayClientMessage(
                        Component.translatable("message.create_afn.terminal_locked"),
                        true);
            }
        }
    }

    /**
     * Local x runs 0–2 across the controller and right cells, z runs 0–1 from front to back, and y
     * rises from the controller's floor. Checks go in the order credential, buttons, screen, body,
     * and the first match wins; only top-face hits can be the slot and only front-face hits can be
     * buttons or screen.
     */
    private static HitRegion hitRegion(BlockState state, BlockPos pos, BlockHitResult hit) {
        Direction facing = state.getValue(FACING);
        LocalHit local = toAuthoredLocal(controllerPos(pos, state), facing, hit);
        if (hit.getDirection() == Direction.UP
                && between(local.x, 13.0D / 16.0D, 19.0D / 16.0D)
                && between(local.z, 6.0D / 16.0D, 12.0D / 16.0D)) {
            return HitRegion.CREDENTIAL;
        }
        if (hit.getDirection() == facing) {
            // The four buttons sit on the lower strip 1–2.7 px high, each 1.7 px wide with 0.3 px
            // gaps, all within the right-hand cell: local x 1.35 (21.6 px) is POWER.
            if (between(local.y, 1.0D / 16.0D, 2.7D / 16.0D)) {
                if (between(local.x, 21.0D / 16.0D, 22.7D / 16.0D)) return HitRegion.POWER;
                if (between(local.x, 23.0D / 16.0D, 24.7D / 16.0D)) return HitRegion.LOCK;
                if (between(local.x, 25.0D / 16.0D, 26.7D / 16.0D)) return HitRegion.NEXT;
                if (between(local.x, 27.0D / 16.0D, 28.7D / 16.0D)) return HitRegion.PREVIOUS;
            }
            if (BigBridgeScreenLayout.containsScreen(local.x, local.y)) {
                return HitRegion.SCREEN;
            }
        }
        return HitRegion.BODY;
    }

    // Maps a world hit into the north-facing model space relative to the controller block.
    private static LocalHit toAuthoredLocal(BlockPos controller, Direction facing, BlockHitResult hit) {
        double x = hit.getLocation().x - controller.getX();
        double y = hit.getLocation().y - controller.getY();
        double z = hit.getLocation().z - controller.getZ();
        // Subtracting the controller's corner puts the controller cell at 0–1 on each axis, and
        // the switch undoes the facing: for SOUTH, a world offset of (0.2, y, 0.9) becomes (0.8,
        // y, 0.1), near the front, and a right-cell hit at x -0.5 becomes 1.5.
        return switch (facing) {
            case NORTH -> new LocalHit(x, y, z);
            case EAST -> new LocalHit(z, y, 1.0D - x);
            case SOUTH -> new LocalHit(1.0D - x, y, 1.0D - z);
            case WEST -> new LocalHit(1.0D - z, y, x);
            default -> new LocalHit(x, y, z);
        };
    }

    private static boolean between(double value, double min, double max) {
        return value >= min && value <= max;
    }

    /**
     * Inverse of partPos: it steps against the width direction for right cells and down for upper
     * cells. Non-bridge states return pos unchanged, so callers need not check the block first.
     */
    public static BlockPos controllerPos(BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof BigBridgeBlock)
                || !state.hasProperty(FACING)
                || !state.hasProperty(PART)) {
            return pos;
        }
        Direction width = widthDirection(state.getValue(FACING));
        return switch (state.getValue(PART)) {
            case LOWER_LEFT -> pos;
            case LOWER_RIGHT -> pos.relative(width.getOpposite());
            case UPPER_LEFT -> pos.below();
            case UPPER_RIGHT -> pos.below().relative(width.getOpposite());
        };
    }

    /**
     * Example: a controller at (0,64,0) facing NORTH has width EAST, so UPPER_RIGHT sits at
     * (1,65,0).
     */
    public static BlockPos partPos(BlockPos controller, Direction facing, Part part) {
        Direction width = widthDirection(facing);
        return controller
                .relative(width, part.right ? 1 : 0)
                .above(part.upper ? 1 : 0);
    }

    public static Direction widthDirection(Direction facing) {
        return facing.getClockWise();
    }

    /**
     * Returns the entity only if the computed controller cell is a LOWER_LEFT bridge with the same
     * facing, so a stray cell never binds to a neighbouring structure whose cell happens to sit
     * where its controller should be.
     */
    public static BridgeBlockEntity controller(Level level, BlockPos pos, BlockState state) {
        if (level == null || !(state.getBlock() instanceof BigBridgeBlock)) {
            return null;
        }
        BlockPos controllerPos = controllerPos(pos, state);
        BlockState controller = level.getBlockState(controllerPos);
        if (!(controller.getBlock() instanceof BigBridgeBlock)
                || controller.getValue(FACING) != state.getValue(FACING)
                || controller.getValue(PART) != Part.LOWER_LEFT) {
            return null;
        }
        return level.getBlockEntity(controllerPos) instanceof BridgeBlockEntity bridge ? bridge : null;
    }

    /**
     * Cells in unloaded chunks are skipped and count as present, so a structure straddling a chunk
     * edge is not torn down while half loaded; tick checks it again later.
     */
    public static boolean isComplete(Level level, BlockPos controller, Direction facing) {
        for (Part part : Part.values()) {
            BlockPos target = partPos(controller, facing, part);
            if (!hasLoadedChunk(level, target)) {
                continue;
            }
            BlockState state = level.getBlockState(target);
            if (!(state.getBlock() instanceof BigBridgeBlock)
                    || state.getValue(FACING) != facing
                    || state.getValue(PART) != part) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos controller = controllerPos(pos, state);
        // An incomplete structure removes only this cell here; that removal goes through onRemove,
        // which dismantles whichever siblings still match.
        if (!isComplete(level, controller, state.getValue(FACING))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        } else if (!allPartChunksLoaded(level, controller, state.getValue(FACING))) {
            level.scheduleTick(pos, this, 100);
        }
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            net.minecraft.world.level.block.Block neighborBlock,
            BlockPos neighborPos,
            boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide) {
            // Any neighbour change re-runs the completeness check next tick, so a cell whose
            // sibling vanished by other means is checked again.
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void onRemove(
            BlockState oldState,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean moved) {
        // Acts only when the block really changes to another block, not on a state change, and
        // only on the server.
        if (!oldState.is(newState.getBlock()) && !level.isClientSide) {
            // When replacingLegacy reports true, the controller is not cleared and the other cells
            // are left standing.
            if (BridgeAdaptiveMigration.replacingLegacy(level, pos)) {
                super.onRemove(oldState, level, pos, newState, moved);
                return;
            }
            BlockPos controller = controllerPos(pos, oldState);
            if (level.getBlockEntity(controller) instanceof BridgeBlockEntity bridge) {
                bridge.clearForBlockRemoval();
            }
            dismantle(level, controller, oldState.getValue(FACING), pos);
        }
        super.onRemove(oldState, level, pos, newState, moved);
    }

    /**
     * Removes every other cell that still matches this structure's facing and part, skipping the
     * cell already being removed and never touching unloaded chunks. Each setBlock triggers that
     * cell's onRemove, which calls back in with the same level and controller; the key already
     * present makes that call return at once, and finally clears it even if a removal throws.
     */
    private static void dismantle(Level level, BlockPos controller, Direction facing, BlockPos alreadyRemoving) {
        DismantleKey key = new DismantleKey(level, controller.immutable());
        Set<DismantleKey> active = DISMANTLING.get();
        if (!active.add(key)) {
            return;
        }
        try {
            for (Part part : Part.values()) {
                BlockPos target = partPos(controller, facing, part);
                if (target.equals(alreadyRemoving) || !hasLoadedChunk(level, target)) {
                    continue;
                }
                BlockState state = level.getBlockState(target);
                if (state.getBlock() instanceof BigBridgeBlock
                        && state.getValue(FACING) == facing
                        && state.getValue(PART) == part) {
                    level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        } finally {
            active.remove(key);
            if (active.isEmpty()) {
                // Dropping the thread-local once empty leaves no per-thread set behind between
                // removals.
                DISMANTLING.remove();
            }
        }
    }

    private static boolean hasLoadedChunk(Level level, BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: x =
        // -1 lands in chunk -1, not 0.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static boolean allPartChunksLoaded(Level level, BlockPos controller, Direction facing) {
        for (Part part : Part.values()) {
            if (!hasLoadedChunk(level, partPos(controller, facing, part))) {
                return false;
            }
        }
        return true;
    }

    private enum HitRegion {
        PREVIOUS,
        NEXT,
        POWER,
        LOCK,
        SCREEN,
        CREDENTIAL,
        BODY
    }

    /**
     * Controller-relative, north-facing hit coordinates in blocks.
     */
    private record LocalHit(double x, double y, double z) {
    }

    /**
     * Including the level keeps equal controller positions in different levels from blocking each
     * other's dismantling.
     */
    private record DismantleKey(Level level, BlockPos controller) {
    }
}
