/*
 * Defines a horizontally facing bridge block with a block entity, using one fixed collision shape
 * turned to match each facing. Clicks are sorted by where they land: the credential slot on top,
 * the previous and next buttons and the screen on the front face, and the body everywhere else.
 * Each region then calls a BridgeBlockEntity action on the server. Each tick first lets
 * BridgeAdaptiveMigration migrate a legacy bridge, and the normal tick is skipped when it does.
 * Removing the block clears its entity, except when the removal is part of that legacy
 * replacement.
 */
package com.daltedex.bridge;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.block.ModelVoxelShapes;
import com.daltedex.network.EmbeddedBoardViewPayload;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BridgeBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Compared against the registry key of the held item. When no item with this key is
     * registered, no stack ever matches.
     */
    private static final ResourceLocation SYNAXIS_WIRING_TOOL =
            ResourceLocation.fromNamespaceAndPath("synaxis", "awe_in_wand");
    /**
     * Built once when the class loads, from the authored box set. getShape and getCollisionShape
     * look a shape up by FACING, so the map needs an entry for every horizontal direction.
     */
    private static final Map<Direction, VoxelShape> SHAPES = ModelVoxelShapes.horizontal(authoredShape());

    public BridgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return Block.CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the placer. For example, a player looking north places it with FACING
        // south, so the front with the buttons and screen points back at them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing, so mirroring and rotating
        // share one code path.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /**
     * Box coordinates are in pixels (0–16) in the same north-facing frame that toAuthoredLocal
     * maps hits into. The thin box on top at x 5.1–10.9, z 7.0–12.8 lies inside the CREDENTIAL hit
     * area. The front box at x 10.0–13.6 covers the two button areas.
     */
    private static VoxelShape authoredShape() {
        return ModelVoxelShapes.union(
                Block.box(1.8, 0.0, 2.5, 4.4, 0.8, 5.1),
                Block.box(11.6, 0.0, 2.5, 14.2, 0.8, 5.1),
                Block.box(1.8, 0.0, 11.2, 4.4, 0.8, 13.8),
                Block.box(11.6, 0.0, 11.2, 14.2, 0.8, 13.8),
                Block.box(1.0, 0.8, 1.0, 15.0, 4.1, 15.0),
                Block.box(0.72, 1.3, 1.5, 1.05, 3.7, 13.5),
                Block.box(14.95, 1.3, 1.5, 15.28, 3.7, 13.5),
                Block.box(1.5, 1.7, 0.8, 4.1, 2.3, 1.05),
                Block.box(10.0, 2.0, 0.7, 13.6, 3.6, 1.1),
                Block.box(1.0, 4.1, 1.0, 15.0, 13.9, 15.0),
                Block.box(5.1, 13.6, 7.0, 10.9, 14.15, 12.8),
                Block.box(1.15, 1.0, 14.7, 1.75, 1.6, 15.3),
                Block.box(14.25, 1.0, 14.7, 14.85, 1.6, 15.3),
                Block.box(1.15, 13.15, 14.7, 1.75, 13.75, 15.3),
                Block.box(14.25, 13.15, 14.7, 14.85, 13.75, 15.3));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BridgeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Only the bridge entity type gets a ticker, which is what makes the cast in the lambda
        // below valid. The lambda is returned for client and server levels alike.
        if (type != AFNBlockEntities.BRIDGE.get()) {
            return null;
        }
        return (tickerLevel, pos, tickerState, entity) ->
                tickLegacyOrRuntime(
                        tickerLevel, pos, tickerState, (BridgeBlockEntity) entity);
    }

    private static void tickLegacyOrRuntime(
            Level level, BlockPos pos, BlockState state, BridgeBlockEntity bridge) {
        // When migration reports that it handled this bridge, the normal server tick is skipped
        // for this tick.
        if (BridgeAdaptiveMigration.migrateLegacy(bridge)) {
            return;
        }
        BridgeBlockEntity.serverTick(level, pos, state, bridge);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // If the block entity is missing or of another type, the click falls back to the default
        // interaction.
        if (!(level.getBlockEntity(pos) instanceof BridgeBlockEntity bridge)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (isSynaxisWiringTool(stack)) {
            // Let the wiring tool's own use run instead of the bridge's.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        HitRegion region = hitRegion(state, pos, hit);
        // Items other than auth boards act only on the credential slot. Anywhere else they pass
        // through, so a main-hand click with an ordinary item on a button or the screen still
        // reaches useWithoutItem. An auth board used anywhere reaches handleCredential, with
        // slotHit false when it is off the slot.
        if (region != HitRegion.CREDENTIAL && !AFNItems.isAuthBoard(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // All state changes happen on the server only. The client just returns success so the hand
        // swings.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            handleCredential(serverPlayer, bridge, stack, region == HitRegion.CREDENTIAL);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    private static boolean isSynaxisWiringTool(ItemStack stack) {
        return !stack.isEmpty()
                && SYNAXIS_WIRING_TOOL.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof BridgeBlockEntity bridge)) {
            return InteractionResult.PASS;
        }
        // Paging through displays needs read access. The screen, credential and body regions do
        // their own checks or none.
        HitRegion region = hitRegion(state, pos, hit);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            if ((region == HitRegion.PREVIOUS || region == HitRegion.NEXT)
                    && !bridge.canRead(player.getUUID())) {
                player.displayClientMessage(
                        Component.translatable("message.create_afn.terminal_locked"), true);
                return InteractionResult.CONSUME;
            }
            switch (region) {
                case PREVIOUS -> bridge.selectPreviousDisplay();
                case NEXT -> bridge.selectNextDisplay();
                case SCREEN -> {
                    if (player.isShiftKeyDown()) {
                        bridge.openDisplayedEditor(serverPlayer);
                    }
                }
                // ItemStack.EMPTY with slotHit true means handleCredential never installs
                // anything. It goes straight to remove-or-view.
                case CREDENTIAL -> handleCredential(serverPlayer, bridge, ItemStack.EMPTY, true);
                case BODY -> {
                    if (player.isShiftKeyDown()) {
                        bridge.openManagement(serverPlayer);
                    }
                }
                default -> {
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Cases, in order. (1) Not on the slot and not holding an auth board: nothing happens. (2)
     * Holding an auth board and no credential installed: the board is installed, even when clicked
     * from the body. (3) Off the slot with a credential already installed: nothing happens. (4) On
     * the slot with no credential: nothing happens. (5) On the slot while sneaking: the
     * association is removed. (6) On the slot otherwise: a reader receives the auth data view and
     * anyone else gets the locked message.
     */
    private static void handleCredential(
            ServerPlayer player, BridgeBlockEntity bridge, ItemStack held, boolean slotHit) {
        if (!slotHit
                && !AFNItems.isAuthBoard(held)) {
            return;
        }

        if (AFNItems.isAuthBoard(held) && !bridge.hasCredential()) {
            bridge.installCredential(player, held);
            return;
        }

        if (!slotHit) {
            return;
        }
        if (!bridge.hasCredential()) {
            return;
        }

        if (player.isShiftKeyDown()) {
            bridge.removeCredentialAssociation(player);
            return;
        }
        if (bridge.canRead(player.getUUID())) {
            // The view payload goes only to this player.
            PacketDistributor.sendToPlayer(player, EmbeddedBoardViewPayload.from(bridge.authData()));
        } else {
            player.displayClientMessage(
                    Component.translatable("message.create_afn.terminal_locked"), true);
        }
    }

    /**
     * Checks run in order and the first match wins. The credential slot counts only on the top
     * face, and the buttons and screen only on the front face, where hit direction equals FACING.
     * For example, facing north, a hit on the north face at (0.66, 0.18, 0.0) has x within
     * 0.625–0.725 and y within 0.125–0.23125, so it is PREVIOUS. A hit at x 0.7375 (11.8/16) at
     * the same height falls in the gap between the buttons, misses the screen's y range starting
     * at 0.25, and becomes BODY.
     */
    private static HitRegion hitRegion(BlockState state, BlockPos pos, BlockHitResult hit) {
        Direction facing = state.getValue(FACING);
        LocalHit local = toAuthoredLocal(pos, facing, hit);
        if (hit.getDirection() == Direction.UP
                && between(local.x, 5.0 / 16.0, 11.0 / 16.0)
                && between(local.z, 7.0 / 16.0, 13.0 / 16.0)) {
            return HitRegion.CREDENTIAL;
        }
        if (hit.getDirection() == facing) {
            if (between(local.x, 10.0 / 16.0, 11.6 / 16.0)
                    && between(local.y, 2.0 / 16.0, 3.7 / 16.0)) {
                return HitRegion.PREVIOUS;
            }
            if (between(local.x, 12.0 / 16.0, 13.7 / 16.0)
                    && between(local.y, 2.0 / 16.0, 3.7 / 16.0)) {
                return HitRegion.NEXT;
            }
            if (between(local.x, 2.2 / 16.0, 13.8 / 16.0)
                    && between(local.y, 4.0 / 16.0, 13.5 / 16.0)) {
                return HitRegion.SCREEN;
            }
        }
        return HitRegion.BODY;
    }

    /**
     * Converts the hit to 0..1 block-relative coordinates and rotates them into the north-facing
     * frame, so the regions are written only once. For example, facing east, a hit at (1.0, 0.2,
     * 0.65) on the east face becomes local (0.65, 0.2, 0.0), with the front at local z 0 as it is
     * for north.
     */
    private static LocalHit toAuthoredLocal(BlockPos pos, Direction facing, BlockHitResult hit) {
        double x = hit.getLocation().x - pos.getX();
        double y = hit.getLocation().y - pos.getY();
        double z = hit.getLocation().z - pos.getZ();
        return switch (facing) {
            case EAST -> new LocalHit(z, y, 1.0 - x);
            case SOUTH -> new LocalHit(1.0 - x, y, 1.0 - z);
            case WEST -> new LocalHit(1.0 - z, y, x);
            default -> new LocalHit(x, y, z);
        };
    }

    /**
     * Both ends are inclusive, so a hit exactly on an edge counts as inside. Where two ranges
     * meet, the order of checks in hitRegion decides.
     */
    private static boolean between(double value, double minimum, double maximum) {
        return value >= minimum && value <= maximum;
    }

    @Override
    public void setPlacedBy(
            Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Adjacent blocks get a neighbor update as soon as the bridge has been placed.
        level.updateNeighborsAt(pos, this);
    }

    @Override
    protected void onRemove(
            BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The entity is cleared only when the block really changes, not on a state-only change
        // such as rotation. It happens on the server only and not while BridgeAdaptiveMigration is
        // replacing a legacy bridge here. It has to run before super.onRemove, which removes the
        // block entity when the block changes.
        if (!oldState.is(newState.getBlock())
                && !level.isClientSide
                && !BridgeAdaptiveMigration.replacingLegacy(level, pos)
                && level.getBlockEntity(pos) instanceof BridgeBlockEntity bridge) {
            bridge.clearForBlockRemoval();
        }
        super.onRemove(oldState, level, pos, newState, moved);
    }

    private enum HitRegion { PREVIOUS, NEXT, SCREEN, CREDENTIAL, BODY }
    /**
     * Hit position in block units (0..1) in the north-facing frame.
     */
    private record LocalHit(double x, double y, double z) {}
}
