/*
 * Lists the three port directions; input() is true for RECEIVE and ACTIVATE and false only for
 * PUBLISH.
 */
package com.daltedex.bridge.synaxis;

public enum SynaxisPortDirection {
    RECEIVE,
    ACTIVATE,
    PUBLISH;

    public boolean input() {
        return this != PUBLISH;
    }
}
