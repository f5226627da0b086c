/*
 * Server-to-client payload carrying one page of capture records, or an error, for the request
 * named by the UUID. The codec writes the UUID, the page as a VarInt, the complete flag, an error
 * of at most 192 characters and then the entries tag, and it reads them back in the same order.
 * The compact constructor rejects an out-of-range page, a null or too-long error, and null or
 * oversized entries. A bad page therefore throws both when it is built for sending and when it is
 * decoded.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.DalteDex;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CreateBlueprintCapturePage(UUID request, int page, boolean complete,
        String error, CompoundTag entries) implements CustomPacketPayload {

    /**
     * The server fills pages only to half of this, which leaves room for the wrapper tag.
     */
    public static final int MAX_PAGE_BYTES = 512 * 1024;
    public static final int MAX_TOTAL_BYTES = 256 * 1024 * 1024;
    public static final int MAX_RECORDS = 65_536;
    public static final int MAX_PAGES = 4096;
    public static final Type<CreateBlueprintCapturePage> TYPE =
            new Type<>(DalteDex.id("blueprint_create_capture_page"));
    private static final StreamCodec<ByteBuf, CompoundTag> TAG_CODEC =
            ByteBufCodecs.compoundTagCodec(() -> NbtAccounter.create(MAX_PAGE_BYTES));
    public static final StreamCodec<RegistryFriendlyByteBuf, CreateBlueprintCapturePage> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CreateBlueprintCapturePage decode(RegistryFriendlyByteBuf input) {
                    return new CreateBlueprintCapturePage(input.readUUID(), input.readVarInt(),
                            input.readBoolean(), input.readUtf(192), TAG_CODEC.decode(input));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, CreateBlueprintCapturePage value) {
                    output.writeUUID(value.request());
                    output.writeVarInt(value.page());
                    output.writeBoolean(value.complete());
                    output.writeUtf(value.error(), 192);
                    TAG_CODEC.encode(output, value.entries());
                }
            };

    public CreateBlueprintCapturePage {
        if (page < 0 || page >= MAX_PAGES || error == null || error.length() > 192 || entries == null
                || entries.sizeInBytes() > MAX_PAGE_BYTES) {
            throw new IllegalArgumentException("Invalid blueprint capture page");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
