// Stand-in for Create: the Weighted Ejector's block entity, which keeps its launch target and stack size, enough for the mod's code to run.
package com.simibubi.create.content.logistics.depot;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class EjectorBlockEntity extends KineticBlockEntity {
    public enum State {
        CHARGED, LAUNCHING, RETRACTING
    }

    List<IntAttached<ItemStack>> launchedItems = new ArrayList<>();
    Pair<Vec3, BlockPos> earlyTarget;
    float earlyTargetTime;
    ItemStack trackedItem = ItemStack.EMPTY;
    int scanCooldown;

    State state = State.CHARGED;
    int horizontalDistance;
    int verticalDistance;
    DepotBehaviour depotBehaviour;
    ScrollValueBehaviour maxStackSize;

    public EjectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        horizontalDistance = 1;
        verticalDistance = 0;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(depotBehaviour = new DepotBehaviour(this));
        behaviours.add(maxStackSize = new ScrollValueBehaviour(Component.literal("stack size"), this, null).between(0, 64));
    }

    /**
     * Only the kinetic tick runs. This stub never launches the held item and never leaves CHARGED
     * on its own. It also leaves launchedItems, earlyTarget, trackedItem and scanCooldown
     * untouched, unlike Create's ejector, which throws items at its target.
     */
    @Override
    public void tick() {
        super.tick();
    }

    public State getState() {
        return state;
    }

    public void setTarget(int horizontalDistance, int verticalDistance) {
        this.horizontalDistance = Math.max(1, horizontalDistance);
        this.verticalDistance = verticalDistance;
        earlyTarget = null;
        sendData();
    }

    public BlockPos getTargetPosition() {
        BlockState blockState = getBlockState();
        Direction facing = blockState.hasProperty(EjectorBlock.HORIZONTAL_FACING)
            ? blockState.getValue(EjectorBlock.HORIZONTAL_FACING) : Direction.NORTH;
        return worldPosition.relative(facing, horizontalDistance).above(verticalDistance);
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(compound, registries, clientPacket);
        compound.putInt("HorizontalDistance", horizontalDistance);
        compound.putInt("VerticalDistance", verticalDistance);
        compound.putString("State", state.name());
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(compound, registries, clientPacket);
        horizontalDistance = compound.getInt("HorizontalDistance");
        verticalDistance = compound.getInt("VerticalDistance");
        if (compound.contains("State"))
            state = State.valueOf(compound.getString("State"));
    }
}
