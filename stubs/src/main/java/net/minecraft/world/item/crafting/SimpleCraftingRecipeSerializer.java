// Stand-in for Minecraft: the serializer of a code-defined crafting recipe that only stores its category.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        // An unknown category name throws from valueOf here. Vanilla's field uses orElse, so a bad
        // or missing value falls back to MISC.
        Codec<CraftingBookCategory> categoryCodec = Codec.STRING.xmap(
                name -> CraftingBookCategory.valueOf(name.toUpperCase(java.util.Locale.ROOT)),
                category -> category.name().toLowerCase(java.util.Locale.ROOT));
        this.codec = categoryCodec.optionalFieldOf("category", CraftingBookCategory.MISC).xmap(factory::create, CraftingRecipe::category);
        this.streamCodec = ByteBufCodecs.VAR_INT.<RegistryFriendlyByteBuf>cast().map(
                id -> factory.create(CraftingBookCategory.values()[id]), recipe -> recipe.category().ordinal());
    }

    @Override
    public MapCodec<T> codec() { return codec; }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
