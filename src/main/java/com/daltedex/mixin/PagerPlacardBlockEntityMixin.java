/*
 * Lets Create's placard block entity carry a pager or a portable map terminal. Each tick runs the
 * pager service first and then the terminal logic. Changing the held item unmounts the terminal
 * before the change, then remounts the pager and ticks the terminal afterward. Client-bound writes
 * replace the held item with a public visual stack and attach the terminal's visual under its own
 * key. The client's read decodes that key into the snapshot field that the Display accessors
 * expose.
 */
package com.daltedex.mixin;

import com.daltedex.item.PortableMapTerminalClientHooks;
import com.daltedex.item.PortableMapTerminalPlacard;
import com.daltedex.pager.PagerLectern;
import com.daltedex.pager.PagerPlacard;
import com.daltedex.pager.PagerService;
import com.simibubi.create.content.decoration.placard.PlacardBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlacardBlockEntity.class)
abstract class PagerPlacardBlockEntityMixin implements PortableMapTerminalPlacard.Display {
    @Unique
    private PortableMapTerminalClientHooks.MapSnapshot dalteDex$terminalVisual = PortableMapTerminalClientHooks.MapSnapshot.empty();

    @Override
    public PortableMapTerminalClientHooks.MapSnapshot dalteDex$terminalSnapshot() {
        return dalteDex$terminalVisual;
    }

    @Override
    public void dalteDex$terminalSnapshot(PortableMapTerminalClientHooks.MapSnapshot snapshot) {
        dalteDex$terminalVisual = snapshot;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void dalteDex$mountPager(CallbackInfo ci) {
        PagerService.placardTick((PlacardBlockEntity) (Object) this);
        PortableMapTerminalPlacard.tick((PlacardBlockEntity) (Object) this);
    }

    @Inject(method = "setHeldItem", at = @At("HEAD"))
    private void dalteDex$removeTerminal(ItemStack itemInHand, CallbackInfo ci) {
        // At HEAD the old item is still stored, so the terminal is unmounted from what the placard
        // held before the change.
        PortableMapTerminalPlacard.unmount((PlacardBlockEntity) (Object) this);
        dalteDex$terminalVisual = PortableMapTerminalClientHooks.MapSnapshot.empty();
    }

    @Inject(method = "setHeldItem", at = @At("TAIL"))
    private void dalteDex$replacePager(ItemStack itemInHand, CallbackInfo ci) {
        PlacardBlockEntity self = (PlacardBlockEntity) (Object) this;
        // At TAIL the new item is in place. Any existing pager is unmounted before mounting, and
        // the terminal tick then runs at once for the new item.
        PagerService.unmount(self);
        PagerService.mount(self);
        PortableMapTerminalPlacard.tick(self);
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void dalteDex$publicPagerVisual(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket,
            CallbackInfo ci) {
        PlacardBlockEntity self = (PlacardBlockEntity) (Object) this;
        // Only client packets are rewritten, so saved data keeps the real held item. If both
        // checks pass, the terminal's "Item" write comes second and replaces the pager's.
        if (clientPacket && PagerPlacard.isPager(self)) {
            tag.put("Item", PagerLectern.publicVisualStack(self.getHeldItem()).saveOptional(registries));
        }
        if (clientPacket && PortableMapTerminalPlacard.isTerminal(self)) {
            tag.put("Item", PortableMapTerminalPlacard.publicVisualStack(self.getHeldItem()).saveOptional(registries));
            tag.put("create_afn:terminal_visual", PortableMapTerminalPlacard.visual(self));
        }
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void dalteDex$readTerminalVisual(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket,
            CallbackInfo ci) {
        if (clientPacket) {
            // getCompound yields an empty tag when the key is absent, so a packet without terminal
            // data decodes from an empty compound.
            dalteDex$terminalVisual = PortableMapTerminalPlacard.decodeVisual(tag.getCompound("create_afn:terminal_visual"));
        }
    }
}
