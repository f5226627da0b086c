/*
 * Carries one page of blueprint editor state from server to client as a custom network payload:
 * summary counters and flags, frequency rows with their item stacks, a window of ACL rows, and the
 * latest search request. The hand-written STREAM_CODEC writes and reads fields in one fixed order,
 * and that order differs from the record's component order (saved follows status), so any change
 * to encode must be matched in decode. Decode rejects out-of-range counts and values with
 * IllegalArgumentException. Both directions check the ACL window with validateAclWindow.
 */
package com.daltedex.blueprint;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public record BlueprintEditorSnapshotPayload(int menuId, long token, int page, int entries, int visibleEntries, int devices,
        int hidden, int authenticated, boolean busy, boolean locked, boolean upload, int maxFileBytes, String filename,
        String status, List<BlueprintEditorSnapshotPayload.Entry> rows, List<BlueprintEditorSnapshotPayload.Acl> aclRows,
        int aclOffset, int aclEntries, String aclStatus, boolean saved, int searchRequestId, String searchQuery)
        implements CustomPacketPayload {
    /**
     * Channel identifier under which this payload is registered; type() returns it.
     */
    public static final CustomPacketPayload.Type<BlueprintEditorSnapshotPayload> TYPE =
            new CustomPacketPayload.Type<>(DalteDex.id("blueprint_editor_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlueprintEditorSnapshotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BlueprintEditorSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Reads in exactly the order encode writes; any mismatch shifts every later
                    // field and usually ends in one of the range checks below.
                    int menu = buffer.readVarInt();
                    long token = buffer.readLong();
                    int page = buffer.readVarInt(), entries = buffer.readVarInt();
                    int visibleEntries = buffer.readVarInt();
                    int devices = buffer.readVarInt(), hidden = buffer.readVarInt(), authenticated = buffer.readVarInt();
                    boolean busy = buffer.readBoolean(), locked = buffer.readBoolean(), upload = buffer.readBoolean();
                    int maxFileBytes = buffer.readVarInt();
                    // The file size budget must lie between 1024 and 134217728 inclusive; anything
                    // else fails the whole packet rather than being clamped.
                    if (maxFileBytes < 1024 || maxFileBytes > 134217728)
                        throw new IllegalArgumentException("Invalid blueprint file budget");
                    // These length limits match the maximum lengths that encode passes to
                    // writeUtf.
                    String filename = buffer.readUtf(192), status = buffer.readUtf(256);
                    // saved is read here, straight after status, because encode writes it at this
                    // point even though it is the twentieth record component.
                    boolean saved = buffer.readBoolean();
                    int count = buffer.readVarInt();
                    // At most seven rows per snapshot; zero is allowed and gives an empty list.
                    if (count < 0 || count > 7) throw new IllegalArgumentException("Too many blueprint rows");
                    ArrayList<Entry> rows = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        int index = buffer.readVarInt();
                        String device = buffer.readUtf(192);
                        String blockId = buffer.readUtf(128), label = buffer.readUtf(160);
                        int slotCount = buffer.readVarInt();
                        // slotCount must be 1 or 2 on the wire; the Entry constructor would clamp
                        // it, but decode rejects it instead.
                        if (slotCount < 1 || slotCount > 2)
                            throw new IllegalArgumentException("Invalid blueprint slot count");
                        boolean acceptsNative = buffer.readBoolean();
                        boolean deviceStart = buffer.readBoolean();
                        boolean collapsible = buffer.readBoolean();
                        boolean collapsed = buffer.readBoolean();
                        int groupedCount = buffer.readVarInt();
                        // groupedCount must be in 1..4096; zero or larger values fail the packet.
                        if (groupedCount < 1 || groupedCount > 4096)
                            throw new IllegalArgumentException("Invalid grouped frequency count");
                        // OPTIONAL_STREAM_CODEC allows empty stacks, so a row may carry no item;
                        // the Entry constructor then reduces any non-empty stack to count 1.
                        ItemStack first = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                        ItemStack second = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                        rows.add(new Entry(index, device, blockId, label, slotCount, acceptsNative, deviceStart,
                                collapsible, collapsed, groupedCount, first, second));
                    }
                    int aclCount = buffer.readVarInt();
                    // At most thirteen ACL rows, the same page size that validateAclWindow
                    // enforces.
                    if (aclCount < 0 || aclCount > 13) throw new IllegalArgumentException("Too many blueprint ACL entries");
                    ArrayList<Acl> acl = new ArrayList<>(aclCount);
                    for (int i = 0; i < aclCount; i++) {
                        long handle = buffer.readLong(); String name = buffer.readUtf(64);
                        // Permission travels as its enum ordinal in one unsigned byte, so values 4
                        // to 255 are rejected, and reordering the enum changes what sent values
                        // mean.
                        int permission = buffer.readUnsignedByte();
                        if (permission >= Permission.values().length)
                            throw new IllegalArgumentException("Invalid blueprint ACL permission");
                        acl.add(new Acl(handle, name, Permission.values()[permission], buffer.readBoolean()));
                    }
                    int aclOffset = buffer.readVarInt();
                    int aclEntries = buffer.readVarInt();
                    // Checked against the number of ACL rows actually read, so the offset and the
                    // total must describe exactly this slice.
                    validateAclWindow(aclOffset, aclEntries, aclCount);
                    String aclStatus = buffer.readUtf(128);
                    int searchRequestId = buffer.readVarInt();
                    // Negative request ids are rejected; zero is accepted.
                    if (searchRequestId < 0) throw new IllegalArgumentException("Invalid blueprint search request");
                    String searchQuery = buffer.readUtf(128);
                    // List.copyOf gives the decoded payload unmodifiable row lists.
                    return new BlueprintEditorSnapshotPayload(menu, token, page, entries, visibleEntries, devices, hidden,
                            authenticated, busy, locked, upload, maxFileBytes, filename, status, List.copyOf(rows),
                            List.copyOf(acl), aclOffset, aclEntries, aclStatus, saved, searchRequestId, searchQuery);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BlueprintEditorSnapshotPayload payload) {
                    // Checked first, so an inconsistent window throws before any field of this
                    // payload is written.
                    validateAclWindow(payload.aclOffset, payload.aclEntries, payload.aclRows.size());
                    buffer.writeVarInt(payload.menuId).writeLong(payload.token);
                    buffer.writeVarInt(payload.page).writeVarInt(payload.entries).writeVarInt(payload.visibleEntries);
                    buffer.writeVarInt(payload.devices)
                            .writeVarInt(payload.hidden).writeVarInt(payload.authenticated);
                    buffer.writeBoolean(payload.busy).writeBoolean(payload.locked).writeBoolean(payload.upload);
                    buffer.writeVarInt(payload.maxFileBytes);
                    buffer.writeUtf(payload.filename, 192)
                            .writeUtf(payload.status, 256).writeBoolean(payload.saved);
                    buffer.writeVarInt(payload.rows.size());
                    for (Entry e : payload.rows) {
                        buffer.writeVarInt(e.index).writeUtf(e.device, 192)
                                .writeUtf(e.blockId, 128).writeUtf(e.label, 160);
                        buffer.writeVarInt(e.slotCount).writeBoolean(e.acceptsNative)
                                .writeBoolean(e.deviceStart).writeBoolean(e.collapsible)
                                .writeBoolean(e.collapsed).writeVarInt(e.groupedCount);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, e.first);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, e.second);
                    }
                    buffer.writeVarInt(payload.aclRows.size());
                    // Each ACL row is written as the handle as a full long, the name up to 64
                    // chars, the permission ordinal as one byte, then the online flag.
                    for (Acl a : payload.aclRows) buffer.writeLong(a.handle).writeUtf(a.name, 64)
                            .writeByte(a.permission.ordinal()).writeBoolean(a.online);
                    buffer.writeVarInt(payload.aclOffset).writeVarInt(payload.aclEntries)
                            .writeUtf(payload.aclStatus, 128);
                    buffer.writeVarInt(payload.searchRequestId).writeUtf(payload.searchQuery, 128);
                }
            };

    /**
     * Constant order matters, because the codec maps permissions to and from their ordinals.
     */
    public enum Permission { NONE, READ, WRITE, MIXED }
    public record Entry(int index, String device, String blockId, String label, int slotCount, boolean acceptsNative,
                        boolean deviceStart, boolean collapsible, boolean collapsed, int groupedCount,
                        ItemStack first, ItemStack second) {
        /**
         * Normalizes every row: null strings become empty, and stacks are copied with count 1 (or
         * 0 when empty), so a stack's own size is dropped. slotCount is clamped into 1..2 and
         * groupedCount is raised to at least 1. For example, slotCount 5 becomes 2 and
         * groupedCount 0 becomes 1.
         */
        public Entry {
            device = device == null ? "" : device;
            blockId = blockId == null ? "" : blockId;
            label = label == null ? "" : label;
            first = first == null ? ItemStack.EMPTY : first.copyWithCount(first.isEmpty() ? 0 : 1);
            second = second == null ? ItemStack.EMPTY : second.copyWithCount(second.isEmpty() ? 0 : 1);
            slotCount = Math.max(1, Math.min(2, slotCount));
            groupedCount = Math.max(1, groupedCount);
        }

        /**
         * Shorthand for a single ungrouped row: blockId doubles as the device, the row starts its
         * device, and it is neither collapsible nor collapsed. acceptsNative is false and
         * groupedCount is 1.
         */
        public Entry(int index, String blockId, String label, int slotCount, ItemStack first, ItemStack second) {
            this(index, blockId, blockId, label, slotCount, false, true, false, false, 1, first, second);
        }

        /**
         * Display value is the first stack's hover name, or empty when no item is set.
         */
        public String value() { return first.isEmpty() ? "" : first.getHoverName().getString(); }
        /**
         * True only when the first slot holds an item that AFNItems.isAuthBoard accepts.
         */
        public boolean authenticated() { return !first.isEmpty() && AFNItems.isAuthBoard(first); }
        public boolean contentsVisible() { return !collapsed; }
    }
    public record Acl(long handle, String name, Permission permission, boolean online) {}

    /**
     * Accepts a page of at most thirteen rows starting at offset, within a total of entries in
     * 0..1000. The offset may not exceed entries - 13 (or 0 when there are fewer than 13 entries),
     * and the row count must equal the rows left from offset, capped at 13. With 20 entries,
     * offsets 0..7 are allowed and each needs 13 rows; 5 entries need offset 0 and exactly 5 rows;
     * 0 entries need no rows.
     */
    private static void validateAclWindow(int offset, int entries, int count) {
        if (entries < 0 || entries > 1000
                || offset < 0 || offset > Math.max(0, entries - 13)
                || count != Math.min(13, entries - offset))
            throw new IllegalArgumentException("Invalid blueprint ACL window");
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
