/*
 * Post-processes the summary Synaxis builds for an endpoint view, but only for AFN endpoints. Each
 * port that matches a receive or publish channel gets the bridge layout's anchor position and a
 * preview string prefixed with its channel name, and the endpoint is turned to face away from the
 * bridge front. The front comes from the endpoint's block state, then from the level, then from a
 * north default. Any runtime or linkage failure during the rewrite returns the untouched summary,
 * and only the first such failure is logged.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.DalteDex;
import com.daltedex.bridge.AdaptiveBridgeBlock;
import com.daltedex.bridge.synaxis.SynaxisPortAnchorLayout;
import com.daltedex.bridge.synaxis.SynaxisPortDescriptor;
import com.verr1.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.verr1.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/// Rewrites Synaxis endpoint view summaries with AFN's bridge port layout.
public final class AFNSynaxisViewAnchors {

    /**
     * The flag is shared across all rewrites in the process, so after one warning any later
     * failures are silent.
     */
    private static final AtomicBoolean FAILURE_REPORTED = new AtomicBoolean();

    private AFNSynaxisViewAnchors() {}

    /// Replaces port anchors and previews and faces the endpoint away from the bridge front;
    /// falls back to the original summary if the layout cannot be applied.
    public static CimulinkViewSnapshot.EndpointSummary rewrite(
            CimulinkLevelRuntime runtime,
            CimulinkEndpoint endpoint,
            CimulinkViewSnapshot.EndpointSummary original
    ) {
        // Other endpoint types and a missing summary pass through unchanged.
        if (!(endpoint instanceof AFNSynaxisEndpoint afn) || original == null) return original;
        try {
            var bridgeFront = bridgeFront(runtime, afn);
            var inputs = rewritePorts(original.inputs(), afn, bridgeFront, true);
            var outputs = rewritePorts(original.outputs(), afn, bridgeFront, false);
            // For example, a bridge whose FACING is EAST yields an endpoint facing WEST.
            var outward = bridgeFront.getOpposite();
            return new CimulinkViewSnapshot.EndpointSummary(
                    original.endpointId(),
                    original.address(),
                    outward,
                    original.displayName(),
                    original.diagnostics(),
                    inputs,
                    outputs
            );
        } catch (RuntimeException | LinkageError failure) {
            // LinkageError is caught too, so a Synaxis API that differs at runtime from the
            // compiled one falls back to the defaults instead of breaking the view.
            if (FAILURE_REPORTED.compareAndSet(false, true)) {
                DalteDex.LOGGER.warn(
                        "Unable to apply AFN's optional Synaxis connector layout; using Synaxis defaults",
                        failure);
            }
            return original;
        }
    }

    private static List<CimulinkViewSnapshot.PortSummary> rewritePorts(
            List<CimulinkViewSnapshot.PortSummary> ports,
            AFNSynaxisEndpoint endpoint,
            Direction bridgeFront,
            boolean receive
    ) {
        var rewritten = new ArrayList<CimulinkViewSnapshot.PortSummary>(ports.size());
        for (var port : ports) {
            // Inputs are looked up among receive channels and outputs among publish channels; a
            // port with no matching channel is kept as it was.
            SynaxisPortDescriptor descriptor = (receive ? endpoint.snapshot().receive(port.name())
                    : endpoint.snapshot().publish(port.name())).orElse(null);
            if (descriptor == null) {
                rewritten.add(port);
                continue;
            }
            SynaxisPortAnchorLayout.Anchor anchor = endpoint.portAnchor(descriptor.position(), bridgeFront);
            // The preview is re-encoded so the channel name travels with it inside the neutral
            // summary.
            var preview = AFNSynaxisPortPreview.encode(descriptor.label(), port.preview());
            rewritten.add(new CimulinkViewSnapshot.PortSummary(
                    port.name(),
                    port.input(),
                    port.type(),
                    preview,
                    port.previewSignature(),
                    port.valueTag(),
                    port.defaultValueTag(),
                    new CimulinkViewSnapshot.PortAnchorView(anchor.x(), anchor.y(), anchor.z())
            ));
        }
        // The returned list is unmodifiable.
        return List.copyOf(rewritten);
    }

    private static Direction bridgeFront(CimulinkLevelRuntime runtime, AFNSynaxisEndpoint endpoint) {
        BlockState state = endpoint.bridgeState();
        // The endpoint's own state is tried first; the level lookup is used only when that state
        // lacks FACING and a runtime is available.
        if (state.hasProperty(AdaptiveBridgeBlock.FACING)) {
            return state.getValue(AdaptiveBridgeBlock.FACING);
        }
        if (runtime != null) {
            state = runtime.level().getBlockState(endpoint.address().pos());
            if (state.hasProperty(AdaptiveBridgeBlock.FACING)) {
                return state.getValue(AdaptiveBridgeBlock.FACING);
            }
        }
        return Direction.NORTH;
    }
}
