// Stand-in for SynaXis (Cimulink): the namespaced id of a component type.
package com.verr1.synaxis.foundation.cimulink.core.component;

public record ComponentTypeId(String value) {
    public static ComponentTypeId of(String value) {
        return new ComponentTypeId(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
