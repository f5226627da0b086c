// Stand-in for Create: the mechanical arm's block entity: its points, phase, held item and selection mode.
package com.simibubi.create.content.kinetics.mechanicalArm;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ArmBlockEntity extends KineticBlockEntity {
    public enum Phase {
        SEARCH_INPUTS, MOVE_TO_INPUT, SEARCH_OUTPUTS, MOVE_TO_OUTPUT, DANCING
    }

    List<ArmInteractionPoint> inputs = new ArrayList<>();
    List<ArmInteractionPoint> outputs = new ArrayList<>();
    ListTag interactionPointTag;
    Phase phase = Phase.SEARCH_INPUTS;
    ItemStack heldItem = ItemStack.EMPTY;
    int chasedPointIndex = -1;
    boolean updateInteractionPoints;
    ScrollValueBehaviour selectionMode;

    public ArmBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
    }

    /** The mode is an ordinal of the arm's three selection modes. */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        // A plain number range with no value box here, where Create offers the arm's selection
        // modes as a scroll option between named choices.
        behaviours.add(selectionMode = new ScrollValueBehaviour(Component.literal("selection mode"), this, null).between(0, 2));
    }

    public static int getRange() {
        return AllConfigs.server().logistics.mechanicalArmRange.get();
    }

    @Override
    public void tick() {
        super.tick();
        // Only loads pending interaction points in this stub; Create's arm also searches, moves
        // and hands over items each tick, so here phase, held item and chased index change only
        // through read.
        initInteractionPoints();
    }

    protected void initInteractionPoints() {
        if (!updateInteractionPoints || interactionPointTag == null || level == null) return;
        inputs.clear();
        outputs.clear();
        for (Tag tag : interactionPointTag) {
            CompoundTag nbt = (CompoundTag) tag;
            BlockPos pos = NbtUtils.readBlockPos(nbt, "Pos").orElse(null);
            if (pos == null) continue;
            pos = pos.offset(worldPosition);
            ArmInteractionPoint point = ArmInteractionPoint.create(level, pos, level.getBlockState(pos));
            if (point == null) continue;
            point.setMode(ArmInteractionPoint.Mode.valueOf(nbt.getString("Mode")));
            (point.getMode() == ArmInteractionPoint.Mode.DEPOSIT ? outputs : inputs).add(point);
        }
        updateInteractionPoints = false;
        setChanged();
    }

    public void writeInteractionPoints(CompoundTag compound) {
        if (updateInteractionPoints && interactionPointTag != null) {
            compound.put("InteractionPoints", interactionPointTag);
            return;
        }
        ListTag pointsNBT = new ListTag();
        inputs.forEach(p -> pointsNBT.add(p.serialize(worldPosition)));
        outputs.forEach(p -> pointsNBT.add(p.serialize(worldPosition)));
        compound.put("InteractionPoints", pointsNBT);
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(compound, registries, clientPacket);
        writeInteractionPoints(compound);
        compound.putString("Phase", phase.name());
        compound.put("HeldItem", heldItem.saveOptional(registries));
        compound.putInt("TargetPointIndex", chasedPointIndex);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(compound, registries, clientPacket);
        heldItem = ItemStack.parseOptional(registries, compound.getCompound("HeldItem"));
        phase = compound.contains("Phase") ? Phase.valueOf(compound.getString("Phase")) : Phase.SEARCH_INPUTS;
        chasedPointIndex = compound.getInt("TargetPointIndex");
        if (!clientPacket || compound.contains("InteractionPoints")) {
            interactionPointTag = compound.getList("InteractionPoints", Tag.TAG_COMPOUND);
            updateInteractionPoints = true;
        }
    }
}
