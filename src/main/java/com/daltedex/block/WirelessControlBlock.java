/*
 * Implements one placeable block for three wireless controls, and each instance's Kind decides its
 * shape, click handling and power property. Binary adds POWERED and Throttle adds POWER, and
 * strength and withStrength hide that difference from the rest of the code. The constructor builds
 * a collision shape for every block state by mapping model-unit boxes through fromModel. A click
 * is mapped back with toModel and tested first against the title plate, then against the Kind's
 * control box. A title plate click opens the title editor or applies ink, and a control click goes
 * through setStrength, which writes the state and notifies the block entity.
 */
package com.daltedex.block;

import com.daltedex.AFNBlockEntities;
import com.daltedex.ClientScreenHooks;
import com.daltedex.block.entity.WirelessControlBlockEntity;
import com.daltedex.data.WirelessPanelTitle;
import com.daltedex.security.TerminalSecurity;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.block.IBE;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A wireless control point. Three kinds share this block: a one-shot button, a toggled switch, and
 * a proportional throttle lever.
 *
 * <p>Each kind can be placed on a floor, a ceiling, or any wall, using the same FACE property as the
 * vanilla button and lever.
 *
 * <p>An optional title plate shows a title taken from the placing item's custom name.
 */
public abstract class WirelessControlBlock extends Block implements IBE<WirelessControlBlockEntity>, AFNWrenchable {

    /**
     * Each constant holds the model-unit box that useWithoutItem tests against a click, after the
     * click is mapped back through toModel.
     */
    public enum Kind {
        // Clickable area of each kind's control, in model units.
        BUTTON(new AABB(7.45, 3.00, 5.25, 12.15, 5.45, 10.75)),
        SWITCH(new AABB(7.85, 3.00, 3.48, 11.75, 9.00, 13.42)),
        THROTTLE(new AABB(7.65, 3.00, 3.97, 13.10, 7.30, 13.00));

        /**
         * This box is already inflated, so callers compare hit points against it directly.
         */
        final AABB control;

        Kind(AABB control) {
            // Grow slightly so a click exactly on an edge still counts.
            this.control = control.inflate(1 / 1000D);
        }
    }

    /** Which surface the control is mounted on: floor, ceiling, or wall. */
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    /** Whether the title plate is present. */
    public static final BooleanProperty HAS_TITLE = BooleanProperty.create("has_title");

    /** The title plate in model units; its hit box is grown just as Kind#control is. */
    private static final AABB TITLE_PLATE = new AABB(2.25, 3.00, 1.52, 13.75, 3.20, 3.22);
    /**
     * Both useItemOn and useWithoutItem test this box before the control box, so a click that
     * falls in both counts as a title plate click.
     */
    private static final AABB TITLE_HIT = TITLE_PLATE.inflate(1 / 1000D);

    /**
     * Selects between POWER and POWERED in withStrength, picks the kind-specific parts in
     * buildShape and chooses the click behaviour.
     */
    private final Kind kind;
    /**
     * Filled once in the constructor for every possible state, so getShape only does a lookup.
     */
    private final Map<BlockState, VoxelShape> shapes = new HashMap<>();
    /**
     * Rebuilds through create with the same kind, so decoding a throttle yields a Throttle, and
     * the other kinds yield a Binary.
     */
    private final MapCodec<? extends WirelessControlBlock> codec;

    public static WirelessControlBlock create(BlockBehaviour.Properties properties, Kind kind) {
        // Only THROTTLE gets the 0..15 POWER property; BUTTON and SWITCH share the boolean POWERED
        // variant.
        return kind == Kind.THROTTLE ? new Throttle(properties) : new Binary(properties, kind);
    }

    /**
     * Block's constructor builds the state definition through the subclass override, so POWERED or
     * POWER already exists when this body runs.
     */
    private WirelessControlBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        // Must be assigned before withStrength and buildShape below, because both branch on kind.
        this.kind = kind;
        this.codec = simpleCodec(props -> WirelessControlBlock.create(props, kind));
        BlockState base = this.defaultBlockState()
                .setValue(HAS_TITLE, false)
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        // Sets POWERED to false for a button or switch, or POWER to 0 for a throttle.
        registerDefaultState(withStrength(base, 0));
        for (BlockState state : this.stateDefinition.getPossibleStates()) {
            shapes.put(state, buildShape(state));
        }
    }

    @Override
    protected MapCodec<? extends WirelessControlBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The power property is added on top of these by Binary or Throttle.
        builder.add(FACE, BlockStateProperties.HORIZONTAL_FACING, HAS_TITLE);
    }

    /** Direction the control's front points in the world: up on a floor, down on a ceiling, and the
     *  horizontal facing on a wall. */
    public static Direction front(BlockState state) {
        return switch (state.getValue(FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        };
    }

    /** The mount's pitch in degrees: 0 on a floor, 180 on a ceiling, 90 on a wall. */
    public static int mountPitch(BlockState state) {
        return switch (state.getValue(FACE)) {
            case FLOOR -> 0;
            case CEILING -> 180;
            case WALL -> 90;
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Clicking the top of a block mounts on the floor, the underside mounts on the ceiling,
        // and any side mounts on a wall.
        AttachFace mount = switch (face) {
            case UP -> AttachFace.FLOOR;
            case DOWN -> AttachFace.CEILING;
            default -> AttachFace.WALL;
        };
        // HAS_TITLE is set only when the item's custom name yields a non-empty title, which adds
        // the plate to the shape and makes plate clicks possible.
        boolean hasTitle = !WirelessPanelTitle.fromName(context.getItemInHand().get(DataComponents.CUSTOM_NAME)).isEmpty();
        // On a wall the control faces away from the clicked surface; on a floor or ceiling it faces the player.
        Direction horizontal = mount == AttachFace.WALL ? face : context.getHorizontalDirection().getOpposite();
        return defaultBlockState()
                .setValue(HAS_TITLE, hasTitle)
                .setValue(FACE, mount)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, horizontal);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        // The supporting block is one step behind the front: below a floor mount, above a ceiling
        // mount, or opposite the facing on a wall.
        BlockPos mountPos = pos.relative(front(state).getOpposite());
        return !world.getBlockState(mountPos).canBeReplaced();
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        // Runs only on the server, and only when the changed neighbour is the supporting block;
        // the control then breaks and drops.
        if (!world.isClientSide && fromPos.equals(pos.relative(front(state).getOpposite())) && !canSurvive(state, world, pos)) {
            world.destroyBlock(pos, true);
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the horizontal facing turns, because a rotation about the vertical axis keeps a
        // floor, ceiling or wall mount as it is.
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Expresses the mirror as the rotation it implies for the current facing, so mirrored
        // states reuse rotate.
        return rotate(state, mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    /** Maps a point in model units to block-local coordinates for the state's mount and facing. */
    public static Vec3 fromModel(BlockState state, double x, double y, double z) {
        // Model units span 0..16 and the result spans 0..1. Model x runs sideways, and on a wall
        // model y runs along the facing and model z measures down from the top.
        Direction placementFacing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // For example, SOUTH gives EAST and EAST gives NORTH.
        Direction localRight = placementFacing.getCounterClockWise();
        AttachFace mount = state.getValue(FACE);
        double forward = switch (mount) {
            case FLOOR -> z - 8;
            case CEILING -> 8 - z;
            case WALL -> y - 8;
        };
        double height = switch (mount) {
            case FLOOR -> y;
            case CEILING -> 16 - y;
            case WALL -> 16 - z;
        };
        // rightward and frontward are the world X and Z offsets from the block centre, each summed
        // from the model's sideways part and its forward part.
        double rightward = (x - 8) * localRight.getStepX() + forward * placementFacing.getStepX();
        double frontward = (x - 8) * localRight.getStepZ() + forward * placementFacing.getStepZ();
        // Worked example, floor mount facing south, model point (8, 3, 12): forward is 4 and the
        // result is (0.5, 0.1875, 0.75), so this state maps model units straight onto block units.
        return new Vec3((8 + rightward) / 16, height / 16, (8 + frontward) / 16);
    }

    /** Inverse of {@link #fromModel}: maps a block-local point back to model units. */
    public static Vec3 toModel(BlockState state, Vec3 world) {
        Direction placementFacing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        Direction localRight = placementFacing.getCounterClockWise();
        // The right and facing directions are perpendicular horizontal unit steps, so dot products
        // with them recover the sideways and forward offsets. Tracing (0.5, 0.1875, 0.75) facing
        // south gives rightward 0, frontward 4 and height 3, which maps back to (8, 3, 12).
        double rightward = (world.x * 16 - 8) * localRight.getStepX() + (world.z * 16 - 8) * localRight.getStepZ();
        double frontward = (world.x * 16 - 8) * placementFacing.getStepX() + (world.z * 16 - 8) * placementFacing.getStepZ();
        double height = world.y * 16;
        // inverse of fromModel's per-face x/y/z mapping (each case's forward/height expression solved back)
        return switch (state.getValue(FACE)) {
            case FLOOR -> new Vec3(8 + rightward, height, 8 + frontward);
            case CEILING -> new Vec3(8 + rightward, 16 - height, 8 - frontward);
            case WALL -> new Vec3(8 + rightward, 8 + frontward, 16 - height);
        };
    }

    private static VoxelShape box(BlockState state, double x1, double y1, double z1,
                                  double x2, double y2, double z2) {
        // The corners may swap order after mapping, and AABB takes the min and max of each axis,
        // so the box stays valid in every orientation.
        return Shapes.create(new AABB(fromModel(state, x1, y1, z1), fromModel(state, x2, y2, z2)));
    }

    /**
     * Builds the base plate and two pads, adds the title plate when present, then adds the parts
     * for the kind at its current power.
     */
    private VoxelShape buildShape(BlockState state) {
        // Parts shared by every kind.
        VoxelShape shape = Shapes.or(
                box(state, 1.00, 0.00, 1.25, 15.00, 3.00, 14.75),
                box(state, 3.00, 3.00, 3.50, 7.00, 3.50, 7.50),
                box(state, 3.00, 3.00, 8.50, 7.00, 3.50, 12.50));
        if (state.getValue(HAS_TITLE)) {
            shape = Shapes.or(shape, box(state,
                    TITLE_PLATE.minX, TITLE_PLATE.minY, TITLE_PLATE.minZ,
                    TITLE_PLATE.maxX, TITLE_PLATE.maxY, TITLE_PLATE.maxZ));
        }

        final int power = strength(state);
        if (kind == Kind.THROTTLE) {
            // The handle slides back along the slot as power rises.
            final double travel = power * 0.4;
            return Shapes.or(shape,
                    box(state, 7.886, 3.00, 4.05, 11.774, 3.94, 12.99),
                    box(state, 11.878, 3.00, 5.30, 12.934, 3.46, 11.70),
                    box(state, 8.158, 3.94, 10.62 - travel, 11.606, 4.72, 12.38 - travel),
                    box(state, 11.606, 4.03, 11.26 - travel, 12.742, 4.35, 11.74 - travel),
                    box(state, 9.390, 4.47, 10.94 - travel, 10.446, 6.12, 12.06 - travel),
                    box(state, 7.750, 5.80, 10.08 - travel, 12.158, 7.20, 11.84 - travel));
        }
        // Button and switch share this lamp; the throttle never reaches this line.
        VoxelShape lamp = box(state, 12.64, 3.00, 5.45, 14.23, 4.38, 10.55);
        // The button cap's top drops from 5.42 to 4.22 when powered. The switch lever spans z
        // 7.85..13.42 when off and 3.48..9.05 when on, and Kind.SWITCH's box covers 3.48..13.42,
        // so either position is clickable.
        if (kind == Kind.BUTTON) {
            // The cap sits lower while pressed.
            return Shapes.or(shape, lamp, box(state, 7.45, 3.00, 5.25, 12.15, 3.76, 10.75),
                    box(state, 7.90, 3.00, 5.76, 11.70, power == 0 ? 5.42 : 4.22, 10.24));
        } else {
            // The lever leans one way or the other depending on power.
            return Shapes.or(shape, lamp, box(state, 7.85, 3.00, 6.15, 11.75, 4.52, 10.75),
                    box(state, 8.72, 4.00, power == 0 ? 7.85 : 3.48, 10.88, 9.00, power == 0 ? 13.42 : 9.05));
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The constructor filled an entry for every possible state, so the lookup always finds a
        // shape.
        return shapes.get(state);
    }

    /** Signal strength 0..15 — button/switch use 15 when powered, throttle varies. */
    public static int strength(BlockState state) {
        // A throttle state carries POWER and a binary state carries POWERED, so a powered button
        // or switch reads as 15.
        return state.hasProperty(BlockStateProperties.POWER)
                ? state.getValue(BlockStateProperties.POWER)
                : state.getValue(BlockStateProperties.POWERED) ? 15 : 0;
    }

    private BlockState withStrength(BlockState state, int strength) {
        // A binary kind keeps only whether the value is positive, so writing 7 and reading it back
        // gives 15.
        return kind == Kind.THROTTLE
                ? state.setValue(BlockStateProperties.POWER, strength)
                : state.setValue(BlockStateProperties.POWERED, strength > 0);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader world, BlockPos pos, BlockState state) {
        ItemStack stack = super.getCloneItemStack(world, pos, state);
        // Copies the block entity's title onto the picked stack.
        if (world.getBlockEntity(pos) instanceof WirelessControlBlockEntity be) be.copyTitleTo(stack);
        return stack;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Skips both this and useWithoutItem, so a dismantling wrench never presses the control or
        // edits the plate.
        if (AFNWrenchable.isDismantling(player, stack)) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // Any other item, or a block without a plate, falls through to useWithoutItem, so the
        // control still works with anything in hand.
        if (!state.getValue(HAS_TITLE) || (!(stack.getItem() instanceof DyeItem) && !stack.is(Items.GLOW_INK_SAC)
                && !stack.is(Items.INK_SAC))) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // The hit location is in world coordinates; subtracting the block origin gives block-local
        // 0..1 values, which toModel turns into model units.
        Vec3 hitPoint = toModel(state, hit.getLocation().subtract(Vec3.atLowerCornerOf(pos)));
        if (!TITLE_HIT.contains(hitPoint)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (world.getBlockEntity(pos) instanceof WirelessControlBlockEntity be) {
            // Only the server applies ink, and only for a player who may build here, is not
            // spectating and passes the terminal write check on the link behaviour.
            if (!world.isClientSide && player.mayBuild() && !player.isSpectator()
                    && world.mayInteract(player, pos) && TerminalSecurity.canWriteTerminal(
                    be.getBehaviour(LinkBehaviour.TYPE), player.getUUID())) {
                WirelessPanelTitle.Ink before = be.ink();
                // A dye changes the colour and keeps the glow; an ink sac keeps the colour and
                // sets glowing to true for a glow ink sac or false for a plain one.
                WirelessPanelTitle.Ink next = stack.getItem() instanceof DyeItem dye
                        ? new WirelessPanelTitle.Ink(dye.getDyeColor(), before.glowing())
                        : new WirelessPanelTitle.Ink(before.color(), stack.is(Items.GLOW_INK_SAC));
                // The sound, game event, stat and item use all happen only when setInk returns
                // true.
                if (be.setInk(next)) {
                    SoundEvent sound = stack.getItem() instanceof DyeItem ? SoundEvents.DYE_USE :
                            next.glowing() ? SoundEvents.GLOW_INK_SAC_USE : SoundEvents.INK_SAC_USE;
                    world.playSound(null, pos, sound, SoundSource.BLOCKS, 1, 1);
                    world.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
                    player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
                    stack.consume(1, player);
                }
            }
            // Success is returned even when the permission checks failed, so a plate click with
            // ink never falls through to operate the control.
            return ItemInteractionResult.sidedSuccess(world.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        Vec3 hitPoint = toModel(state, hit.getLocation().subtract(Vec3.atLowerCornerOf(pos)));
        if (TITLE_HIT.contains(hitPoint)) {
            // Players who cannot build get PASS, and the click goes no further.
            if (!player.mayBuild() || player.isSpectator()) return InteractionResult.PASS;
            // Only the client opens the editor; the server just reports success.
            if (world.isClientSide && world.getBlockEntity(pos) instanceof WirelessControlBlockEntity be) {
                ClientScreenHooks.openWirelessTitle(pos, be.title());
            }
            return InteractionResult.sidedSuccess(world.isClientSide);
        }
        // Only clicks on the control itself operate it.
        if (!kind.control.contains(hitPoint)) return InteractionResult.PASS;

        if (kind == Kind.THROTTLE) {
            // Clicking only starts the grip on the local client; the throttle's strength changes
            // through adjustThrottle.
            if (world.isClientSide && player.isLocalPlayer()) ClientScreenHooks.startThrottleGrip(pos);
            return InteractionResult.sidedSuccess(world.isClientSide);
        }
        // Buttons always press on; switches toggle.
        if (!world.isClientSide) {
            // A switch at 15 goes to 0 and one at 0 goes to 15, while a button is always set to
            // 15.
            int strength = kind != Kind.BUTTON && strength(state) != 0 ? 0 : 15;
            // The release tick is scheduled only when the press changed the state, so clicking a
            // button that is already down leaves the first tick to release it.
            if (setStrength(state, world, pos, strength) && kind == Kind.BUTTON) {
                world.scheduleTick(pos, this, 20); // springs back after one second
            }
        }
        return InteractionResult.sidedSuccess(world.isClientSide);
    }

    /** Sets a throttle to the given strength; values outside 0..15 are ignored. */
    public void adjustThrottle(ServerLevel world, BlockPos pos, BlockState state, int strength) {
        // Buttons and switches are left unchanged by this call.
        if (kind == Kind.THROTTLE && strength >= 0 && strength <= 15) setStrength(state, world, pos, strength);
    }

    private boolean setStrength(BlockState state, Level world, BlockPos pos, int strength) {
        // When the strength is unchanged, nothing is written, no sound plays and the block entity
        // is not told.
        if (strength(state) == strength) return false;
        // UPDATE_CLIENTS sends the new state to clients without block updates to neighbours, and
        // the block entity is notified only if the write succeeded.
        if (world.setBlock(pos, withStrength(state, strength), Block.UPDATE_CLIENTS)) {
            withBlockEntityDo(world, pos, WirelessControlBlockEntity::signalChanged);
            world.playSound(null, pos, kind == Kind.BUTTON
                    ? strength > 0 ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF
                    : SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3f, 0.5f + strength / 75f);
            return true;
        }
        return false;
    }

    @Override
    protected void tick(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        // Only a button schedules ticks; this releases it one second after a press that changed
        // its state.
        if (kind == Kind.BUTTON) setStrength(state, world, pos, 0);
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean isMoving) {
        // Delegates removal to IBE's helper.
        IBE.onRemove(state, world, pos, newState); // removes the block entity
    }

    @Override
    public Class<WirelessControlBlockEntity> getBlockEntityClass() {
        return WirelessControlBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends WirelessControlBlockEntity> getBlockEntityType() {
        return AFNBlockEntities.WIRELESS_CONTROL.get();
    }

    /**
     * Button and switch variant, which stores on or off in POWERED.
     */
    private static final class Binary extends WirelessControlBlock {
        Binary(BlockBehaviour.Properties properties, Kind kind) { super(properties, kind); }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // The shared properties must be added too, or FACE, facing and HAS_TITLE would be
            // missing from the states.
            super.createBlockStateDefinition(builder);
            builder.add(BlockStateProperties.POWERED);
        }
    }

    /**
     * Throttle variant, which stores a graded strength from 0 to 15 in POWER.
     */
    private static final class Throttle extends WirelessControlBlock {
        Throttle(BlockBehaviour.Properties properties) { super(properties, Kind.THROTTLE); }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(BlockStateProperties.POWER);
        }
    }
}
