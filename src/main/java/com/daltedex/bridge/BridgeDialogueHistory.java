/*
 * Keeps a capped log of pager messages and a per-source revision table that rejects stale wireless
 * payloads. Appending evicts from the front until both the count limit and an estimated byte
 * budget hold. Readers get a cached unmodifiable copy that is rebuilt after each change.
 * projectValue previews a pending value as an extra trailing message without storing it, and
 * retainValue commits that preview and remembers its id. Messages, revisions and the retained id
 * round-trip through NBT via toTag, receivedToTag and fromTag.
 */
package com.daltedex.bridge;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.pager.PagerMessage;

import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Bounded persistent message log. */
public final class BridgeDialogueHistory {
    public static final int MAX_MESSAGES = 64;
    public static final int MAX_BYTES = 32 * 1024;
    /**
     * Cap on tracked sources, enforced by accept, receivedToTag and fromTag.
     */
    private static final int MAX_ACTIVE_SOURCES = 128;

    private final ArrayList<PagerMessage> messages = new ArrayList<>();
    /**
     * Insertion-ordered, so the entry the iterator returns first is the eviction candidate.
     */
    private final Map<Source, Long> received = new LinkedHashMap<>();
    private int bytes;
    /**
     * Null means stale; mutators clear it so messages() rebuilds on the next read.
     */
    private List<PagerMessage> immutableSnapshot;
    private UUID retainedValueId;

    public void observePower(int strength) {
        // Zero or negative power forgets every revision, so any revision from any source is
        // accepted again.
        if (strength <= 0) {
            received.clear();
        }
    }

    public boolean accept(AFNWirelessPayload payload) {
        if (payload == null) return false;
        Source source = new Source(payload.originBridgeId(), payload.originChannelId());
        Long previous = received.get(source);
        // Revisions must strictly increase per source: with 5 stored, revision 5 is rejected and 6
        // is accepted.
        if (previous != null && previous >= payload.revision()) return false;
        received.put(source, payload.revision());
        while (received.size() > MAX_ACTIVE_SOURCES) received.remove(received.keySet().iterator().next());
        return true;
    }

    public void append(PagerMessage message) {
        if (message == null) return;
        messages.add(message);
        bytes += byteSize(message);
        immutableSnapshot = null;
        // The 65th message pushes out the first. A single message larger than MAX_BYTES leaves the
        // list empty.
        while (messages.size() > MAX_MESSAGES || bytes > MAX_BYTES) {
            bytes -= byteSize(messages.removeFirst());
        }
    }

    public List<PagerMessage> messages() {
        // Until the next mutation the same instance is returned, which lets retainValue detect
        // "nothing added" by identity.
        if (immutableSnapshot == null) immutableSnapshot = new BoundedList(messages);
        return immutableSnapshot;
    }

    public List<PagerMessage> projectValue(UUID valueId, String wire, long now) {
        List<PagerMessage> durable = messages();
        // A value already retained is not shown twice.
        if (valueId.equals(retainedValueId)) return durable;
        PagerMessage.ParsedContent parsed = PagerMessage.parseContent(wire);
        if (!durable.isEmpty()) {
            PagerMessage last = durable.getLast();
            // If the newest stored message matches the parsed avatar, name and text, the preview
            // adds nothing and the stored snapshot itself is returned.
            if (last.avatar().equals(parsed.avatar()) && last.name().equals(parsed.name())
                    && last.message().equals(parsed.message())) return durable;
        }
        ArrayList<PagerMessage> result = new ArrayList<>(durable);
        result.add(new PagerMessage(valueId, parsed.avatar(), parsed.name(), parsed.message(), now, false));
        // Re-applies both limits, so adding the preview may drop the oldest stored message from
        // the result.
        return bounded(result);
    }

    public void retainValue(UUID valueId, String wire, long now) {
        List<PagerMessage> visible = projectValue(valueId, wire, now);
        // Identity check: projectValue returns the cached snapshot when nothing new was built, so
        // only a freshly created trailing message is appended.
        if (visible != messages() && !visible.isEmpty()) append(visible.getLast());
        retainedValueId = valueId;
    }

    public UUID retainedValueId() {
        return retainedValueId;
    }

    public int size() {
        return messages.size();
    }

    public void clearMessages() {
        messages.clear();
        bytes = 0;
        immutableSnapshot = null;
        retainedValueId = null;
    }

    public int bytes() {
        return bytes;
    }

    public long oldestTime() {
        // An empty log reports Long.MAX_VALUE, so it never compares as older than a log that has
        // messages.
        return messages.isEmpty() ? Long.MAX_VALUE : messages.getFirst().time();
    }

    /**
     * Returns the estimated bytes freed, or 0 when the log is empty.
     */
    public int removeOldest() {
        if (messages.isEmpty()) return 0;
        int removed = byteSize(messages.removeFirst());
        bytes -= removed;
        immutableSnapshot = null;
        return removed;
    }

    public ListTag toTag() {
        ListTag encoded = new ListTag();
        messages.forEach(message -> encoded.add(message.toTag()));
        return encoded;
    }

    public ListTag receivedToTag() {
        ListTag encoded = new ListTag();
        for (Map.Entry<Source, Long> entry : received.entrySet()) {
            Source source = entry.getKey();
            Long revision = entry.getValue();
            // Rows with missing ids or a negative revision are skipped, and at most
            // MAX_ACTIVE_SOURCES rows are written.
            if (source == null || revision == null || revision < 0 || source.device() == null || source.channel() == null) continue;
            CompoundTag row = new CompoundTag();
            row.putUUID("Device", source.device());
            row.putUUID("Channel", source.channel());
            row.putLong("Revision", revision);
            encoded.add(row);
            if (encoded.size() >= MAX_ACTIVE_SOURCES) break;
        }
        return encoded;
    }

    public static BridgeDialogueHistory fromTag(ListTag encoded) {
        return fromTag(encoded, null);
    }

    public static BridgeDialogueHistory fromTag(ListTag encoded, ListTag receivedEncoded) {
        return fromTag(encoded, receivedEncoded, null);
    }

    public static BridgeDialogueHistory fromTag(ListTag encoded, ListTag receivedEncoded, UUID retainedValueId) {
        BridgeDialogueHistory history = new BridgeDialogueHistory();
        history.retainedValueId = retainedValueId;
        // Only the last MAX_MESSAGES entries are read. append still enforces the byte budget, and
        // unreadable entries are skipped.
        for (int i = Math.max(0, encoded.size() - MAX_MESSAGES); i < encoded.size(); i++) {
            if (!(encoded.get(i) instanceof CompoundTag tag)) continue;
            PagerMessage message = PagerMessage.fromTag(tag);
            if (message != null) history.append(message);
        }
        if (receivedEncoded != null) {
            // A row is restored only if it has both UUIDs, a long revision and a non-negative
            // value. Loading stops after MAX_ACTIVE_SOURCES rows are restored.
            for (int i = 0; i < receivedEncoded.size() && history.received.size() < MAX_ACTIVE_SOURCES; i++) {
                if (!(receivedEncoded.get(i) instanceof CompoundTag tag)
                        || !tag.hasUUID("Device") || !tag.hasUUID("Channel") || !tag.contains("Revision", net.minecraft.nbt.Tag.TAG_LONG)) continue;
                long revision = tag.getLong("Revision");
                if (revision >= 0) history.received.put(new Source(tag.getUUID("Device"), tag.getUUID("Channel")), revision);
            }
        }
        return history;
    }

    public static List<PagerMessage> bounded(List<PagerMessage> messages) {
        if (messages == null || messages.isEmpty()) return List.of();
        // A list that is already bounded is returned as is. Any other list is copied through a
        // temporary history so both limits apply.
        if (messages instanceof BoundedList) return messages;
        BridgeDialogueHistory history = new BridgeDialogueHistory();
        for (int i = Math.max(0, messages.size() - MAX_MESSAGES); i < messages.size(); i++) history.append(messages.get(i));
        return history.messages();
    }

    private static int byteSize(PagerMessage message) {
        // The estimate is a fixed 64 plus the UTF-8 lengths. Avatar "a", name "Bob" and text "hi"
        // give 64+1+3+2 = 70.
        return 64 + message.avatar().getBytes(StandardCharsets.UTF_8).length
                + message.name().getBytes(StandardCharsets.UTF_8).length
                + message.message().getBytes(StandardCharsets.UTF_8).length;
    }

    private record Source(UUID device, UUID channel) {}

    private static final class BoundedList extends AbstractList<PagerMessage> implements RandomAccess {
        private final List<PagerMessage> values;

        private BoundedList(List<PagerMessage> values) {
            // Copies the list, so later appends to the live log do not show through an existing
            // snapshot.
            this.values = Collections.unmodifiableList(new ArrayList<>(values));
        }

        @Override
        public PagerMessage get(int index) {
            return values.get(index);
        }

        @Override
        public int size() {
            return values.size();
        }
    }
}
