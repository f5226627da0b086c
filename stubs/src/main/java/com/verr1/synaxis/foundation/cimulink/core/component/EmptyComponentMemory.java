// Stand-in for SynaXis (Cimulink): the memory of a component that keeps no state.
package com.verr1.synaxis.foundation.cimulink.core.component;

public enum EmptyComponentMemory implements ComponentMemory {
    INSTANCE
}
