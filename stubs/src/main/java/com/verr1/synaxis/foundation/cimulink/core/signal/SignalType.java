// Stand-in for SynaXis (Cimulink): the kinds of value a port carries.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public enum SignalType {
    REAL,
    BOOLEAN,
    VEC3,
    QUATERNION,
    POSE,
    TWIST
}
