// Stand-in for SynaXis (Cimulink): how a component behaves when scheduled: purity, feed-through, domains and output dependencies.
package com.verr1.synaxis.foundation.cimulink.core.component;

import java.util.Map;
import java.util.Set;

public record ComponentSemantics(boolean deterministic, boolean stateless, boolean directFeedthrough,
        Set<ExecutionDomain> domains, Map<String, Set<String>> outputDependencies) {
}
