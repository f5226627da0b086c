/*
 * Round-trips a device snapshot through its stream codec, and checks that an out-of-range device
 * kind ordinal is rejected on decode.
 */
package com.daltedex.network.device;

import com.daltedex.block.DeviceKind;
import com.daltedex.ticket.InvoiceTemplates;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceSnapshotPayloadTest {
    private static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    /**
     * ItemStack does not override equals, so record equality would compare the boards by identity.
     * They are blanked here and compared with ItemStack.matches instead.
     */
    private static DeviceSnapshotPayload withoutBoards(DeviceSnapshotPayload p) {
        return new DeviceSnapshotPayload(p.pos(), p.kind(), p.sessionToken(), p.title(), p.ownerName(),
                p.frequency(), p.canWrite(), p.readerActivationMode(), p.readerRemoteActivation(),
                p.readerRemoteLongSignal(), p.readerPulseSeconds(), p.credentialReady(), ItemStack.EMPTY,
                ItemStack.EMPTY, p.invoiceRevision(), p.invoiceTemplates(), p.readerMisclickPrevention());
    }

    @Test
    void snapshotSurvivesItsCodec() {
        DeviceSnapshotPayload sent = new DeviceSnapshotPayload(new BlockPos(3, -60, 9),
                DeviceKind.INVOICE_MACHINE, 42L, "Gate", "Alex", "north.gate", true, true, false, true, 12,
                true, new ItemStack(Items.APPLE, 1), ItemStack.EMPTY, 7L, InvoiceTemplates.EMPTY.add(), true);
        RegistryFriendlyByteBuf buf = buffer();
        DeviceSnapshotPayload.STREAM_CODEC.encode(buf, sent);
        DeviceSnapshotPayload received = DeviceSnapshotPayload.STREAM_CODEC.decode(buf);

        assertEquals(withoutBoards(sent), withoutBoards(received));
        // Board A holds an apple and must match it after decoding; board B was empty and must stay
        // empty.
        assertTrue(ItemStack.matches(sent.boardA(), received.boardA()));
        assertTrue(received.boardB().isEmpty());
        // No bytes are left unread, so the decoder consumed exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void unknownDeviceKindIsRefused() {
        RegistryFriendlyByteBuf buf = buffer();
        buf.writeBlockPos(BlockPos.ZERO);
        // values().length is one past the last ordinal, so this byte names no DeviceKind.
        buf.writeByte(DeviceKind.values().length);
        assertThrows(IllegalArgumentException.class, () -> DeviceSnapshotPayload.STREAM_CODEC.decode(buf));
    }
}
