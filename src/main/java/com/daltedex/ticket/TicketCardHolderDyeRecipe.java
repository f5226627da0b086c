/*
 * Crafting recipe that recolours a card holder. matches and assemble share ingredients(), which
 * accepts a grid with exactly two non-empty stacks: one card holder and one dye item. assemble
 * copies the holder as one item, so its other components stay, then sets the dye's colour, keeping
 * the earlier tooltip flag. The serializer is registered under the create_afn namespace, and
 * register must be called with the event bus for it to exist.
 */
package com.daltedex.ticket;

import com.daltedex.AFNItems;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Dyes a card holder by combining it with exactly one dye; the rest of the holder is copied. */
public final class TicketCardHolderDyeRecipe extends CustomRecipe {
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "create_afn");
    private static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<TicketCardHolderDyeRecipe>>
            SERIALIZER = SERIALIZERS.register("card_holder_dye", () -> new SimpleCraftingRecipeSerializer<>(TicketCardHolderDyeRecipe::new));

    private TicketCardHolderDyeRecipe(CraftingBookCategory category) { super(category); }

    public static void register(IEventBus bus) { SERIALIZERS.register(bus); }

    @Override public boolean matches(CraftingInput input, Level level) { return ingredients(input) != null; }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        Ingredients ingredients = ingredients(input);
        // assemble checks the grid again and yields an empty stack when it does not match.
        if (ingredients == null) return ItemStack.EMPTY;
        ItemStack result = ingredients.holder().copyWithCount(1);
        DyedItemColor previous = result.get(DataComponents.DYED_COLOR);
        // The mask keeps only the 24 RGB bits and drops the alpha byte.
        int rgb = ingredients.dye().getDyeColor().getTextureDiffuseColor() & 0xffffff;
        // A holder without a previous colour shows it in the tooltip; otherwise the old visibility
        // flag is kept.
        result.set(DataComponents.DYED_COLOR, new DyedItemColor(rgb, previous == null || previous.showInTooltip()));
        return result;
    }

    /**
     * Any grid with at least two slots fits, e.g. 1 by 2.
     */
    @Override public boolean canCraftInDimensions(int width, int height) { return width * height >= 2; }
    @Override public RecipeSerializer<?> getSerializer() { return SERIALIZER.get(); }

    private static Ingredients ingredients(CraftingInput input) {
        // Two dyes or two holders also pass this count, but then one of the two fields below stays
        // unset and the result is null.
        if (input.ingredientCount() != 2) return null;
        ItemStack holder = ItemStack.EMPTY; DyeItem dye = null;
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            // The whole holder stack is kept so its components carry over into the result.
            if (stack.is(AFNItems.CARD_HOLDER.get())) holder = stack;
            else if (stack.getItem() instanceof DyeItem found) dye = found;
            else return null; // any other item rejects the recipe.
        }
        return !holder.isEmpty() && dye != null ? new Ingredients(holder, dye) : null;
    }
    private record Ingredients(ItemStack holder, DyeItem dye) {}
}
