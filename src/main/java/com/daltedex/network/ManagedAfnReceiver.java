/*
 * Acts as a listen-only wireless link endpoint at a level and position, joining Create's redstone
 * link network and the AFN registry on attach and leaving on detach or close. The network reports
 * signal strength through setReceivedStrength and payloads through acceptAfnWirelessPayload; both
 * filter the snapshot through AFNWirelessPayloadArbitration at the current strength. Each actual
 * change raises a delivery version and runs the optional payloadChanged callback. setKey and
 * moveTo remove and re-attach as needed to keep registration matched to key and location, and
 * after close attach does nothing.
 */
package com.daltedex.network;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Reusable AFN receiver owned by a server-side runtime instead of a BlockEntity's wireless slot.
 *
 * <p>The object provides no persistence.
 */
public final class ManagedAfnReceiver implements AFNWirelessPayloadReceiver {
    private ServerLevel level;
    private BlockPos position;
    private Couple<RedstoneLinkNetworkHandler.Frequency> key;
    private final UUID ownerId;
    private final Runnable payloadChanged;
    private int receivedStrength;
    /**
     * Replaced only through setPayloadSnapshot, which ignores equal snapshots.
     */
    private AFNWirelessPayloadSnapshot payloadSnapshot = AFNWirelessPayloadSnapshot.empty();
    /**
     * Counts snapshot changes, so callers can detect a new delivery by comparing values; it stops
     * at Long.MAX_VALUE.
     */
    private long payloadDeliveryVersion;
    /**
     * True while registered with Create's link network; cleared by detach and by setKey and moveTo
     * before they re-attach.
     */
    private boolean attached;
    private boolean alive = true;

    public ManagedAfnReceiver(ServerLevel level, BlockPos position,
                              Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        // Without an explicit owner a random UUID is generated, giving each such receiver its own
        // owner id.
        this(level, position, key, UUID.randomUUID());
    }

    public ManagedAfnReceiver(ServerLevel level, BlockPos position,
                              Couple<RedstoneLinkNetworkHandler.Frequency> key, UUID ownerId) {
        this(level, position, key, ownerId, null);
    }

    public ManagedAfnReceiver(ServerLevel level, BlockPos position,
                              Couple<RedstoneLinkNetworkHandler.Frequency> key, UUID ownerId,
                              Runnable payloadChanged) {
        this.level = Objects.requireNonNull(level, "level");
        // Stored immutable so a mutable BlockPos passed in cannot later shift the receiver.
        this.position = Objects.requireNonNull(position, "position").immutable();
        this.key = Objects.requireNonNull(key, "key");
        this.ownerId = requireOwner(ownerId);
        // May be null, in which case snapshot changes are only recorded.
        this.payloadChanged = payloadChanged;
    }

    public boolean attached() { return attached; }
    public boolean isAt(ServerLevel expectedLevel, BlockPos expectedPosition) {
        return level == expectedLevel && position.equals(expectedPosition);
    }
    public int receivedStrength() { return receivedStrength; }
    public AFNWirelessPayloadSnapshot payloadSnapshot() { return payloadSnapshot; }
    public long payloadDeliveryVersion() { return payloadDeliveryVersion; }

    /** Joins the link network; does nothing when closed, already attached or on the client. */
    public void attach() {
        if (!alive || attached || level.isClientSide) return;
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, this);
        attached = true;
        // After joining Create's network, the receiver is registered with AFNNetworkRegistry and
        // then refreshed, in that order.
        AFNNetworkRegistry.register(level, this);
        AFNNetworkRegistry.refreshReceiver(level, this);
    }

    /** Replaces the key, re-registering if currently attached. */
    public void setKey(Couple<RedstoneLinkNetworkHandler.Frequency> value) {
        Objects.requireNonNull(value, "value");
        if (keysEqual(key, value)) return;
        boolean reattach = attached;
        // Removal runs while the old key is still set; attach then re-adds under the new key.
        if (reattach) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
            attached = false;
        }
        key = value;
        if (reattach) attach();
    }

    /** Moves in place within the same level when possible, otherwise re-registers at the new location. */
    public void moveTo(ServerLevel newLevel, BlockPos newPosition) {
        Objects.requireNonNull(newLevel, "newLevel");
        Objects.requireNonNull(newPosition, "newPosition");
        if (level == newLevel && position.equals(newPosition)) return;
        if (level == newLevel) {
            BlockPos previous = position;
            position = newPosition.immutable();
            // If unattached, the new position is kept with no network call; otherwise
            // AFNNetworkRegistry.update tries to move it in place.
            if (!attached || AFNNetworkRegistry.update(level, this, Create.REDSTONE_LINK_NETWORK_HANDLER)) return;
            // The in-place update failed, so the old position is restored for the removal below.
            position = previous;
        }
        // Different level or failed in-place update: remove, switch level and position, then
        // re-attach if it was attached.
        boolean reattach = attached;
        if (reattach) { Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this); attached = false; }
        level = newLevel; position = newPosition.immutable();
        if (reattach) attach();
    }

    /** Removes registration without invalidating the object for a later full transition. */
    public void detach() {
        // Client-side receivers are never added, so removal is skipped there.
        if (attached && !level.isClientSide) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, this);
        attached = false;
        // Zeroed first so the emptied snapshot is validated at strength 0.
        receivedStrength = 0;
        // The version and callback change only if a non-empty snapshot was held.
        acceptAfnWirelessPayload(AFNWirelessPayloadSnapshot.empty());
    }

    /** Detaches and marks the receiver as no longer alive. */
    public void close() { detach(); alive = false; }

    @Override public UUID afnWirelessOwnerId() { return ownerId; }
    /**
     * Never transmits; with isListening true it is a pure receiver.
     */
    @Override public int getTransmittedStrength() { return 0; }
    @Override public void setReceivedStrength(int strength) {
        // Clamped to 0..15, so 20 becomes 15 and -3 becomes 0; the held payload is then
        // re-validated at the new strength.
        receivedStrength = Math.max(0, Math.min(15, strength));
        setPayloadSnapshot(AFNWirelessPayloadArbitration.validAtReceivedStrength(
                payloadSnapshot, receivedStrength));
    }
    @Override public boolean isListening() { return true; }
    @Override public boolean isAlive() { return alive && !level.isClientSide; }
    @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
    @Override public BlockPos getLocation() { return position; }

    @Override
    public void acceptAfnWirelessPayload(AFNWirelessPayloadSnapshot snapshot) {
        // A null snapshot is treated as empty.
        AFNWirelessPayloadSnapshot safe = Objects.requireNonNullElse(
                snapshot, AFNWirelessPayloadSnapshot.empty());
        safe = AFNWirelessPayloadArbitration.validAtReceivedStrength(safe, receivedStrength);
        setPayloadSnapshot(safe);
    }

    private void setPayloadSnapshot(AFNWirelessPayloadSnapshot safe) {
        if (safe.equals(payloadSnapshot)) return;
        payloadSnapshot = safe;
        if (payloadDeliveryVersion < Long.MAX_VALUE) ++payloadDeliveryVersion;
        if (payloadChanged != null) payloadChanged.run();
    }

    // Compares both frequency slots by value.
    private static boolean keysEqual(Couple<RedstoneLinkNetworkHandler.Frequency> first,
                                     Couple<RedstoneLinkNetworkHandler.Frequency> second) {
        // Each half is compared with equals, not by reference.
        return first.get(true).equals(second.get(true)) && first.get(false).equals(second.get(false));
    }

    private static UUID requireOwner(UUID value) {
        if (value == null || value.equals(new UUID(0L, 0L))) {
            throw new IllegalArgumentException("A non-zero AFN wireless owner id is required");
        }
        return value;
    }
}
