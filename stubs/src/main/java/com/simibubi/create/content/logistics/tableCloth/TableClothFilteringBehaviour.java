// Stand-in for Create: the price tag slot of a shop cloth, enough for the mod's code to run.
package com.simibubi.create.content.logistics.tableCloth;

import java.util.UUID;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;

import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

public class TableClothFilteringBehaviour extends FilteringBehaviour {
    public TableClothFilteringBehaviour(TableClothBlockEntity be) {
        super(be, new PriceTagSlot(be));
        count = 1;
    }

    /** Whether a hit (relative to the cloth's block) lands on the price tag. */
    public boolean testHit(Vec3 localHit) {
        return slotPositioning.testHit(getWorld(), getPos(), blockEntity.getBlockState(), localHit);
    }

    /** The price tag hangs on the side the shop faces, in its upper half. */
    private static final class PriceTagSlot extends ValueBoxTransform {
        private final TableClothBlockEntity cloth;

        PriceTagSlot(TableClothBlockEntity cloth) {
            this.cloth = cloth;
        }

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            return new Vec3(.5 + cloth.facing.getStepX() * .5, .75, .5 + cloth.facing.getStepZ() * .5);
        }
    }

    public boolean bypassesInput(ItemStack mainhandItem) {
        return false;
    }

    public boolean canShortInteract(ItemStack toApply) {
        return true;
    }

    /** Only the shop's owner (or anyone, when it has none) may change the price tag. */
    public boolean mayInteract(Player player) {
        UUID owner = ((TableClothBlockEntity) blockEntity).owner;
        return owner == null || owner.equals(player.getUUID());
    }
}
