// Stand-in for SynaXis (Cimulink): the clock a component runs on.
package com.verr1.synaxis.foundation.cimulink.core.component;

public enum ExecutionDomain {
    GAME_TICK,
    PHYSICS_TICK
}
