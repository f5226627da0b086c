/*
 * Defines the client-to-server payload that carries a container id and two item stacks, along with
 * how it is written to and read from the network buffer.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Client-to-server selection of the two board stacks for an open Panel Link menu. */
public record PanelLinkBoardSelection(
        int containerId, ItemStack first, ItemStack second) implements CustomPacketPayload {
    /**
     * Payload type id that ties incoming packets to this codec and to the handler registered for
     * it.
     */
    public static final Type<PanelLinkBoardSelection> TYPE =
            new Type<>(DalteDex.id("panel_link_board_selection"));

    /**
     * Writes the container id as a VarInt, then both stacks with the optional codec, so empty
     * stacks are allowed; decode reads the fields back in exactly this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PanelLinkBoardSelection>
            STREAM_CODEC = new StreamCodec<>() {
                @Override
                public PanelLinkBoardSelection decode(RegistryFriendlyByteBuf buffer) {
                    return new PanelLinkBoardSelection(
                            buffer.readVarInt(),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, PanelLinkBoardSelection payload) {
                    buffer.writeVarInt(payload.containerId());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.first());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.second());
                }
            };

    /**
     * Keeps copies of both stacks, so later changes to the stacks passed in, including freshly
     * decoded ones, do not reach the payload.
     */
    public PanelLinkBoardSelection {
        first = first.copy();
        second = second.copy();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
