// Stand-in for SynaXis (Cimulink): the state a component keeps between steps.
package com.verr1.synaxis.foundation.cimulink.core.component;

public interface ComponentMemory {
}
