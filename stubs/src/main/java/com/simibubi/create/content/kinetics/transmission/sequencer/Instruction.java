// Stand-in for Create: one step of a sequenced gearshift.
package com.simibubi.create.content.kinetics.transmission.sequencer;

import java.util.Vector;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class Instruction {
    SequencerInstructions instruction;
    InstructionSpeedModifiers speedModifier;
    int value;

    public Instruction(SequencerInstructions instruction) {
        this(instruction, InstructionSpeedModifiers.FORWARD, 0);
    }

    public Instruction(SequencerInstructions instruction, InstructionSpeedModifiers speedModifier, int value) {
        this.instruction = instruction;
        this.speedModifier = speedModifier;
        this.value = value;
    }

    public static ListTag serializeAll(Vector<Instruction> instructions) {
        ListTag list = new ListTag();
        instructions.forEach(i -> list.add(i.serialize()));
        return list;
    }

    public static Vector<Instruction> deserializeAll(ListTag list) {
        Vector<Instruction> instructions = new Vector<>(5);
        for (Tag tag : list) instructions.add(deserialize((CompoundTag) tag));
        return instructions;
    }

    CompoundTag serialize() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", instruction.name());
        tag.putString("Modifier", speedModifier.name());
        tag.putInt("Value", value);
        return tag;
    }

    static Instruction deserialize(CompoundTag tag) {
        // An unknown or missing name throws through valueOf here; Create reads these names with a
        // helper that falls back to the first constant.
        return new Instruction(SequencerInstructions.valueOf(tag.getString("Type")),
                InstructionSpeedModifiers.valueOf(tag.getString("Modifier")), tag.getInt("Value"));
    }
}
