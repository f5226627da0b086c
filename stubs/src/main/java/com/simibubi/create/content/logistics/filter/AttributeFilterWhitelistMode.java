// Stand-in for Create: how an attribute filter combines its attributes, enough for the mod's code to run.
package com.simibubi.create.content.logistics.filter;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum AttributeFilterWhitelistMode implements StringRepresentable {
    WHITELIST_DISJ, WHITELIST_CONJ, BLACKLIST;

    public static final Codec<AttributeFilterWhitelistMode> CODEC =
        StringRepresentable.fromValues(AttributeFilterWhitelistMode::values);
    public static final StreamCodec<ByteBuf, AttributeFilterWhitelistMode> STREAM_CODEC =
        ByteBufCodecs.VAR_INT.map(i -> values()[i], AttributeFilterWhitelistMode::ordinal);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
