/*
 * Defines the client-to-server packet that asks a ticketing device to run one action, addressed by
 * block position and the session token from the last snapshot. The codec writes position, token
 * and the action's ordinal, then a body chosen by the action. The misclick action sends one
 * boolean. Workbench actions send revision and template id, plus settings only for SAVE_INVOICE.
 * Other reader actions send three booleans and a pulse byte. Decoding rebuilds the payload through
 * the same factories, so fields absent from the wire get their defaults (false, pulse 3, zero,
 * DEFAULT settings), and encode and decode must branch identically.
 */
package com.daltedex.network.device;

import com.daltedex.DalteDex;
import com.daltedex.ticket.InvoiceSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Every action carries all fields, but only the ones in its wire branch reach the server; the rest
 * come back as defaults after decoding.
 */
public record DeviceActionPayload(
        BlockPos pos,
        long sessionToken,
        Action action,
        boolean readerActivationMode,
        boolean readerRemoteActivation,
        boolean readerRemoteLongSignal,
        int readerPulseSeconds,
        long invoiceRevision,
        int invoiceTemplateId,
        InvoiceSettings invoiceSettings,
        boolean readerMisclickPrevention) implements CustomPacketPayload {
    /**
     * Replaces null settings with DEFAULT, so encoding a SAVE_INVOICE can always call write on
     * them.
     */
    public DeviceActionPayload {
        invoiceSettings = invoiceSettings == null ? InvoiceSettings.DEFAULT : invoiceSettings;
    }

    /**
     * Builds a reader-style payload with zero revision and template, DEFAULT settings and misclick
     * prevention off.
     */
    public DeviceActionPayload(
            BlockPos pos,
            long sessionToken,
            Action action,
            boolean readerActivationMode,
            boolean readerRemoteActivation,
            boolean readerRemoteLongSignal,
            int readerPulseSeconds) {
        this(pos, sessionToken, action, readerActivationMode, readerRemoteActivation,
                readerRemoteLongSignal, readerPulseSeconds, 0, 0, InvoiceSettings.DEFAULT, false);
    }

    /**
     * Reader flags are false and pulse is 3 because none of them are written for workbench
     * actions, so these match what the decoder produces.
     */
    public static DeviceActionPayload workbenchAction(
            BlockPos pos,
            long sessionToken,
            Action action,
            long revision,
            int templateId,
            InvoiceSettings settings) {
        return new DeviceActionPayload(
                pos, sessionToken, action, false, false, false, 3,
                revision, templateId, settings, false);
    }

    public static final Type<DeviceActionPayload> TYPE = new Type<>(DalteDex.id("device_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeviceActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public DeviceActionPayload decode(RegistryFriendlyByteBuf buffer) {
                    BlockPos pos = buffer.readBlockPos();
                    long token = buffer.readLong();
                    // The ordinal arrives as an unsigned byte from 0 to 255; with ten constants,
                    // any value from 10 up is rejected before indexing values().
                    int ordinal = buffer.readUnsignedByte();
                    if (ordinal >= Action.values().length) {
                        throw new IllegalArgumentException(
                                "Unknown AFN device action: " + ordinal);
                    }
                    Action action = Action.values()[ordinal];
                    // Checked first to mirror encode, whose misclick branch comes before the
                    // workbench branch.
                    if (action == Action.SET_READER_MISCLICK_PREVENTION) {
                        return setReaderMisclickPrevention(pos, token, buffer.readBoolean());
                    }
                    if (action.isWorkbenchAction()) {
                        long revision = buffer.readVarLong();
                        int templateId = buffer.readVarInt();
                        // Only SAVE_INVOICE has settings on the wire; the other workbench actions
                        // fall back to DEFAULT.
                        InvoiceSettings settings = action == Action.SAVE_INVOICE
                                ? InvoiceSettings.read(buffer) : InvoiceSettings.DEFAULT;
                        return workbenchAction(
                                pos, token, action, revision, templateId, settings);
                    }
                    // Argument order matches encode: activation mode, remote activation, long
                    // signal, then pulse as an unsigned byte.
                    return new DeviceActionPayload(
                            pos, token, action,
                            buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                            buffer.readUnsignedByte());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, DeviceActionPayload payload) {
                    buffer.writeBlockPos(payload.pos);
                    buffer.writeLong(payload.sessionToken);
                    buffer.writeByte(payload.action.ordinal());
                    if (payload.action == Action.SET_READER_MISCLICK_PREVENTION) {
                        buffer.writeBoolean(payload.readerMisclickPrevention);
                    } else if (payload.action.isWorkbenchAction()) {
                        buffer.writeVarLong(payload.invoiceRevision);
                        buffer.writeVarInt(payload.invoiceTemplateId);
                        if (payload.action == Action.SAVE_INVOICE) {
                            payload.invoiceSettings.write(buffer);
                        }
                    } else {
                        buffer.writeBoolean(payload.readerActivationMode);
                        buffer.writeBoolean(payload.readerRemoteActivation);
                        buffer.writeBoolean(payload.readerRemoteLongSignal);
                        // writeByte sends only the low eight bits, matching the unsigned read on
                        // decode, which yields 0 to 255.
                        buffer.writeByte(payload.readerPulseSeconds);
                    }
                }
            };

    public static DeviceActionPayload setReaderMode(BlockPos pos, long token, boolean activation) {
        return new DeviceActionPayload(
                pos, token, Action.SET_READER_MODE, activation, false, false, 3);
    }

    public static DeviceActionPayload setReaderRemoteActivation(
            BlockPos pos, long token, boolean remoteActivation) {
        return new DeviceActionPayload(
                pos, token, Action.SET_READER_REMOTE, false, remoteActivation, false, 3);
    }

    public static DeviceActionPayload setReaderLongSignal(
            BlockPos pos, long token, boolean longSignal) {
        // Remote activation is set true together with the long-signal flag; the server handler for
        // SET_READER_LONG reads only the long-signal value.
        return new DeviceActionPayload(
                pos, token, Action.SET_READER_LONG, false, true, longSignal, 3);
    }

    public static DeviceActionPayload setReaderPulseSeconds(
            BlockPos pos, long token, int pulseSeconds) {
        // The pulse is not range-checked here; the server handler checks it with
        // validReaderPulseSeconds before applying it.
        return new DeviceActionPayload(
                pos, token, Action.SET_READER_PULSE, false, false, false, pulseSeconds);
    }

    /**
     * The only action whose body is a single boolean; every other field is a default.
     */
    public static DeviceActionPayload setReaderMisclickPrevention(
            BlockPos pos, long token, boolean preventMisclick) {
        return new DeviceActionPayload(pos, token, Action.SET_READER_MISCLICK_PREVENTION,
                false, false, false, 3, 0, 0, InvoiceSettings.DEFAULT,
                preventMisclick);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The ordinal is the wire identifier, so reordering or inserting constants changes what each
     * byte means to the other side.
     */
    public enum Action {
        SET_READER_MODE,
        SET_READER_REMOTE,
        SET_READER_LONG,
        SET_READER_PULSE,
        SAVE_INVOICE,
        MAKE_TICKET_DIE,
        RECOVER_INVOICE,
        HOLD_MOLD,
        CANCEL_MOLD,
        SET_READER_MISCLICK_PREVENTION;

        /**
         * These three actions are routed to the open device menu rather than applied to the block
         * entity directly.
         */
        public boolean isMoldAction() {
            return this == MAKE_TICKET_DIE || this == HOLD_MOLD || this == CANCEL_MOLD;
        }

        /**
         * Includes the mold actions, so they share the revision and template-id wire body with the
         * invoice actions.
         */
        public boolean isWorkbenchAction() {
            return this == SAVE_INVOICE || this == RECOVER_INVOICE || isMoldAction();
        }
    }
}
