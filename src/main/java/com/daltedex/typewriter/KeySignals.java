/*
 * Turns raw key down/up reports into output edges, tracking which keys are held and which outputs
 * are on.
 */
package com.daltedex.typewriter;

import java.util.BitSet;

final class KeySignals {
    enum Edge {NONE, ON, OFF}

    private final BitSet held = new BitSet();
    private final BitSet outputs = new BitSet();

    Edge input(final int key, final TypewriterKeys.Mode mode, final boolean down) {
        if (mode == TypewriterKeys.Mode.BYPASS || held.get(key) == down) return Edge.NONE;
        held.set(key, down);
        // Toggle mode flips its output on each press and only records releases, so a press and
        // release give one edge.
        if (mode == TypewriterKeys.Mode.TOGGLE && !down) {
            return Edge.NONE;
        }
        final var value = mode == TypewriterKeys.Mode.TOGGLE ? !outputs.get(key) : down;
        outputs.set(key, value);
        return value ? Edge.ON : Edge.OFF;
    }

    boolean active(final int key) {
        return outputs.get(key);
    }
}
