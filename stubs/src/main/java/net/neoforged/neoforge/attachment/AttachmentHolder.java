// Stand-in for NeoForge: a plain store of data attachments, saved and loaded by their registered ids; entities, chunks, levels and block entities may extend it.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegistryManager;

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
        // Any type is accepted here, unlike NeoForge, which throws IllegalArgumentException for an
        // attachment type that is not registered.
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

    /** The serializable attachments under their registry ids (a value saving as null is left out), or null when there are none; saved with the holder, e.g. its chunk. */
    @SuppressWarnings("unchecked")
    public final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> e : attachments().entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            ResourceLocation id = RegistryManager.getId(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, type);
            Tag saved = id != null && type.shouldSerialize(e.getValue()) ? type.write(e.getValue(), provider) : null;
            if (saved != null) {
                if (tag == null) {
                    tag = new CompoundTag();
                }
                tag.put(id.toString(), saved);
            }
        }
        return tag;
    }

    /** Reads back the attachments that serializeAttachments wrote; unknown ids are skipped. */
    public final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null && RegistryManager.get(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, id) instanceof AttachmentType<?> type
                    && type.isSerializable()) {
                map().put(type, type.read(getExposedHolder(), tag.get(key), provider));
            }
        }
    }

    /** The attachments held, by type (for saving and for copying on death). */
    public final Map<AttachmentType<?>, Object> attachments() {
        return attachments == null ? Map.of() : attachments;
    }
}
