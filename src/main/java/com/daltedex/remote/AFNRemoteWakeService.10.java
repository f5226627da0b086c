package com.daltedex.remote;
import com.daltedex.DalteDex;
import com.daltedex.data.BoardData;
import com.daltedex.network.AFNKey;
import com.daltedex.network.AFNReceiverAddressIndex;
import com.daltedex.network.AFNWirelessPayload;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class AFNRemoteWakeService {

	public record EndpointKey(UUID deviceId, UUID channelId) {
		public EndpointKey {
			requireUuid(deviceId, "remote device");
			requireUuid(channelId, "remote channel");
		}
	}

	private record NormalizedSpec(
		EndpointKey key, UUID owner, Couple<RedstoneLinkNetworkHandler.Frequency> frequencyKey,
		BoardData credential, boolean receiveEnabled, List<ChunkPos> footprint,
		UUID physicalStructureId, AFNPhysicalStructureAdapter.StoragePointer physicalStoragePointer,
		AFNKey compiledKey, String deviceLabelKey) {}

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

		EmissionState(EndpointEntry source, int strength, AFNWirelessPayload payload) {
			this.source = source.key;
			this.owner = source.owner;
			this.authenticationOwners = authenticationOwners(source.compiledKey, source.owner);
			this.dimension = source.dimension;
			this.key = copyKey(source.frequencyKey);
			this.compiledKey = source.compiledKey;
			this.strength = strength;
			this.payload = payload;
		}
	}

	private record DeliveryKey(EndpointKey source, UUID targetChannel, UUID callbackChannel) {
		DeliveryKey(EndpointKey source, UUID targetChannel) {
			this(source, targetChannel, source.channelId());
		}
	}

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

		WakeBatch(UUID targetDevice) { this.targetDevice = targetDevice; }
	}

	private static final class ServerState {
		final MinecraftServer server;
		final RemoteDirectoryData directory;
		final AFNRemoteQuotaData quotaData;
		final AFNReceiverAddressIndex<EndpointEntry> receivers = new AFNReceiverAddressIndex<>();
		final AFNRemoteAdmissionCache<EndpointEntry> owners = new AFNRemoteAdmissionCache<>(
			ENDPOINT_ORDER, endpoint -> endpoint.key.deviceId(), endpoint -> endpoint.quotaClaims);
		final Map<EndpointKey, EmissionState> emissions = new HashMap<>();
		final LinkedHashMap<UUID, WakeBatch> pending = new LinkedHashMap<>();
		final Map<UUID, WakeBatch> active = new HashMap<>();
		final Map<UUID, SourceHold> sourceHolds = new HashMap<>();
		long tick; int queuedDeliveries;

		private void retryPhysicalBatch(WakeBatch batch) {
			List<DeliveryKey> retry = new ArrayList<>(batch.heldDeliveries);
			// The retry list is built before the batch is cleared below, so it must be copied out
			// of heldDeliveries and deliveries first; contains() keeps a key held and queued from
			// being retried twice.
			for (Delivery queued : batch.deliveries.values()) if (!retry.contains(queued.key)) retry.add(queued.key);
			List<Delivery> pulseRetry = new ArrayList<>();
			for (Delivery delivery : batch.pulseDeliveries.values()) {
				// Only pulses whose clear tick is still ahead are re-queued; expired pulses are
				// just unloaded.
				if (delivery.clearAt > tick) pulseRetry.add(delivery);
				removePulseLoaded(delivery);
			}
			for (DeliveryKey key : retry) {
				EndpointEntry source = directory.endpoints.get(key.source());
				EmissionState emission = emissions.get(key.source());
				if (emission == null || source == null || emission.strength <= 0) continue;
				for (EndpointKey selected : new ArrayList<>(emission.targets)) {
					if (selected.deviceId().equals(batch.targetDevice) && selected.channelId().equals(key.targetChannel())) {
						removeLoaded(selected, emission.source);
						emission.targets.remove(selected);
					}
				}
			}
			// The shared queue counter is clamped at zero so a batch cleared twice cannot drive it
			// negative.
			queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
			dropBatchSelections(batch); batch.deliveries.clear(); batch.heldDeliveries.clear();
			batch.pulseDeliveries.clear();
			// Release runs after the selections are dropped and before rematching, so a rematch
			// can open a fresh pending batch for the same device instead of joining this one.
			releaseBatch(batch);
			Set<EndpointKey> sources = new HashSet<>();
			for (DeliveryKey key : retry) {
				// Each source is rematched once even when several of its deliveries were in this
				// batch.
				if (!sources.add(key.source())) continue;
				EmissionState emission = emissions.get(key.source());
				if (emission != null && emission.strength > 0) rematchEmission(emission, false);
			}
			for (Delivery delivery : pulseRetry) {
				EndpointEntry source = directory.endpoints.get(delivery.key.source());
				EndpointEntry target = directory.endpoints.get(delivery.target);
				if (source != null && target != null && delivery.clearAt > tick)
					enqueuePulse(source, target, delivery.strength, delivery.payload,
						(int) Math.min(1200L, Math.max(1L, delivery.clearAt - tick)));
			}
		}

		private void startPending() {
			if (pending.isEmpty()) return;
			int starts = AFNRemoteConfig.maxWakeupsPerTick();
			// Batches are scanned from a snapshot in insertion order, so requeueing a batch inside
			// this loop does not make it start again in the same tick.
			ArrayDeque<WakeBatch> scan = new ArrayDeque<>(pending.values());
			// At most maxWakeupsPerTick batches are taken per tick, counting batches that are
			// discarded or requeued.
			while (starts-- > 0 && !scan.isEmpty()) {
				WakeBatch batch = scan.removeFirst();
				// A snapshot entry is skipped when the map no longer holds this exact batch for
				// the device.
				if (pending.get(batch.targetDevice) != batch) continue;
				List<ChunkPos> chunks = batchFootprint(batch);
				Delivery first = batch.deliveries.values().stream().findFirst().orElse(null);
				EndpointEntry target = first == null ? null : directory.endpoints.get(first.target);
				if (target == null) { discardPending(batch); continue; }
				// An ordinary target needs a footprint that is non-empty and within
				// maxConcurrentChunkLoads; otherwise the batch is dropped rather than loading
				// chunks partially.
				if (target.physicalStructureId == null && (chunks.isEmpty()
					|| chunks.size() > AFNRemoteConfig.maxConcurrentChunkLoads())) {
					discardPending(batch); continue;
				}
				ServerLevel level = server.getLevel(target.dimension);
				if (level == null) { discardPending(batch); continue; }
				// The batch moves from pending to active before the lease or tickets are taken, so
				// releaseBatch below sees it as active.
				pending.remove(batch.targetDevice, batch);
				active.put(batch.targetDevice, batch);
				batch.dimension = target.dimension;
				batch.controllerPos = target.controllerPos;
				// startedAt is set only on the first start, so a batch requeued while waiting for
				// a lease keeps its original start tick.
				if (batch.startedAt < 0L) batch.startedAt = tick;
				if (target.physicalStructureId != null) {
					Optional<AFNPhysicalStructureAdapter.Lease> lease =
						AFNPhysicalStructureAdapter.acquire(level,
							target.physicalStructureId, target.physicalStoragePointer);
					if (lease.isEmpty()) {
						// No lease yet: try to load the holding chunk and requeue the batch.
						ensurePhysicalHoldingChunk(batch, target, level);
						active.remove(batch.targetDevice, batch); pending.put(batch.targetDevice, batch); continue;
					}
					batch.physicalStructureId = target.physicalStructureId;
					batch.physicalLease = lease.get();
					// A physical target is held by its lease, not by chunk tickets, so the ticket
					// loop is skipped.
					continue;
				}
				batch.forcedChunks = chunks; boolean failed = false; int held = 0;
				for (ChunkPos chunk : chunks) try {
					boolean acquired = TICKETS.forceChunk(level, target.controllerPos, chunk.x, chunk.z, true, true);
					if (acquired) { held++; continue; }
					failed = true;
					DalteDex.LOGGER.warn("AFN remote wake ticket for {} was already owned; cancelling the fail-closed batch", chunk);
					break;
				} catch (RuntimeException | LinkageError exception) {
					failed = true; DalteDex.LOGGER.warn("Unable to acquire AFN remote wake ticket for {}", chunk, exception); break;
				}
				// forcedChunks is trimmed to the tickets actually taken, so a release never frees
				// a ticket this batch did not acquire.
				if (held != chunks.size()) batch.forcedChunks = chunks.subList(0, held);
				// Any ticket failure cancels the whole batch and frees the tickets already held.
				if (failed) {
					queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
					dropBatchSelections(batch); batch.deliveries.clear(); releaseBatch(batch);
				}
			}
		}

		private List<ChunkPos> batchFootprint(WakeBatch batch) {
			LinkedHashSet<Long> chunks = new LinkedHashSet<>(); ResourceKey<Level> dimension = null; BlockPos controller = null;
			for (Delivery delivery : batch.deliveries.values()) {
				EndpointEntry target = directory.endpoints.get(delivery.target); if (target == null) continue;
				// Any physical target gives an empty footprint, which makes an ordinary batch be
				// discarded in startPending.
				if (target.physicalStructureId != null) return List.of();
				if (dimension == null) { dimension = target.dimension; controller = target.controllerPos; }
				else if (!dimension.equals(target.dimension) || !controller.equals(target.controllerPos)) return List.of();
				// At most two distinct chunks are allowed per batch; a third chunk makes the
				// footprint empty.
				for (ChunkPos chunk : target.footprint) { chunks.add(chunk.toLong()); if (chunks.size() > 2) return List.of(); }
			}
			return chunks.stream().map(ChunkPos::new).toList();
		}
		private void ensurePhysicalHoldingChunk(WakeBatch batch, EndpointEntry target, ServerLevel level) {
			AFNPhysicalStructureAdapter.StoragePointer pointer = target.physicalStoragePointer;
			// The holding chunk is forced only once per batch and only when not already loaded.
			if (pointer == null || batch.forcedChunks.contains(pointer.chunkPos())) return;
			ChunkPos holding = pointer.chunkPos();
			if (level.getChunkSource().hasChunk(holding.x, holding.z)) return;
			// The forced chunk is kept in forcedChunks so that discard or release later removes
			// its ticket.
			try { if (TICKETS.forceChunk(level, target.controllerPos, holding.x, holding.z, true, true))
				batch.forcedChunks = List.of(holding); }
			catch (RuntimeException | LinkageError exception) {
				DalteDex.LOGGER.debug("Unable to bootstrap AFN physical holding chunk {}", holding, exception);
			}
		}

		private void discardPending(WakeBatch batch) {
			// Cleanup runs only when this exact batch was still pending, so calling this again on
			// the same batch does nothing.
			if (pending.remove(batch.targetDevice, batch)) {
				dropBatchSelections(batch);
				queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
				batch.deliveries.clear(); batch.heldDeliveries.clear(); batch.pulseDeliveries.clear();
				releasePendingChunks(batch);
			}
		}

		private void releasePendingChunks(WakeBatch batch) {
			if (batch.forcedChunks.isEmpty()) return;
			ServerLevel level = batch.dimension == null ? null : server.getLevel(batch.dimension);
			if (level != null && batch.controllerPos != null) for (ChunkPos chunk : batch.forcedChunks) try {
				TICKETS.forceChunk(level, batch.controllerPos, chunk.x, chunk.z, false, true);
			} catch (RuntimeException | LinkageError exception) {
				DalteDex.LOGGER.warn("Unable to release AFN pending remote wake ticket for {}", chunk, exception);
			}
			batch.forcedChunks = List.of();
		}

		private void releaseBatch(WakeBatch batch) {
			// Only a batch that is currently active for its device is torn down; a pending or
			// replaced batch is only removed from pending.
			pending.remove(batch.targetDevice, batch); if (active.get(batch.targetDevice) != batch) return;
			// The keys are collected before the maps are cleared, since selections are dropped
			// only after the lease release succeeds.
			Set<DeliveryKey> releasedDeliveries = new HashSet<>();
			releasedDeliveries.addAll(batch.heldDeliveries);
			releasedDeliveries.addAll(batch.deliveries.keySet());
			// Pulse loads are removed even when the lease release fails and the batch stays active
			// for a later retry.
			for (Delivery delivery : batch.pulseDeliveries.values()) removePulseLoaded(delivery);
			if (batch.physicalLease != null && !AFNPhysicalStructureAdapter.release(batch.physicalLease)) {
				// The lease could not be released yet; retry the release later.
				batch.releaseAt = tick + 20L; return;
			}
			// Deliveries whose callback channel is the source's timed-pulse channel keep their
			// selection when the batch ends.
			for (DeliveryKey key : releasedDeliveries)
				if (!key.callbackChannel()
					.equals(timedPulseChannel(key.source().channelId())))
					dropSelection(key, batch.targetDevice);
			active.remove(batch.targetDevice, batch);
			ServerLevel level = batch.dimension == null ? null : server.getLevel(batch.dimension);
			if (level != null && batch.controllerPos != null) for (ChunkPos chunk : batch.forcedChunks) try {
				TICKETS.forceChunk(level, batch.controllerPos, chunk.x, chunk.z, false, true);
			} catch (RuntimeException | LinkageError exception) {
				DalteDex.LOGGER.warn("Unable to release AFN remote wake ticket for {}", chunk, exception);
			}
			batch.forcedChunks = List.of();
			batch.physicalLease = null;
			batch.physicalStructureId = null;
			batch.physicalIdentityInitialized = false;
			batch.deliveries.clear();
			batch.heldDeliveries.clear();
			batch.pulseDeliveries.clear();
			batch.releaseAt = -1L;
		}

		private void dropBatchSelections(WakeBatch batch) {
			// Both queued and held deliveries lose their selection; the set removes a key present
			// in both.
			Set<DeliveryKey> keys = new HashSet<>(batch.deliveries.keySet());
			keys.addAll(batch.heldDeliveries);
			for (DeliveryKey key : keys) dropSelection(key, batch.targetDevice);
		}

		private void dropQueuedSelections(WakeBatch batch) {
			for (DeliveryKey key : new ArrayList<>(batch.deliveries.keySet())) dropSelection(key, batch.targetDevice);
		}

		private void dropSelection(DeliveryKey key, UUID targetDevice) {
			cancelInformationDelivery(key, targetDevice);
			EmissionState emission = emissions.get(key.source()); if (emission == null) return;
			// The target endpoint is rebuilt from the batch device and the delivery channel, since
			// emission targets are keyed by EndpointKey.
			EndpointKey target = new EndpointKey(targetDevice, key.targetChannel());
			// The source hold is reconciled only when a target was actually removed.
			if (emission.targets.remove(target)) reconcileSourceHold(emission);
		}

		private boolean admitted(EndpointEntry endpoint) {
			return owners.admitted(
				quotaData, AFNRemoteQuotaData.defaultQuota(server), endpoint);
		}

		private void index(EndpointEntry endpoint) {
			owners.add(endpoint);
			// Only endpoints with receiving enabled are added to the receiver index; all endpoints
			// enter the admission cache.
			if (endpoint.receiveEnabled)
				receivers.add(endpoint, endpoint.compiledKey);
		}

		private void unindex(EndpointEntry endpoint) {
			receivers.remove(endpoint);
			owners.remove(endpoint);
		}

		void updatePhysicalPointer(ResourceKey<Level> dimension, UUID structureId,
				AFNPhysicalStructureAdapter.StoragePointer pointer) {
			boolean changed = false;
			// Endpoints are iterated over a copy because addEndpoint replaces entries in the same
			// map.
			for (EndpointEntry endpoint : new ArrayList<>(directory.endpoints.values()))
				if (endpoint.dimension.equals(dimension) && structureId.equals(endpoint.physicalStructureId)
					&& !pointer.equals(endpoint.physicalStoragePointer)) {
					addEndpoint(endpoint.withPhysicalStoragePointer(pointer)); changed = true;
				}
			for (SourceHold hold : sourceHolds.values())
				if (hold.dimension.equals(dimension)
					&& structureId.equals(hold.physicalStructureId))
					hold.physicalStoragePointer = pointer;
			// The directory is marked dirty only when an endpoint changed; updates to source holds
			// alone do not mark it.
			if (changed) directory.setDirty();
		}

		private EndpointEntry endpoint(ResourceKey<Level> dimension, BlockPos controllerPos,
				NormalizedSpec spec, long sequence) {
			return new EndpointEntry(spec.key, spec.owner, dimension, controllerPos,
				spec.footprint, spec.physicalStructureId, spec.physicalStoragePointer,
				spec.frequencyKey, spec.credential, spec.receiveEnabled, sequence,
				spec.compiledKey, spec.deviceLabelKey);
		}

		private boolean movableOrdinaryConfiguration(List<EndpointEntry> existing,
				List<NormalizedSpec> specifications, ResourceKey<Level> dimension) {
			// A move needs the same number of specs as existing endpoints, each matched by channel
			// id.
			if (existing == null || existing.isEmpty() || specifications == null
					|| existing.size() != specifications.size()) return false;
			for (EndpointEntry endpoint : existing) {
				if (endpoint.physicalStructureId != null || !endpoint.dimension.equals(dimension))
					return false;
				NormalizedSpec match = null;
				for (NormalizedSpec spec : specifications)
					if (endpoint.key.channelId().equals(spec.key.channelId())) { match = spec; break; }
				if (match == null || !endpoint.sameMovableConfiguration(dimension, match))
					return false;
			}
			return true;
		}

		private boolean movablePhysicalConfiguration(List<EndpointEntry> existing,
				List<NormalizedSpec> specifications, ResourceKey<Level> dimension,
				UUID structureId) {
			if (!validUuid(structureId) || existing == null || existing.isEmpty()
					|| specifications == null || existing.size() != specifications.size())
				return false;
			for (EndpointEntry endpoint : existing) {
				if (!endpoint.dimension.equals(dimension)
					|| !Objects.equals(endpoint.physicalStructureId, structureId)) return false;
				NormalizedSpec match = null;
				for (NormalizedSpec spec : specifications)
					if (endpoint.key.channelId().equals(spec.key.channelId())) { match = spec; break; }
				if (match == null || !endpoint.samePhysicalMovableConfiguration(dimension, match, structureId))
					return false;
			}
			return true;
		}

		private boolean physicalIdentityConfiguration(List<EndpointEntry> existing,
				List<NormalizedSpec> specifications, ResourceKey<Level> dimension,
				UUID structureId) {
			// Unlike the movable checks, this allows the spec count to differ, but every endpoint
			// and every spec must carry the same structure id.
			if (!validUuid(structureId) || existing == null || existing.isEmpty()
					|| specifications == null) return false;
			for (EndpointEntry endpoint : existing)
				if (!endpoint.dimension.equals(dimension)
					|| !Objects.equals(endpoint.physicalStructureId, structureId)) return false;
			for (NormalizedSpec specification : specifications)
				if (!Objects.equals(specification.physicalStructureId(), structureId)) return false;
			return true;
		}

		private void addEndpoint(EndpointEntry endpoint) {
			EndpointEntry replaced = directory.endpoints.put(endpoint.key, endpoint);
			// A new key is also registered in the device key index; a replacement is already
			// there.
			if (replaced == null) directory.addDeviceEndpointKey(endpoint.key);
			// The quota usage index is invalidated when a key is added or when its quota claims
			// change.
			if (replaced == null || !replaced.quotaClaims.equals(endpoint.quotaClaims))
				directory.quotaUsageIndex.invalidate();
			// The old entry is unindexed before the new one is indexed, so both never sit in the
			// indexes together.
			if (replaced != null) unindex(replaced);
			index(endpoint);
		}

		private void replaceEndpointPreservingLinks(EndpointEntry previous,
				EndpointEntry replacement) {
			// Only a replacement with the same key is applied; anything else does nothing.
			if (previous == null || replacement == null || !previous.key.equals(replacement.key))
				return;
			// Links are kept, but a batch bound to an ordinary endpoint's old position is detached.
			if (replacement.physicalStructureId == null)
				detachMovedOrdinaryBatch(replacement.key.deviceId());
			directory.endpoints.put(replacement.key, replacement);
			if (!previous.quotaClaims.equals(replacement.quotaClaims))
				directory.quotaUsageIndex.invalidate();
			unindex(previous);
			index(replacement);
		}

		private void detachMovedOrdinaryBatch(UUID targetDevice) {
			// An active batch is checked first; a pending batch for the device is only cleared and
			// has its pending tickets released.
			WakeBatch batch = active.remove(targetDevice);
			if (batch == null) {
				batch = pending.remove(targetDevice);
				if (batch == null) return;
				queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
				batch.deliveries.clear();
				batch.heldDeliveries.clear();
				releasePendingChunks(batch);
				return;
			}
			queuedDeliveries = Math.max(0, queuedDeliveries - batch.deliveries.size());
			if (batch.physicalLease != null) {
				if (!AFNPhysicalStructureAdapter.release(batch.physicalLease)) {
					batch.releaseAt = tick + 20L;
					// When the lease cannot be released yet, the batch is put back as active with
					// a retry 20 ticks later.
					active.put(targetDevice, batch);
					return;
				}
				batch.physicalLease = null;
			}
			ServerLevel level = batch.dimension == null ? null : server.getLevel(batch.dimension);
			if (level != null && batch.controllerPos != null)
				for (ChunkPos chunk : batch.forcedChunks) try {
					TICKETS.forceChunk(level, batch.controllerPos, chunk.x, chunk.z, false, true);
				} catch (RuntimeException | LinkageError exception) {
					DalteDex.LOGGER.warn("Unable to release moved AFN remote wake ticket for {}", chunk, exception);
				}
			batch.forcedChunks = List.of();
			batch.deliveries.clear();
			batch.heldDeliveries.clear();
			batch.releaseAt = -1L;
			batch.physicalStructureId = null;
			batch.physicalIdentityInitialized = false;
		}
	}
}
