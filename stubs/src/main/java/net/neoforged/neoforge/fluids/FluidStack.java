// Stand-in for NeoForge: an amount of one fluid.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluid;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public int getAmount() {
        return isEmptyFluid() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void grow(int by) {
        amount += by;
    }

    public void shrink(int by) {
        amount -= by;
    }

    private boolean isEmptyFluid() {
        return fluid == null;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || amount <= 0;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public static boolean isSameFluid(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid();
    }

    /**
     * This stub returns the fluid's string form as literal text, or empty text; NeoForge returns
     * the fluid type's translatable description.
     */
    public Component getHoverName() {
        return Component.literal(isEmpty() ? "" : String.valueOf(fluid));
    }

    @Override
    public String toString() {
        return getAmount() + " " + fluid;
    }
}
