// Stand-in for Create: the items a schematic needs to place a block (consumed or damaged), enough for the mod's code to run.
package com.simibubi.create.content.schematics.requirement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRequirement {
    public static final ItemRequirement NONE = new ItemRequirement(List.of());
    public static final ItemRequirement INVALID = new ItemRequirement(List.of());

    protected List<StackRequirement> requiredItems;

    public ItemRequirement(List<StackRequirement> requiredItems) {
        this.requiredItems = requiredItems;
    }

    public ItemRequirement(StackRequirement stackRequirement) {
        this(List.of(stackRequirement));
    }

    public ItemRequirement(ItemUseType usage, ItemStack stack) {
        this(new StackRequirement(stack, usage));
    }

    /** The block's own item, consumed; air needs nothing. */
    public static ItemRequirement of(BlockState state, BlockEntity be) {
        // Only the block's own item counts here and the block entity is ignored; Create's version
        // also lets special blocks and block entities name their own requirements.
        if (state.isAir())
            return NONE;
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        if (stack.isEmpty())
            return INVALID;
        return new ItemRequirement(ItemUseType.CONSUME, stack);
    }

    public boolean isEmpty() {
        return NONE == this;
    }

    public boolean isInvalid() {
        return INVALID == this;
    }

    public List<StackRequirement> getRequiredItems() {
        return requiredItems;
    }

    public ItemRequirement union(ItemRequirement other) {
        if (this.isInvalid() || other.isInvalid())
            return INVALID;
        if (this.isEmpty())
            return other;
        if (other.isEmpty())
            return this;
        List<StackRequirement> all = new ArrayList<>(requiredItems);
        all.addAll(other.requiredItems);
        return new ItemRequirement(all);
    }

    public enum ItemUseType {
        CONSUME, DAMAGE
    }

    public static class StackRequirement {
        public final ItemStack stack;
        public final ItemUseType usage;

        public StackRequirement(ItemStack stack, ItemUseType usage) {
            this.stack = stack;
            this.usage = usage;
        }

        public boolean matches(ItemStack other) {
            return ItemStack.isSameItem(stack, other);
        }
    }
}
