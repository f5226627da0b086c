// Stand-in for Minecraft: a condition on an item stack used by item predicates, with its registered type.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import net.minecraft.world.item.ItemStack;

public interface ItemSubPredicate {
    boolean matches(ItemStack stack);

    record Type<T extends ItemSubPredicate>(Codec<T> codec) {}
}
