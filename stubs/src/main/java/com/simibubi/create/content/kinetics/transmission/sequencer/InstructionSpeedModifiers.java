// Stand-in for Create: a sequenced gearshift step's speed and direction.
package com.simibubi.create.content.kinetics.transmission.sequencer;

public enum InstructionSpeedModifiers {
    FORWARD_FAST(2), FORWARD(1), BACK(-1), BACK_FAST(-2);

    final int value;

    InstructionSpeedModifiers(int modifier) { this.value = modifier; }
}
