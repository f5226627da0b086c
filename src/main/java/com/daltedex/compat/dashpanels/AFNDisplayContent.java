package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.AFNWirelessValueCodec;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The payload and strength a panel module received, shared by the display-style modules.
 *
 * <p>{@code retain} keeps the latest payload when activation ends (an empty snapshot), so a gauge
 * or screen still shows the last value; without it the content follows the channel exactly.
 * {@code numeric} accepts only payloads holding a single finite number and ignores any other.
 */
public final class AFNDisplayContent {
    private final boolean retain;
    private final boolean numeric;
    private AFNWirelessPayload payload;
    private int strength;

    public AFNDisplayContent(boolean retain, boolean numeric) {
        this.retain = retain;
        this.numeric = numeric;
    }

    public AFNWirelessPayload payload() { return payload; }

    public int strength() { return strength; }

    /** Clamps to 0..15 and reports whether the stored strength changed. */
    public boolean setStrength(int strength) {
        // For example 20 becomes 15 and -3 becomes 0.
        int clamped = Math.clamp(strength, 0, 15);
        if (clamped == this.strength) return false;
        this.strength = clamped;
        return true;
    }

    /**
     * Takes a received snapshot and reports whether payload or strength changed. A null snapshot
     * counts as empty. A payload this content does not accept leaves everything unchanged.
     */
    public boolean accept(AFNWirelessPayloadSnapshot snapshot) {
        AFNWirelessPayloadSnapshot received = snapshot == null ? AFNWirelessPayloadSnapshot.empty() : snapshot;
        // For numeric content, a present non-number returns before anything is touched, strength
        // included.
        if (received.present() && numeric && !Double.isFinite(number(received.payload().value()))) return false;
        // A present payload replaces the old one. An empty snapshot keeps the old payload when
        // retaining, otherwise takes the snapshot's payload.
        AFNWirelessPayload next = received.present() || !retain ? received.payload() : payload;
        boolean changed = !Objects.equals(payload, next);
        payload = next;
        // The non-short-circuit | makes sure strength is stored even when the payload already
        // changed.
        return setStrength(received.sourceStrength()) | changed;
    }

    /** Forgets the payload, for example when a radio is cleared; reports whether there was one. */
    public boolean clear() {
        if (payload == null) return false;
        payload = null;
        return true;
    }

    /** The single number a value holds, or NaN for text, booleans and vectors. */
    public static double number(AFNWirelessValue value) {
        if (value instanceof AFNWirelessValue.Real real && real.components().size() == 1) {
            double number = real.components().get(0);
            // NaN or infinite components count as no number, so numeric content rejects them.
            return Double.isFinite(number) ? number : Double.NaN;
        }
        return Double.NaN;
    }

    public void save(CompoundTag tag) {
        tag.putInt("afn_display_strength", strength);
        // With no payload only strength is written. On load the missing value then yields no
        // payload.
        if (payload == null) return;
        tag.putUUID("afn_display_bridge", payload.originBridgeId());
        tag.putUUID("afn_display_channel", payload.originChannelId());
        tag.putLong("afn_display_revision", payload.revision());
        tag.put("afn_display_value", AFNWirelessValueCodec.toTag(payload.value()));
    }

    /** A missing or malformed stored payload loads as none; strength is clamped to 0..15. */
    public void load(CompoundTag tag) {
        // A missing key reads as 0, so strength loads as 0.
        strength = Math.clamp(tag.getInt("afn_display_strength"), 0, 15);
        payload = null;
        if (!tag.contains("afn_display_value", Tag.TAG_COMPOUND) || !tag.hasUUID("afn_display_bridge")
            || !tag.hasUUID("afn_display_channel")) return;
        AFNWirelessValue value = AFNWirelessValueCodec.fromTag(tag.getCompound("afn_display_value")).orElse(null);
        if (value == null || numeric && !Double.isFinite(number(value))) return;
        try {
            payload = new AFNWirelessPayload(tag.getUUID("afn_display_bridge"), tag.getUUID("afn_display_channel"),
                Math.max(0L, tag.getLong("afn_display_revision")), value);
        } catch (IllegalArgumentException invalid) {
            // A payload the constructor rejects loads as none instead of failing the load.
            payload = null;
        }
    }
}
