package com.daltedex.bridge.model;

/** Kinds of value a bridge binding can carry. */
public enum BridgeValueKind {
    /**
     * NONE marks a binding that carries no value.
     */
    NONE, FREQUENCY, TEXT, REAL, BOOLEAN, COORDINATE, PLAYER
}
