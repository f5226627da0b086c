/*
 * Lets outside code remove one member from one frequency group of the labeled link network
 * handler. It reads the handler's networks map through a generated accessor and removes the
 * member. Once the group is empty it deletes the frequency entry, and it then calls the handler's
 * own updateAll for that frequency.
 */
package com.daltedex.mixin.compat.createimp;

import com.daltedex.compat.createimp.CreateImproveLabeledHandlerAccess;

import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.molox.createimp.block.labeled_redstone_link.LabeledRedstoneLinkNetworkHandler", remap = false)
public abstract class CreateImproveLabeledHandlerMixin implements CreateImproveLabeledHandlerAccess {

    @Accessor("networks")
    protected abstract Map<String, Set<Object>> dalteDex$getNetworks();

    @Invoker("updateAll")
    protected abstract void dalteDex$invokeUpdateAll(String frequency);

    @Override
    @Unique
    public void dalteDex$removeNativeMember(Object member, String frequency) {
        if (member == null || frequency == null) {
            return;
        }

        Map<String, Set<Object>> networks = dalteDex$getNetworks();
        Set<Object> group = networks.get(frequency);
        // A missing group or an absent member returns early, so updateAll is never fired for a
        // no-op removal.
        if (group == null || !group.remove(member)) {
            return;
        }
        // Dropping empty groups keeps the map from holding frequencies that have no members.
        if (group.isEmpty()) {
            networks.remove(frequency);
        }
        dalteDex$invokeUpdateAll(frequency);
    }
}
