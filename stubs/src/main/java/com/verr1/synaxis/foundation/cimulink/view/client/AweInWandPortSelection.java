// Stand-in for SynaXis (Cimulink): the port the wiring wand has selected.
package com.verr1.synaxis.foundation.cimulink.view.client;

public record AweInWandPortSelection(String port, String displayName, boolean input) {
    public String label() {
        return displayName + " / " + port;
    }

    public String roleLabel() {
        return input ? "input" : "output";
    }
}
