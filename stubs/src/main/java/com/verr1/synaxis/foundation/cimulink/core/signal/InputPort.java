// Stand-in for SynaXis (Cimulink): the name of an input port to read.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public record InputPort(String name) {
}
