package com.daltedex.mixin.compat;

import com.daltedex.compat.simulated.SimulatedNavigationCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin: dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlock
 *
 * Restricts which items can be mounted into Simulated's navigation table to
 * those accepted by {@link SimulatedNavigationCompat#canMount(ItemStack)}.
 *
 * ── Simulated API (NavTableBlock) ────────────────────────────────────────────
 * canSwitchStacks(ItemStack, Level, BlockPos)        → boolean (gate)
 * switchStacks(Level, BlockPos, Player, hand)         → boolean (action)
 *
 * Both methods are HEAD-injected and return false for items that cannot be
 * mounted. In creative mode the placed terminal is remembered at the start of
 * switchStacks() and handed to the compat layer once the call returns.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlock",
       remap = false)
public abstract class SimulatedNavTableBlockMixin {

    /**
     * Per-block-instance scratch slot, set at switchStacks HEAD and cleared at RETURN; EMPTY means
     * nothing to hand over.
     */
    @Unique
    private ItemStack dalteDex$creativePlacedTerminal = ItemStack.EMPTY;

    // ── canSwitchStacks gate ─────────────────────────────────────────────────

    /**
     * If the held item cannot be mounted, canSwitchStacks returns false so the
     * block does not respond. Otherwise the call is left through.
     */
    @Inject(
            method   = "canSwitchStacks",
            at       = @At("HEAD"),
            cancellable = true,
            require  = 0,   // no error if Simulated renames the method
            remap    = false
    )
    private void dalteDex$requireReceiveMode(
            ItemStack heldStack, Level level, BlockPos pos,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only ever forces false; mountable items leave Simulated's own decision untouched.
        if (!SimulatedNavigationCompat.canMount(heldStack)) {
            cir.setReturnValue(false);
        }
    }

    // ── switchStacks enforcement ─────────────────────────────────────────────

    /**
     * Re-checks the item in the interacting hand at action time and aborts the
     * whole switchStacks call if it cannot be mounted or there is no player.
     */
    @Inject(
            method   = "switchStacks",
            at       = @At("HEAD"),
            cancellable = true,
            require  = 0,
            remap    = false
    )
    private void dalteDex$requireReceiveModeServer(
            Level level, BlockPos pos, Player player, InteractionHand hand,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Captured before the cancel checks because a cancelled call still reaches the RETURN
        // hook, which must see this call's value rather than a stale one.
        dalteDex$creativePlacedTerminal = player != null && player.getAbilities().instabuild
                ? player.getItemInHand(hand) : ItemStack.EMPTY;
        // Without a player there is no hand to read, so the action is refused outright.
        if (player == null) {
            cir.setReturnValue(false);
            return;
        }
        // Checked again here because switchStacks may run without a prior canSwitchStacks call.
        ItemStack held = player.getItemInHand(hand);
        if (!SimulatedNavigationCompat.canMount(held)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "switchStacks",
            at = @At("RETURN"),
            require = 0,
            remap = false
    )
    private void dalteDex$consumeCreativeTerminal(
            Level level, BlockPos pos, Player player, InteractionHand hand,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Cleared before use so the stack is handed over at most once per call, even if the compat
        // call throws.
        ItemStack placed = dalteDex$creativePlacedTerminal;
        dalteDex$creativePlacedTerminal = ItemStack.EMPTY;
        // The return value tells the compat layer whether the swap happened, including false from
        // a cancelled call.
        SimulatedNavigationCompat.consumeCreativeTerminalPlacement(
                player, hand, placed, cir.getReturnValueZ());
    }
}
