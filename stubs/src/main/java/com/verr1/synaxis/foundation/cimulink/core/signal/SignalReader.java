// Stand-in for SynaXis (Cimulink): reads the values arriving at a component's inputs.
package com.verr1.synaxis.foundation.cimulink.core.signal;

@FunctionalInterface
public interface SignalReader {
    SignalValue read(InputPort port);
}
