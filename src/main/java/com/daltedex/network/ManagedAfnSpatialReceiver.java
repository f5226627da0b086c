/*
 * Listens on a Create redstone link frequency and, on each sample call, works out how strongly
 * nearby transmitters reach this block and which payload it should take. Transmitters come from
 * the exact-key network merged with AFNNetworkRegistry's extra set. They are cached as an array
 * and refreshed when invalidated, when the registry's topology revision changes, or every 20 game
 * ticks. Each transmitter's position is projected relative to this receiver and scored by a
 * StrengthProfile, either directional or modulating. attach must come before sample. setKey and
 * moveTo detach, clear the reception and reattach. deliveryVersion advances only when the
 * published payload snapshot really changes, so pollers can detect new data.
 */
package com.daltedex.network;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ManagedAfnSpatialReceiver implements AFNWirelessEndpoint, IRedstoneLinkable {
    /**
     * Bounds for modulating ranges in blocks; clampRange forces every requested range into 1..256.
     */
    public static final int MIN_MODULATING_RANGE = 1;
    public static final int MAX_MODULATING_RANGE = 256;

    private static final IRedstoneLinkable[] NO_CANDIDATES = new IRedstoneLinkable[0];
    /**
     * Squared distances at or below this count as "same spot", where the facing angle is
     * undefined, so the directional strength there is 0.
     */
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0E-12;
    private static final long CANDIDATE_AUDIT_INTERVAL_TICKS = 20L;

    private ServerLevel level;
    private BlockPos position;
    private Couple<RedstoneLinkNetworkHandler.Frequency> key;
    private final UUID ownerId;
    /**
     * Scratch vector reused by every sample to receive each transmitter's projected offset, so the
     * loop allocates nothing; it only holds meaning inside one iteration.
     */
    private final Vector3d relativePosition = new Vector3d();
    private final DirectionalProfile directionalProfile = new DirectionalProfile();
    private final ModulatingProfile modulatingProfile = new ModulatingProfile();

    /**
     * Cached, filtered copy of the candidate set; an empty array means either no transmitters or a
     * pending refresh.
     */
    private IRedstoneLinkable[] candidates = NO_CANDIDATES;
    /**
     * Long.MIN_VALUE is the "never audited" sentinel that refreshCandidatesIfNeeded treats as
     * stale.
     */
    private long candidateRevision = Long.MIN_VALUE;
    private long lastCandidateAuditTick = Long.MIN_VALUE;
    private boolean candidatesDirty = true;

    private int receivedStrength;
    private AFNWirelessPayloadSnapshot payloadSnapshot = AFNWirelessPayloadSnapshot.empty();
    /**
     * Counts payload snapshot changes and stops at Long.MAX_VALUE instead of wrapping.
     */
    private long deliveryVersion;
    private boolean attached;
    private boolean alive = true;

    public ManagedAfnSpatialReceiver(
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

    public int receivedStrength() {
        return this.receivedStrength;
    }

    public AFNWirelessPayloadSnapshot payloadSnapshot() {
        return this.payloadSnapshot;
    }

    public long payloadDeliveryVersion() {
        return this.deliveryVersion;
    }

    public void attach() {
        // Attaching is idempotent, refused after close, and never done on a client-side level.
        if (!this.alive || this.attached || this.level.isClientSide) return;
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(this.level, this);
        this.attached = true;
        // Resetting the cache makes the next sample rebuild candidates from the network it just
        // joined.
        this.invalidateCandidates();
    }

    public void setKey(Couple<RedstoneLinkNetworkHandler.Frequency> value) {
        Objects.requireNonNull(value, "value");
        // Compares both frequency halves; an identical key keeps the current registration and
        // reception.
        if (keysEqual(this.key, value)) return;

        // Leave the old network before the key changes, because removal looks the receiver up by
        // its current key.
        boolean reattach = this.attached;
        if (reattach) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(this.level, this);
            this.attached = false;
        }
        this.key = value;
        this.invalidateCandidates();
        // Strength and payload from the old frequency must not survive into the new one.
        this.clearReception();
        if (reattach) this.attach();
    }

    public void moveTo(ServerLevel newLevel, BlockPos newPosition) {
        Objects.requireNonNull(newLevel, "newLevel");
        Objects.requireNonNull(newPosition, "newPosition");
        if (this.level == newLevel && this.position.equals(newPosition)) return;

        // Same pattern as setKey: leave the old level's network under the old position, then
        // rejoin at the new one.
        boolean reattach = this.attached;
        if (reattach) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(this.level, this);
            this.attached = false;
        }
        this.level = newLevel;
        this.position = newPosition.immutable();
        this.invalidateCandidates();
        this.clearReception();
        if (reattach) this.attach();
    }

    public void detach() {
        // Client-side levels were never added, so only a server-side attached receiver is removed.
        if (this.attached && !this.level.isClientSide) {
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(this.level, this);
        }
        this.attached = false;
        this.invalidateCandidates();
        this.clearReception();
    }

    /**
     * After close, alive is false, so attach and sample both refuse to bring the receiver back.
     */
    public void close() {
        this.detach();
        this.alive = false;
    }

    public void sampleDirectional(Direction facing) {
        Direction safeFacing = Objects.requireNonNull(facing, "facing");
        // Reads Create's configured link range and treats a negative value as 0, which makes
        // directionalStrength return 0 for every transmitter.
        int range = Math.max(0, AllConfigs.server().logistics.linkRange.get());
        this.directionalProfile.configure(safeFacing, range);
        this.sample(this.directionalProfile);
    }

    public void sampleModulating(int requestedMinimumRange, int requestedMaximumRange) {
        // Clamps both ends and reorders them, e.g. (300, 0) becomes minimum 1 and maximum 256.
        int first = clampRange(requestedMinimumRange);
        int second = clampRange(requestedMaximumRange);
        int minimumRange = Math.min(first, second);
        int maximumRange = Math.max(first, second);
        this.modulatingProfile.configure(minimumRange, maximumRange);
        this.sample(this.modulatingProfile);
    }

    public void sample(StrengthProfile profile) {
        StrengthProfile safeProfile = Objects.requireNonNull(profile, "profile");
        // An unusable receiver reports nothing rather than keeping stale values.
        if (!this.alive || !this.attached || this.level.isClientSide) {
            this.clearReception();
            return;
        }

        this.refreshCandidatesIfNeeded();
        AFNLinkRange.ReceiverProjection projection = AFNLinkRange.receiverProjection(this.level, this.position);
        int strongest = 0;
        int bestPayloadStrength = 0;
        AFNWirelessPayload bestPayload = null;

        // The strongest strength and the chosen payload can come from different transmitters:
        // every positive transmitter counts towards strongest, but only payload transmitters
        // compete for the payload.
        for (IRedstoneLinkable transmitter : this.candidates) {
            // Skips other receivers (listeners), which all report zero output anyway.
            if (transmitter == null || transmitter == this || transmitter.isListening()) continue;
            // Dead endpoints and those sharing this receiver's owner id are ignored.
            if (!transmitter.isAlive() || AFNWirelessEndpoint.sameOwner(transmitter, this)) continue;
            int transmittedStrength = clampStrength(transmitter.getTransmittedStrength());
            if (transmittedStrength <= 0) continue;
            projection.relativeTo(transmitter.getLocation(), this.relativePosition);
            // Projection can produce non-finite offsets, and those would poison the angle and
            // distance maths.
            if (!finite(this.relativePosition)) continue;
            int effectiveStrength = clampStrength(
                safeProfile.effectiveStrength(this.relativePosition, transmittedStrength)
            );
            if (effectiveStrength <= 0) continue;
            strongest = Math.max(strongest, effectiveStrength);
            if (transmitter instanceof AFNWirelessPayloadTransmitter payloadTransmitter) {
                AFNWirelessPayload payload = payloadTransmitter.afnWirelessPayload();
                // AFNWirelessPayloadArbitration decides between the new candidate and the best so
                // far using each one's effective strength and payload.
                if (AFNWirelessPayloadArbitration.preferred(
                    effectiveStrength,
                    payload,
                    bestPayloadStrength,
                    bestPayload
                )) {
                    bestPayloadStrength = effectiveStrength;
                    bestPayload = payload;
                }
            }
        }

        this.receivedStrength = strongest;
        // Going through setPayloadSnapshot bumps deliveryVersion only if the result differs from
        // the last snapshot.
        this.setPayloadSnapshot(AFNWirelessPayloadSnapshot.of(bestPayload, bestPayloadStrength));
    }

    /**
     * Scales strength by the angle between the offset and the facing, via asin of the cosine:
     * straight ahead gives 1, and 45 degrees gives 0.5. With facing SOUTH (+z), offset (0,0,5) and
     * strength 15, the cosine is 1, so the result is 15. Offset (3,0,3) gives a cosine of about
     * 0.7071, asin of π/4, scalar 0.5, and ceil(7.5) = 8.
     */
    public static int directionalStrength(
        Vector3dc relative,
        Direction facing,
        int transmittedStrength,
        double maximumRange
    ) {
        if (relative == null || facing == null || transmittedStrength <= 0 || !finite(relative)
            || !Double.isFinite(maximumRange) || maximumRange <= 0.0) return 0;
        double lengthSquared = relative.lengthSquared();
        // Also rejects anything beyond maximumRange, compared squared to avoid a square root.
        if (lengthSquared <= MIN_DIRECTION_LENGTH_SQUARED || lengthSquared > maximumRange * maximumRange) return 0;
        double dot = (
            relative.x() * facing.getStepX()
            + relative.y() * facing.getStepY()
            + relative.z() * facing.getStepZ()
        ) / Math.sqrt(lengthSquared);
        // Transmitters level with or behind the facing plane contribute nothing.
        if (dot <= 0.0) return 0;
        // Guards asin against rounding pushing the cosine just past 1.
        dot = Math.max(0.0, Math.min(1.0, dot));
        double scalar = Math.asin(dot) * (2.0 / Math.PI);
        return clampStrength((int) Math.ceil(scalar * clampStrength(transmittedStrength)));
    }

    /**
     * Full strength at or inside minimum, falling linearly to zero at maximum, and nothing beyond.
     * With min 4, max 16, distance 10 and strength 15, the scalar is (10-16)/(4-16) = 0.5, so the
     * result is ceil(7.5) = 8. At distance 20 the result is 0.
     */
    public static int modulatingStrength(
        Vector3dc relative,
        int transmittedStrength,
        int minimumRange,
        int maximumRange
    ) {
        if (relative == null || transmittedStrength <= 0 || !finite(relative)) return 0;
        int first = clampRange(minimumRange);
        int second = clampRange(maximumRange);
        int minimum = Math.min(first, second);
        int maximum = Math.max(first, second);
        double distance = relative.length();
        if (distance > maximum) return 0;
        // Equal bounds would divide by zero, so any transmitter within that single range gets full
        // strength.
        if (minimum == maximum) return clampStrength(transmittedStrength);
        double scalar = (distance - (double) maximum) / ((double) minimum - (double) maximum);
        scalar = Math.max(0.0, Math.min(1.0, scalar));
        return clampStrength((int) Math.ceil(scalar * clampStrength(transmittedStrength)));
    }

    @Override
    public UUID afnWirelessOwnerId() {
        return this.ownerId;
    }

    @Override
    public int getTransmittedStrength() {
        // Receivers never transmit; their zero output and isListening=true make sample skip them.
        return 0;
    }

    @Override
    public void setReceivedStrength(int strength) {
    }

    @Override
    public boolean isListening() {
        return true;
    }

    @Override
    public boolean isAlive() {
        // Reports dead on the client side, so client copies never count as live endpoints.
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

    private void refreshCandidatesIfNeeded() {
        long topology = AFNNetworkRegistry.candidateTopologyRevision();
        long now = this.level.getGameTime();
        // An audit is due on the first refresh, after 20 ticks, or when game time moved backwards
        // (now below the last audit tick).
        boolean auditDue = this.lastCandidateAuditTick == Long.MIN_VALUE
            || now < this.lastCandidateAuditTick
            || now - this.lastCandidateAuditTick >= CANDIDATE_AUDIT_INTERVAL_TICKS;
        if (!this.candidatesDirty && this.candidateRevision == topology && !auditDue) {
            return;
        }

        Map<Couple<RedstoneLinkNetworkHandler.Frequency>, Set<IRedstoneLinkable>> networks =
            Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(this.level);
        Set<IRedstoneLinkable> exact = networks == null ? null : networks.get(this.key);
        // Merges the exact-key set with AFNNetworkRegistry's additions for this receiver; exact is
        // null when the level or key has no network.
        Set<IRedstoneLinkable> merged = AFNNetworkRegistry.mergeNetworkSet(this.level, this, exact);
        if (merged == null || merged.isEmpty()) {
            this.candidates = NO_CANDIDATES;
        } else {
            // Copying into a fresh list drops nulls and this receiver, and isolates the sample
            // loop from later changes to the live set.
            List<IRedstoneLinkable> snapshot = new ArrayList<>(merged.size());
            for (IRedstoneLinkable candidate : merged) {
                if (candidate != null && candidate != this) snapshot.add(candidate);
            }
            this.candidates = snapshot.toArray(IRedstoneLinkable[]::new);
        }
        this.candidateRevision = AFNNetworkRegistry.candidateTopologyRevision();
        this.lastCandidateAuditTick = now;
        this.candidatesDirty = false;
    }

    private void invalidateCandidates() {
        this.candidates = NO_CANDIDATES;
        this.candidateRevision = Long.MIN_VALUE;
        this.lastCandidateAuditTick = Long.MIN_VALUE;
        this.candidatesDirty = true;
    }

    private void clearReception() {
        this.receivedStrength = 0;
        this.setPayloadSnapshot(AFNWirelessPayloadSnapshot.empty());
    }

    private void setPayloadSnapshot(AFNWirelessPayloadSnapshot value) {
        // A null snapshot is stored as the empty snapshot.
        AFNWirelessPayloadSnapshot safe = Objects.requireNonNullElse(
            value,
            AFNWirelessPayloadSnapshot.empty()
        );
        if (safe.equals(this.payloadSnapshot)) return;
        this.payloadSnapshot = safe;
        if (this.deliveryVersion < Long.MAX_VALUE) this.deliveryVersion++;
    }

    private static int clampRange(int value) {
        return Math.max(MIN_MODULATING_RANGE, Math.min(MAX_MODULATING_RANGE, value));
    }

    private static int clampStrength(int value) {
        return Math.max(0, Math.min(15, value));
    }

    private static boolean finite(Vector3dc vector) {
        return vector != null
            && Double.isFinite(vector.x())
            && Double.isFinite(vector.y())
            && Double.isFinite(vector.z());
    }

    private static boolean keysEqual(
        Couple<RedstoneLinkNetworkHandler.Frequency> first,
        Couple<RedstoneLinkNetworkHandler.Frequency> second
    ) {
        // Compares each half of the Couple by equals rather than comparing the Couple objects.
        return first.get(true).equals(second.get(true)) && first.get(false).equals(second.get(false));
    }

    private static UUID requireOwner(UUID value) {
        // Rejects a null owner and the nil UUID, so every receiver carries a real owner for
        // sameOwner checks.
        if (value == null || value.equals(new UUID(0L, 0L))) {
            throw new IllegalArgumentException("A non-zero AFN wireless owner id is required");
        }
        return value;
    }

    @FunctionalInterface
    public interface StrengthProfile {
        int effectiveStrength(Vector3dc relative, int transmittedStrength);
    }

    /**
     * Mutable holder reused across sampleDirectional calls; configure must run before each use.
     */
    private static final class DirectionalProfile implements StrengthProfile {
        private Direction facing = Direction.NORTH;
        private double maximumRange;

        void configure(Direction facing, double maximumRange) {
            this.facing = facing;
            this.maximumRange = maximumRange;
        }

        @Override
        public int effectiveStrength(Vector3dc relative, int transmittedStrength) {
            return ManagedAfnSpatialReceiver.directionalStrength(
                relative,
                this.facing,
                transmittedStrength,
                this.maximumRange
            );
        }
    }

    /**
     * Mutable holder reused across sampleModulating calls; configure receives already ordered,
     * clamped bounds.
     */
    private static final class ModulatingProfile implements StrengthProfile {
        private int minimumRange = MIN_MODULATING_RANGE;
        private int maximumRange = MAX_MODULATING_RANGE;

        void configure(int minimumRange, int maximumRange) {
            this.minimumRange = minimumRange;
            this.maximumRange = maximumRange;
        }

        @Override
        public int effectiveStrength(Vector3dc relative, int transmittedStrength) {
            return ManagedAfnSpatialReceiver.modulatingStrength(
                relative,
                transmittedStrength,
                this.minimumRange,
                this.maximumRange
            );
        }
    }
}
