// Stand-in for Create: the kinds of sequenced gearshift steps.
package com.simibubi.create.content.kinetics.transmission.sequencer;

public enum SequencerInstructions {
    TURN_ANGLE, TURN_DISTANCE, DELAY, AWAIT, END
}
