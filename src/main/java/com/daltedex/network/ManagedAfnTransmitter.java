/*
 * Publishes a strength and an optional payload on a Create redstone link frequency and registers
 * with AFNNetworkRegistry so spatial receivers can read the payload. It keeps a requested pair
 * (what callers asked for) apart from a published pair (what receivers see). While detached, a
 * request is published at once. While attached, preparePublication either publishes directly or
 * hands the pair to an InformationFlowQueue stream, which later calls publishTransmission. A
 * change in strength notifies Create's network, while a change in payload alone notifies the
 * registry. Key or level changes cancel the stream and re-register.
 */
package com.daltedex.network;

import com.daltedex.information.InformationFlowQueue;
import com.daltedex.information.InformationFlowScheduler;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ManagedAfnTransmitter implements AFNWirelessPayloadTransmitter {
    private ServerLevel level;
    private BlockPos position;
    private Couple<RedstoneLinkNetworkHandler.Frequency> key;
    private final UUID ownerId;
    private AFNWirelessPayload payload;
    private int strength;
    /**
     * Requested values survive detach for the payload and feed attach when rejoining.
     */
    private int requestedStrength;
    private AFNWirelessPayload requestedPayload;
    /**
     * Lazily created per attachment; null means no queued publication path exists.
     */
    private InformationFlowQueue.Stream informationFlow;
    private boolean attached;
    private boolean alive = true;

    public ManagedAfnTransmitter(
        ServerLevel level,
        BlockPos position,
        Couple<RedstoneLinkNetworkHandler.Frequency> key
    ) {
        // Generates a random owner id when none is supplied.
        this(level, position, key, UUID.randomUUID());
    }

    public ManagedAfnTransmitter(
        ServerLevel level,
        BlockPos position,
        Couple<RedstoneLinkNetworkHandler.Frequency> key,
        UUID ownerId
    ) {
        this.level = Objects.requireNonNull(level, "level");
        this.position = Objects.requireNonNull(position, "position").immutable();
        this.key = Objects.requireNonNull(key, "key");
        this.ownerId = requireOwner(ownerId);
    }

    public boolean attached() {
        return this.attached;
    }

    public boolean isAt(ServerLevel expectedLevel, BlockPos expectedPosition) {
        return this.level == expectedLevel && this.position.equals(expectedPosition);
    }

    public int strength() {
        return this.strength;
    }

    @Override
    public UUID afnWirelessOwnerId() {
        return this.ownerId;
    }

    @Override
    public AFNWirelessPayload afnWirelessPayload() {
        return this.payload;
    }

    public void attach() {
        if (!this.alive || this.attached || this.level.isClientSide) return;
        // Clears the published pair so that a positive payload transmission routed through the
        // queue stays hidden until the stream delivers it.
        if (this.requestedStrength > 0 && this.requestedPayload != null) {
            this.strength = 0;
            this.payload = null;
        }
        this.preparePublication(this.requestedStrength, this.requestedPayload);
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(this.level, this);
        this.attached = true;
        AFNNetworkRegistry.register(this.level, this);
    }

    public void setStrength(int value) {
        this.setTransmission(value, this.requestedPayload);
    }

    public void setPayload(AFNWirelessPayload value) {
        this.setTransmission(this.requestedStrength, value);
    }

    public void setTransmission(int strength, AFNWirelessPayload payload) {
        // Clamps strength to 0..15, so 20 becomes 15 and -3 becomes 0.
        int normalized = Math.max(0, Math.min(15, strength));
        // A repeat of the current request is ignored before validation, so resubmitting the same
        // payload never throws.
        if (this.requestedStrength == normalized && Objects.equals(this.requestedPayload, payload)) return;

        // Runs before any field changes, so a rejected payload leaves the requested state
        // untouched.
        this.validatePayloadTransition(payload);
        this.requestedStrength = normalized;
        this.requestedPayload = payload;
        if (!this.attached) {
            this.strength = normalized;
            this.payload = payload;
            return;
        }

        this.preparePublication(normalized, payload);
    }

    public boolean hasPendingTransmission() {
        return this.informationFlow != null && this.informationFlow.pending();
    }

    private void preparePublication(int strength, AFNWirelessPayload payload) {
        // Precedence is (payload null and strength > 0) or no server: a plain redstone signal, or
        // the lack of a scheduler, cancels queued work and publishes immediately.
        if (payload == null && strength > 0 || this.level.getServer() == null) {
            this.cancelInformationFlow();
            this.publishTransmission(strength, payload);
            return;
        }
        // With no stream open, a zero strength or a missing payload is published directly; once a
        // stream exists, such requests are queued too, keeping them in order.
        if (this.informationFlow == null && (payload == null || strength <= 0)) {
            this.publishTransmission(strength, payload);
            return;
        }
        if (this.informationFlow == null) {
            // The stream's sink is publishTransmission, so queued submissions reach receivers
            // through the same path as direct ones.
            this.informationFlow = InformationFlowScheduler.queue(this.level.getServer())
                .stream(this::publishTransmission);
        }
        this.informationFlow.submit(strength, payload);
    }

    private void cancelInformationFlow() {
        if (this.informationFlow == null) return;
        this.informationFlow.close();
        this.informationFlow = null;
    }

    private void publishTransmission(int strength, AFNWirelessPayload payload) {
        // Clamps again because queued values arrive here through the stream callback.
        int normalized = Math.max(0, Math.min(15, strength));
        boolean strengthChanged = this.strength != normalized;
        boolean payloadChanged = !Objects.equals(this.payload, payload);
        if (!strengthChanged && !payloadChanged) return;

        this.strength = normalized;
        this.payload = payload;
        // Detached transmitters only record the values; nothing is notified.
        if (!this.attached) return;
        // A strength change goes through Create's network update, and a change in payload alone
        // goes only to the registry.
        if (strengthChanged) Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(this.level, this);
        else AFNNetworkRegistry.updatePayload(this.level, this);
    }

    private void validatePayloadTransition(AFNWirelessPayload value) {
        // Only payloads from the same origin bridge and channel are ordered against each other;
        // any null or a different origin is accepted.
        if (
            this.requestedPayload == null
            || value == null
            || !this.requestedPayload.originBridgeId().equals(value.originBridgeId())
            || !this.requestedPayload.originChannelId().equals(value.originChannelId())
        ) return;

        // For example, revision 5 followed by 4 throws.
        if (value.revision() < this.requestedPayload.revision()) {
            throw new IllegalArgumentException("AFN wireless payload revision moved backwards");
        }
        // Reusing a revision with different content throws, except at Long.MAX_VALUE, where
        // revisions can no longer advance.
        if (
            value.revision() == this.requestedPayload.revision()
            && !value.equals(this.requestedPayload)
            && value.revision() != Long.MAX_VALUE
        ) {
            throw new IllegalArgumentException("One AFN wireless payload revision cannot contain two values");
        }
    }

    public void setKey(Couple<RedstoneLinkNetworkHandler.Frequency> value) {
        Objects.requireNonNull(value, "value");
        if (keysEqual(this.key, value)) return;
        boolean reattach = this.attached;
        if (reattach) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(this.level, this);
            this.attached = false;
        }
        // Queued publications belong to the old frequency and are dropped.
        this.cancelInformationFlow();
        this.key = value;
        if (reattach) this.attach();
    }

    public void moveTo(ServerLevel newLevel, BlockPos newPosition) {
        Objects.requireNonNull(newLevel, "newLevel");
        Objects.requireNonNull(newPosition, "newPosition");
        if (this.level == newLevel && this.position.equals(newPosition)) return;

        // Within one level, first tries an in-place registry update; if it returns false, the old
        // position is restored and a full remove-and-reattach follows.
        if (this.level == newLevel) {
            BlockPos previousPosition = this.position;
            this.position = newPosition.immutable();
            if (!this.attached || AFNNetworkRegistry.update(
                this.level,
                this,
                Create.REDSTONE_LINK_NETWORK_HANDLER
            )) return;
            this.position = previousPosition;
        }

        boolean reattach = this.attached;
        if (reattach) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(this.level, this);
            this.attached = false;
        }
        this.cancelInformationFlow();
        this.level = newLevel;
        this.position = newPosition.immutable();
        if (reattach) this.attach();
    }

    public void detach() {
        if (this.attached && !this.level.isClientSide) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(this.level, this);
        }
        this.attached = false;
        // Zeroes both strengths but keeps the payload fields, so a later attach republishes the
        // old payload with strength 0 unless a new one is set.
        this.cancelInformationFlow();
        this.strength = 0;
        this.requestedStrength = 0;
    }

    public void close() {
        this.detach();
        this.alive = false;
    }

    @Override
    public int getTransmittedStrength() {
        // Once closed, it reports no output even if strength still holds a value.
        return this.alive ? this.strength : 0;
    }

    @Override
    public void setReceivedStrength(int strength) {
    }

    @Override
    public boolean isListening() {
        // Marks this endpoint as a transmitter; spatial receivers skip listeners.
        return false;
    }

    @Override
    public boolean isAlive() {
        return this.alive && !this.level.isClientSide;
    }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
        return this.key;
    }

    @Override
    public BlockPos getLocation() {
        return this.position;
    }

    private static boolean keysEqual(
        Couple<RedstoneLinkNetworkHandler.Frequency> first,
        Couple<RedstoneLinkNetworkHandler.Frequency> second
    ) {
        return first.get(true).equals(second.get(true)) && first.get(false).equals(second.get(false));
    }

    private static UUID requireOwner(UUID value) {
        // Rejects a null owner and the nil UUID.
        if (value == null || value.equals(new UUID(0L, 0L))) {
            throw new IllegalArgumentException("A non-zero AFN wireless owner id is required");
        }
        return value;
    }
}
