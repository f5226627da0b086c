/*
 * Each query resolves the controller again through BigBridgeBlock.controller, so no reference is
 * kept between calls. When the structure is broken, the queries fall back to board data from an
 * empty stack, an empty frequency and false. The one-tick check from onLoad runs
 * BigBridgeBlock.tick, which removes this cell if its structure is incomplete.
 */
package com.daltedex.bridge;

import com.daltedex.AFNBlockEntities;
import com.daltedex.data.BoardData;
import com.daltedex.security.AuthBoardSecurityAccess;
import com.daltedex.security.AuthBoardVisualAccess;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for the non-controller cells of the big bridge. It forwards credential
 * queries to the controller and schedules a structure check when loaded.
 */
public final class BigBridgePartBlockEntity extends BlockEntity
        implements AuthBoardVisualAccess, AuthBoardSecurityAccess {
    public BigBridgePartBlockEntity(BlockPos pos, BlockState state) {
        super(AFNBlockEntities.BIG_BRIDGE_PART.get(), pos, state);
    }

    /**
     * Empty when no level is attached, when the state is no longer a bridge, or when the
     * controller cell does not match.
     */
    public Optional<BridgeBlockEntity> controller() {
        if (level == null || !(getBlockState().getBlock() instanceof BigBridgeBlock)) {
            return Optional.empty();
        }
        return Optional.ofNullable(
                BigBridgeBlock.controller(level, worldPosition, getBlockState()));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    @Override
    public BoardData afn$credentialSecurityData() {
        return controller()
                .map(BridgeBlockEntity::authData)
                .orElseGet(() -> BoardData.from(ItemStack.EMPTY));
    }

    @Override
    public String afn$credentialDisplayFrequency() {
        return controller().map(BridgeBlockEntity::afn$credentialDisplayFrequency).orElse("");
    }

    @Override
    public boolean afn$credentialDisplayInspectable() {
        return controller().map(BridgeBlockEntity::afn$credentialDisplayInspectable).orElse(false);
    }
}
