package com.daltedex.client;

public interface ContainerBoardPointerHost {
    /**
     * Turns the raw mouse x into the board's pointer coordinate.
     */
    double afnBoardPointerX(double mouseX);

    /**
     * Turns the raw mouse y into the board's pointer coordinate.
     */
    double afnBoardPointerY(double mouseY);

    /** Whether the host currently blocks the board's keyboard shortcuts. */
    default boolean afnBoardShortcutBlocked() {
        return false;
    }
}
