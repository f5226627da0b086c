// Stand-in for SynaXis (Cimulink): writes the values a component puts on its outputs.
package com.verr1.synaxis.foundation.cimulink.core.signal;

@FunctionalInterface
public interface SignalWriter {
    void write(OutputPort port, SignalValue value);
}
