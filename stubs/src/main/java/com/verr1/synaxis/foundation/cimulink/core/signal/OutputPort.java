// Stand-in for SynaXis (Cimulink): the name of an output port to write.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public record OutputPort(String name) {
}
