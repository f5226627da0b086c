// Stand-in for SynaXis (Cimulink): what a component sees of the tick it is evaluated in.
package com.verr1.synaxis.foundation.cimulink.core.component;

public record EvalContext(long tick, ExecutionDomain domain, double deltaSeconds) {
}
