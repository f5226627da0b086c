/*
 * Carries the visual stack shown on a pager lectern, located by dimension id and block position.
 * The codec writes the dimension, then the position, then an optional stack that may be empty. The
 * compact constructor requires both location fields, copies the stack down to one item and accepts
 * only an empty stack or a visual-only pager. The same check runs during decode, so a received
 * payload holding any other stack throws.
 */
package com.daltedex.pager;

import com.daltedex.DalteDex;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record PagerLecternVisualPayload(
        ResourceLocation dimension,
        BlockPos pos,
        ItemStack visual) implements CustomPacketPayload {
    public static final Type<PagerLecternVisualPayload> TYPE =
            new Type<>(DalteDex.id("pager_lectern_visual"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PagerLecternVisualPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public PagerLecternVisualPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new PagerLecternVisualPayload(
                            buffer.readResourceLocation(),
                            buffer.readBlockPos(),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer,
                        PagerLecternVisualPayload payload) {
                    buffer.writeResourceLocation(payload.dimension());
                    buffer.writeBlockPos(payload.pos());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.visual());
                }
            };

    public PagerLecternVisualPayload {
        dimension = Objects.requireNonNull(dimension, "dimension");
        // immutable() keeps a mutable BlockPos passed in from changing the stored position later.
        pos = Objects.requireNonNull(pos, "pos").immutable();
        visual = visual == null ? ItemStack.EMPTY : visual.copyWithCount(1);
        // An empty stack skips the check; a non-pager item, or a pager whose data is not
        // visualOnly, throws.
        if (!visual.isEmpty() && (!(visual.getItem() instanceof PagerItem)
                || !PagerData.from(visual).visualOnly()))
            throw new IllegalArgumentException("Lectern visuals require a public pager snapshot");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
