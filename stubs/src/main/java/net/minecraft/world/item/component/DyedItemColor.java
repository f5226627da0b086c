// Stand-in for Minecraft: the data component holding a dyed item's RGB colour.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    private static final Codec<DyedItemColor> FULL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("rgb").forGetter(DyedItemColor::rgb),
            Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(DyedItemColor::showInTooltip)
    ).apply(instance, DyedItemColor::new));
    public static final Codec<DyedItemColor> CODEC = Codec.withAlternative(FULL_CODEC, Codec.INT.xmap(rgb -> new DyedItemColor(rgb, true), DyedItemColor::rgb));
    public static final StreamCodec<ByteBuf, DyedItemColor> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DyedItemColor::rgb,
            ByteBufCodecs.BOOL, DyedItemColor::showInTooltip,
            DyedItemColor::new);
    public static final int LEATHER_COLOR = 0xFFA06540;

    public static int getOrDefault(ItemStack stack, int fallback) {
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color != null ? 0xFF000000 | color.rgb : fallback;
    }

    public DyedItemColor withTooltip(boolean show) { return new DyedItemColor(rgb, show); }
}
