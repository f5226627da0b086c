/*
 * Wraps the first Optional.orElse call inside itemReceived of both item counting display sources,
 * where they resolve whether the gatherer is powered. For a mailbox in input mode it answers false
 * without running orElse; for any other gatherer it defers to the original call.
 */
package com.daltedex.mixin;

import com.daltedex.block.entity.MailboxBlockEntity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.source.AccumulatedItemCountDisplaySource;
import com.simibubi.create.content.redstone.displayLink.source.ItemThroughputDisplaySource;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Treat Mailbox gatherers in input mode as unpowered when Create's two item counting
 * sources check the gatherer's power state.
 */
@Mixin(value = {AccumulatedItemCountDisplaySource.class, ItemThroughputDisplaySource.class}, remap = false)
public abstract class MailboxItemReadoutPowerMixin {
    // ordinal = 0 targets only the first orElse in the method, and require = 0 lets loading
    // continue if it is absent. @Local with argsOnly pulls the linked gatherer from the handler's
    // own parameters.
    @WrapOperation(method = "itemReceived", at = @At(value = "INVOKE", ordinal = 0, target = "Ljava/util/Optional;orElse(Ljava/lang/Object;)Ljava/lang/Object;"), require = 0)
    private Object dalteDex$keepMailboxSampling(Optional<?> powered, Object fallback, Operation<Object> original,
            @Local(argsOnly = true) DisplayLinkBlockEntity linkedGatherer) {
        // Boolean.FALSE is returned as an Object because the wrapped orElse is generic.
        return linkedGatherer instanceof MailboxBlockEntity mailbox
                && mailbox.automationMode() == MailboxBlockEntity.AutomationMode.INPUT
            ? Boolean.FALSE : original.call(powered, fallback);
    }
}
