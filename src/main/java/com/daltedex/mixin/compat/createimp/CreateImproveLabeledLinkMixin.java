/*
 * Gives a labeled link block entity two separate received powers, one from its native network and
 * one from the bridge, and applies their maximum. Native signals arriving through onReceivedSignal
 * are intercepted, clamped, stored and replaced by the combined value, while the bridge pushes its
 * share through dalteDex$acceptBridgePower. The initialize, read, transmit and setFrequencyText
 * hooks resync the link with the bridge, and remove detaches it. The
 * dalteDex$applyingCombinedPower flag lets the mixin's own call to onReceivedSignal pass through
 * its interception.
 */
package com.daltedex.mixin.compat.createimp;

import com.daltedex.compat.createimp.CreateImproveCompatBridge;
import com.daltedex.compat.createimp.CreateImproveLabeledAccess;
import com.daltedex.compat.createimp.CreateImproveLabeledHandlerAccess;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.molox.createimp.block.labeled_redstone_link.LabeledRedstoneLinkBlockEntity", remap = false)
public abstract class CreateImproveLabeledLinkMixin implements CreateImproveLabeledAccess {

    @Shadow
    public abstract String getFrequencyText();

    @Shadow
    public abstract boolean isReceiver();

    @Shadow
    public abstract int getTransmittedSignal();

    @Shadow
    public abstract int getReceivedSignal();

    @Shadow
    public abstract void onReceivedSignal(int signal);

    /**
     * Last native signal, clamped to 0..15, and stored even while the link is a transmitter.
     */
    @Unique
    private int dalteDex$nativePower;

    /**
     * Bridge signal in 0..15, forced to 0 whenever the link is not a receiver.
     */
    @Unique
    private int dalteDex$bridgePower;

    /**
     * True only while applyCombinedPower is inside onReceivedSignal, so the HEAD hook lets that
     * call reach the original code instead of recursing.
     */
    @Unique
    private boolean dalteDex$applyingCombinedPower;

    /**
     * These accessors forward to the shadowed methods, so holders of CreateImproveLabeledAccess
     * can read the link without touching the target class.
     */
    @Override
    public String dalteDex$getFrequencyText() {
        return getFrequencyText();
    }

    @Override
    public boolean dalteDex$isReceiver() {
        return isReceiver();
    }

    @Override
    public int dalteDex$getTransmittedSignal() {
        return getTransmittedSignal();
    }

    @Override
    public void dalteDex$acceptBridgePower(int signal) {
        // For example, a receiver given 20 stores 15, while a transmitter stores 0 whatever signal
        // arrives.
        int sanitised = dalteDex$clamp(signal);
        if (!isReceiver()) {
            sanitised = 0;
        }
        // An unchanged value returns early, so repeated identical bridge pushes do not reapply
        // power.
        if (dalteDex$bridgePower == sanitised) {
            return;
        }
        dalteDex$bridgePower = sanitised;
        dalteDex$applyCombinedPower();
    }

    @Override
    public void dalteDex$detachNativeNetwork() {
        Object self = this;
        // The handler is looked up by level, so a block entity without a level has nothing to
        // detach from.
        if (!(self instanceof BlockEntity blockEntity) || blockEntity.getLevel() == null) {
            return;
        }
        try {
            Map<?, ?> instances = CreateImproveLabeledHandlerInstancesAccessor.dalteDex$getInstances();
            Object handler = instances.get(blockEntity.getLevel());
            if (handler instanceof CreateImproveLabeledHandlerAccess access) {
                access.dalteDex$removeNativeMember(self, getFrequencyText());
            }
        } catch (AssertionError | LinkageError | RuntimeException ignored) {
            // If the CreateImprove handler cannot be reached, the native network is left as it is.
        }
    }

    @Inject(method = "initialize", at = @At("TAIL"), require = 1)
    private void dalteDex$initializeBridge(CallbackInfo ci) {
        // Both powers restart at zero before syncing, and the final apply makes the received
        // signal match whatever the sync left in them.
        dalteDex$nativePower = 0;
        dalteDex$bridgePower = 0;
        CreateImproveCompatBridge.syncLabeled(this);
        dalteDex$applyCombinedPower();
    }

    @Inject(method = "remove", at = @At("HEAD"), require = 1)
    private void dalteDex$removeBridge(CallbackInfo ci) {
        // At HEAD the bridge drops this link before the block entity's own removal runs.
        CreateImproveCompatBridge.detachLabeled(this);
    }

    @Inject(method = "setFrequencyText", at = @At("TAIL"), require = 1)
    private void dalteDex$frequencyChanged(String frequency, Player player, CallbackInfo ci) {
        CreateImproveCompatBridge.syncLabeled(this);
    }

    @Inject(method = "read", at = @At("TAIL"), require = 1)
    private void dalteDex$readBridgeState(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket,
            CallbackInfo ci) {
        CreateImproveCompatBridge.syncLabeled(this);
    }

    @Inject(method = "transmit", at = @At("TAIL"), require = 1)
    private void dalteDex$transmitted(int signal, CallbackInfo ci) {
        CreateImproveCompatBridge.syncLabeled(this);
    }

    @Inject(method = "onReceivedSignal", at = @At("HEAD"), cancellable = true, require = 1)
    private void dalteDex$mergeNativeAndBridgePower(int signal, CallbackInfo ci) {
        // The mixin's own onReceivedSignal call lands here too, and returning without cancelling
        // lets the original method store the combined value.
        if (dalteDex$applyingCombinedPower) {
            return;
        }

        // Keep the bridge's view of this link's role current before merging the native signal.
        CreateImproveCompatBridge.syncLabeledRole(this);
        dalteDex$nativePower = dalteDex$clamp(signal);
        // A transmitter loses any bridge power, so the combined value applied below is 0.
        if (!isReceiver()) {
            dalteDex$bridgePower = 0;
        }
        dalteDex$applyCombinedPower();
        // The raw native signal is discarded, and the original method runs only with the combined
        // value, and only if that value differs.
        ci.cancel();
    }

    @Unique
    private void dalteDex$applyCombinedPower() {
        // Only a receiver combines native and bridge power; a transmitter receives zero.
        int combined = isReceiver()
                ? Math.max(dalteDex$nativePower, dalteDex$bridgePower)
                : 0;
        // For example, native 7 and bridge 12 on a receiver give 12; if native later rises to 14,
        // 14 is applied.
        if (getReceivedSignal() == combined) {
            return;
        }

        dalteDex$applyingCombinedPower = true;
        // The finally block clears the flag even if onReceivedSignal throws, so later native
        // signals are still intercepted.
        try {
            onReceivedSignal(combined);
        } finally {
            dalteDex$applyingCombinedPower = false;
        }
    }

    @Unique
    private static int dalteDex$clamp(int signal) {
        // For example, -3 becomes 0, 22 becomes 15 and 9 stays 9.
        return Math.max(0, Math.min(15, signal));
    }
}
