/*
 * Pairs one channel's map payload text with its dimension, and checks the text against the shared
 * channel transport limits both when decoding and when constructing.
 */
package com.daltedex.xaero;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.data.ChannelTextStorage;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

/** Xaero map payload for one map channel, tagged with its dimension. */
public record XaeroReceiverContent(ResourceLocation dimension, String value) {

    public static final XaeroReceiverContent EMPTY =
        new XaeroReceiverContent(ResourceLocation.withDefaultNamespace("overworld"), "");

    public static final Codec<XaeroReceiverContent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        net.minecraft.resources.ResourceLocation.CODEC.fieldOf("dimension").forGetter(XaeroReceiverContent::dimension),
        ChannelTextStorage.CODEC
            .validate(text -> validText(text) ? DataResult.success(text) : DataResult.error(() -> "Invalid map channel content"))
            .fieldOf("value").forGetter(XaeroReceiverContent::value)
    ).apply(instance, XaeroReceiverContent::new));

    public XaeroReceiverContent {
        if (dimension == null || !validText(value))
            throw new IllegalArgumentException("Invalid map channel content");
        // Empty text always carries the overworld dimension, so every empty payload equals EMPTY
        // whatever dimension it was given.
        if (value.isEmpty())
            dimension = ResourceLocation.withDefaultNamespace("overworld");
    }

    /**
     * Shared by the codec and the constructor, so decoded and built values follow the same rule.
     */
    public static boolean validText(String text) {
        return ChannelTextLimits.validTransport(text);
    }

}
