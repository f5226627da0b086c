/*
 * Defines a pair of packets for viewing a board by BoardTarget: the outer record carries the
 * target, the board stack and an editable flag, while the nested Request carries only a target
 * asking for that board to be opened.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public record PropulsionBoardViewPayload(BoardTarget target, ItemStack board, boolean editable)
        implements CustomPacketPayload {
    /**
     * Built from BoardTarget's own write and read, and shared by both packets so the target is
     * encoded the same way in each.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, BoardTarget> TARGET_CODEC =
            StreamCodec.of(BoardTarget::write, BoardTarget::read);

    public static final Type<PropulsionBoardViewPayload> TYPE =
            new Type<>(DalteDex.id("propulsion_board_view"));
    /**
     * The fields are written and read in this order (target, stack, flag), and the constructor
     * receives them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PropulsionBoardViewPayload> CODEC =
            StreamCodec.composite(
                    TARGET_CODEC, PropulsionBoardViewPayload::target,
                    ItemStack.STREAM_CODEC, PropulsionBoardViewPayload::board,
                    ByteBufCodecs.BOOL, PropulsionBoardViewPayload::editable,
                    PropulsionBoardViewPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Client request to open the board at the given target. */
    public record Request(BoardTarget target) implements CustomPacketPayload {
        public static final Type<Request> TYPE =
                new Type<>(DalteDex.id("propulsion_board_open"));
        /**
         * map wraps the target codec, so a Request is encoded as just its target with nothing
         * else.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                TARGET_CODEC.map(Request::new, Request::target);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
