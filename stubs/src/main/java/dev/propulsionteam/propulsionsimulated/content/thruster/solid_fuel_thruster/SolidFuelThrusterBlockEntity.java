// Stand-in for Propulsion: the solid-fuel thruster, with its fuel stack and the burn time left, in ticks.
package dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SolidFuelThrusterBlockEntity extends AbstractThrusterBlockEntity {
    private ItemStack fuelStack = ItemStack.EMPTY;
    private int burnTimeRemaining;

    public SolidFuelThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getFuelStack() { return fuelStack; }
    public void setFuelStack(ItemStack stack) { fuelStack = stack; }
    public int getDisplayBurnTimeRemaining() { return burnTimeRemaining; }
    public void setBurnTimeRemaining(int ticks) { burnTimeRemaining = Math.max(0, ticks); }
}
