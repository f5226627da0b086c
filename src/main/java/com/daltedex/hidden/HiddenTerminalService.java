/*
 * Tracks hidden receiver faces that the configurator puts on ordinary blocks, one State per root
 * server level. Each face stores a pair of frequency boards and gets a receive-mode channel
 * endpoint. Its reception is folded into a packed per-host redstone input, and the strongest
 * automatic face also drives a display output and a machine-config write. Level and chunk events
 * attach endpoints on load and detach them on unload. The server tick polls receptions, retries
 * display writes, finishes two-phase face removals and sends face overlays to players holding the
 * configurator. Contraption, piston, assembly, container and blueprint moves hand host data and
 * live endpoints between positions or levels through the migration and restore helpers.
 */
package com.daltedex.hidden;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelAccess;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.blueprint.BlueprintConfig;
import com.daltedex.blueprint.BlueprintConfiguration;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.compat.simulated.HiddenTerminalAssemblyCompat;
import com.daltedex.compat.simulated.HiddenTerminalPistonCompat;
import com.daltedex.data.BoardData;
import com.daltedex.internal.channel.ManagedChannelEndpoint;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigService;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigWriteSink;
import com.daltedex.menu.HiddenTerminalMenu;
import com.daltedex.network.AFNLinkRange;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.hidden.HiddenTerminalConfigPayload;
import com.daltedex.network.hidden.HiddenTerminalCopyPayload;
import com.daltedex.network.hidden.HiddenTerminalCopyStatusPayload;
import com.daltedex.network.hidden.HiddenTerminalFacesPayload;
import com.daltedex.remote.AFNPhysicalStructureAdapter;
import com.daltedex.remote.AFNRemoteWakeService;
import com.daltedex.structured.StructuredRulesConfig;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.logistics.depot.EjectorBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HiddenTerminalService {
	/**
	 * writeOutput sets nextAttempt to tick + 100 before each try, so a display write that fails,
	 * or that targets an unloaded chunk, is retried by onTick no sooner than 100 ticks later.
	 */
	private static final int OUTPUT_RECOVERY_TICKS = 100;
	/**
	 * Upper bound passed to MachineConfigService.boundCommand when the output text is turned into
	 * a machine-config command in evaluateMachineWrite.
	 */
	private static final int MAX_WRITE_COMMAND_CODE_POINTS = 512;
	/**
	 * Face limit per chunk. onUse refuses a new face at 4096 existing faces, and installBlueprint
	 * refuses a whole blueprint whose rows would push the chunk past it. syncViewers reuses the
	 * same number as the per-player overlay budget.
	 */
	private static final int MAX_CHUNK_FACES = 4096;
	/**
	 * Radius in blocks for the overlay chunk scan and the squared-distance cutoff in syncViewers.
	 * A player at x=100 scans chunk columns floor(52)>>4=3 through floor(148)>>4=9.
	 */
	private static final int VIEW_RANGE = 48;
	/**
	 * One State per root level. Identity semantics make lookups by instance, so existing() and
	 * state() first map sub-levels through root().
	 */
	private static final Map<ServerLevel, State> STATES = new IdentityHashMap<>();
	/**
	 * Live endpoints for hidden faces riding a contraption, created lazily by tickContraption.
	 * Weak keys let entries go once the contraption object is unreachable. releaseContraption,
	 * level unload and server stop release them explicitly.
	 */
	private static final Map<Contraption, DynamicRuntime> DYNAMIC_CONTRAPTIONS =
		new WeakHashMap<>();
	/**
	 * Menu session per player, opened by onUse and checked against the menu's session id by
	 * menuValid and applyConfiguration.
	 */
	private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
	/**
	 * Chunks and face snapshots last sent to each player, so syncViewers can skip unchanged chunks
	 * and clear chunks that left view.
	 */
	private static final Map<ServerPlayer, Viewer> VIEWERS = new WeakHashMap<>();
	/**
	 * Frequency pair a player copied from a face. onUse applies it to the next face that player
	 * creates if copyStillUsable still holds.
	 */
	private static final Map<ServerPlayer, CopySource> COPIES = new WeakHashMap<>();
	/**
	 * Per-thread stack of belt-rebuild frames pushed by preserveBlueprintBelt. blockChanged walks
	 * the chain through previous and ignores hosts listed in any frame for the same root level.
	 */
	private static final ThreadLocal<BeltRebuild> BLUEPRINT_BELT_REBUILD = new ThreadLocal<>();
	/**
	 * Makes register() add its listeners once.
	 */
	private static boolean registered;
	/**
	 * Ticks refreshBlock keeps a host's last input after its receivers become unavailable before
	 * it forwards zero. The deadline is tick + 2.
	 */
	private static final int HOST_OFF_GRACE_TICKS = 2;

	private HiddenTerminalService() {
	}

	/**
	 * The use handler runs at HIGHEST priority so a configurator right-click is cancelled before
	 * lower-priority handlers act on the block.
	 */
	public static void register() {
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, HiddenTerminalService::onUse);
		NeoForge.EVENT_BUS.addListener(HiddenTerminalService::onLevelLoad);
		NeoForge.EVENT_BUS.addListener(HiddenTerminalService::onLevelUnload);
		NeoForge.EVENT_BUS.addListener(HiddenTerminalService::onChunkLoad);
		NeoForge.EVENT_BUS.addListener(HiddenTerminalService::onChunkUnload);
		NeoForge.EVENT_BUS.addListener(HiddenTerminalService::onTick);
		NeoForge.EVENT_BUS.addListener(HiddenTerminalService::onStopping);
	}

	public static boolean holding(final Player player) {
		// True when either hand holds the configurator, false for a null player. This gates menus,
		// copies and overlay viewing.
		return player != null
			&& (player.getMainHandItem().is(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get())
			|| player.getOffhandItem().is(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get()));
	}

	private static ServerLevel root(final Level level) {
		// Resolves a possibly nested level to the level that STATES is keyed under.
		return AFNPhysicalStructureAdapter.rootLevel(level);
	}

	private static State existing(final Level level) {
		// Returns a state without creating one. Client levels, an empty STATES map, or a direct
		// entry with no blocks give null, so callers treat an empty state as absent. A server
		// level that is the server's own level for its dimension and has no direct entry is not
		// redirected. Other levels fall through to a lookup by their root.
		if (level == null || level.isClientSide || STATES.isEmpty()) return null;
		if (level instanceof ServerLevel server) {
			final State direct = STATES.get(server);
			if (direct != null) {
				return direct.data.blocks.isEmpty() ? null : direct;
			}
			if (server.getServer() == null
				|| server.getServer().getLevel(server.dimension()) == server)
				return null;
		}
		return STATES.get(root(level));
	}

	private static State state(final ServerLevel level) {
		// Creating entry point: builds the State on first use, loading HiddenTerminalData from the
		// root level and rebuilding runtimes for saved displaced faces. Code that may add faces
		// calls this instead of existing().
		final ServerLevel canonical = root(level);
		return STATES.computeIfAbsent(canonical, ignored -> {
			final State created =
				new State(canonical, HiddenTerminalData.get(canonical));
			hydrateDisplaced(created);
			return created;
		});
	}

	private static void hydrateDisplaced(final State state) {
		// Builds a throwaway holder and face from each saved displaced record's identity and
		// frequencies so retryDisplaced has an endpoint to close. Identities already tracked are
		// skipped, which keeps the repeat call from onLevelLoad harmless.
		for (final HiddenTerminalData.DisplacedFace displaced : state.data.displacedRemovals
			.values()) {
			final ChannelIdentity identity = displaced.identity();
			if (state.displacedRemovals.containsKey(identity)) {
				continue;
			}
			final HiddenTerminalData.BlockFaces holder =
				new HiddenTerminalData.BlockFaces(identity.deviceId());
			final HiddenTerminalData.Face face =
				new HiddenTerminalData.Face(identity.channelId());
			face.frequencies = displaced.frequencies();
			final FaceKey key = new FaceKey(displaced.pos(), displaced.direction());
			state.displacedRemovals.put(identity,
				createRuntime(state, key, holder, face));
		}
	}

	public static boolean hasAnyFaces(final Level level) {
		// Uses state(), so a call on a server level creates its State when none exists yet.
		if (!(level instanceof ServerLevel server) || level.isClientSide) return false;
		final State state = state(server);
		return !state.data.blocks.isEmpty();
	}

	public static List<CompoundTag> captureContainerChunk(
		final ServerLevel level, final ChunkPos global, final ChunkPos local
	) {
		// Serialises the hosts of one global chunk for a container move. A host is skipped when
		// its block is not allowed, and a row is dropped when every face is pending removal.
		// Long-signal faces get a Generation from the current claim generation when the remote
		// wake service has claims registered for them. Each row also gets a random Transfer id,
		// the host block's registry key and the local chunk, which releaseContainerHost checks.
		final Map<BlockPos, HiddenTerminalData.BlockFaces> hosts =
			state(level).data.chunks.get(global.toLong());
		if (hosts == null) return List.of();
		final List<CompoundTag> result = new ArrayList<>();
		hosts.forEach((pos, block) -> {
			final BlockState host = level.getBlockState(pos);
			if (!allowed(host)) return;
			final CompoundTag row = HiddenTerminalData.encodeBlock(pos, block,
				level.registryAccess());
			final ListTag faces = row.getList("Faces", Tag.TAG_COMPOUND);
			// Faces still pending removal are not carried to the destination.
			faces.removeIf(value -> ((CompoundTag) value).getBoolean("RemovalPending"));
			if (faces.isEmpty()) return;
			for (int i = 0; i < faces.size(); i++) {
				final CompoundTag face = faces.getCompound(i);
				if (!face.getBoolean("LongSignal")) continue;
				final Optional<List<UUID>> claims =
					AFNRemoteWakeService.registeredEndpointClaims(
						level, block.deviceId, face.getUUID("Channel"));
				claims.ifPresent(owners -> face.putUUID("Generation",
					AFNRemoteWakeService.currentClaimGeneration(level.getServer(),
						owners)));
			}
			// The Transfer id is the key into storedHosts and is what releaseContainerHost is
			// called with.
			row.putUUID("Transfer", UUID.randomUUID());
			row.putString("Host", BuiltInRegistries.BLOCK.getKey(host.getBlock())
				.toString());
			row.putLong("LocalChunk", local.toLong());
			result.add(row);
		});
		return result;
	}

	public static void storeContainerHost(
		final ServerLevel level, final CompoundTag row
	) {
		// Stored rows live in the overworld's data, so one store serves every level. The row is
		// parked before the source is detached so the host data is not lost between the two steps.
		final HiddenTerminalData storage =
			HiddenTerminalData.get(level.getServer().overworld());
		storage.storedHosts.put(row.getUUID("Transfer"), row);
		storage.setDirty();
		final BlockPos oldPos = BlockPos.of(row.getLong("Pos"));
		final UUID device = row.getUUID("Device");
		// Detaching happens only when the same device id still sits at the old position, so a
		// different host that now occupies it is left alone.
		if (device.equals(deviceIdAt(level, oldPos))) {
			detachMovedBlock(state(level), oldPos);
		}
		AFNRemoteWakeService.removeDevice(level, device, oldPos);
	}

	public static void releaseContainerHost(
		final ServerLevel level, final UUID transfer, final ChunkPos local,
		final ChunkPos global, final int sectionY
	) {
		final HiddenTerminalData storage =
			HiddenTerminalData.get(level.getServer().overworld());
		final CompoundTag row = storage.storedHosts.get(transfer);
		// A missing row or one whose LocalChunk differs does nothing and leaves the stored row for
		// a later matching call.
		if (row == null || row.getLong("LocalChunk") != local.toLong()) return;
		final HiddenTerminalData.BlockEntry entry =
			HiddenTerminalData.decodeBlock(row, level.registryAccess());
		if (entry == null) return;
		final BlockPos source = entry.pos();
		// Keeps the position within its chunk section and moves it to the given global chunk and
		// section. For source (35, 70, -3), global chunk (10, 4) and sectionY 5: x&15=3,
		// y=80+(70&15)=86, z&15=13, so the block lands at (163, 86, 77).
		final BlockPos pos = global.getBlockAt(
			source.getX() & 15,
			sectionY * 16 + (source.getY() & 15),
			source.getZ() & 15);
		final State state = state(level);
		// Nothing is placed into an unloaded chunk or over an existing host. The host block id
		// must match the saved Host key.
		if (!level.hasChunkAt(pos) || state.data.blocks.containsKey(pos)) return;
		if (!BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())
			.toString().equals(row.getString("Host")))
			return;
		final HiddenTerminalData.BlockFaces block = entry.block();
		// Long signals are cleared before attachBlock so it does not try to restore them. They are
		// then restored face by face from the saved Generation through restoreStoredLongSignal.
		block.faces.values().forEach(face -> face.longSignal = false);
		state.data.put(pos, block);
		storage.storedHosts.remove(transfer);
		storage.setDirty();
		attachBlock(state, pos, block);
		final ListTag faces = row.getList("Faces", Tag.TAG_COMPOUND);
		for (int i = 0; i < faces.size(); i++) {
			final CompoundTag saved = faces.getCompound(i);
			if (!saved.hasUUID("Generation")) continue;
			// The Face byte is read as a Direction ordinal to find the runtime created by
			// attachBlock.
			final Direction direction = Direction.values()[saved.getByte("Face")];
			final FaceRuntime runtime = state.runtimes.get(new FaceKey(pos, direction));
			if (runtime == null
				|| !(runtime.endpoint instanceof ManagedChannelEndpoint managed))
				continue;
			block.faces.get(direction).longSignal =
				managed.restoreStoredLongSignal(saved.getUUID("Generation"));
		}
		changed(state, pos);
	}

	public static ListTag captureBlueprint(
		final ServerLevel level, final BlockPos pos, final UUID actor
	) {
		final ListTag result = new ListTag();
		// Returns an empty list when the level has no state or the position has no host.
		final State state = existing(level);
		final HiddenTerminalData.BlockFaces block =
			state == null ? null : state.data.blocks.get(pos);
		if (block == null) return result;
		block.faces.forEach((direction, face) -> {
			// Inside this lambda, return skips only the current face. Pending faces are skipped,
			// and so is a face whose board is an owned auth board the actor cannot read; with a
			// null actor every owned auth board excludes its face.
			if (face.removalPending) return;
			for (final ItemStack stack : List.of(
				face.frequencies.first(), face.frequencies.second())) {
				if (AFNItems.isAuthBoard(stack)
					&& BoardData.from(stack).owner().isPresent()
					&& (actor == null || !BoardData.from(stack).canRead(actor)))
					return;
			}
			final CompoundTag row = new CompoundTag();
			row.putByte("Face", (byte) direction.ordinal());
			row.put("First", face.frequencies.first().saveOptional(level.registryAccess()));
			row.put("Second", face.frequencies.second().saveOptional(level.registryAccess()));
			row.putString("OutputSyntax", face.outputSyntax);
			row.putString("OutputSignalStrength", face.outputSignalStrength);
			row.putBoolean("AutomaticOutput", face.automaticOutput);
			row.putBoolean("LongSignal", face.longSignal);
			// Rows go through cleanAuthCredentialsPreservingAcl before they leave this method.
			result.add(BlueprintConfiguration.cleanAuthCredentialsPreservingAcl(row));
		});
		return result;
	}

	public static void installBlueprint(
		final ServerLevel level, final BlockPos pos, final ListTag rows,
		final Rotation rotation, final Mirror mirror,
		final BlueprintRuntime.Admission admission, final String token
	) {
		// Nothing is installed for empty rows, when hidden copying is off in BlueprintConfig, over
		// a disallowed host, or over an existing host.
		if (rows.isEmpty() || !BlueprintConfig.copyHidden()
			|| !allowed(level.getBlockState(pos))) return;
		final State state = state(level);
		final HiddenTerminalData.BlockFaces existing = state.data.blocks.get(pos);
		if (existing != null) return;
		final Map<BlockPos, HiddenTerminalData.BlockFaces> chunk =
			state.data.chunks.get(ChunkPos.asLong(pos));
		final int faceCount = chunk == null ? 0
			: chunk.values().stream().mapToInt(b -> b.faces.size()).sum();
		// All-or-nothing capacity check. With 4090 faces in the chunk and 7 rows, 4097 > 4096
		// rejects the whole blueprint.
		if (faceCount + rows.size() > MAX_CHUNK_FACES) return;
		// A fresh device id and fresh channel ids per face, so a pasted copy never reuses the
		// source's endpoint identities.
		final HiddenTerminalData.BlockFaces block =
			new HiddenTerminalData.BlockFaces(UUID.randomUUID());
		block.blueprintToken = token;
		final EnumSet<Direction> requested = EnumSet.noneOf(Direction.class);
		// At most six rows are read, one per direction. Invalid ordinals are skipped, and a later
		// row that maps onto an already-filled direction is dropped.
		for (int i = 0; i < Math.min(6, rows.size()); i++) {
			final CompoundTag row = rows.getCompound(i);
			final int ordinal = row.getByte("Face");
			if (ordinal < 0 || ordinal >= Direction.values().length) continue;
			// The stored direction is mirrored first and then rotated, matching the transform of
			// the placed blocks.
			final Direction direction =
				rotation.rotate(mirror.mirror(Direction.values()[ordinal]));
			if (block.faces.containsKey(direction)) continue;
			final ItemStack first =
				ItemStack.parseOptional(level.registryAccess(), row.getCompound("First"));
			final ItemStack second =
				ItemStack.parseOptional(level.registryAccess(), row.getCompound("Second"));
			final HiddenTerminalData.Face face =
				new HiddenTerminalData.Face(UUID.randomUUID());
			// Stacks that are not boards become empty.
			face.frequencies = ChannelFrequencyPair.of(
				AFNItems.isBoard(first) ? first : ItemStack.EMPTY,
				AFNItems.isBoard(second) ? second : ItemStack.EMPTY);
			face.outputSyntax =
				HiddenTerminalData.cleanOutputSyntax(row.getString("OutputSyntax"));
			face.outputSignalStrength =
				HiddenTerminalData.cleanOutputSyntax(
					row.getString("OutputSignalStrength"));
			// A row without an AutomaticOutput byte tag defaults to automatic output on.
			face.automaticOutput =
				!row.contains("AutomaticOutput", Tag.TAG_BYTE)
					|| row.getBoolean("AutomaticOutput");
			block.faces.put(direction, face);
			if (row.getBoolean("LongSignal")) requested.add(direction);
		}
		if (block.faces.isEmpty()) return;
		state.data.put(pos, block);
		attachBlock(state, pos, block);
		// Long signals are requested only after attachBlock has created and attached the runtimes.
		// A face whose request through the admission is not registered ends with longSignal false.
		for (final Direction direction : requested) {
			final FaceRuntime runtime =
				state.runtimes.get(new FaceKey(pos, direction));
			if (runtime == null
				|| !(runtime.endpoint instanceof ManagedChannelEndpoint managed))
				continue;
			block.faces.get(direction).longSignal =
				managed.requestBlueprintLongSignal(admission).registered();
		}
		changed(state, pos);
	}

	public static boolean hasFaces(final Level level, final BlockPos pos) {
		final State state = existing(level);
		final HiddenTerminalData.BlockFaces block =
			state == null ? null : state.data.blocks.get(pos);
		// Faces that are pending removal do not count.
		return block != null && block.faces.values().stream()
			.anyMatch(face -> !face.removalPending);
	}

	public static UUID deviceIdAt(final Level level, final BlockPos pos) {
		final State state = existing(level);
		final HiddenTerminalData.BlockFaces block =
			state == null ? null : state.data.blocks.get(pos);
		return block == null ? null : block.deviceId;
	}

	public static boolean discardPistonSource(
		final Level level, final BlockPos pos, final UUID expectedDeviceId
	) {
		// The device id must match, so a host that has since been replaced at pos is not
		// discarded. Faces go through deleteFace and may stay pending until their endpoints close.
		if (expectedDeviceId == null) return false;
		final State state = existing(level);
		final HiddenTerminalData.BlockFaces block =
			state == null ? null : state.data.blocks.get(pos);
		if (block == null || !expectedDeviceId.equals(block.deviceId)) return false;
		for (final Direction direction : List.copyOf(block.faces.keySet())) {
			deleteFace(state, pos, direction);
		}
		changed(state, pos);
		return true;
	}

	public static int hostInputSignal(final Level level, final BlockPos pos) {
		// While an assembly move is active for pos, its in-move input takes precedence over the
		// cached value.
		final HostInput moving = HiddenTerminalAssemblyCompat.inputDuringMove(level, pos);
		return (moving == null ? cachedHostInput(level, pos) : moving).strength();
	}

	public static HostInput cachedHostInput(final Level level, final BlockPos pos) {
		final State state = existing(level);
		// Hosts with zero input have no entry, so a missing entry reads as NONE.
		return state == null ? HostInput.NONE : state.hostInputs.getOrDefault(pos, HostInput.NONE);
	}

	public static int dynamicHostInputSignal(
		final Contraption contraption, final BlockPos localPos
	) {
		final DynamicRuntime dynamic = DYNAMIC_CONTRAPTIONS.get(contraption);
		// Uses contraption-local positions and gives 0 when no runtime is tracked for the
		// contraption.
		return dynamic == null || localPos == null
			? 0 : dynamic.hostInputs.getOrDefault(localPos, HostInput.NONE).strength();
	}

	public static int directionalInputSignal(
		final Level level, final BlockPos source, final Direction direction
	) {
		// source is the block being powered. The host is the neighbour behind it, and the result
		// is the host face's 4-bit nibble. With an active assembly move, the in-move input for
		// that host takes precedence.
		if (source == null || direction == null) return 0;
		final State state = existing(level);
		if (!HiddenTerminalAssemblyCompat.hasActiveMove()) {
			return state == null ? 0 : directionalInputSignal(state.hostInputs, source, direction);
		}
		final BlockPos host = source.relative(direction.getOpposite());
		final HostInput moving = HiddenTerminalAssemblyCompat.inputDuringMove(level, host);
		if (moving != null) return moving.faceStrength(direction);
		return state == null
			? 0 : state.hostInputs.getOrDefault(host, HostInput.NONE).faceStrength(direction);
	}

	public static int dynamicDirectionalInputSignal(
		final Contraption contraption, final BlockPos source, final Direction direction
	) {
		final DynamicRuntime dynamic = DYNAMIC_CONTRAPTIONS.get(contraption);
		return dynamic == null
			? 0 : directionalInputSignal(dynamic.hostInputs, source, direction);
	}

	private static int directionalInputSignal(
		final Map<BlockPos, HostInput> inputs, final BlockPos source,
		final Direction direction
	) {
		if (inputs.isEmpty() || source == null || direction == null) return 0;
		// For source (0,64,0) and direction NORTH, the host is (0,64,1) and the NORTH nibble is
		// read.
		final BlockPos host = source.relative(direction.getOpposite());
		return inputs.getOrDefault(host, HostInput.NONE).faceStrength(direction);
	}

	private static FaceRuntime ensureRuntime(
		final State state, final BlockPos pos, final Direction direction
	) {
		// Returns null when the chunk is unloaded, the face is missing, pending or unusable, or
		// the host block is not allowed.
		if (state == null || !state.level.hasChunkAt(pos)) return null;
		final HiddenTerminalData.BlockFaces block = state.data.blocks.get(pos);
		final HiddenTerminalData.Face face =
			block == null ? null : block.faces.get(direction);
		if (block == null || face == null || face.removalPending
			|| !AFNChannelApi.isUsable(face.frequencies)
			|| !allowed(state.level.getBlockState(pos))) return null;
		final FaceKey key = new FaceKey(pos, direction);
		FaceRuntime runtime = state.runtimes.get(key);
		try {
			// A runtime is reused unless its endpoint is closed. The face reference is rebound
			// each call so edits to the stored face are seen.
			if (runtime == null || runtime.endpoint.closed()) {
				runtime = createRuntime(state, key, block, face);
				state.runtimes.put(key, runtime);
			}
			runtime.face = face;
			if (!runtime.endpoint.attachmentRequested() || !runtime.endpoint.attached()) {
				runtime.endpoint.attach();
			}
			return runtime;
		} catch (RuntimeException exception) {
			DalteDex.LOGGER.warn("[hidden terminal] endpoint restore failed at {}",
				pos, exception);
			if (runtime != null && runtime.endpoint.closed()) {
				state.runtimes.remove(key);
			}
			return null;
		}
	}

	public static void tickContraption(final AbstractContraptionEntity entity) {
		// Called per contraption entity tick. It builds a DynamicRuntime from the snapshot on
		// first sight, then keeps one receive endpoint per usable face at the face's current world
		// block. Hosts whose reception changed get their packed input recomputed.
		if (entity.isRemoved() || !(entity.level() instanceof ServerLevel actualLevel)) return;
		final Contraption contraption = entity.getContraption();
		if (contraption == null) return;
		DynamicRuntime dynamic = DYNAMIC_CONTRAPTIONS.get(contraption);
		final ServerLevel level;
		if (dynamic == null) {
			// Contraptions without a hidden-terminal snapshot, or with an empty one, are not
			// tracked.
			if (!HiddenTerminalContraptionCompat.hasSnapshot(contraption)) return;
			final Map<BlockPos, HiddenTerminalData.BlockFaces> blocks =
				HiddenTerminalContraptionCompat.snapshot(contraption);
			if (blocks.isEmpty()) return;
			level = root(actualLevel);
			dynamic = new DynamicRuntime(level, actualLevel, blocks);
			DYNAMIC_CONTRAPTIONS.put(contraption, dynamic);
		} else {
			// When the entity stays in the same level the cached root is reused; otherwise root()
			// is recomputed.
			level = dynamic.entityLevel == actualLevel
				? dynamic.level : root(actualLevel);
			// After a level or root change the old endpoints are detached and a new runtime is
			// built over the same blocks map, because endpoints are created against one level.
			if (dynamic.level != level || dynamic.entityLevel != actualLevel) {
				releaseDynamic(dynamic);
				dynamic = new DynamicRuntime(level, actualLevel, dynamic.blocks);
				DYNAMIC_CONTRAPTIONS.put(contraption, dynamic);
			} else dynamic.entityLevel = actualLevel;
		}
		if (dynamic.blocks.isEmpty()) {
			releaseContraption(contraption);
			return;
		}
		final Set<FaceKey> desired = dynamic.desiredFaces;
		final Set<BlockPos> changedHosts = dynamic.changedHosts;
		// These sets are reused across ticks and cleared first.
		desired.clear();
		changedHosts.clear();
		boolean pollReception = true;
		for (final Map.Entry<BlockPos, HiddenTerminalData.BlockFaces> blockEntry : dynamic.blocks
			.entrySet()) {
			final BlockPos localPos = blockEntry.getKey();
			final HiddenTerminalData.BlockFaces block = blockEntry.getValue();
			// The local block centre is projected to world space and floored. Endpoints follow the
			// world block the face currently overlaps.
			final Vec3 worldCenter = entity.toGlobalVector(
				net.minecraft.world.phys.Vec3.atCenterOf(localPos), 1.0F);
			final BlockPos worldPos = BlockPos.containing(worldCenter).immutable();
			for (final Map.Entry<Direction, HiddenTerminalData.Face> faceEntry : block.faces.entrySet()) {
				final Direction localFace = faceEntry.getKey();
				final HiddenTerminalData.Face face = faceEntry.getValue();
				if (face.removalPending || !AFNChannelApi.isUsable(face.frequencies))
					continue;
				final FaceKey localKey = new FaceKey(localPos, localFace);
				desired.add(localKey);
				FaceRuntime runtime = dynamic.faces.get(localKey);
				try {
					if (runtime == null || runtime.endpoint.closed()) {
						changedHosts.add(localPos);
						final ChannelEndpoint endpoint =
							AFNChannelApi.createEndpoint(level, worldPos, face.frequencies,
								ChannelMode.RECEIVE, new ChannelIdentity(block.deviceId,
									face.channelId));
						((ManagedChannelEndpoint) endpoint).setLongSignalDeviceNameKey(
							"item.create_afn.hidden_channel_configurator");
						runtime = new FaceRuntime(endpoint, face);
						dynamic.faces.put(localKey, runtime);
						endpoint.attach();
						// A long signal that cannot be restored on the new endpoint is cleared on
						// the stored face.
						if (face.longSignal && !endpoint.restoreLongSignal().registered())
							face.longSignal = false;
					} else if (runtime.worldPos == null || !runtime.worldPos.equals(worldPos))
						runtime.endpoint.moveTo(level, worldPos);
					if (!runtime.endpoint.attachmentRequested()
						|| !runtime.endpoint.attached())
						runtime.endpoint.attach();
				} catch (final RuntimeException exception) {
					DalteDex.LOGGER.debug(
						"Unable to attach dynamic hidden terminal at {}", worldPos,
						exception);
					// An attach failure zeroes a nonzero reception and marks the host so its input
					// drops instead of holding a stale value.
					if (runtime != null && runtime.reception.strength() != 0) {
						runtime.reception = new ChannelReception(0, Optional.empty(), 0L);
						changedHosts.add(localPos);
					}
					if (dynamic.hostInputs.containsKey(localPos)) changedHosts.add(localPos);
					continue;
				}
				runtime.face = face;
				if (pollReception) {
					final ChannelReception previousReception = runtime.reception;
					ChannelReception reception;
					try {
						reception = runtime.endpoint.reception();
					} catch (final RuntimeException exception) {
						DalteDex.LOGGER.debug(
							"Unable to poll dynamic hidden terminal at {}", worldPos,
							exception);
						reception = new ChannelReception(0, Optional.empty(), 0L);
						if (dynamic.hostInputs.containsKey(localPos)) changedHosts.add(localPos);
					}
					runtime.reception = reception;
					// Recording the change version here lets sampleDynamicReceptions skip faces
					// until their reception changes again.
					runtime.observedVersion = reception.changeVersion();
					if (!previousReception.equals(reception)) changedHosts.add(localPos);
				}
				// Set only after a successful attach, so the next tick's moveTo check compares
				// against the last position that worked.
				runtime.worldPos = worldPos;
				// Every 20 game ticks the long-signal registration is checked and a lapsed signal
				// is cleared on the stored face.
				if (face.longSignal && level.getGameTime() % 20L == 0L
					&& !runtime.endpoint.longSignalStatus().registered())
					face.longSignal = false;
			}
		}
		// Runtimes for faces not seen this tick (removed, pending or unusable) are detached and
		// their hosts recomputed.
		for (final Iterator<Map.Entry<FaceKey, FaceRuntime>> iterator =
			dynamic.faces.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<FaceKey, FaceRuntime> entry = iterator.next();
			final FaceKey key = entry.getKey();
			if (desired.contains(key)) continue;
			final FaceRuntime runtime = entry.getValue();
			iterator.remove();
			if (runtime == null) continue;
			changedHosts.add(key.pos());
			if (!runtime.endpoint.closed()) runtime.detach();
		}
		for (final BlockPos localPos : changedHosts) {
			final HostInput previous =
				dynamic.hostInputs.getOrDefault(localPos, HostInput.NONE);
			final HostInput input = dynamicHostInput(dynamic, localPos);
			if (input.equals(previous)) continue;
			// Zero inputs are removed instead of stored, so the map holds only powered hosts.
			if (input.strength() == 0) dynamic.hostInputs.remove(localPos);
			else dynamic.hostInputs.put(localPos, input);
		}
	}

	private static void sampleDynamicReceptions() {
		// Runs once per server tick after the level loop. A face's host is recomputed only when
		// its reception change version moved. Poll failures are logged and the old reception is
		// kept.
		if (DYNAMIC_CONTRAPTIONS.isEmpty()) return;
		// Iterates a copy of the values.
		for (final DynamicRuntime dynamic : List.copyOf(DYNAMIC_CONTRAPTIONS.values())) {
			Set<BlockPos> changedHosts = null;
			for (final Map.Entry<FaceKey, FaceRuntime> entry : dynamic.faces.entrySet()) {
				final FaceRuntime runtime = entry.getValue();
				try {
					final ChannelReception reception = runtime.endpoint.reception();
					if (runtime.observedVersion == reception.changeVersion()) continue;
					runtime.observedVersion = reception.changeVersion();
					runtime.reception = reception;
				} catch (final RuntimeException exception) {
					DalteDex.LOGGER.debug(
						"Unable to top up hidden terminal reception at {}",
						entry.getKey().pos(), exception);
					continue;
				}
				if (changedHosts == null) changedHosts = new LinkedHashSet<>();
				changedHosts.add(entry.getKey().pos());
			}
			if (changedHosts == null) continue;
			for (final BlockPos localPos : changedHosts) {
				final HostInput input = dynamicHostInput(dynamic, localPos);
				final HostInput previous =
					dynamic.hostInputs.getOrDefault(localPos, HostInput.NONE);
				if (input.equals(previous)) continue;
				if (input.strength() == 0) dynamic.hostInputs.remove(localPos);
				else dynamic.hostInputs.put(localPos, input);
			}
		}
	}

	private static HostInput dynamicHostInput(
		final DynamicRuntime dynamic, final BlockPos localPos
	) {
		// Packs per-face strengths into 4-bit nibbles at direction ordinal × 4, and the overall
		// strength is their maximum. DOWN=3 and NORTH=15 give faces = 3 | 15<<8 = 3843 and
		// strength 15.
		int strength = 0;
		int faces = 0;
		for (final Direction face : Direction.values()) {
			final FaceRuntime runtime =
				dynamic.faces.get(new FaceKey(localPos, face));
			if (runtime == null) continue;
			final int input =
				HiddenTerminalOutputRule.outputStrength(
					runtime.face.outputSignalStrength,
					runtime.reception.value().map(
						received -> received.value()).orElse(null),
					runtime.reception.strength());
			strength = Math.max(strength, input);
			faces |= input << face.ordinal() * 4;
		}
		return strength == 0 ? HostInput.NONE
			: new HostInput(strength, faces);
	}

	public static void releaseContraption(final Contraption contraption) {
		final DynamicRuntime dynamic = DYNAMIC_CONTRAPTIONS.remove(contraption);
		if (dynamic == null) return;
		releaseDynamic(dynamic);
	}

	private static void releaseDynamic(final DynamicRuntime dynamic) {
		// Open endpoints are detached, not closed. The blocks snapshot is kept so a rebuilt
		// runtime can reuse it.
		for (final FaceRuntime runtime : dynamic.faces.values()) {
			if (!runtime.endpoint.closed()) runtime.detach();
		}
		dynamic.faces.clear();
		dynamic.hostInputs.clear();
	}

	private static boolean allowed(final BlockState state) {
		// Air and blocks in the create_afn registry namespace cannot host hidden faces.
		return !state.isAir()
			&& !"create_afn".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock())
			.getNamespace());
	}

	private static void onUse(final PlayerInteractEvent.RightClickBlock event) {
		if (!event.getItemStack().is(AFNItems.HIDDEN_TERMINAL_CONFIGURATOR.get())) return;
		// Every configurator right-click on a block is cancelled with SUCCESS on both sides. The
		// work below then runs only for server players.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		final ServerLevel level = root(player.level());
		final BlockPos pos = event.getPos().immutable();
		final Direction direction = event.getFace();
		// Requires a face, build rights, interaction rights and reach within 8 blocks, checked
		// through the assembly compat.
		if (direction == null || player.isSpectator() || !player.mayBuild()
			|| !level.mayInteract(player, pos)
			|| !HiddenTerminalAssemblyCompat.nearPlayer(player, pos, 8.0)) return;
		if (!allowed(level.getBlockState(pos))) {
			message(player, "message.create_afn.hidden_terminal.afn_block");
			return;
		}
		final State state = state(level);
		HiddenTerminalData.BlockFaces block = state.data.blocks.get(pos);
		HiddenTerminalData.Face face = block == null ? null : block.faces.get(direction);
		// Clicking a face that is still pending removal retries its deletion.
		if (face != null && face.removalPending) {
			if (!canEditFace(face, player)) {
				message(player, "message.create_afn.terminal_locked");
				return;
			}
			deleteFace(state, pos, direction);
			message(player, "message.create_afn.hidden_terminal.removing");
			return;
		}
		// Sneak-click deletes the clicked face if the player may edit it.
		if (player.isShiftKeyDown()) {
			if (face == null) return;
			if (!canEditFace(face, player)) {
				message(player, "message.create_afn.terminal_locked");
				return;
			}
			deleteFace(state, pos, direction);
			changed(state, pos);
			return;
		}
		if (face == null) {
			final Map<BlockPos, HiddenTerminalData.BlockFaces> chunk =
				state.data.chunks.get(ChunkPos.asLong(pos));
			// Counts every stored face in the chunk, pending ones included, against the 4096
			// limit.
			final int count = chunk == null ? 0
				: chunk.values().stream().mapToInt(value -> value.faces.size()).sum();
			if (count >= MAX_CHUNK_FACES) {
				message(player, "message.create_afn.hidden_terminal.full");
				return;
			}
			if (block == null) block = new HiddenTerminalData.BlockFaces(UUID.randomUUID());
			face = new HiddenTerminalData.Face(UUID.randomUUID());
			final CopySource copy = COPIES.get(player);
			// A copy applies only when it is from the same level and its source face still exists
			// on the same channel and is editable. Otherwise the copy is dropped and the client is
			// told.
			if (copy != null && copy.level() == level && copyStillUsable(copy, player)) {
				face.frequencies = copy.frequencies();
			} else if (copy != null) {
				COPIES.remove(player);
				sendCopyStatus(player, false);
			}
			block.faces.put(direction, face);
			state.data.put(pos, block);
			changed(state, pos);
			// A face whose frequencies are not usable is stored but gets no endpoint until it is
			// configured.
			if (AFNChannelApi.isUsable(face.frequencies)) {
				attachBlock(state, pos, block);
			}
			return;
		}
		// Opening the menu needs read access. Configure rights are passed separately so the menu
		// can be read-only.
		final ChannelAccess access =
			AFNChannelApi.accessFor(face.frequencies, player.getUUID());
		if (!access.canRead()) {
			message(player, "message.create_afn.terminal_locked");
			return;
		}
		// A fresh session id per opening lets menuValid and applyConfiguration reject stale menus
		// and stale payloads.
		final UUID session = UUID.randomUUID();
		final FaceRuntime runtime = state.runtimes.get(new FaceKey(pos, direction));
		final ChannelValue previewValue =
			runtime == null ? null : runtime.reception.value().map(
				received -> received.value()).orElse(null);
		// The preview is empty text and a null value when no runtime or no received value exists.
		final String value =
			previewValue == null ? "" : ChannelValue.asText(previewValue);
		final AFNWirelessValue preview = previewValue == null ? null
			: switch (previewValue) {
				case ChannelValue.Real real -> new AFNWirelessValue.Real(real.components());
				case ChannelValue.Text text -> new AFNWirelessValue.Text(text.value());
				case ChannelValue.Bool bool -> new AFNWirelessValue.Bool(bool.value());
			};
		final HiddenTerminalMenu.Context context = new HiddenTerminalMenu.Context(pos, direction,
			session, face.revision, face.frequencies.first(), face.frequencies.second(),
			face.longSignal, value, face.outputSyntax,
			canConfigure(face.frequencies, player.getUUID()), preview,
			runtime == null ? 0 : runtime.reception.strength(),
			face.outputSignalStrength, face.automaticOutput);
		SESSIONS.put(player, new Session(level, session, face.channelId));
		player.openMenu(HiddenTerminalMenu.create(player, context),
			buffer -> HiddenTerminalMenu.writeOpenData(buffer, context));
	}

	public static void handleCopy(
		final ServerPlayer player, final HiddenTerminalCopyPayload payload
	) {
		if (player == null) return;
		// Every rejected request sends an inactive copy status so the client display stays in step
		// with the server.
		if (payload == null || player.isSpectator() || !holding(player) || !player.mayBuild()) {
			sendCopyStatus(player, false);
			return;
		}
		if (payload.clear()) {
			COPIES.remove(player);
			sendCopyStatus(player, false);
			return;
		}
		final ServerLevel level = root(player.level());
		final BlockPos pos = payload.pos().immutable();
		if (!HiddenTerminalAssemblyCompat.nearPlayer(player, pos, 8.0)
			|| !level.mayInteract(player, pos) || !allowed(level.getBlockState(pos))) {
			sendCopyStatus(player, false);
			return;
		}
		final State state = existing(level);
		final HiddenTerminalData.BlockFaces block =
			state == null ? null : state.data.blocks.get(pos);
		final HiddenTerminalData.Face face =
			block == null ? null : block.faces.get(payload.face());
		// Only an existing, non-pending face the player may edit can be copied.
		if (face == null || face.removalPending || !canEditFace(face, player)) {
			sendCopyStatus(player, false);
			return;
		}
		COPIES.put(player, new CopySource(level, pos, payload.face(),
			face.frequencies, face.channelId));
		sendCopyStatus(player, true);
	}

	private static boolean copyStillUsable(
		final CopySource copy, final ServerPlayer player
	) {
		// Re-checked when the copy is used, because the source face can change or vanish after
		// copying.
		if (copy.level() != root(player.level())) return false;
		final State state = STATES.get(copy.level());
		final HiddenTerminalData.BlockFaces block =
			state == null ? null : state.data.blocks.get(copy.pos());
		final HiddenTerminalData.Face face =
			block == null ? null : block.faces.get(copy.face());
		return face != null && !face.removalPending
			&& face.channelId.equals(copy.channelId())
			&& canEditFace(face, player);
	}

	private static void sendCopyStatus(final ServerPlayer player, final boolean active) {
		PacketDistributor.sendToPlayer(player, new HiddenTerminalCopyStatusPayload(active));
	}

	public static boolean menuValid(final Player player, final HiddenTerminalMenu menu) {
		// On the client this returns true for a client-side level. Server checks follow.
		if (!(player instanceof ServerPlayer serverPlayer)) return player.level().isClientSide;
		final Session session = SESSIONS.get(serverPlayer);
		final HiddenTerminalMenu.Context context = menu.context();
		if (session == null || !session.id.equals(context.sessionId())
			|| root(player.level()) != session.level || player.isSpectator()
			|| !holding(player)
			|| !HiddenTerminalAssemblyCompat.nearPlayer(serverPlayer, context.pos(), 8.0))
			return false;
		final State state = STATES.get(session.level);
		final HiddenTerminalData.BlockFaces block =
			state == null ? null : state.data.blocks.get(context.pos());
		final HiddenTerminalData.Face face =
			block == null ? null : block.faces.get(context.face());
		return face != null && !face.removalPending
			&& session.channelId.equals(face.channelId)
			&& face.revision == context.revision()
			&& allowed(session.level.getBlockState(context.pos()))
			&& AFNChannelApi.accessFor(face.frequencies, player.getUUID()).canRead();
	}

	/** Returns whether the settings were applied, so the caller can award the configurator advancement. */
	public static boolean applyConfiguration(
		final ServerPlayer player, final HiddenTerminalConfigPayload payload
	) {
		// Order matters. First the menu and payload are validated against the session, then write
		// rights on both the old and new boards and locked-board replacement, then the strength
		// syntax. Long-signal release comes next and can still refuse. Only after that are
		// frequencies, output settings and the revision stored.
		if (!(player.containerMenu instanceof HiddenTerminalMenu menu)
			|| !menuValid(player, menu)) return false;
		final HiddenTerminalMenu.Context context = menu.context();
		if (!context.pos().equals(payload.pos()) || context.face() != payload.face()
			|| !context.sessionId().equals(payload.sessionId())
			|| context.revision() != payload.revision() || !menu.canModify(player)
			|| !player.mayBuild()
			|| !(SESSIONS.get(player)).level.mayInteract(player, payload.pos()))
			return false;
		final State state = STATES.get((SESSIONS.get(player)).level);
		final HiddenTerminalData.BlockFaces block =
			state.data.blocks.get(payload.pos());
		final HiddenTerminalData.Face face = block.faces.get(payload.face());
		final ChannelFrequencyPair next = ChannelFrequencyPair.of(
			menu.firstFrequency(), menu.secondFrequency());
		// Write rights are needed on both the current and the proposed boards, and
		// installation-locked boards may only be swapped for a matching board.
		if (!canConfigure(face.frequencies, player.getUUID())
			|| !canConfigure(next, player.getUUID())
			|| !canReplace(face.frequencies.first(), next.first())
			|| !canReplace(face.frequencies.second(), next.second()))
		{
			message(player, "message.create_afn.terminal_locked");
			return false;
		}
		if (!HiddenTerminalOutputRule.validOutputStrength(
			payload.outputSignalStrength())) {
			message(player, "message.create_afn.hidden_terminal.invalid_strength");
			return false;
		}

		final FaceKey key = new FaceKey(payload.pos(), payload.face());
		final FaceRuntime runtime =
			state.runtimes.computeIfAbsent(key, ignored -> createRuntime(state, key, block, face));
		// The long signal is released when it is turned off or when the frequencies change. If
		// disableLongSignal still reports it registered, the change is refused before anything is
		// written.
		if ((!payload.longSignal() || !face.frequencies.equals(next))
			&& runtime.endpoint.disableLongSignal().registered())
		{
			message(player, "message.create_afn.hidden_terminal.long_denied");
			return false;
		}
		runtime.endpoint.setFrequencies(next);
		runtime.endpoint.attach();
		boolean longSignal = payload.longSignal();
		if (longSignal) {
			// A denied request keeps the rest of the settings but stores longSignal false.
			longSignal = runtime.endpoint.requestLongSignal(player).registered();
			if (!longSignal) {
				message(player, "message.create_afn.hidden_terminal.long_denied");
			}
		}
		face.frequencies = next;
		face.outputSyntax = HiddenTerminalData.cleanOutputSyntax(payload.outputSyntax());
		face.outputSignalStrength =
			HiddenTerminalData.cleanOutputSyntax(payload.outputSignalStrength());
		final boolean outputChanged =
			face.automaticOutput != payload.automaticOutput();
		face.automaticOutput = payload.automaticOutput();
		// Turning automatic output off forgets the persisted write fingerprint.
		if (!face.automaticOutput) face.writeFingerprint = "";
		face.longSignal = longSignal;
		if (payload.closeAfterApply()) face.revision++;
		// The version is reset so the next poll treats the current reception as a change and
		// refreshes the host.
		runtime.observedVersion = Long.MIN_VALUE;
		state.data.setDirty();
		changed(state, key.pos());
		// When automatic output is toggled, the reception is re-read and the host is refreshed at
		// once with a forced neighbour update.
		if (outputChanged) {
			runtime.reception = runtime.endpoint.reception();
			refreshBlock(state, key.pos(), state.level.getGameTime(), true);
		}
		if (payload.closeAfterApply()) {
			SESSIONS.remove(player);
			player.closeContainer();
		}
		return true;
	}

	private static boolean canReplace(final ItemStack before, final ItemStack after) {
		// Unlocked boards can be replaced freely. A locked board needs the same item, and for auth
		// boards the same owner.
		if (!BoardData.isInstallationLocked(before)) return true;
		if (!ItemStack.isSameItem(before, after)) return false;
		return !AFNItems.isAuthBoard(before)
			|| BoardData.from(before).owner().equals(BoardData.from(after).owner());
	}

	static boolean canConfigure(
		final ChannelFrequencyPair frequencies, final UUID playerId
	) {
		// The all-zero UUID is refused. Every auth board in the pair must grant write access. Any
		// exception or linkage error counts as denial.
		if (frequencies == null || playerId == null
			|| playerId.equals(new UUID(0L, 0L))) return false;
		try {
			for (final ItemStack board : List.of(
				frequencies.first(), frequencies.second())) {
				if (AFNItems.isAuthBoard(board)
					&& !BoardData.from(board).canWrite(playerId)) return false;
			}
			return true;
		} catch (final RuntimeException | LinkageError ignored) {
			return false;
		}
	}

	private static boolean canEditFace(
		final HiddenTerminalData.Face face, final ServerPlayer player
	) {
		// Editing also needs both boards not installation-locked, on top of write rights.
		return face != null && player != null
			&& canConfigure(face.frequencies, player.getUUID())
			&& !BoardData.isInstallationLocked(face.frequencies.first())
			&& !BoardData.isInstallationLocked(face.frequencies.second());
	}

	public static void preserveBlueprintBelt(
		final ServerLevel level,
		final Map<BlockPos, BlockState> hosts,
		final Runnable placement
	) {
		// Without hosts the placement just runs.
		if (hosts.isEmpty()) {
			placement.run();
			return;
		}
		final BeltRebuild previous = BLUEPRINT_BELT_REBUILD.get();
		// Pushes a frame so blockChanged ignores these hosts while the placement swaps their
		// blocks. Nested calls restore the outer frame.
		BLUEPRINT_BELT_REBUILD.set(
			new BeltRebuild(root(level), Map.copyOf(hosts), previous));
		try {
			placement.run();
		} finally {
			if (previous == null) BLUEPRINT_BELT_REBUILD.remove();
			else BLUEPRINT_BELT_REBUILD.set(previous);
			// After the frame is popped, each host is re-checked against its original state, so
			// faces are still deleted where the final block type differs.
			hosts.forEach((pos, original) ->
				blockChanged(level, pos, original, level.getBlockState(pos)));
		}
	}

	public static void blockChanged(
		final Level level, final BlockPos pos, final BlockState oldState,
		final BlockState newState
	) {
		// Reacts only to a change of block type on a host that has live faces.
		if (oldState == null || oldState.getBlock() == newState.getBlock()
			|| !hasFaces(level, pos)) return;
		// Moves handled elsewhere are ignored, and so is a completed piston landing onto the
		// expected block.
		if (HiddenTerminalAssemblyCompat.isMoving(level, pos)
			|| HiddenTerminalContraptionCompat.isMoving(level, pos)
			|| HiddenTerminalPistonCompat.isMoving(level, pos)
			|| completePistonLanding(level, pos, newState)) return;
		for (BeltRebuild rebuild = BLUEPRINT_BELT_REBUILD.get(); rebuild != null;
				rebuild = rebuild.previous) {
			if (rebuild.level == root(level) && rebuild.hosts.containsKey(pos)) return;
		}
		final State state = existing(level);
		final HiddenTerminalData.BlockFaces block = state.data.blocks.get(pos);
		// Iterates a copy of the keys because deleteFace can remove entries.
		for (final Direction direction : List.copyOf(block.faces.keySet())) {
			deleteFace(state, pos, direction);
		}
		changed(state, pos);
	}

	static HiddenTerminalData.BlockFaces extractForContraption(
		final ServerLevel level, final BlockPos pos
	) {
		// Hands a host's faces to a contraption. The endpoints are detached, not closed, so their
		// identities can resume after the move, and the host is refreshed so its input drops.
		final State state = existing(level);
		if (state == null) return null;
		final HiddenTerminalData.BlockFaces block = detachMovedBlock(state, pos);
		if (block != null) refreshBlock(state, pos, level.getGameTime());
		return block;
	}

	private static HiddenTerminalData.BlockFaces detachMovedBlock(
		final State state, final BlockPos pos
	) {
		final HiddenTerminalData.BlockFaces block = state.data.blocks.get(pos);
		if (block == null) return null;
		for (final Direction direction : List.copyOf(block.faces.keySet())) {
			final FaceKey key = new FaceKey(pos, direction);
			// The runtime may be live or still pending removal, so both maps are checked.
			FaceRuntime runtime = state.runtimes.remove(key);
			if (runtime == null) runtime = state.pendingRemovals.remove(key);
			if (runtime == null || runtime.endpoint.closed()) continue;
			try {
				runtime.detach();
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.warn(
					"Unable to detach hidden terminal from its former position {}",
					pos, exception);
			}
		}
		// All per-host bookkeeping is dropped so nothing at the old position keeps driving
		// redstone or output.
		state.data.remove(pos);
		state.hostInputs.remove(pos);
		state.outputs.remove(pos);
		state.pendingHostOff.remove(pos);
		state.graceExpired.remove(pos);
		state.pendingHostWakes.remove(pos);
		state.pendingAssemblyWakes.remove(pos);
		changed(state, pos);
		return block;
	}

	static boolean restoreFromContraption(
		final ServerLevel level, final BlockPos pos, final Block expectedBlock,
		final HiddenTerminalData.BlockFaces block
	) {
		// Needs a loaded chunk holding the expected block. If the position is still occupied by
		// other faces, a pending restore is saved and retried later, and the call still returns
		// true.
		if (block == null || block.faces.isEmpty() || !level.hasChunkAt(pos)
			|| !level.getBlockState(pos).is(expectedBlock)) return false;
		final State state = state(level);
		if (installContraptionBlock(state, pos, block)) return true;
		state.data.addPendingContraptionRestore(
			new HiddenTerminalData.PendingContraptionRestore(
				UUID.randomUUID(), pos, expectedBlock, block));
		return true;
	}

	private static boolean installContraptionBlock(
		final State state, final BlockPos pos,
		final HiddenTerminalData.BlockFaces block
	) {
		final HiddenTerminalData.BlockFaces existing =
			state.data.blocks.get(pos);
		// A different host already at pos must have every face closed by prepareTarget before it
		// can be replaced; otherwise prepareTarget has put it back and the install is refused.
		if (existing != null && existing != block) {
			if (!prepareTarget(state, pos, existing).closed()) return false;
		}
		state.data.put(pos, block);
		attachBlock(state, pos, block);
		changed(state, pos);
		return true;
	}

	private static void retryContraptionRestores(final State state) {
		for (final HiddenTerminalData.PendingContraptionRestore pending :
			List.copyOf(state.data.pendingContraptionRestores.values())) {
			// Unloaded positions are kept for later. A position now holding another block drops
			// its restore. Successful installs remove the record.
			if (!state.level.hasChunkAt(pending.pos())) continue;
			if (!state.level.getBlockState(pending.pos())
				.is(pending.expectedBlock())) {
				state.data.removePendingContraptionRestore(pending.id());
				continue;
			}
			if (installContraptionBlock(
				state, pending.pos(), pending.block()))
				state.data.removePendingContraptionRestore(pending.id());
		}
	}

	public static void markPistonLanding(
		final Level level, final BlockPos pos, final Block expectedBlock
	) {
		final State state = existing(level);
		// Only recorded for existing hosts, so completePistonLanding can tell a landing from a
		// real block change.
		if (state == null || !state.data.blocks.containsKey(pos)) return;
		state.data.markPistonLanding(pos, expectedBlock);
	}

	private static boolean completePistonLanding(
		final Level level, final BlockPos pos, final BlockState newState
	) {
		final State state = existing(level);
		if (state == null) return false;
		final Block expected = state.data.pistonLandings.get(pos);
		if (expected == null) return false;
		// While the block is still MOVING_PISTON the change is suppressed and the landing is kept.
		// Any later state clears it, and the change counts as a landing only if it is the expected
		// block.
		if (newState.is(Blocks.MOVING_PISTON)) return true;
		state.data.removePistonLanding(pos);
		return newState.is(expected);
	}

	private static void deleteFace(
		final State state, final BlockPos pos, final Direction direction
	) {
		// Two-phase removal. The face is flagged pending and saved, and its runtime (live, already
		// pending, or newly created) is parked in pendingRemovals and closed. An endpoint that
		// does not report closed is detached and kept pending; onTick retries it every 20 ticks.
		// Once closed, the face is removed and an empty host is dropped.
		final HiddenTerminalData.BlockFaces block = state.data.blocks.get(pos);
		if (block == null) return;
		final HiddenTerminalData.Face face = block.faces.get(direction);
		if (face == null) return;
		final FaceKey key = new FaceKey(pos, direction);
		face.removalPending = true;
		state.data.setDirty();
		FaceRuntime runtime = state.runtimes.remove(key);
		if (runtime == null) runtime = state.pendingRemovals.get(key);
		// A face with no runtime gets one created so its endpoint identity can be closed
		// explicitly.
		if (runtime == null) runtime = createRuntime(state, key, block, face);
		state.pendingRemovals.put(key, runtime);
		try {
			runtime.close();
		} catch (final RuntimeException exception) {
			DalteDex.LOGGER.debug(
				"Unable to close removed hidden terminal at {}", pos, exception);
		}
		if (!runtime.endpoint.closed()) {
			try {
				runtime.detach();
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.debug(
					"Unable to detach removed hidden terminal at {}", pos, exception);
			}
			refreshBlock(state, pos, state.level.getGameTime());
			changed(state, pos);
			return;
		}
		state.pendingRemovals.remove(key);
		block.faces.remove(direction);
		if (block.faces.isEmpty()) state.data.remove(pos);
		else state.data.setDirty();
		refreshBlock(state, pos, state.level.getGameTime());
	}

	private static TargetPreparation prepareTarget(
		final State state, final BlockPos pos,
		final HiddenTerminalData.BlockFaces block
	) {
		// Closes every face at a destination before a move overwrites it. closed stays true only
		// if every endpoint reports closed. On success the host data is dropped; otherwise
		// restoreTarget puts it back at once.
		final List<TargetFace> faces = new ArrayList<>();
		boolean closed = true;
		for (final Direction direction : List.copyOf(block.faces.keySet())) {
			final HiddenTerminalData.Face face = block.faces.get(direction);
			final FaceKey key = new FaceKey(pos, direction);
			final boolean pending = state.pendingRemovals.containsKey(key);
			FaceRuntime runtime = state.runtimes.remove(key);
			if (runtime == null) runtime = state.pendingRemovals.remove(key);
			if (runtime == null) runtime = createRuntime(state, key, block, face);
			try {
				runtime.close();
			} catch (final RuntimeException exception) {
				closed = false;
				DalteDex.LOGGER.debug(
					"Unable to close hidden terminal before assembly replacement at {}",
					pos, exception);
			}
			if (!runtime.endpoint.closed()) {
				closed = false;
				runtime.detach();
			}
			// Each face records whether it was pending so restoreTarget can return it to the right
			// map.
			faces.add(new TargetFace(direction, face, runtime, pending));
		}
		final TargetPreparation preparation =
			new TargetPreparation(pos, block, faces, closed);
		if (closed) {
			state.data.remove(pos);
			state.hostInputs.remove(pos);
			state.outputs.remove(pos);
		} else {
			restoreTarget(state, preparation);
		}
		return preparation;
	}

	private static void restoreTarget(
		final State state, final TargetPreparation preparation
	) {
		final BlockPos pos = preparation.pos();
		state.data.put(pos, preparation.block());
		for (final TargetFace target : preparation.faces()) {
			final FaceKey key = new FaceKey(pos, target.direction());
			FaceRuntime runtime = target.runtime();
			// Closed runtimes are replaced with fresh ones. Pending faces are not re-attached.
			if (runtime.endpoint.closed()) {
				runtime = createRuntime(state, key, preparation.block(), target.face());
			}
			if (!target.pending()) {
				try {
					runtime.endpoint.attach();
				} catch (final RuntimeException exception) {
					DalteDex.LOGGER.debug(
						"Unable to restore hidden terminal after skipped assembly at {}",
						pos, exception);
				}
			}
			if (target.pending()) state.pendingRemovals.put(key, runtime);
			else state.runtimes.put(key, runtime);
		}
		changed(state, pos);
	}

	private static void retryDisplaced(final State state) {
		// Displaced faces are retried until their endpoint reports closed, then dropped from both
		// the runtime map and the saved data.
		for (final ChannelIdentity identity :
			List.copyOf(state.displacedRemovals.keySet())) {
			final FaceRuntime runtime = state.displacedRemovals.get(identity);
			if (runtime == null) continue;
			try {
				runtime.close();
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.debug(
					"Unable to close displaced hidden terminal {}", identity, exception);
			}
			if (!runtime.endpoint.closed()) {
				try {
					runtime.detach();
				} catch (final RuntimeException exception) {
					DalteDex.LOGGER.debug(
						"Unable to detach displaced hidden terminal {}", identity, exception);
				}
				continue;
			}
			state.displacedRemovals.remove(identity);
			state.data.removeDisplaced(identity);
		}
	}

	public static boolean migrateBatch(
		final ServerLevel from, final ServerLevel to,
		final Map<BlockPos, BlockPos> positions,
		final Map<Direction, Direction> directions
	) {
		// Moves hosts between positions, possibly across levels. It returns false, with the source
		// restored, when two sources map to one destination or an existing destination host cannot
		// be fully closed; otherwise it returns true. Positions with no host are ignored.
		final State origin = existing(from);
		if (origin == null || origin.data.blocks.isEmpty() || positions.isEmpty())
			return true;
		final State target = state(to);
		final Map<BlockPos, HiddenTerminalData.BlockFaces> moved =
			new LinkedHashMap<>();
		final Map<FaceKey, FaceRuntime> running = new HashMap<>();
		final Set<BlockPos> sourcePositions = new HashSet<>();
		final Set<BlockPos> destinationPositions = new HashSet<>();
		final Map<BlockPos, BlockPos> destinationOwners = new HashMap<>();
		// A one-element array so the lambda can set the flag.
		final boolean[] duplicateDestination = {false};
		positions.forEach((oldPos, newPos) -> {
			final HiddenTerminalData.BlockFaces block = origin.data.blocks.get(oldPos);
			if (block == null) return;
			moved.put(oldPos, block);
			sourcePositions.add(oldPos.immutable());
			destinationPositions.add(newPos.immutable());
			if (destinationOwners.put(newPos.immutable(), oldPos.immutable()) != null) {
				duplicateDestination[0] = true;
			}
			block.faces.forEach((direction, face) -> {
				final FaceKey key = new FaceKey(oldPos, direction);
				FaceRuntime runtime = origin.runtimes.remove(key);
				if (runtime == null) runtime = origin.pendingRemovals.remove(key);
				// Unusable faces with no runtime carry no endpoint.
				if (runtime == null && AFNChannelApi.isUsable(face.frequencies))
					runtime = createRuntime(origin, key, block, face);
				if (runtime != null)
					running.put(new FaceKey(oldPos, direction), runtime);
			});
		});
		if (moved.isEmpty()) return true;
		if (duplicateDestination[0]) {
			moved.forEach((oldPos, block) ->
				targetStateRestore(origin, oldPos, block, running));
			return false;
		}
		final List<TargetPreparation> prepared = new ArrayList<>();
		for (final BlockPos destination : destinationPositions) {
			// A destination that is also a source is being vacated in this batch, so it is not
			// prepared.
			if (sourcePositions.contains(destination)) continue;
			final HiddenTerminalData.BlockFaces replaced =
				target.data.blocks.get(destination);
			if (replaced == null) continue;
			final TargetPreparation preparation =
				prepareTarget(target, destination, replaced);
			prepared.add(preparation);
			if (preparation.closed()) continue;
			// After a failed preparation, earlier destinations that were closed are put back. The
			// failing one was already restored inside prepareTarget.
			for (final TargetPreparation previous : prepared) {
				if (previous.closed()) restoreTarget(target, previous);
			}
			moved.forEach((oldPos, block) ->
				targetStateRestore(origin, oldPos, block, running));
			return false;
		}
		// Source bookkeeping is cleared for every moved host before any host is installed, so a
		// destination that is also a source is not wiped afterwards.
		moved.forEach((oldPos, block) -> {
			origin.data.remove(oldPos);
			origin.hostInputs.remove(oldPos);
			origin.outputs.remove(oldPos);
			origin.pendingAssemblyWakes.remove(oldPos);
			origin.pendingHostWakes.remove(oldPos);
			origin.pendingHostOff.remove(oldPos);
			origin.graceExpired.remove(oldPos);
		});
		moved.forEach((oldPos, block) -> {
			final BlockPos newPos = positions.get(oldPos).immutable();
			final List<ChannelEndpoint> endpoints = new ArrayList<>();
			for (final Direction direction : block.faces.keySet()) {
				final FaceRuntime runtime =
					running.get(new FaceKey(oldPos, direction));
				if (runtime != null) endpoints.add(runtime.endpoint);
			}
			// Counts as a piston move only when both the old and new positions report piston
			// movement; otherwise the endpoints are moved as an assembly.
			final boolean pistonMove = HiddenTerminalPistonCompat.isMoving(from, oldPos)
				&& HiddenTerminalPistonCompat.isMoving(target.level, newPos);
			if (pistonMove) {
				ManagedChannelEndpoint.moveAfterPiston(endpoints, target.level, newPos);
			} else {
				ManagedChannelEndpoint.moveAfterAssembly(
					endpoints, target.level, newPos);
			}
			// Faces are re-keyed through the directions map, and unmapped directions stay put.
			final EnumMap<Direction, HiddenTerminalData.Face> rotated =
				new EnumMap<>(Direction.class);
			block.faces.forEach((direction, face) -> {
				final Direction newDirection =
					directions.getOrDefault(direction, direction);
				rotated.put(newDirection, face);
				final FaceRuntime runtime =
					running.get(new FaceKey(oldPos, direction));
				if (runtime != null) {
					// The version is reset so the next poll refreshes the moved host.
					runtime.observedVersion = Long.MIN_VALUE;
					final FaceKey key = new FaceKey(newPos, newDirection);
					if (face.removalPending) target.pendingRemovals.put(key, runtime);
					else target.runtimes.put(key, runtime);
				}
			});
			block.faces.clear();
			block.faces.putAll(rotated);
			target.data.put(newPos, block);
			// For assembly moves the in-move input is adopted and the host is queued in
			// pendingAssemblyWakes. refreshBlock skips it until flushPendingHostWakes reconciles
			// it on a tick.
			final HostInput moving = HiddenTerminalAssemblyCompat.inputDuringMove(to, newPos);
			if (moving != null && !pistonMove) {
				if (moving.strength() == 0) target.hostInputs.remove(newPos);
				else target.hostInputs.put(newPos, moving);
				target.pendingAssemblyWakes.add(newPos);
			}
			attachBlock(target, newPos, block);
			changed(origin, oldPos);
			changed(target, newPos);
		});
		return true;
	}

	private static void targetStateRestore(
		final State state, final BlockPos pos,
		final HiddenTerminalData.BlockFaces block,
		final Map<FaceKey, FaceRuntime> running
	) {
		// Puts a source host back with its carried runtimes. Pending faces return to
		// pendingRemovals without attaching.
		state.data.put(pos, block);
		block.faces.forEach((direction, face) -> {
			final FaceKey key = new FaceKey(pos, direction);
			final FaceRuntime runtime = running.get(key);
			if (runtime == null) return;
			if (face.removalPending) state.pendingRemovals.put(key, runtime);
			else state.runtimes.put(key, runtime);
			if (face.removalPending) return;
			try {
				runtime.endpoint.attach();
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.debug(
					"Unable to restore hidden terminal source after skipped assembly at {}",
					pos, exception);
			}
		});
		changed(state, pos);
	}

	private static FaceRuntime createRuntime(
		final State state, final FaceKey key,
		final HiddenTerminalData.BlockFaces block,
		final HiddenTerminalData.Face face
	) {
		// The endpoint is identified by device id plus channel id and is returned unattached.
		// Callers attach it, park it, or close it.
		final ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(state.level, key.pos,
			face.frequencies, ChannelMode.RECEIVE,
			new ChannelIdentity(block.deviceId, face.channelId));
		((ManagedChannelEndpoint) endpoint).setLongSignalDeviceNameKey(
			"item.create_afn.hidden_channel_configurator");
		return new FaceRuntime(endpoint, face);
	}

	private static void attachBlock(
		final State state, final BlockPos pos,
		final HiddenTerminalData.BlockFaces block
	) {
		// Saved pending removals are resolved first, so only active faces count below.
		for (final Direction direction : List.copyOf(block.faces.keySet())) {
			if (block.faces.get(direction).removalPending)
				deleteFace(state, pos, direction);
		}
		if (block.faces.isEmpty()) return;
		if (!state.level.hasChunkAt(pos)) return;
		classifyChunk(state, pos);
		// A host that has become a disallowed block loses every face.
		if (!allowed(state.level.getBlockState(pos))) {
			for (final Direction direction : List.copyOf(block.faces.keySet()))
				deleteFace(state, pos, direction);
			return;
		}
		for (final Map.Entry<Direction, HiddenTerminalData.Face> entry
			: block.faces.entrySet()) {
			final Direction direction = entry.getKey();
			final HiddenTerminalData.Face face = entry.getValue();
			if (face.removalPending || !AFNChannelApi.isUsable(face.frequencies)) continue;
			final FaceRuntime runtime = ensureRuntime(state, pos, direction);
			if (runtime == null) continue;
			try {
				// A long signal that cannot be restored is cleared and saved.
				if (face.longSignal && !runtime.endpoint.restoreLongSignal().registered()) {
					face.longSignal = false;
					state.data.setDirty();
				}
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.debug(
					"Unable to restore hidden terminal long signal at {}", pos, exception);
			}
		}
		requestHostWake(state, pos);
	}

	private static void requestHostWake(final State state, final BlockPos pos) {
		// Skipped while an assembly wake is queued. During loading the wake is deferred to the
		// tick; otherwise the host is refreshed with a forced update.
		if (state.pendingAssemblyWakes.contains(pos)) return;
		if (state.loadDepth > 0) {
			state.pendingHostWakes.add(pos.immutable());
			return;
		}
		refreshBlock(state, pos, state.level.getGameTime(), true);
	}

	private static void expireHostOffGrace(final State state, final long tick) {
		// Not run during loading. Hosts that lost their faces drop their grace.
		if (state.pendingHostOff.isEmpty() || state.loadDepth > 0) return;
		for (final Map.Entry<BlockPos, Long> entry
			: List.copyOf(state.pendingHostOff.entrySet())) {
			final BlockPos pos = entry.getKey();
			if (!state.data.blocks.containsKey(pos)) {
				state.pendingHostOff.remove(pos);
				continue;
			}
			if (tick < entry.getValue()) continue;
			// Grace expired: rebuild the receivers in place before letting the
			// host drop to zero.
			if (rebuildReceiverEndpoints(state, pos) > 0) {
				// Rebuilding brought back reception, so the grace is cancelled and the host
				// refreshed.
				state.pendingHostOff.remove(pos);
				state.graceExpired.remove(pos);
				if (AFNDiagnosticsConfig.enabled())
					DalteDex.LOGGER.info(
						"[hidden terminal] rebuilt receivers restored host input at {}",
						pos);
				refreshBlock(state, pos, tick, true);
				continue;
			}
			// No receiver came back: let refreshBlock forward the zero.
			state.graceExpired.add(pos);
			refreshBlock(state, pos, tick, true);
		}
	}

	private static void flushPendingHostWakes(final State state, final long tick) {
		// Assembly-moved hosts are handled first. Each face re-reads its local reception before
		// the refresh, and a failure zeroes it.
		if (!state.pendingAssemblyWakes.isEmpty()) {
			for (final BlockPos pos : List.copyOf(state.pendingAssemblyWakes)) {
				state.pendingAssemblyWakes.remove(pos);
				if (!state.data.blocks.containsKey(pos) || !state.level.hasChunkAt(pos)) continue;
			for (final Direction direction : Direction.values()) {
				final FaceRuntime runtime = state.runtimes.get(new FaceKey(pos, direction));
				if (runtime == null) continue;
				try {
					((ManagedChannelEndpoint) runtime.endpoint).refreshLocalReception();
					runtime.reception = runtime.endpoint.reception();
					runtime.observedVersion = runtime.reception.changeVersion();
				} catch (final RuntimeException exception) {
					runtime.reception = new ChannelReception(0, Optional.empty(), 0L);
					runtime.observedVersion = Long.MIN_VALUE;
					DalteDex.LOGGER.debug(
						"Could not reconcile moved hidden input at {}", pos, exception);
				}
			}
				// Any load-deferred wake for the same host is dropped because this refresh
				// replaces it.
				state.pendingHostWakes.remove(pos);
				refreshBlock(state, pos, tick);
			}
		}
		if (state.pendingHostWakes.isEmpty()) return;
		// Wakes deferred during loading are forwarded once the chunk is loaded. Hosts that no
		// longer exist are dropped.
		for (final BlockPos pos : List.copyOf(state.pendingHostWakes)) {
			if (!state.data.blocks.containsKey(pos)) {
				state.pendingHostWakes.remove(pos);
				continue;
			}
			if (!state.level.hasChunkAt(pos)) continue;
			state.pendingHostWakes.remove(pos);
			// Forced, so the host gets a neighbour update even if its input is unchanged.
			refreshBlock(state, pos, tick, true);
		}
	}

	private static void onLevelLoad(final LevelEvent.Load event) {
		// Only root levels are handled. loadDepth stays raised so the wakes raised while attaching
		// are deferred to the tick.
		if (!(event.getLevel() instanceof ServerLevel level) || root(level) != level) return;
		final State state = state(level);
		state.loadDepth++;
		try {
			for (final Map.Entry<BlockPos, HiddenTerminalData.BlockFaces> entry
				: List.copyOf(state.data.blocks.entrySet())) {
				attachBlock(state, entry.getKey(), entry.getValue());
			}
			hydrateDisplaced(state);
			retryContraptionRestores(state);
		} finally {
			state.loadDepth--;
		}
	}

	private static void onLevelUnload(final LevelEvent.Unload event) {
		// Contraption runtimes of this level are released and the State is dropped. Endpoints are
		// detached, not closed.
		if (!(event.getLevel() instanceof ServerLevel level) || root(level) != level) return;
		// Release the contraption runtimes that belong to this level.
		for (final Contraption contraption : List.copyOf(DYNAMIC_CONTRAPTIONS.keySet())) {
			final DynamicRuntime dynamic = DYNAMIC_CONTRAPTIONS.get(contraption);
			if (dynamic != null && dynamic.level == level) releaseContraption(contraption);
		}
		// Detach rather than close; the saved faces are kept.
		final State state = STATES.remove(level);
		if (state == null) return;
		for (final FaceRuntime runtime : state.runtimes.values()) runtime.detach();
		for (final FaceRuntime runtime : state.pendingRemovals.values()) runtime.detach();
		for (final FaceRuntime runtime : state.displacedRemovals.values()) runtime.detach();
	}

	private static void onChunkLoad(final ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Piston landings in the chunk are settled before hosts attach, so a landing that ended on
		// a different block deletes its faces first.
		final State state = state(level);
		state.loadDepth++;
		try {
			reconcilePistonLandings(state, event.getChunk().getPos().toLong());
			final Map<BlockPos, HiddenTerminalData.BlockFaces> blocks =
				state.data.chunks.get(event.getChunk().getPos().toLong());
			if (blocks != null) {
				for (final Map.Entry<BlockPos, HiddenTerminalData.BlockFaces> entry
					: List.copyOf(blocks.entrySet())) {
					attachBlock(state, entry.getKey(), entry.getValue());
				}
			}
			retryContraptionRestores(state);
		} finally {
			state.loadDepth--;
		}
	}

	private static void reconcilePistonLandings(
		final State state, final long chunk
	) {
		for (final Map.Entry<BlockPos, Block> entry :
			List.copyOf(state.data.pistonLandings.entrySet())) {
			final BlockPos pos = entry.getKey();
			if (ChunkPos.asLong(pos) != chunk) continue;
			// Landings still showing MOVING_PISTON are kept. Otherwise the record is cleared, and
			// a block other than the expected one is treated as a change from MOVING_PISTON, which
			// deletes the faces.
			final BlockState current = state.level.getBlockState(pos);
			if (current.is(Blocks.MOVING_PISTON)) continue;
			state.data.removePistonLanding(pos);
			if (!current.is(entry.getValue())) {
				blockChanged(state.level, pos,
					Blocks.MOVING_PISTON.defaultBlockState(), current);
			}
		}
	}

	private static void onChunkUnload(final ChunkEvent.Unload event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		chunkUnloaded(level, event.getChunk().getPos());
	}

	public static void chunkUnloaded(
		final Level level, final ChunkPos position
	) {
		// Saved faces stay in data. Only endpoints, cached inputs, outputs, grace, wakes and chunk
		// classification are dropped.
		final State state = existing(level);
		if (state == null) return;
		final long chunk = position.toLong();
		state.classifiedChunks.remove(chunk);
		state.physicalChunks.remove(chunk);
		if (!state.pendingHostWakes.isEmpty()) {
			state.pendingHostWakes.removeIf(pos -> ChunkPos.asLong(pos) == chunk);
		}
		state.pendingAssemblyWakes.removeIf(pos -> ChunkPos.asLong(pos) == chunk);
		final Map<BlockPos, HiddenTerminalData.BlockFaces> blocks =
			state.data.chunks.get(chunk);
		if (blocks == null) return;
		if (AFNDiagnosticsConfig.enabled())
			DalteDex.LOGGER.info(
				"[hidden terminal] chunk unload at {} detached {} hosts (loadDepth={})",
				position, blocks.size(), state.loadDepth);
		blocks.forEach((pos, block) -> {
			for (final Direction direction : block.faces.keySet()) {
				final FaceRuntime runtime = state.runtimes.remove(new FaceKey(pos, direction));
				if (runtime != null) runtime.detach();
			}
			state.hostInputs.remove(pos);
			state.outputs.remove(pos);
			state.pendingHostOff.remove(pos);
			state.graceExpired.remove(pos);
		});
	}

	private static void onTick(final ServerTickEvent.Post event) {
		// Per-state tick order: flush wakes, expire grace, then on every 20th tick retry
		// contraption restores and displaced removals, then retry pending removals, poll
		// receptions, check long signals and retry outputs, and last sync viewers.
		for (final State state : List.copyOf(STATES.values())) {
			final long tick = state.level.getGameTime();
			flushPendingHostWakes(state, tick);
			expireHostOffGrace(state, tick);
			if (!state.data.pendingContraptionRestores.isEmpty() && tick % 20L == 0L) {
				retryContraptionRestores(state);
			}
			if (!state.displacedRemovals.isEmpty() && tick % 20L == 0L) {
				retryDisplaced(state);
			}
			// A state with no hosts still flushes dirty chunks so clients receive empty overlays.
			if (state.data.blocks.isEmpty()) {
				if (!state.dirtyChunks.isEmpty()) syncViewers(state, false);
				continue;
			}
			if (!state.pendingRemovals.isEmpty() && tick % 20L == 0L) {
				for (final FaceKey key : List.copyOf(state.pendingRemovals.keySet())) {
					deleteFace(state, key.pos(), key.face());
				}
			}
			if (!state.runtimes.isEmpty() || !state.outputs.isEmpty()) {
				final Set<BlockPos> changed = state.changedHosts;
				changed.clear();
				for (final Map.Entry<FaceKey, FaceRuntime> entry : state.runtimes.entrySet()) {
					final FaceRuntime runtime = entry.getValue();
					final ChannelReception reception;
					try {
						reception = runtime.endpoint.reception();
					} catch (final RuntimeException exception) {
						DalteDex.LOGGER.warn(
							"[hidden terminal] reception poll failed at {}",
							entry.getKey().pos(), exception);
						// A failed poll zeroes the reception and resets the version so the next
						// successful poll counts as a change.
						runtime.reception = new ChannelReception(0, Optional.empty(), 0L);
						runtime.observedVersion = Long.MIN_VALUE;
						changed.add(entry.getKey().pos());
						continue;
					}
					if (runtime.observedVersion != reception.changeVersion()) {
						runtime.observedVersion = reception.changeVersion();
						runtime.reception = reception;
						changed.add(entry.getKey().pos());
					}
					// Every 20 ticks a lapsed long signal is cleared. The revision bump
					// invalidates open menus and the chunk is marked dirty for viewers.
					if (runtime.face.longSignal && tick % 20L == 0L
						&& !runtime.endpoint.longSignalStatus().registered()) {
						runtime.face.longSignal = false;
						runtime.face.revision++;
						state.data.setDirty();
						state.dirtyChunks.add(ChunkPos.asLong(entry.getKey().pos()));
					}
				}
				for (final BlockPos pos : changed) refreshBlock(state, pos, tick);
				for (final Map.Entry<BlockPos, Output> entry
					: List.copyOf(state.outputs.entrySet())) {
					final Output output = entry.getValue();
					// Skips outputs replaced or removed during this loop, outputs whose last write
					// succeeded, and outputs not yet due.
					if (state.outputs.get(entry.getKey()) != output || !output.retry
						|| tick < output.nextAttempt) continue;
					writeOutput(state, entry.getKey(), output, tick);
				}
			}
			// Viewers sync every 10 ticks or sooner when a chunk is dirty. Every 100 ticks the
			// unchanged-chunk skip is turned off.
			if ((tick % 10L != 0L) && state.dirtyChunks.isEmpty()) continue;
			syncViewers(state, tick % 100L == 0L);
		}
		sampleDynamicReceptions();
		if (!VIEWERS.isEmpty()) {
			for (final Map.Entry<ServerPlayer, Viewer> entry
				: List.copyOf(VIEWERS.entrySet())) {
				// Disconnected viewers are forgotten. Viewers no longer holding the configurator
				// get empty snapshots for their chunks and lose their copy.
				if (entry.getKey().hasDisconnected()) {
					VIEWERS.remove(entry.getKey());
					continue;
				}
				if (holding(entry.getKey())) continue;
				COPIES.remove(entry.getKey());
				for (final long chunk : entry.getValue().chunks) {
					sendFaces(entry.getKey(), chunk, List.of(), 0L);
				}
				VIEWERS.remove(entry.getKey());
			}
		}
		if (!COPIES.isEmpty()) {
			for (final ServerPlayer player : List.copyOf(COPIES.keySet())) {
				if (player.hasDisconnected() || !holding(player)) {
					COPIES.remove(player);
					if (!player.hasDisconnected()) sendCopyStatus(player, false);
				}
			}
		}
	}

	private static void refreshBlock(
		final State state, final BlockPos pos, final long tick
	) {
		refreshBlock(state, pos, tick, false);
	}

	private static int hiddenFaceCount(final State state, final BlockPos pos) {
		final HiddenTerminalData.BlockFaces block =
			state.data.blocks.get(pos);
		return block == null ? 0 : block.faces.size();
	}

	private static String describeReceptions(
		final State state, final BlockPos pos
	) {
		final StringBuilder builder = new StringBuilder();
		for (final Direction direction : Direction.values()) {
			final FaceRuntime runtime =
				state.runtimes.get(new FaceKey(pos, direction));
			if (runtime == null) continue;
			if (builder.length() > 0) builder.append(", ");
			final ChannelReception reception = runtime.reception;
			builder.append(direction).append(":strength=")
				.append(reception.strength()).append(",powered=")
				.append(reception.powered()).append(",value=")
				.append(reception.hasValue()).append(",version=")
				.append(reception.changeVersion()).append(",closed=")
				.append(runtime.endpoint.closed()).append(",attached=")
				.append(runtime.endpoint.attached());
		}
		return builder.toString();
	}

	/**
	 * Re-attaches usable faces whose endpoint is missing or closed. Returns the
	 * strongest reception afterwards, or 0 if nothing was rebuilt.
	 */
	private static int healLostReceptions(
		final State state, final BlockPos pos
	) {
		// Unlike rebuildReceiverEndpoints, this leaves open endpoints alone and recreates only
		// missing or closed ones.
		final HiddenTerminalData.BlockFaces block =
			state.data.blocks.get(pos);
		if (block == null || !state.level.hasChunkAt(pos)) return 0;
		boolean rebuilt = false;
		for (final Direction direction : List.copyOf(block.faces.keySet())) {
			final HiddenTerminalData.Face face = block.faces.get(direction);
			if (face.removalPending
				|| !AFNChannelApi.isUsable(face.frequencies)) continue;
			final FaceKey key = new FaceKey(pos, direction);
			final FaceRuntime runtime = state.runtimes.get(key);
			if (runtime != null && !runtime.endpoint.closed()) continue;
			if (runtime != null) {
				state.runtimes.remove(key);
			}
			try {
				final FaceRuntime fresh =
					createRuntime(state, key, block, face);
				fresh.endpoint.attach();
				state.runtimes.put(key, fresh);
				rebuilt = true;
				if (AFNDiagnosticsConfig.enabled())
					DalteDex.LOGGER.info(
						"[hidden terminal] re-attached lost face {} at {}",
						direction, pos);
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.warn(
					"[hidden terminal] failed to re-attach face {} at {}",
					direction, pos, exception);
			}
		}
		if (!rebuilt) return 0;
		// Re-read the receptions from the rebuilt endpoints.
		int strength = 0;
		for (final Direction direction : Direction.values()) {
			final FaceRuntime runtime =
				state.runtimes.get(new FaceKey(pos, direction));
			if (runtime == null) continue;
			try {
				final ChannelReception reception = runtime.endpoint.reception();
				runtime.reception = reception;
				runtime.observedVersion = reception.changeVersion();
				strength = Math.max(strength, reception.strength());
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.warn(
					"[hidden terminal] reception still unavailable at {}",
					pos, exception);
			}
		}
		return strength;
	}

	/**
	 * True when a usable face at the host has no open, attached endpoint.
	 */
	private static boolean hasUnavailableReceiver(
		final State state, final BlockPos pos
	) {
		// Used by refreshBlock to tell a real zero from a zero caused by a missing, closed or
		// detached endpoint.
		final HiddenTerminalData.BlockFaces block =
			state.data.blocks.get(pos);
		if (block == null) return false;
		for (final Map.Entry<Direction, HiddenTerminalData.Face> entry
			: block.faces.entrySet()) {
			final HiddenTerminalData.Face face = entry.getValue();
			if (face.removalPending
				|| !AFNChannelApi.isUsable(face.frequencies)) continue;
			final FaceRuntime runtime = state.runtimes.get(new FaceKey(pos, entry.getKey()));
			if (runtime == null || runtime.endpoint.closed() || !runtime.endpoint.attached()) return true;
		}
		return false;
	}

	private static void refreshBlock(
		final State state, final BlockPos pos, final long tick,
		final boolean forceHostUpdate
	) {
		// Hosts waiting for an assembly wake or still moving keep their cached input untouched.
		if (state.pendingAssemblyWakes.contains(pos)
			|| HiddenTerminalAssemblyCompat.isMoving(state.level, pos)) return;
		final HostInput previousInput =
			state.hostInputs.getOrDefault(pos, HostInput.NONE);
		final int previous =
			previousInput.strength();
		int strength = 0;
		int faces = 0;
		int receivedStrength = 0;
		FaceRuntime winner = null;
		Direction winnerFace = null;
		int winnerReceivedStrength = -1;
		// At most two passes. A second pass runs only when pass 0 saw the input drop to zero and
		// healLostReceptions rebuilt a receiver with positive strength.
		for (int pass = 0; pass < 2; pass++) {
			strength = 0;
			faces = 0;
			receivedStrength = 0;
			winner = null;
			winnerFace = null;
			winnerReceivedStrength = -1;
			for (final Direction direction : Direction.values()) {
				final FaceRuntime runtime =
					state.runtimes.get(new FaceKey(pos, direction));
				if (runtime == null) continue;
				final int received = runtime.reception.strength();
				receivedStrength = Math.max(receivedStrength, received);
				final int input =
					HiddenTerminalOutputRule.outputStrength(
						runtime.face.outputSignalStrength,
						runtime.reception.value().map(
							item -> item.value()).orElse(null), received);
				strength = Math.max(strength, input);
				faces |= input << direction.ordinal() * 4;
				// The output goes to the strongest automatic face that has a
				// powered value or whose syntax reads the strength.
				if (runtime.face.automaticOutput
					&& ((runtime.reception.powered()
					&& runtime.reception.hasValue())
					|| HiddenTerminalOutputRule.readsStrength(
						runtime.face.outputSyntax))
					&& (winner == null
						|| received > winnerReceivedStrength)) {
					// A strictly stronger reception replaces the winner, so on a tie the face
					// earlier in Direction order keeps the output.
					winner = runtime;
					winnerFace = direction;
					winnerReceivedStrength = received;
				}
			}
			// Lost-host recovery: the input dropped to zero, so first try to
			// re-attach missing receivers and evaluate once more.
			if (pass == 0 && receivedStrength == 0 && previous > 0
				&& state.loadDepth <= 0) {
				// Grace example: a loss seen at tick 1000 sets the deadline 1002 and returns with
				// the old input kept. At 1002 expireHostOffGrace either rebuilds the receivers or
				// sets graceExpired, and the next refresh here forwards zero.
				final boolean receiverUnavailable = hasUnavailableReceiver(state, pos);
				if (receiverUnavailable
					&& healLostReceptions(state, pos) > 0) {
					if (AFNDiagnosticsConfig.enabled())
						DalteDex.LOGGER.info(
							"[hidden terminal] recovered lost host input {} at {} (tick {})",
							previous, pos, tick);
					continue;
				}
				if (!receiverUnavailable) {
					// All receivers are live, so the zero is real; drop any grace.
					state.pendingHostOff.remove(pos);
					state.graceExpired.remove(pos);
				} else {
					// Debounce the loss: hold the previous input for
					// HOST_OFF_GRACE_TICKS before forwarding zero.
					final Long deadline = state.pendingHostOff.get(pos);
					if (deadline == null) {
						state.pendingHostOff.put(pos, tick + HOST_OFF_GRACE_TICKS);
						if (AFNDiagnosticsConfig.enabled())
							DalteDex.LOGGER.debug("[hidden terminal] host input {} at {} lost, grace until tick {}{}",
								previous, pos, tick + HOST_OFF_GRACE_TICKS,
								state.loadDepth > 0 ? " (load)" : "");
						// Returning here leaves hostInputs and outputs at their previous values.
						return;
					}
					final boolean expired = state.graceExpired.remove(pos);
					if (!expired && tick < deadline) return;
					state.pendingHostOff.remove(pos);
					if (AFNDiagnosticsConfig.enabled())
						DalteDex.LOGGER.warn("[hidden terminal] host input {} -> 0 at {} tick {} faces={} receptions=[{}]",
							previous, pos, tick,
							hiddenFaceCount(state, pos),
							describeReceptions(state, pos));
				}
			}
			break;
		}
		// Zero inputs are removed. A nonzero result cancels any grace.
		final HostInput nextInput = strength == 0 ? HostInput.NONE
			: new HostInput(strength, faces);
		if (strength == 0) state.hostInputs.remove(pos);
		else {
			state.hostInputs.put(pos, nextInput);
			state.pendingHostOff.remove(pos);
		}
		final boolean hostUpdate = forceHostUpdate || !previousInput.equals(nextInput);
		// During loading the neighbour update is deferred to flushPendingHostWakes.
		if (hostUpdate && state.loadDepth > 0) state.pendingHostWakes.add(pos.immutable());
		else if (hostUpdate && state.level.hasChunkAt(pos)) {
			// The neighbour update is skipped when the winning face writes machine config into the
			// host itself and the host does not accept concurrent redstone input.
			if (winner == null || winner.reception.strength() <= 0
				|| !suppressesHostRedstoneWake(
					state, pos, winnerFace, winner.face)) {
				state.level.neighborChanged(pos, Blocks.REDSTONE_BLOCK, pos);
			}
		}
		// Without a current winner the display output is dropped.
		if (winner == null
			|| state.runtimes.get(new FaceKey(pos, winnerFace)) != winner) {
			state.outputs.remove(pos);
		}
		final String text = winner == null ? "" : outputText(winner.face,
			winner.reception.value().map(received -> received.value()).orElse(null),
			winner.reception.strength());
		// Only the winning face drives its machine write; the other faces release theirs.
		for (final Direction direction : Direction.values()) {
			final FaceRuntime runtime =
				state.runtimes.get(new FaceKey(pos, direction));
			if (runtime == null) continue;
			if (runtime == winner) {
				evaluateMachineWrite(state, pos, direction, runtime, text);
			} else {
				releaseMachineWrite(runtime);
			}
		}
		if (winner == null || state.runtimes.get(new FaceKey(pos, winnerFace)) != winner)
			return;
		final Output output = state.outputs.get(pos);
		// Unchanged text is not rewritten.
		if (output != null && Objects.equals(output.text, text)) return;
		state.outputs.put(pos, new Output(text));
		writeOutput(state, pos, state.outputs.get(pos), tick);
	}

	/**
	 * True when the face's machine write targets the host itself and the
	 * host's config adapter does not accept concurrent redstone input.
	 */
	private static boolean suppressesHostRedstoneWake(
		final State state, final BlockPos hostPos, final Direction face,
		final HiddenTerminalData.Face config
	) {
		// With no configured direction the write goes back toward the host. Face EAST on host
		// (0,64,0) gives device (1,64,0) and direction WEST. Ejector hosts are not suppressed, and
		// any error counts as not suppressed.
		try {
			final Direction direction = config.writeDirection == null
				? face.getOpposite() : config.writeDirection;
			final BlockPos devicePos = hostPos.relative(face);
			final MachineConfigTarget.Resolved target =
				MachineConfigTarget.resolve(state.level, devicePos, direction);
			if (target == null || !target.pos().equals(hostPos)
				|| MachineConfigTarget.isForbidden(target)
				|| state.level.getBlockState(hostPos).getBlock()
					instanceof EjectorBlock) return false;
			final MachineConfigFieldHost adapter =
				MachineConfigService.fieldHostFor(state.level, hostPos);
			return adapter != null && !adapter.acceptsConcurrentRedstoneInput();
		} catch (final RuntimeException | LinkageError exception) {
			return false;
		}
	}

	/**
	 * Closes and recreates the endpoint of every usable face at the host.
	 * Returns the strongest reception afterwards, or 0 if nothing was rebuilt.
	 */
	private static int rebuildReceiverEndpoints(
		final State state, final BlockPos pos
	) {
		// Unlike healLostReceptions, this also closes endpoints that are still open and builds
		// fresh ones. It is used when the host-off grace runs out.
		final HiddenTerminalData.BlockFaces block =
			state.data.blocks.get(pos);
		if (block == null || !state.level.hasChunkAt(pos)) return 0;
		boolean rebuilt = false;
		for (final Direction direction : List.copyOf(block.faces.keySet())) {
			final HiddenTerminalData.Face face = block.faces.get(direction);
			if (face.removalPending
				|| !AFNChannelApi.isUsable(face.frequencies)) continue;
			final FaceKey key = new FaceKey(pos, direction);
			final FaceRuntime previous = state.runtimes.remove(key);
			if (previous != null) {
				try { previous.close(); } catch (final RuntimeException exception) {
					DalteDex.LOGGER.warn(
						"[hidden terminal] failed to close stale face {} at {}",
						direction, pos, exception);
				}
			}
			try {
				final FaceRuntime fresh =
					createRuntime(state, key, block, face);
				fresh.endpoint.attach();
				if (face.longSignal && !fresh.endpoint.restoreLongSignal().registered()) {
					face.longSignal = false;
					state.data.setDirty();
				}
				state.runtimes.put(key, fresh);
				rebuilt = true;
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.warn(
					"[hidden terminal] failed to rebuild face {} at {}",
					direction, pos, exception);
			}
		}
		if (!rebuilt) return 0;
		int strength = 0;
		for (final Direction direction : Direction.values()) {
			final FaceRuntime runtime =
				state.runtimes.get(new FaceKey(pos, direction));
			if (runtime == null) continue;
			try {
				final ChannelReception reception = runtime.endpoint.reception();
				runtime.reception = reception;
				runtime.observedVersion = reception.changeVersion();
				strength = Math.max(strength, reception.strength());
			} catch (final RuntimeException exception) {
				DalteDex.LOGGER.warn(
					"[hidden terminal] rebuilt face still failed at {}",
					pos, exception);
			}
		}
		return strength;
	}

	private static String outputText(
		final HiddenTerminalData.Face face, final ChannelValue value,
		final int strength
	) {
		// Without syntax, or with structured rules disabled, the raw value text is used.
		final String raw = value == null ? "" : ChannelValue.asText(value);
		final String source = face.outputSyntax == null
			? "" : face.outputSyntax.strip();
		if (source.isEmpty() || !StructuredRulesConfig.enabled()) return raw;
		return HiddenTerminalOutputRule.apply(source, value, strength);
	}

	private static void evaluateMachineWrite(
		final State state, final BlockPos hostPos, final Direction face,
		final FaceRuntime runtime, final String commandText
	) {
		final HiddenTerminalData.Face config = runtime.face;
		final int strength = runtime.reception.strength();
		// No reception or blank text releases any held write.
		if (strength <= 0 || commandText == null || commandText.isBlank()) {
			releaseMachineWrite(runtime);
			return;
		}
		final Direction writeDirection = config.writeDirection == null
			? face.getOpposite() : config.writeDirection;
		final BlockPos devicePos = hostPos.relative(face);
		// The command is bound against the device position stepped once more in the write
		// direction, which is the host under the default direction.
		final String command = MachineConfigService.boundCommand(
			state.level, devicePos.relative(writeDirection), commandText.strip(),
			MAX_WRITE_COMMAND_CODE_POINTS);
		if (command.isBlank()) {
			releaseMachineWrite(runtime);
			return;
		}
		try {
			final MachineConfigResult result = runtime.writeSink.observe(
				strength, runtime.reception.changeVersion(),
				machineWriteMaterial(face, config), command, state.level,
				devicePos, writeDirection, config.frequencies);
			runtime.lastWriteStrength = strength;
			if (result == null) return;
			// A null result keeps the last result and failure state. A rejection is logged once
			// per distinct reason until a non-rejected result clears it.
			runtime.lastWriteResult = result;
			if (result.outcome() == MachineConfigResult.Outcome.REJECTED) {
				final String reason = result.reason().id();
				if (!reason.equals(runtime.lastLoggedWriteFailure)) {
					DalteDex.LOGGER.warn(
						"Hidden terminal machine write at {} rejected: {}",
						hostPos, result.summary());
					runtime.lastLoggedWriteFailure = reason;
				}
			} else {
				runtime.lastLoggedWriteFailure = "";
			}
			// A new sink fingerprint is copied into the saved face so it survives reloads through
			// the FaceRuntime constructor.
			if (!Objects.equals(runtime.writeSink.fingerprint(),
				config.writeFingerprint)) {
				final CompoundTag saved = new CompoundTag();
				runtime.writeSink.save(saved, "WriteFingerprint");
				config.writeFingerprint =
					saved.getString("WriteFingerprint");
				state.data.setDirty();
			}
		} catch (final RuntimeException | LinkageError exception) {
			releaseMachineWrite(runtime);
			DalteDex.LOGGER.debug(
				"Hidden terminal machine write failed at {}", hostPos, exception);
		}
	}

	private static void releaseMachineWrite(final FaceRuntime runtime) {
		if (runtime == null) return;
		// Nothing is released when the sink holds no fingerprint and no write strength.
		if (!runtime.writeSink.hasFingerprint()
			&& runtime.lastWriteStrength == 0) {
			runtime.lastLoggedWriteFailure = "";
			return;
		}
		runtime.writeSink.release();
		runtime.lastWriteStrength = 0;
		runtime.lastLoggedWriteFailure = "";
	}

	private static String machineWriteMaterial(
		final Direction face, final HiddenTerminalData.Face config
	) {
		// NUL-separated key of channel id, face name, both board items, syntax and long-signal
		// flag. A change to any of them changes the material handed to the write sink.
		return config.channelId + "\0" + face.getSerializedName() + "\0"
			+ config.frequencies.first().getItem() + "\0"
			+ config.frequencies.second().getItem() + "\0"
			+ (config.outputSyntax == null ? "" : config.outputSyntax)
			+ "\0" + config.longSignal;
	}

	private static void writeOutput(
		final State state, final BlockPos pos, final Output output, final long tick
	) {
		// The next attempt is scheduled before trying, so an unloaded chunk or a failure waits the
		// full recovery delay. retry becomes false only when the display write reports success.
		output.nextAttempt = tick + OUTPUT_RECOVERY_TICKS;
		if (!state.level.hasChunkAt(pos)) return;
		try {
			if (output.display == null) {
				output.display = new HiddenTerminalDisplayLink(state.level, pos);
			}
			output.retry = !output.display.write(output.text);
		} catch (final RuntimeException exception) {
			output.retry = true;
			DalteDex.LOGGER.debug(
				"Hidden terminal display target unavailable at {}", pos, exception);
		}
	}

	private static void classifyChunk(final State state, final BlockPos pos) {
		// Each chunk is classified once until changed() or a chunk unload clears it. Chunks that
		// do not resolve safely are treated as physical, like ones with a physical structure.
		final long chunk = ChunkPos.asLong(pos);
		if (!state.classifiedChunks.add(chunk)) return;
		final AFNPhysicalStructureAdapter.Resolution resolution =
			AFNPhysicalStructureAdapter.resolve(state.level, pos);
		if (!resolution.resolvedSafely()
			|| resolution.physical().isPresent()) {
			state.physicalChunks.add(chunk);
		}
	}

	private static void changed(final State state, final BlockPos pos) {
		// Marks the chunk for resync. A chunk with no hosts left loses its classification; a
		// loaded one with hosts is classified.
		final long chunk = ChunkPos.asLong(pos);
		state.dirtyChunks.add(chunk);
		if (!state.data.chunks.containsKey(chunk)) {
			state.classifiedChunks.remove(chunk);
			state.physicalChunks.remove(chunk);
		} else if (state.level.hasChunkAt(pos)) {
			classifyChunk(state, pos);
		}
	}

	private static void syncViewers(
		final State state, final boolean refreshAll
	) {
		// Per player holding the configurator in this root level, it collects hosts within 48
		// blocks, nearest first with ties broken by position. It fills at most 128 chunks and 4096
		// faces. It sends each chunk whose snapshot changed, is dirty, is new to the viewer or
		// falls in a full refresh, and clears chunks that left view.
		for (final ServerPlayer player
			: state.level.getServer().getPlayerList().getPlayers()) {
			if (root(player.level()) != state.level || !holding(player)) continue;
			final Set<Long> seen = new HashSet<>();
			final Viewer viewer = VIEWERS.get(player);
			final Set<Long> previous =
				viewer == null || viewer.level != state.level ? Set.of() : viewer.chunks;
			final boolean fresh = viewer == null || viewer.level != state.level;
			final List<VisibleBlock> visible = new ArrayList<>();
			// Physical chunks are always candidates because their hosts may be projected
			// elsewhere. Data chunks join when they fall in the scan square.
			final Set<Long> candidates = new HashSet<>(state.physicalChunks);
			final int minX = Mth.floor(player.getX() - VIEW_RANGE) >> 4;
			final int maxX = Mth.floor(player.getX() + VIEW_RANGE) >> 4;
			final int minZ = Mth.floor(player.getZ() - VIEW_RANGE) >> 4;
			final int maxZ = Mth.floor(player.getZ() + VIEW_RANGE) >> 4;
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					final long chunk = ChunkPos.asLong(x, z);
					if (state.data.chunks.containsKey(chunk)) candidates.add(chunk);
				}
			}
			for (final long chunk : candidates) {
				final Map<BlockPos, HiddenTerminalData.BlockFaces> blocks =
					state.data.chunks.get(chunk);
				if (blocks == null) continue;
				for (final Map.Entry<BlockPos, HiddenTerminalData.BlockFaces> block
					: blocks.entrySet()) {
					// Distance to a host in a physical chunk uses its projected centre instead of
					// the block centre.
					final Vec3 center = state.physicalChunks.contains(chunk)
						? AFNLinkRange.projectedCenter(player.level(), block.getKey())
						: Vec3.atCenterOf(block.getKey());
					final double distance = center.distanceToSqr(player.position());
					if (distance <= (double) VIEW_RANGE * VIEW_RANGE)
						visible.add(new VisibleBlock(chunk, block.getKey(), block.getValue(),
							distance));
				}
			}
			visible.sort(Comparator.comparingDouble(VisibleBlock::distance)
				.thenComparingLong(block -> block.pos.asLong()));
			final Map<Long, List<HiddenTerminalFacesPayload.FaceView>> snapshots =
				new LinkedHashMap<>();
			int budget = MAX_CHUNK_FACES;
			for (final VisibleBlock block : visible) {
				if (budget == 0) break;
				if (!snapshots.containsKey(block.chunk)
					&& snapshots.size() >= 128)
					continue;
				final List<HiddenTerminalFacesPayload.FaceView> faces = snapshots.computeIfAbsent(block.chunk, ignored -> new ArrayList<>());
				for (final Map.Entry<Direction, HiddenTerminalData.Face> entry
					: block.faces.faces.entrySet()) {
					if (budget == 0) break;
					final HiddenTerminalData.Face face = entry.getValue();
					if (face.removalPending) continue;
					// Unreadable faces show no frequency label but are still listed.
					final boolean readable =
						AFNChannelApi.accessFor(face.frequencies,
							player.getUUID()).canRead();
					faces.add(new HiddenTerminalFacesPayload.FaceView(
						block.pos, entry.getKey(),
						readable ? frequencyLabel(face) : "",
						AFNChannelApi.isUsable(face.frequencies)));
					budget--;
				}
			}
			for (final Map.Entry<Long, List<HiddenTerminalFacesPayload.FaceView>> entry
				: snapshots.entrySet()) {
				final long chunk = entry.getKey();
				seen.add(chunk);
				final List<HiddenTerminalFacesPayload.FaceView> faces = entry.getValue();
				if (!refreshAll && !fresh
					&& viewer.snapshots.getOrDefault(chunk, List.of()).equals(faces)
					&& !state.dirtyChunks.contains(chunk)) continue;
				// Versions come from one counter per state, so they increase across players and
				// chunks.
				sendFaces(player, chunk, faces, ++state.snapshotVersion);
			}
			for (final long chunk : previous) {
				if (!seen.contains(chunk)) sendFaces(player, chunk, List.of(), ++state.snapshotVersion);
			}
			VIEWERS.put(player, new Viewer(state.level, seen, snapshots));
		}
		state.dirtyChunks.clear();
	}

	private static String frequencyLabel(final HiddenTerminalData.Face face) {
		final String first = BoardData.from(face.frequencies.first()).frequency();
		final String second = BoardData.from(face.frequencies.second()).frequency();
		if (first.isBlank()) return second;
		if (second.isBlank()) return first;
		return first + " / " + second;
	}

	private static void sendFaces(
		final ServerPlayer player, final long chunk,
		final List<HiddenTerminalFacesPayload.FaceView> faces, final long version
	) {
		// Pages of 256 faces. 300 faces go out as pages 0..255 and 256..299, and an empty list
		// still sends one empty page, which clears the chunk.
		final int pages = Math.max(1, (faces.size() + 255) / 256);
		for (int page = 0; page < pages; page++) {
			PacketDistributor.sendToPlayer(player, new HiddenTerminalFacesPayload(chunk, version,
				page, pages, faces.subList(page * 256,
				Math.min(faces.size(), (page + 1) * 256))));
		}
	}

	private static void message(final ServerPlayer player, final String key) {
		player.displayClientMessage(Component.translatable(key), true);
	}

	private static void onStopping(final ServerStoppingEvent event) {
		// Endpoints are detached, not closed, on shutdown, so saved faces resume with their
		// identities after a restart.
		for (final DynamicRuntime dynamic : DYNAMIC_CONTRAPTIONS.values()) releaseDynamic(dynamic);
		DYNAMIC_CONTRAPTIONS.clear();
		for (final State state : STATES.values()) {
			for (final FaceRuntime runtime : state.runtimes.values())
				runtime.detach();
			for (final FaceRuntime runtime : state.pendingRemovals.values())
				runtime.detach();
			for (final FaceRuntime runtime : state.displacedRemovals.values())
				runtime.detach();
		}
		STATES.clear();
		SESSIONS.clear();
		VIEWERS.clear();
		COPIES.clear();
	}

	private record FaceKey(BlockPos pos, Direction face) {
	}

	/**
	 * previous links to the outer frame for nested placements.
	 */
	private record BeltRebuild(
		ServerLevel level,
		Map<BlockPos, BlockState> hosts,
		BeltRebuild previous
	) {
	}

	/**
	 * closed is true only when every face's endpoint reported closed.
	 */
	private record TargetPreparation(
		BlockPos pos,
		HiddenTerminalData.BlockFaces block,
		List<TargetFace> faces,
		boolean closed
	) {
	}

	/**
	 * pending records whether the face was in pendingRemovals, so a restore puts it back there.
	 */
	private record TargetFace(
		Direction direction,
		HiddenTerminalData.Face face,
		FaceRuntime runtime,
		boolean pending
	) {
	}

	private record Session(ServerLevel level, UUID id, UUID channelId) {
	}

	private record CopySource(
		ServerLevel level,
		BlockPos pos,
		Direction face,
		ChannelFrequencyPair frequencies,
		UUID channelId
	) {
		CopySource {
			// The position is made immutable and the pair rebuilt, detached from the caller's
			// objects.
			pos = pos.immutable();
			frequencies =
				ChannelFrequencyPair.of(frequencies.first(), frequencies.second());
		}
	}

	private record Viewer(
		ServerLevel level, Set<Long> chunks,
		Map<Long, List<HiddenTerminalFacesPayload.FaceView>> snapshots
	) {
	}

	private record VisibleBlock(
		long chunk, BlockPos pos,
		HiddenTerminalData.BlockFaces faces, double distance
	) {
	}

	/** Overall host strength plus four bits of strength per face. */
	public record HostInput(int strength, int faces) {
		/**
		 * Hosts with zero strength are represented by NONE and omitted from input maps.
		 */
		static final HostInput NONE = new HostInput(0, 0);

		int faceStrength(final Direction direction) {
			// Reads the 4-bit nibble at ordinal × 4. For faces=3843, NORTH (ordinal 2) gives
			// (3843>>>8)&15 = 15.
			return (this.faces >>> direction.ordinal() * 4) & 15;
		}

		public HostInput rotated(final Map<Direction, Direction> directions) {
			// Moves each nibble to its mapped direction. NORTH=7 with NORTH→EAST becomes 7<<20.
			// The overall strength is kept as is.
			if (this.strength == 0) return this;
			int rotated = 0;
			for (final Direction direction : Direction.values()) {
				final Direction destination = directions.getOrDefault(direction, direction);
				rotated |= faceStrength(direction) << destination.ordinal() * 4;
			}
			return new HostInput(this.strength, rotated);
		}
	}

	private static final class State {
		final ServerLevel level;
		final HiddenTerminalData data;
		/**
		 * Live face runtimes, polled each tick. Insertion-ordered maps keep iteration stable.
		 */
		final Map<FaceKey, FaceRuntime> runtimes = new LinkedHashMap<>();
		/**
		 * Runtimes of faces whose endpoint has not confirmed closing; deleteFace retries them.
		 */
		final Map<FaceKey, FaceRuntime> pendingRemovals = new LinkedHashMap<>();
		/**
		 * Runtimes for saved displaced identities, closed by retryDisplaced.
		 */
		final Map<ChannelIdentity, FaceRuntime> displacedRemovals = new LinkedHashMap<>();
		final Map<BlockPos, HostInput> hostInputs = new HashMap<>();
		// Deadline tick of the host-off grace per host.
		final Map<BlockPos, Long> pendingHostOff = new HashMap<>();
		// Hosts whose grace ran out; the next refresh forwards zero.
		final Set<BlockPos> graceExpired = new HashSet<>();
		// Reused by the per-tick reception poll.
		final Set<BlockPos> changedHosts = new HashSet<>();
		/**
		 * Last display output per host, with its retry schedule.
		 */
		final Map<BlockPos, Output> outputs = new HashMap<>();
		final Set<Long> dirtyChunks = new HashSet<>();
		// Chunks already checked for physical structures, and those found physical.
		final Set<Long> classifiedChunks = new HashSet<>();
		final Set<Long> physicalChunks = new HashSet<>();
		// Hosts to wake once loading has finished.
		final Set<BlockPos> pendingHostWakes = new HashSet<>();
		// Hosts moved by assembly, refreshed on the next tick.
		final Set<BlockPos> pendingAssemblyWakes = new HashSet<>();
		/**
		 * Raised while level or chunk loading attaches hosts, so wakes and neighbour updates are
		 * deferred.
		 */
		int loadDepth;
		long snapshotVersion;

		State(final ServerLevel level, final HiddenTerminalData data) {
			this.level = level;
			this.data = data;
		}
	}

	private static final class FaceRuntime {
		final ChannelEndpoint endpoint;
		HiddenTerminalData.Face face;
		ChannelReception reception = new ChannelReception(0, Optional.empty(), 0L);
		/**
		 * Starts at Long.MIN_VALUE, so the first polled reception whose version differs marks the
		 * host changed.
		 */
		long observedVersion = Long.MIN_VALUE;
		/**
		 * Last world block used for a contraption face, compared by tickContraption to decide on
		 * moveTo.
		 */
		BlockPos worldPos;
		final MachineConfigWriteSink writeSink = new MachineConfigWriteSink();
		int lastWriteStrength;
		MachineConfigResult lastWriteResult;
		String lastLoggedWriteFailure = "";

		void detach() {
			// Both detach and close release the write sink first. Detach keeps the endpoint
			// identity for later reattachment, while close ends it.
			this.writeSink.release();
			this.endpoint.detach();
		}

		void close() {
			this.writeSink.release();
			this.endpoint.close();
		}

		FaceRuntime(final ChannelEndpoint endpoint, final HiddenTerminalData.Face face) {
			this.endpoint = endpoint;
			this.face = face;
			// Restores the saved write fingerprint into the sink. An empty or blank fingerprint
			// loads an empty tag.
			final CompoundTag persisted = new CompoundTag();
			if (face.writeFingerprint != null && !face.writeFingerprint.isBlank()) {
				persisted.putString("WriteFingerprint", face.writeFingerprint);
			}
			this.writeSink.load(persisted, "WriteFingerprint");
		}
	}

	private static final class DynamicRuntime {
		/**
		 * level is the root that endpoints are created in; entityLevel is the entity's own level,
		 * used to detect level changes.
		 */
		final ServerLevel level;
		ServerLevel entityLevel;
		/**
		 * Contraption-local positions. The map comes from the snapshot and is kept across runtime
		 * rebuilds.
		 */
		final Map<BlockPos, HiddenTerminalData.BlockFaces> blocks;
		final Map<FaceKey, FaceRuntime> faces = new LinkedHashMap<>();
		final Map<BlockPos, HostInput> hostInputs = new HashMap<>();
		final Set<FaceKey> desiredFaces = new HashSet<>();
		final Set<BlockPos> changedHosts = new HashSet<>();

		DynamicRuntime(
			final ServerLevel level, final ServerLevel entityLevel,
			final Map<BlockPos, HiddenTerminalData.BlockFaces> blocks
		) {
			this.level = level;
			this.entityLevel = entityLevel;
			this.blocks = blocks;
		}
	}

	private static final class Output {
		final String text;
		/**
		 * Starts true so onTick retries until a write reports success. display is created on first
		 * write.
		 */
		boolean retry = true;
		long nextAttempt;
		HiddenTerminalDisplayLink display;

		Output(final String text) {
			this.text = text;
		}
	}
}
