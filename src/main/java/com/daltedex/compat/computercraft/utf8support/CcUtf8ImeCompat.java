package com.daltedex.compat.computercraft.utf8support;

/**
 * Keeps track of which computer terminal has keyboard focus, so that input-method (IME) text can
 * be routed to it: a terminal widget creates one focus handle and reports its focus changes here.
 * The handle is an opaque Object for the widget mixin.
 */
public final class CcUtf8ImeCompat {
    private static volatile TerminalFocus focused;

    private CcUtf8ImeCompat() {
    }

    /** A new focus handle for one terminal widget, not yet focused. */
    public static Object createTerminalFocus() {
        return new TerminalFocus();
    }

    /**
     * Marks the handle focused or not. Unfocusing only clears the current focus when it belongs to
     * this handle; a null or foreign handle is ignored.
     */
    public static void setTerminalFocused(Object focus, boolean value) {
        if (!(focus instanceof TerminalFocus terminal)) return;
        synchronized (CcUtf8ImeCompat.class) {
            terminal.focused = value;
            if (value) {
                TerminalFocus previous = focused;
                // Focusing a second widget unfocuses the first, so at most one handle reports
                // focused.
                if (previous != null && previous != terminal) previous.focused = false;
                focused = terminal;
            } else if (focused == terminal) {
                focused = null;
            }
        }
    }

    private static final class TerminalFocus {
        private volatile boolean focused;
    }
}
