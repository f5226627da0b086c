/*
 * Lets a vanilla lectern hold a pager. It adds a display stack field exposed through the
 * display-access interface, and registers the lectern with the pager service while it is loaded.
 * Update tags for pager lecterns replace the book with a public visual stack and also store that
 * stack under a separate key, which the load hook reads back into the display field. On the
 * client, that field also sets the lectern's book slot. A lectern holding a pager always reports
 * having a book and gives a comparator signal of 0.
 */
package com.daltedex.mixin;

import com.daltedex.pager.PagerItem;
import com.daltedex.pager.PagerLectern;
import com.daltedex.pager.PagerLecternDisplayAccess;
import com.daltedex.pager.PagerService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LecternBlockEntity.class)
public abstract class PagerLecternBlockEntityMixin extends BlockEntity implements PagerLecternDisplayAccess {
    /**
     * Holds either a single pager copy or EMPTY.
     */
    @Unique private ItemStack dalteDex$pagerDisplayStack = ItemStack.EMPTY;

    protected PagerLecternBlockEntityMixin(
            final BlockEntityType<?> type,
            final BlockPos pos,
            final BlockState blockState) {
        super(type, pos, blockState);
    }

    @Override public void onLoad() { super.onLoad(); PagerService.mount((LecternBlockEntity)(Object)this); }
    /**
     * The service tracks the lectern from load until removal. unmount is called before
     * super.setRemoved, while the entity is not yet marked removed.
     */
    @Override public void setRemoved() { PagerService.unmount((LecternBlockEntity)(Object)this); super.setRemoved(); }
    @Override public ItemStack dalteDex$getPagerDisplayStack() { return dalteDex$pagerDisplayStack; }

    @Override public void dalteDex$setPagerDisplayStack(final ItemStack stack) {
        final boolean pager = stack != null && stack.getItem() instanceof PagerItem;
        // copyWithCount stores a separate one-item copy, so later changes to the caller's stack do
        // not reach the display.
        dalteDex$pagerDisplayStack = pager ? stack.copyWithCount(1) : ItemStack.EMPTY;
        // On the client only, the pager copy becomes the lectern's book so it shows like one; the
        // server's real book is left alone.
        if (pager && this.level != null && this.level.isClientSide())
            ((LecternBlockEntity)(Object)this).setBook(this.dalteDex$pagerDisplayStack.copy());
        // Clearing removes only a pager-type book, so a client lectern that holds a real book
        // keeps it.
        if (!pager && this.level != null && this.level.isClientSide()
                && ((LecternBlockEntity)(Object)this).getBook().getItem() instanceof PagerItem)
            ((LecternBlockEntity)(Object)this).setBook(ItemStack.EMPTY);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final LecternBlockEntity self = (LecternBlockEntity)(Object)this;
        final CompoundTag tag = super.getUpdateTag(registries);
        // Only pager lecterns change their tag; other lecterns send the tag from super unchanged.
        if (PagerLectern.isPager(self)) {
            final ItemStack visual = PagerLectern.publicVisualStack(self.getBook());
            // Overwriting Book means the client builds its book from the public visual stack
            // rather than from the real pager.
            tag.put("Book", visual.save(registries));
            // The second key feeds dalteDex$loadPagerDisplay on the receiving side.
            tag.put("AFNPagerVisual", visual.save(registries));
        }
        return tag;
    }

    @Inject(method = "loadAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V",
            at = @At("TAIL"))
    private void dalteDex$loadPagerDisplay(final CompoundTag tag, final HolderLookup.Provider registries, final CallbackInfo ci) {
        // A tag without the key gives an empty compound, which parses to EMPTY and clears the
        // display, so a lectern that no longer holds a pager stops showing one.
        this.dalteDex$setPagerDisplayStack(ItemStack.parseOptional(registries, tag.getCompound("AFNPagerVisual")));
    }

    @Inject(method = "hasBook", at = @At("HEAD"), cancellable = true)
    private void dalteDex$hasPager(final CallbackInfoReturnable<Boolean> cir) {
        // At HEAD, so vanilla's empty-book test is skipped for pager lecterns.
        if (PagerLectern.isPager((LecternBlockEntity)(Object)this)) cir.setReturnValue(true);
    }

    @Inject(method = "getRedstoneSignal", at = @At("HEAD"), cancellable = true)
    private void dalteDex$pagerComparator(final CallbackInfoReturnable<Integer> cir) {
        // Returning 0 before vanilla's page-based math means a pager lectern never drives a
        // comparator.
        if (PagerLectern.isPager((LecternBlockEntity)(Object)this)) cir.setReturnValue(0);
    }
}
