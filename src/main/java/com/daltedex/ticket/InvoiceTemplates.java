/*
 * Immutable collection of up to 32 template plates, each with a distinct id from 1 to 32, plus the
 * selected id or NONE. Each change (add, select, save) either returns the same instance when
 * nothing changes or builds a new one through the validating constructor. toTag and migrate
 * persist it; migrate also accepts a single InvoiceSettings compound and turns it into plate 1.
 * write and read carry it over the network, selected id first, then the count, then each id with
 * its settings.
 */
package com.daltedex.ticket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/** 可复用的票据模板集合，以及当前选中的模板 id。 */
public record InvoiceTemplates(List<Plate> plates, int selectedId) {
    public static final int NONE = 0;
    public static final int MAX_PLATES = 32;
    public static final InvoiceTemplates EMPTY = new InvoiceTemplates(List.of(), NONE);

    public InvoiceTemplates {
        plates = List.copyOf(plates); // 校验与保存的不可变快照必须是同一份数据。
        HashSet<Integer> ids = new HashSet<>();
        // ids.add returns false on a repeated id, so duplicates fail; a selected id must be NONE
        // or the id of a listed plate.
        if (plates.size() > MAX_PLATES || plates.stream().anyMatch(plate -> !ids.add(plate.id()))
                || selectedId != NONE && !ids.contains(selectedId))
            throw new IllegalArgumentException("Invalid ticket workbench plates");
    }

    public Optional<InvoiceSettings> settings(int id) {
        return plates.stream().filter(plate -> plate.id() == id).map(Plate::settings).findFirst();
    }

    /** 没有模板时新建一块并选中；未选中时选中第一块。 */
    public InvoiceTemplates ensureSelected() {
        if (plates.isEmpty()) return add();
        return selectedId == NONE ? select(plates.getFirst().id()) : this;
    }

    public InvoiceTemplates add() {
        if (plates.size() == MAX_PLATES) return this;
        // The new id is one above the highest existing id, e.g. plates 1 and 3 give 4, and no
        // plates give 1; the Plate constructor rejects any id above 32.
        int id = plates.stream().mapToInt(Plate::id).max().orElse(0) + 1;
        ArrayList<Plate> next = new ArrayList<>(plates); next.add(new Plate(id, InvoiceSettings.DEFAULT));
        // The added plate becomes the selection.
        return new InvoiceTemplates(next, id);
    }

    public InvoiceTemplates select(int id) {
        // Selecting NONE clears the selection, while an id with no plate leaves this instance
        // unchanged.
        return id == selectedId || id != NONE && settings(id).isEmpty() ? this : new InvoiceTemplates(plates, id);
    }

    public InvoiceTemplates save(int id, InvoiceSettings updated) {
        // Only the selected plate can be saved; an unknown id, or settings equal to the stored
        // ones, empties the Optional and returns this.
        if (id == NONE || id != selectedId || settings(id).filter(old -> !old.equals(updated)).isEmpty()) return this;
        // The replaced plate keeps its position in the list.
        return new InvoiceTemplates(plates.stream().map(plate -> plate.id() == id ? new Plate(id, updated) : plate).toList(), selectedId);
    }

    public CompoundTag toTag() {
        CompoundTag root = new CompoundTag();
        ListTag items = new ListTag();
        for (Plate plate : plates) { CompoundTag tag = plate.settings().toTag(); tag.putInt("id", plate.id()); items.add(tag); }
        root.put("plates", items); root.putInt("selected", selectedId);
        return root;
    }

    /** 从新版集合或旧版单份设置恢复；id 无效或重复的条目被跳过。 */
    public static InvoiceTemplates migrate(CompoundTag tag) {
        // 10 is the NBT compound tag type, so getList below yields only compounds and the cast
        // holds.
        if (tag.contains("InvoiceTemplates", 10)) {
            CompoundTag root = tag.getCompound("InvoiceTemplates");
            ArrayList<Plate> plates = new ArrayList<>(); HashSet<Integer> ids = new HashSet<>();
            for (Tag value : root.getList("plates", 10)) {
                CompoundTag item = (CompoundTag) value; int id = item.getInt("id");
                // A missing id reads as 0; ids outside 1 to 32 or already seen are skipped, and
                // invalid settings fall back to DEFAULT through fromTag.
                if (id > NONE && id <= MAX_PLATES && ids.add(id)) plates.add(new Plate(id, InvoiceSettings.fromTag(item)));
            }
            int selected = root.getInt("selected");
            // A selection pointing at a skipped plate becomes NONE instead of failing the
            // constructor.
            return new InvoiceTemplates(plates, ids.contains(selected) ? selected : NONE);
        }
        return tag.contains("InvoiceSettings", 10)
                ? new InvoiceTemplates(List.of(new Plate(1, InvoiceSettings.fromTag(tag.getCompound("InvoiceSettings")))), 1)
                : EMPTY;
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(selectedId); buf.writeVarInt(plates.size());
        for (Plate plate : plates) { buf.writeVarInt(plate.id()); plate.settings().write(buf); }
    }
    public static InvoiceTemplates read(FriendlyByteBuf buf) {
        int selected = buf.readVarInt(), size = buf.readVarInt();
        // The count is bounded before the list is allocated; ids and the selection are then
        // checked by Plate and the constructor, which throw on bad data.
        if (size < 0 || size > MAX_PLATES) throw new IllegalArgumentException("Invalid ticket workbench plate count");
        ArrayList<Plate> plates = new ArrayList<>(size);
        for (int i = 0; i < size; i++) plates.add(new Plate(buf.readVarInt(), InvoiceSettings.read(buf)));
        return new InvoiceTemplates(plates, selected);
    }
    public record Plate(int id, InvoiceSettings settings) {
        public Plate { if (id <= NONE || id > MAX_PLATES || settings == null) throw new IllegalArgumentException("Invalid plate"); }
    }
}
