// Stand-in for SynaXis (Cimulink): the per-instance configuration of a component.
package com.verr1.synaxis.foundation.cimulink.core.component;

public interface ComponentConfig {
}
