// Stand-in for SynaXis (Cimulink): whether a link's both ends were found.
package com.verr1.synaxis.foundation.cimulink.game.graph;

public enum LinkState {
    RESOLVED,
    UNRESOLVED
}
