// Stand-in for Create: the sequenced gearshift's block entity, with its step list.
package com.simibubi.create.content.kinetics.transmission.sequencer;

import com.simibubi.create.compat.computercraft.AbstractComputerBehaviour;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import java.util.Vector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no tick in this stub, so a started step never advances, unlike Create, where each tick
 * counts the step's progress and moves on.
 */
public class SequencedGearshiftBlockEntity extends KineticBlockEntity {
    Vector<Instruction> instructions;
    int currentInstruction = -1;
    public AbstractComputerBehaviour computerBehaviour;

    public SequencedGearshiftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        instructions = new Vector<>(5);
        instructions.add(new Instruction(SequencerInstructions.TURN_ANGLE, InstructionSpeedModifiers.FORWARD, 90));
        instructions.add(new Instruction(SequencerInstructions.END));
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        computerBehaviour = new AbstractComputerBehaviour(this);
        behaviours.add(computerBehaviour);
    }

    public Vector<Instruction> getInstructions() { return instructions; }

    /** Jumps to a step; -1 (or past the end) stops the sequence. */
    public void run(int instructionIndex) {
        // Only stores the index here; Create's run also stops at an END step and updates the
        // kinetics, step duration and block state.
        currentInstruction = instructionIndex < 0 || instructionIndex >= instructions.size() ? -1 : instructionIndex;
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.put("Instructions", Instruction.serializeAll(instructions));
        compound.putInt("InstructionIndex", currentInstruction);
        super.write(compound, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        currentInstruction = compound.contains("InstructionIndex") ? compound.getInt("InstructionIndex") : -1;
        if (compound.contains("Instructions")) instructions = Instruction.deserializeAll(compound.getList("Instructions", Tag.TAG_COMPOUND));
        super.read(compound, registries, clientPacket);
    }
}
