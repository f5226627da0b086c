/*
 * Declares seven named source kinds as a plain enum without fields.
 */
package com.daltedex.bridge.model;

public enum SourceKind {
    REDSTONE, COMPUTER, SYNAXIS, ADAPTER, TIMER, SCREEN_EDIT, CONDITION
}
