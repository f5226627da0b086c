// Stand-in for SynaXis (Cimulink): a named, typed port of a component schema.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public record PortDef(String name, SignalType type, boolean input) {
    public static PortDef input(String name, SignalType type) {
        return new PortDef(name, type, true);
    }

    public static PortDef output(String name, SignalType type) {
        return new PortDef(name, type, false);
    }
}
