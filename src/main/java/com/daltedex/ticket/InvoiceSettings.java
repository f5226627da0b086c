/*
 * Holds one ticket template entry and enforces its limits on every construction path, including
 * the shorter constructors, tag loading and buffer reading. The name must be non-null, at most 64
 * characters, UTF-8 encodable and accepted by BoardTitle.validate, and it is then replaced by its
 * normalized form. Value and note are each capped at 4096 characters and 8192 UTF-8 bytes. Tags
 * leave out the default type and an empty note, and fromTag turns any IllegalArgumentException
 * into DEFAULT, while read lets the exception reach its caller.
 */
package com.daltedex.ticket;

import com.daltedex.data.BoardTitle;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * 票据模板项之一。名称、价值、票面、类型与备注分开保存；构造时校验长度、编码与名称格式。
 */
public record InvoiceSettings(String name, String value, TicketFace face, TicketType type, String note) {
    public static final int MAX_NAME_LENGTH = 64, MAX_VALUE_LENGTH = 4096, MAX_VALUE_BYTES = 8192;
    public static final InvoiceSettings DEFAULT = new InvoiceSettings("", "", TicketFace.BLANK);

    public InvoiceSettings(String name, String value, TicketFace face) {
        this(name, value, face, TicketType.VERIFY);
    }

    public InvoiceSettings(String name, String value, TicketFace face, TicketType type) {
        this(name, value, face, type, "");
    }

    public InvoiceSettings {
        // A null name fails here before BoardTitle.validate is reached, because the check
        // short-circuits.
        if (name == null || name.length() > MAX_NAME_LENGTH || !validText(value) || !validText(note)
                || face == null || type == null
                || !StandardCharsets.UTF_8.newEncoder().canEncode(name)
                || (type == TicketType.FREE && !note.isEmpty())) {
            throw new IllegalArgumentException("Invalid invoice settings");
        }
        BoardTitle.Validation title = BoardTitle.validate(name);
        if (!title.valid()) throw new IllegalArgumentException("Invalid ticket name");
        // Normalizing in the compact constructor means the stored name, tags and buffers all carry
        // the normalized form, not the caller's input.
        name = title.normalized();
        // The parsed amount is discarded, so this call serves only as a check that a CURRENCY
        // value is one TicketType.amount accepts.
        if (type == TicketType.CURRENCY) TicketType.amount(value);
    }

    public String remark() { return type == TicketType.FREE ? value : note; }
    private static boolean validText(String value) {
        return value != null && value.length() <= MAX_VALUE_LENGTH
                && value.getBytes(StandardCharsets.UTF_8).length <= MAX_VALUE_BYTES
                && StandardCharsets.UTF_8.newEncoder().canEncode(value);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("value", value);
        tag.put("face", face.toTag());
        // VERIFY is written as an absent key, and fromTag maps a missing "type" back to VERIFY.
        if (type != TicketType.VERIFY) tag.putString("type", type.id());
        // A missing "note" reads back as an empty string from getString, so omitting it
        // round-trips.
        if (!note.isEmpty()) tag.putString("note", note);
        return tag;
    }

    public static InvoiceSettings fromTag(CompoundTag tag) {
        try { // 保存数据无效时回退为空白模板。
            return new InvoiceSettings(tag.getString("name"), tag.getString("value"),
                    TicketFace.fromTag(tag.getCompound("face")),
                    tag.contains("type") ? TicketType.fromId(tag.getString("type")) : TicketType.VERIFY,
                    tag.getString("note"));
        } catch (IllegalArgumentException invalid) { return DEFAULT; }
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(name, MAX_NAME_LENGTH);
        // Fields go out in the same order and with the same length caps that read uses; the type
        // id is limited to 8 characters.
        buf.writeUtf(value, MAX_VALUE_LENGTH); face.write(buf); buf.writeUtf(type.id(), 8);
        buf.writeUtf(note, MAX_VALUE_LENGTH);
    }
    public static InvoiceSettings read(FriendlyByteBuf buf) {
        return new InvoiceSettings(buf.readUtf(MAX_NAME_LENGTH), buf.readUtf(MAX_VALUE_LENGTH), TicketFace.read(buf),
                TicketType.fromId(buf.readUtf(8)), buf.readUtf(MAX_VALUE_LENGTH));
    }
}
