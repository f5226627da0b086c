/*
 * Provides a Create item attribute that matches stacks by their displayed name, storing the name
 * text plus an optional translation key. Type offers at most one such attribute per stack, taken
 * from its hover name. Matching is handed to DynamicFilterNames.matches. CODEC and STREAM_CODEC
 * carry both fields, for saved data and for network sync.
 */
package com.daltedex.dynamicfilter;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttribute;
import com.simibubi.create.content.logistics.item.filter.attribute.ItemAttributeType;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record DynamicFilterNameAttribute(String name, String translationKey) implements ItemAttribute {
    /**
     * Saved as "value" and "translation_key"; a missing key decodes as the empty string, which
     * turns off the key comparison in DynamicFilterNames.
     */
    public static final MapCodec<DynamicFilterNameAttribute> CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
            Codec.STRING.fieldOf("value").forGetter(DynamicFilterNameAttribute::name),
            Codec.STRING.optionalFieldOf("translation_key", "").forGetter(DynamicFilterNameAttribute::translationKey)
        ).apply(instance, DynamicFilterNameAttribute::new));
    public static final StreamCodec<ByteBuf, DynamicFilterNameAttribute> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, DynamicFilterNameAttribute::name,
        ByteBufCodecs.STRING_UTF8, DynamicFilterNameAttribute::translationKey,
        DynamicFilterNameAttribute::new);

    public DynamicFilterNameAttribute(String name) {
        this(name, "");
    }

    /**
     * Plain string form of the stack's hover name, the text Type offers as the attribute's name.
     */
    static String displayName(ItemStack stack) {
        return stack.getHoverName().getString();
    }

    @Override
    public boolean appliesTo(ItemStack stack, Level level) {
        return DynamicFilterNames.matches(name, translationKey, stack);
    }

    @Override
    public String getTranslationKey() {
        // Fixed key for the attribute's label; the stored name is its only parameter, supplied by
        // getTranslationParameters.
        return "dynamic_filter_name";
    }

    @Override
    public Object[] getTranslationParameters() {
        return new Object[] { name };
    }

    @Override
    public ItemAttributeType getType() {
        return DynamicFilterAttributes.NAME.get();
    }

    public static final class Type implements ItemAttributeType {
        @Override
        public ItemAttribute createAttribute() {
            // This default attribute has a blank name, so it matches nothing, because
            // DynamicFilterNames.matches returns false for blank names.
            return new DynamicFilterNameAttribute("");
        }

        @Override
        public List<ItemAttribute> getAllAttributes(ItemStack stack, Level level) {
            List<ItemAttribute> attributes = new ArrayList<>(1);
            // Empty stacks and stacks with a custom name get no name attribute, so only default
            // item names can be picked.
            if (stack.isEmpty()) {
                return attributes;
            }
            if (stack.has(DataComponents.CUSTOM_NAME)) {
                return attributes;
            }
            String name = DynamicFilterNameAttribute.displayName(stack);
            // Names that are blank or longer than 64 code points are skipped; "Iron Ingot" counts
            // 10 and qualifies. Counting code points instead of chars keeps a character outside
            // the basic plane from counting as two.
            if (!name.isBlank()
                && name.codePointCount(0, name.length()) <= 64) {
                // The key is kept only when the hover name is a plain translatable with no
                // arguments or siblings; otherwise it is empty.
                attributes.add(new DynamicFilterNameAttribute(name, DynamicFilterNames.translationKey(stack.getHoverName())));
            }
            return attributes;
        }

        @Override
        public MapCodec<? extends ItemAttribute> codec() {
            return DynamicFilterNameAttribute.CODEC;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, ? extends ItemAttribute> streamCodec() {
            return DynamicFilterNameAttribute.STREAM_CODEC;
        }
    }
}
