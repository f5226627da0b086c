package com.daltedex.remote;
import com.daltedex.DalteDex;
import com.daltedex.information.InformationFlowQueue;
import com.daltedex.information.InformationFlowScheduler;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Server-side registry of remote endpoints; per-server state lives in ServerState.
 */
public final class AFNRemoteWakeService {

    /**
     * Identifies one channel on one remote device; both UUIDs are checked when the key is built.
     */
    public record EndpointKey(UUID deviceId, UUID channelId) {
        public EndpointKey {
            requireUuid(deviceId, "remote device");
            requireUuid(channelId, "remote channel");
        }
    }

    private static final class LiveDevice {
        final ResourceKey<Level> dimension;
        final BlockPos controllerPos;
        final UUID physicalStructureId;
        final RemoteWakeTarget target;

        /**
         * The controller position is stored immutable, so a mutable BlockPos passed in can't shift
         * the key later.
         */
        LiveDevice(ResourceKey<Level> dimension, BlockPos controllerPos,
            UUID physicalStructureId, RemoteWakeTarget target) {
            this.dimension = dimension;
            this.controllerPos = controllerPos.immutable();
            this.physicalStructureId = physicalStructureId;
            this.target = target;
        }
    }

    /**
     * One live emission from a source endpoint. Owner, dimension and keys are copied from the
     * directory entry at creation, so a delivery can later be checked against the entry as it is
     * then.
     */
    private static final class EmissionState {
        final EndpointKey source;
        final UUID owner;
        final List<UUID> authenticationOwners;
        final ResourceKey<Level> dimension;
        final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        final AFNKey compiledKey;
        int strength;
        AFNWirelessPayload payload;
        final Set<EndpointKey> targets = new HashSet<>();

        EmissionState(EndpointEntry source, int strength,
            AFNWirelessPayload payload) {
            this.source = source.key;
            owner = source.owner;
            authenticationOwners = authenticationOwners(source.compiledKey,
                source.owner);
            dimension = source.dimension;
            key = copyKey(source.frequencyKey);
            compiledKey = source.compiledKey;
            this.strength = strength;
            this.payload = payload;
        }
    }

    /**
     * The callback channel is the channel a receiver answers on. The two-argument form sets it to
     * the source's own channel; cancelInformation treats any other callback channel as a pulse
     * delivery.
     */
    private record DeliveryKey(EndpointKey source, UUID targetChannel,
        UUID callbackChannel) {
        DeliveryKey(EndpointKey source, UUID channel) {
            this(source, channel, source.channelId());
        }
    }

    /**
     * Information permits are tracked per delivery and per receiving device, so one source can
     * wait on several targets at once.
     */
    private record InformationDeliveryKey(DeliveryKey delivery,
        UUID targetDevice) {
    }

    /**
     * Deliveries queued for one target device. startedAt and releaseAt use -1 to mean unset.
     */
    private static final class WakeBatch {
        final UUID targetDevice;
        final LinkedHashMap<DeliveryKey, Delivery> deliveries = new LinkedHashMap<>();
        final Set<DeliveryKey> heldDeliveries = new HashSet<>();
        final LinkedHashMap<DeliveryKey, Delivery> pulseDeliveries = new LinkedHashMap<>();
        ResourceKey<Level> dimension;
        BlockPos controllerPos;
        List<ChunkPos> forcedChunks = List.of();
        UUID physicalStructureId;
        boolean physicalIdentityInitialized;
        AFNPhysicalStructureAdapter.Lease physicalLease;
        long startedAt = -1L;
        long releaseAt = -1L;

        WakeBatch(UUID targetDevice) {
            this.targetDevice = targetDevice;
        }
    }

    private static final class ServerState {
        final MinecraftServer server;
        final RemoteDirectoryData directory;
        final Map<UUID, LiveDevice> liveDevices = new HashMap<>();
        final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
        final Map<EndpointKey, Map<InformationDeliveryKey,
            InformationFlowQueue.Permit>> informationPermits = new HashMap<>();
        /**
         * Insertion-ordered, so pending batches keep the order in which they were queued.
         */
        final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
        final Map<UUID, WakeBatch> active = new HashMap<>();
        final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
        long tick;

        /**
         * Clears every reason the device was held. If immediate is false, the release is only
         * armed, and the hold stays until tickSourceHolds reaches its release tick.
         */
        private void releaseSourceHold(UUID device, boolean immediate) {
            SourceHold hold = sourceHolds.get(device);
            if (hold == null) {
                return;
            }
            hold.reasons.clear();
            if (immediate) {
                releaseSourceHoldNow(hold);
            } else {
                armSourceRelease(hold);
            }
        }

        private void releaseAllSourceHolds() {
            // Iterates over a copy because releasing a hold can remove it from sourceHolds.
            for (SourceHold hold : new ArrayList<>(sourceHolds.values())) {
                hold.reasons.clear();
                releaseSourceHoldNow(hold);
            }
        }

        /**
         * Runs once per server tick. A hold with no reasons is armed and then released once its
         * tick arrives. A hold that still has reasons drops the ones that no longer stand, then
         * keeps its physical lease alive.
         */
        private void tickSourceHolds() {
            if (sourceHolds.isEmpty()) return;
            for (SourceHold hold : new ArrayList<>(sourceHolds.values())) {
                if (hold.reasons.isEmpty()) {
                    // A negative releaseAt means the release isn't armed yet.
                    if (hold.releaseAt < 0L) {
                        armSourceRelease(hold);
                    }
                    if (hold.releaseAt >= 0L && tick >= hold.releaseAt) {
                        releaseSourceHoldNow(hold);
                    }
                    continue;
                }
                // Any live reason disarms a pending release.
                hold.releaseAt = -1L;
                // Reasons are re-checked every 20 ticks, or earlier when the hold has no lease and
                // its retry tick has come.
                if ((tick % 20L) == 0L
                    || (!hold.hasLease() && tick >= hold.retryAt)) {
                    for (EndpointKey reason : new ArrayList<>(hold.reasons)) {
                        EmissionState emission = emissions.get(reason);
                        EndpointEntry entry = directory.endpoints.get(reason);
                        // A reason survives only while its emission is live and has a real target,
                        // and its source is either valid in the world or just unloaded but still
                        // in the directory.
                        if (emission == null || entry == null || emission.strength <= 0
                            || emission.targets.isEmpty()
                            || !AFNRemoteConfig.enabled()
                            || !admitted(entry) || !hasRealTarget(emission)
                            || (!validSourceLive(liveDevices.get(reason.deviceId()), entry)
                                && !isSourceTemporarilyUnloaded(emission))) {
                            hold.reasons.remove(reason);
                        }
                    }
                }
                if (hold.reasons.isEmpty()) {
                    armSourceRelease(hold);
                    continue;
                }
                // The lease is refreshed every 5 ticks. If refresh fails and release succeeds, a
                // new lease is tried next tick; if release also fails, it waits 20 ticks.
                if (hold.physicalLease != null && Math.floorMod(tick, 5L) == 0L
                    && !AFNPhysicalStructureAdapter.refresh(hold.physicalLease)) {
                    if (AFNPhysicalStructureAdapter.release(hold.physicalLease)) {
                        hold.physicalLease = null;
                        hold.retryAt = tick + 1L;
                    } else {
                        hold.retryAt = tick + 20L;
                    }
                }
                ensureSourceLease(hold);
            }
        }

        /**
         * True when the source still has a directory entry but no live device, so its hold
         * survives an unload.
         */
        private boolean isSourceTemporarilyUnloaded(EmissionState emission) {
            if (emission == null || emission.strength <= 0) {
                return false;
            }
            LiveDevice live = liveDevices.get(emission.source.deviceId());
            EndpointEntry entry = directory.endpoints.get(emission.source);
            return live == null && entry != null;
        }

        private boolean deliverLoaded(EmissionState emission, EndpointEntry target) {
            return deliverLoaded(new Delivery(emission, target), target);
        }

        /**
         * expectedTarget must be the same entry instance as the one in the directory now. If the
         * entry was replaced after the delivery was queued, the delivery is rejected.
         */
        private boolean deliverLoaded(Delivery delivery, EndpointEntry expectedTarget) {
            EndpointEntry source = directory.endpoints.get(delivery.key.source());
            EndpointEntry target = directory.endpoints.get(delivery.target);
            // Keep these checks in step with deliveryRejectReason, which repeats them in the same
            // order to name the failure.
            if (source == null || target == null || target != expectedTarget
                || !authenticationOwners(source.compiledKey, source.owner)
                    .contains(delivery.sourceOwner)
                || !source.dimension.equals(delivery.dimension)
                || !target.dimension.equals(delivery.dimension)
                || !target.receiveEnabled || !admitted(source) || !admitted(target)
                || !target.credential.admitsTransmitterOwner(delivery.sourceOwner)
                || !target.compiledKey.accepts(delivery.compiledSourceKey)) {
                if (AFNRemoteConfig.diagnostics()) {
                    diagnostic("deliver.reject source={} target={} reason={}",
                        endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                        deliveryRejectReason(source, target, expectedTarget, delivery));
                }
                return false;
            }
            LiveDevice live = liveDevices.get(target.key.deviceId());
            if (!validLive(live, target)) {
                diagnosticTargetLiveFailure(target, live);
                diagnostic("deliver.reject source={} target={} reason=invalid_target_live live={} targetPhysical={}",
                    endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                    live == null ? "absent" : "present",
                    target.physicalStructureId);
                return false;
            }
            // A false result here leaves the delivery to be tried again; a permit may now be held
            // in informationPermits.
            if (!informationReady(delivery)) return false;
            try {
                live.target.acceptRemoteWake(target.key.channelId(), delivery.key.source().deviceId(),
                    delivery.key.callbackChannel(), delivery.sourceOwner,
                    copyKey(delivery.sourceKey), delivery.strength, delivery.payload);
                diagnostic("deliver.accept source={} target={} strength={} payload={}",
                    endpointLabel(delivery.key.source()), endpointLabel(delivery.target),
                    delivery.strength, delivery.payload == null ? "<none>" : delivery.payload.revision());
                return true;
            } catch (RuntimeException | LinkageError runtimeException) {
                DalteDex.LOGGER.warn("Remote AFN delivery to {} failed",
                    target.key, runtimeException);
                return false;
            }
        }

        /**
         * Deliveries with no payload, or with zero strength, skip flow control. Otherwise the
         * queue is first tried at once. If that fails, a permit is kept per (delivery, target
         * device) until it is ready, then closed and removed. The empty map for the source is
         * dropped as well.
         */
        private boolean informationReady(Delivery delivery) {
            if (delivery.payload == null || delivery.strength <= 0) return true;
            Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                informationPermits.get(delivery.key.source());
            InformationDeliveryKey key = new InformationDeliveryKey(
                delivery.key, delivery.target.deviceId());
            InformationFlowQueue.Permit permit = byTarget == null
                ? null : byTarget.get(key);
            if (permit == null) {
                InformationFlowQueue queue = InformationFlowScheduler.queue(server);
                if (queue.tryAcquire(delivery.payload)) return true;
                if (byTarget == null) {
                    byTarget = new HashMap<>();
                    informationPermits.put(delivery.key.source(), byTarget);
                }
                permit = queue.permit();
                byTarget.put(key, permit);
            }
            if (!permit.ready(delivery.payload)) return false;
            permit.close();
            byTarget.remove(key);
            if (byTarget.isEmpty()) {
                informationPermits.remove(delivery.key.source());
            }
            return true;
        }

        /**
         * True if any delivery in the batch still has a pending information permit.
         */
        private boolean waitingForInformation(WakeBatch batch) {
            if (informationPermits.isEmpty()) return false;
            for (Delivery delivery : batch.deliveries.values()) {
                Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                    informationPermits.get(delivery.key.source());
                InformationFlowQueue.Permit permit = byTarget == null
                    ? null : byTarget.get(new InformationDeliveryKey(delivery.key,
                        delivery.target.deviceId()));
                if (permit != null && permit.pending()) return true;
            }
            return false;
        }

        /**
         * Closes the permits of one source: pulse deliveries if pulses is true, otherwise the
         * source's own callback deliveries.
         */
        private void cancelInformation(EndpointKey source, boolean pulses) {
            Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                informationPermits.get(source);
            if (byTarget == null) return;
            byTarget.entrySet().removeIf(entry -> {
                boolean pulse = !entry.getKey().delivery().callbackChannel()
                    .equals(source.channelId());
                if (pulse != pulses) return false;
                entry.getValue().close();
                return true;
            });
            if (byTarget.isEmpty()) informationPermits.remove(source);
        }

        private void cancelInformationDelivery(DeliveryKey delivery, UUID targetDevice) {
            Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget =
                informationPermits.get(delivery.source());
            if (byTarget == null) return;
            InformationFlowQueue.Permit permit = byTarget.remove(
                new InformationDeliveryKey(delivery, targetDevice));
            if (permit != null) permit.close();
            if (byTarget.isEmpty()) informationPermits.remove(delivery.source());
        }

        /**
         * Closes every permit aimed at this target channel, from any source, then removes the
         * per-source maps left empty.
         */
        private void cancelInformationTarget(EndpointKey target) {
            for (Map<InformationDeliveryKey, InformationFlowQueue.Permit> byTarget
                : informationPermits.values()) {
                byTarget.entrySet().removeIf(entry -> {
                    if (!entry.getKey().targetDevice().equals(target.deviceId())
                        || !entry.getKey().delivery().targetChannel().equals(target.channelId())) {
                        return false;
                    }
                    entry.getValue().close();
                    return true;
                });
            }
            informationPermits.values().removeIf(Map::isEmpty);
        }

        /**
         * Repeats the checks in deliverLoaded in the same order, so it names the first one that
         * failed. It returns "unknown" if none failed.
         */
        private String deliveryRejectReason(EndpointEntry source, EndpointEntry target,
            EndpointEntry expectedTarget, Delivery delivery) {
            if (source == null) return "source_endpoint_absent";
            if (target == null) return "target_endpoint_absent";
            if (target != expectedTarget) return "target_entry_replaced";
            if (!authenticationOwners(source.compiledKey, source.owner)
                .contains(delivery.sourceOwner)) return "source_owner_not_in_emission";
            if (!source.dimension.equals(delivery.dimension)) return "source_dimension_mismatch";
            if (!target.dimension.equals(delivery.dimension)) return "target_dimension_mismatch";
            if (!target.receiveEnabled) return "target_receive_disabled";
            if (!admitted(source)) return "source_quota_denied";
            if (!admitted(target)) return "target_quota_denied";
            if (!target.credential.admitsTransmitterOwner(delivery.sourceOwner))
                return "target_credential_denied";
            if (!target.compiledKey.accepts(delivery.compiledSourceKey)) return "compiled_key_rejected";
            return "unknown";
        }

        /**
         * An active batch takes precedence over a pending one for the same device.
         */
        private WakeBatch batchFor(UUID device) {
            WakeBatch activeBatch = active.get(device);
            return activeBatch != null ? activeBatch : pending.get(device);
        }

        private boolean heldDelivery(EndpointKey source, EndpointEntry target) {
            WakeBatch batch = batchFor(target.key.deviceId());
            return batch != null && batch.heldDeliveries.contains(
                new DeliveryKey(source, target.key.channelId()));
        }

        /**
         * Removing the last held delivery may finish the batch. The flag tells finishEmptyBatch
         * whether the batch was the active one.
         */
        private void dropHeldDelivery(EndpointKey source, EndpointEntry target) {
            DeliveryKey key = new DeliveryKey(source, target.key.channelId());
            WakeBatch batch = batchFor(target.key.deviceId());
            if (batch == null || !batch.heldDeliveries.remove(key)) return;
            finishEmptyBatch(batch, active.get(batch.targetDevice) == batch);
        }

        /**
         * Logs only. The checks mirror validSourceLive so each failing condition can be seen.
         */
        private void diagnosticSourceLiveFailure(String reason, EndpointEntry source,
            LiveDevice live) {
            if (!diagnosticsEnabled() || source == null) return;
            ServerLevel level = server.getLevel(source.dimension);
            boolean dimension = live != null && live.dimension.equals(source.dimension);
            boolean callback = live != null && live.target != null
                && source.key.deviceId().equals(live.target.remoteDeviceId());
            boolean physicalExpected = source.physicalStructureId != null;
            boolean physical = physicalExpected && live != null
                && Objects.equals(live.physicalStructureId, source.physicalStructureId);
            boolean anchor = !physicalExpected && live != null
                && sameOrdinaryAnchor(live, source);
            // Block coordinates shifted right by 4 give chunk coordinates, e.g. x=37 -> chunk 2,
            // x=-1 -> chunk -1.
            boolean loaded = level != null && level.getChunkSource().hasChunk(
                source.controllerPos.getX() >> 4, source.controllerPos.getZ() >> 4);
            diagnostic("source.live.reject phase={} source={} endpointPos={} livePos={} endpointPhysical={} livePhysical={} dimension={} callback={} physicalIdentity={} ordinaryAnchor={} controllerChunkLoaded={} livePresent={}",
                reason, endpointLabel(source.key), positionLabel(source.controllerPos),
                live == null ? "<none>" : positionLabel(live.controllerPos),
                source.physicalStructureId, live == null ? null : live.physicalStructureId,
                dimension, callback, physical, anchor, loaded, live != null);
        }

        private void diagnosticTargetLiveFailure(EndpointEntry target,
            LiveDevice live) {
            if (!diagnosticsEnabled() || target == null) return;
            ServerLevel level = server.getLevel(target.dimension);
            boolean dimension = live != null && live.dimension.equals(target.dimension);
            boolean callback = live != null && live.target != null
                && target.key.deviceId().equals(live.target.remoteDeviceId());
            boolean physicalExpected = target.physicalStructureId != null;
            boolean physical = physicalExpected && live != null
                && Objects.equals(live.physicalStructureId, target.physicalStructureId);
            boolean anchor = !physicalExpected && live != null
                && sameOrdinaryAnchor(live, target);
            boolean controllerLoaded = level != null && level.getChunkSource().hasChunk(
                target.controllerPos.getX() >> 4, target.controllerPos.getZ() >> 4);
            // For physical structures the footprint isn't checked, so this only reflects the
            // controller chunk.
            boolean footprintLoaded = controllerLoaded;
            if (level != null && !physicalExpected) {
                for (ChunkPos chunk : target.footprint) {
                    if (!level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                        footprintLoaded = false;
                        break;
                    }
                }
            }
            diagnostic("target.live.reject target={} endpointPos={} livePos={} endpointPhysical={} livePhysical={} dimension={} callback={} physicalIdentity={} ordinaryAnchor={} controllerChunkLoaded={} footprintLoaded={} livePresent={}",
                endpointLabel(target.key), positionLabel(target.controllerPos),
                live == null ? "<none>" : positionLabel(live.controllerPos),
                target.physicalStructureId, live == null ? null : live.physicalStructureId,
                dimension, callback, physical, anchor, controllerLoaded, footprintLoaded, live != null);
        }

        /**
         * A target is valid if its live device is in the same dimension and answers to this device
         * id. With a physical structure id, that id must match and any block entity must not be
         * removed. Otherwise the anchor, the controller chunk and every footprint chunk must be
         * loaded, and any block entity must be the one at the controller position.
         */
        private boolean validLive(LiveDevice live, EndpointEntry target) {
            if (live == null || !live.dimension.equals(target.dimension)
                || !target.key.deviceId().equals(live.target.remoteDeviceId()))
                return false;
            ServerLevel level = server.getLevel(target.dimension);
            // Physical structures skip the chunk-loading checks here.
            if (target.physicalStructureId != null) {
                return level != null
                    && Objects.equals(live.physicalStructureId,
                        target.physicalStructureId)
                    && (!(live.target instanceof BlockEntity blockEntity)
                        || !blockEntity.isRemoved());
            }
            if (!sameOrdinaryAnchor(live, target)) return false;
            if (level == null || !level.getChunkSource().hasChunk(
                target.controllerPos.getX() >> 4, target.controllerPos.getZ() >> 4))
                return false;
            for (ChunkPos chunk : target.footprint) {
                if (!level.getChunkSource().hasChunk(chunk.x, chunk.z))
                    return false;
            }
            // Compared by identity, so a block entity replaced at the same position doesn't count
            // as the live device.
            return !(live.target instanceof BlockEntity blockEntity)
                || level.getBlockEntity(target.controllerPos) == blockEntity;
        }

        private boolean validSourceLive(LiveDevice live, EndpointEntry source) {
            if (live == null || !live.dimension.equals(source.dimension)
                || !source.key.deviceId().equals(live.target.remoteDeviceId()))
                return false;
            ServerLevel level = server.getLevel(source.dimension);
            if (source.physicalStructureId != null) {
                return level != null
                    && Objects.equals(live.physicalStructureId,
                        source.physicalStructureId)
                    && (!(live.target instanceof BlockEntity blockEntity)
                        || !blockEntity.isRemoved());
            }
            // Unlike a target, a source only needs its controller chunk loaded,
            // not the whole footprint.
            if (!sameOrdinaryAnchor(live, source)) return false;
            if (level == null || !level.getChunkSource().hasChunk(
                source.controllerPos.getX() >> 4, source.controllerPos.getZ() >> 4))
                return false;
            return !(live.target instanceof BlockEntity blockEntity)
                || level.getBlockEntity(source.controllerPos) == blockEntity;
        }

        private boolean sameOrdinaryAnchor(LiveDevice live, EndpointEntry entry) {
            if (live.controllerPos.equals(entry.controllerPos)) return true;
            // A BlockEntity occupies one controller cell. Neighboring
            // compatible blocks therefore cannot share an anchor.
            if (live.target instanceof BlockEntity) return false;
            // Other targets keep their anchor anywhere within the same chunk.
            return new ChunkPos(live.controllerPos)
                .equals(new ChunkPos(entry.controllerPos));
        }
    }
}
