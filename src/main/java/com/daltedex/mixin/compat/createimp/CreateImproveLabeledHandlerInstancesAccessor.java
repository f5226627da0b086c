/*
 * Exposes the static INSTANCES map of the labeled link network handler, which is named by string
 * through @Pseudo.
 */
package com.daltedex.mixin.compat.createimp;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "com.molox.createimp.block.labeled_redstone_link.LabeledRedstoneLinkNetworkHandler", remap = false)
public interface CreateImproveLabeledHandlerInstancesAccessor {

    @Accessor("INSTANCES")
    static Map<?, ?> dalteDex$getInstances() {
        // This body runs only if no accessor was generated, which is why callers catch
        // AssertionError.
        throw new AssertionError("CreateImprove handler accessor was not transformed");
    }
}
