/*
 * Adapts a serialization Codec into a ByteBuf stream codec whose NBT reads are capped by an
 * accounter sized by ChannelTextLimits.nbtBudget; the supplier builds a new accounter on every
 * call, so each decode starts with its own full budget.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.api.channel.ChannelTextLimits;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class PanelChannelTextCodec {
    private PanelChannelTextCodec() {}

    public static <T> StreamCodec<ByteBuf, T> config(Codec<T> codec) {
        return ByteBufCodecs.fromCodec(codec, () ->
            NbtAccounter.create(ChannelTextLimits.nbtBudget(2097152L, 8)));
    }
}
