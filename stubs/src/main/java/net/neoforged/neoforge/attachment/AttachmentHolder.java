// Stand-in for NeoForge: a plain store of data attachments; entities, chunks, levels and block entities may extend it.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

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
}
