// Stand-in for NeoForge: a plain store of data attachments, saved and loaded by their registered ids; entities, chunks, levels and block entities may extend it.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private Map<AttachmentType<?>, Object> attachments;

    private Map<AttachmentType<?>, Object> map() {
        if (attachments == null) {
            attachments = new IdentityHashMap<>(4);
        }
        return attachments;
    }

    /** The holder handed to the attachment's default-value function. */
    protected IAttachmentHolder getExposedHolder() {
        return this;
    }

    @Override
    public final boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    @Override
    public final <T> boolean hasData(AttachmentType<T> type) {
        return attachments != null && attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> T getData(AttachmentType<T> type) {
        T value = (T) map().get(type);
        if (value == null) {
            value = type.createDefault(getExposedHolder());
            map().put(type, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data);
        return (T) map().put(type, data);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    /** The attachments held, by type (for saving and for copying on death). */
    public final Map<AttachmentType<?>, Object> attachments() {
        return attachments == null ? Map.of() : attachments;
    }

    /** The serializable attachments under their registered ids, or null when there is none to save. */
    public final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments().entrySet()) {
            Tag saved = save(entry.getKey(), entry.getValue(), provider);
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
            if (saved == null || id == null) continue;
            if (tag == null) tag = new CompoundTag();
            tag.put(id.toString(), saved);
        }
        return tag;
    }

    /** Reads back what serializeAttachments wrote; ids of unknown or unsaved types are skipped. */
    protected final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.tryParse(key));
            if (type != null && type.isSerializable()) map().put(type, load(type, tag.get(key), provider));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag save(AttachmentType<T> type, Object value, HolderLookup.Provider provider) {
        T data = (T) value;
        if (!type.shouldSerialize(data)) return null;
        if (type.codec() != null) return type.codec().encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), data).getOrThrow();
        return ((INBTSerializable<?>) data).serializeNBT(provider);
    }

    @SuppressWarnings("unchecked")
    private <T> T load(AttachmentType<T> type, Tag tag, HolderLookup.Provider provider) {
        if (type.codec() != null) return type.codec().parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
        T data = type.createDefault(getExposedHolder());
        ((INBTSerializable<Tag>) data).deserializeNBT(provider, tag);
        return data;
    }
}
