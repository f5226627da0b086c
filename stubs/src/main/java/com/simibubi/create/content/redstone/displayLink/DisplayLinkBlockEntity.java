// Stand-in for Create: the Display Link's block entity, which carries data from a source block to a target block, enough for the mod's code to run.
package com.simibubi.create.content.redstone.displayLink;

import java.util.List;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class DisplayLinkBlockEntity extends SmartBlockEntity {
    public com.simibubi.create.compat.computercraft.AbstractComputerBehaviour computerBehaviour;
    protected BlockPos targetOffset;

    public DisplaySource activeSource;
    private CompoundTag sourceConfig;

    public DisplayTarget activeTarget;
    public int targetLine;

    public int refreshTicks;

    public DisplayLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        targetOffset = BlockPos.ZERO;
        sourceConfig = new CompoundTag();
        targetLine = 0;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(computerBehaviour = new com.simibubi.create.compat.computercraft.AbstractComputerBehaviour(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide)
            return;
        if (activeSource == null)
            return;
        int ticks = activeSource.getPassiveRefreshTicks();
        if (ticks <= 0)
            return;
        refreshTicks++;
        if (refreshTicks < ticks)
            return;
        tickSource();
    }

    public void tickSource() {
        refreshTicks = 0;
        // Unlike Create, this runs even while the link is powered and on the client, since
        // updateGatheredData checks only for a null level; Create's link skips powered links and
        // gathers only on the server.
        updateGatheredData();
    }

    public void updateGatheredData() {
        if (level == null)
            return;
        BlockPos sourcePosition = getSourcePosition();
        BlockPos targetPosition = getTargetPosition();
        if (!level.isLoaded(targetPosition) || !level.isLoaded(sourcePosition))
            return;

        DisplayTarget target = DisplayTarget.get(level, targetPosition);
        List<DisplaySource> sources = DisplaySource.getAll(level, sourcePosition);
        boolean notify = false;

        if (activeTarget != target) {
            activeTarget = target;
            notify = true;
        }
        if (activeSource != null && !sources.contains(activeSource)) {
            activeSource = null;
            sourceConfig = new CompoundTag();
            notify = true;
        }
        if (notify)
            notifyUpdate();
        if (activeSource == null || activeTarget == null)
            return;

        DisplayLinkContext context = new DisplayLinkContext(level, this);
        // Create's link also sends its data to clients after each transfer, which this stub does
        // not.
        activeSource.transferData(context, activeTarget, targetLine);
    }

    public CompoundTag getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(CompoundTag sourceConfig) {
        this.sourceConfig = sourceConfig == null ? new CompoundTag() : sourceConfig;
    }

    public void target(BlockPos targetPosition) {
        this.targetOffset = targetPosition.subtract(worldPosition);
    }

    public BlockPos getSourcePosition() {
        return worldPosition.relative(getDirection());
    }

    public BlockPos getTargetPosition() {
        return worldPosition.offset(targetOffset);
    }

    public Direction getDirection() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING)
            ? state.getValue(BlockStateProperties.FACING).getOpposite() : Direction.DOWN;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("TargetOffset", NbtUtils.writeBlockPos(targetOffset));
        tag.putInt("TargetLine", targetLine);
        if (activeSource != null) {
            ResourceLocation id = activeSource.getId();
            CompoundTag data = sourceConfig.copy();
            if (id != null)
                data.putString("Id", id.toString());
            tag.put("Source", data);
        }
        // The target type goes into every tag here, while Create writes and reads it only for
        // client sync packets.
        if (activeTarget != null) {
            ResourceLocation id = activeTarget.getId();
            if (id != null)
                tag.putString("TargetType", id.toString());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        targetOffset = NbtUtils.readBlockPos(tag, "TargetOffset").orElse(BlockPos.ZERO);
        targetLine = tag.getInt("TargetLine");
        if (tag.contains("Source")) {
            CompoundTag data = tag.getCompound("Source");
            activeSource = DisplaySource.get(ResourceLocation.tryParse(data.getString("Id")));
            sourceConfig = data.copy();
            sourceConfig.remove("Id");
        } else {
            activeSource = null;
            sourceConfig = new CompoundTag();
        }
        activeTarget = tag.contains("TargetType")
            ? DisplayTarget.get(ResourceLocation.tryParse(tag.getString("TargetType"))) : null;
    }
}
