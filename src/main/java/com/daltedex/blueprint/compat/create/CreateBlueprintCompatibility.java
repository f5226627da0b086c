/*
 * Connects blueprint placement data to Create's schematic printing. placementPackets turns a
 * template's blueprint extension into one packet per world position. withPlacement keeps a packet,
 * the whole packet map and the target position in thread-locals while a task runs, then puts back
 * what was there before. While that task runs, prepare, beltData and navigationRequirements read
 * or build on those packets. placeBelt and placed then hand packets to BlueprintRuntime.schedule
 * once the blocks really exist in the world. registerSafeWriters is separate: it sets how five
 * block entity types write their data into schematics.
 */
package com.daltedex.blueprint.compat.create;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.blueprint.BlueprintConfiguration;
import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.hidden.HiddenTerminalService;
import com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class CreateBlueprintCompatibility {
    /**
     * Key under which prepare stores the claimed packet copy inside the block entity tag it
     * returns.
     */
    public static final String PLACEMENT_TAG = "_AFNBlueprintPlacement";

    // Placement context of the block currently being printed on this thread
    private static final ThreadLocal<CompoundTag> ACTIVE = new ThreadLocal<>();
    /**
     * Position-to-packet map for the current print, read by both beltData methods; it stays set
     * even when ACTIVE has no packet.
     */
    private static final ThreadLocal<Map<BlockPos, CompoundTag>> ACTIVE_PACKETS = new ThreadLocal<>();
    /**
     * Position that ACTIVE's packet belongs to, passed to CreatePrinterClaims.attach; it is absent
     * when the single-packet withPlacement overload is used.
     */
    private static final ThreadLocal<BlockPos> ACTIVE_TARGET = new ThreadLocal<>();

    private CreateBlueprintCompatibility() {}

    /**
     * Registers one writer for each of five block entity types. The writer saves the entity with
     * full metadata, passes that through cleanForCopy for the entity's state and copies every
     * resulting key into the schematic tag.
     */
    public static void registerSafeWriters() {
        SafeNbtWriterRegistry.SafeNbtWriter writer = (blockEntity, tag, registries) -> {
            CompoundTag clean = BlueprintConfiguration.cleanForCopy(blockEntity.getBlockState(),
                    blockEntity.saveWithFullMetadata(registries));
            // Copying each value keeps the schematic tag from sharing nested tags with the cleaned
            // result.
            for (String key : clean.getAllKeys())
                tag.put(key, clean.get(key).copy());
        };
        SafeNbtWriterRegistry.REGISTRY.register(AFNBlockEntities.BRIDGE.get(), writer);
        SafeNbtWriterRegistry.REGISTRY.register(AFNBlockEntities.MAILBOX.get(), writer);
        SafeNbtWriterRegistry.REGISTRY.register(AFNBlockEntities.LOGISTICS_MAILBOX.get(), writer);
        SafeNbtWriterRegistry.REGISTRY.register(AFNBlockEntities.STOCK_MAILBOX.get(), writer);
        SafeNbtWriterRegistry.REGISTRY.register(AFNBlockEntities.TICKETING_DEVICE.get(), writer);
    }

    /**
     * Returns an empty map on the client, for templates that do not implement
     * CreateBlueprintTemplate, and when placementExtension yields null. Each device position is
     * rotated and mirrored by the settings and then offset by pos. For example, local (1,0,2) with
     * no rotation or mirror at pos (100,64,200) gives (101,64,202). If two devices land on the
     * same target, the later one replaces the earlier.
     */
    public static Map<BlockPos, CompoundTag> placementPackets(Level level,
                                                             StructureTemplate template,
                                                             StructurePlaceSettings settings,
                                                             BlockPos pos,
                                                             UUID operation) {
        if (!(level instanceof ServerLevel serverLevel)
                || !(template instanceof CreateBlueprintTemplate blueprint))
            return Map.of();
        CompoundTag extension = BlueprintRuntime.placementExtension(serverLevel,
                blueprint.dalteDex$blueprintExtension());
        if (extension == null)
            return Map.of();
        Map<BlockPos, CompoundTag> packets = new HashMap<>();
        ListTag devices = extension.getList("devices", Tag.TAG_COMPOUND);
        for (int index = 0; index < devices.size(); index++) {
            CompoundTag device = devices.getCompound(index);
            int[] coordinates = device.getIntArray("pos");
            // Entries whose "pos" is missing or does not have exactly three ints are skipped
            // instead of failing the whole placement.
            if (coordinates.length != 3)
                continue;
            BlockPos local = new BlockPos(coordinates[0], coordinates[1], coordinates[2]);
            BlockPos target = StructureTemplate.calculateRelativePosition(settings, local).offset(pos);
            CompoundTag packet = BlueprintRuntime.placementPacket(extension, device, operation);
            // Records the transform applied to this packet as enum names next to the runtime data.
            packet.putString("rotation", settings.getRotation().name());
            packet.putString("mirror", settings.getMirror().name());
            packets.put(target, packet);
        }
        return packets;
    }

    /**
     * Single-packet form: the packet map is empty and there is no target, so prepare attaches
     * claims with a null position.
     */
    public static void withPlacement(CompoundTag placement, Runnable task) {
        withPlacement(placement, Map.of(), null, task);
    }

    /**
     * If target has no entry in the map, the task runs with no active packet but still sees the
     * whole map.
     */
    public static void withPlacement(Map<BlockPos, CompoundTag> placements, BlockPos target, Runnable task) {
        withPlacement(placements.get(target), placements, target, task);
    }

    /**
     * Saves all three thread-locals and restores them in finally, so nested calls and exceptions
     * leave the outer context exactly as it was. A null value is stored as a removal rather than
     * as a set.
     */
    private static void withPlacement(CompoundTag placement,
                                     Map<BlockPos, CompoundTag> placements,
                                     BlockPos target,
                                     Runnable task) {
        CompoundTag previous = ACTIVE.get();
        Map<BlockPos, CompoundTag> previousPackets = ACTIVE_PACKETS.get();
        BlockPos previousTarget = ACTIVE_TARGET.get();
        if (placement == null)
            ACTIVE.remove();
        else
            ACTIVE.set(placement);
        ACTIVE_PACKETS.set(placements);
        if (target == null)
            ACTIVE_TARGET.remove();
        else
            ACTIVE_TARGET.set(target);
        try {
            task.run();
        } finally {
            if (previous == null)
                ACTIVE.remove();
            else
                ACTIVE.set(previous);
            if (previousPackets == null)
                ACTIVE_PACKETS.remove();
            else
                ACTIVE_PACKETS.set(previousPackets);
            if (previousTarget == null)
                ACTIVE_TARGET.remove();
            else
                ACTIVE_TARGET.set(previousTarget);
        }
    }

    /**
     * Returns null when called outside withPlacement; otherwise encodes the packets along the belt
     * chain. The step is null when the state is not a BeltBlock.
     */
    public static CompoundTag beltData(BlockPos start, BlockState state, int length) {
        Map<BlockPos, CompoundTag> placements = ACTIVE_PACKETS.get();
        return placements == null ? null
                : BlueprintBeltPlacements.encode(placements, start, beltStep(state), length);
    }

    /**
     * Server-side variant. With no current printer actor, it encodes exactly as the other overload
     * does. With an actor, it rejects an invalid chain with null, then gives each segment position
     * whose packet names "create:belt" a claimed copy before encoding.
     */
    public static CompoundTag beltData(Level level, BlockPos start, BlockState state, int length) {
        Map<BlockPos, CompoundTag> placements = ACTIVE_PACKETS.get();
        if (placements == null || !(level instanceof ServerLevel serverLevel))
            return null;
        CreatePrinterIdentity.Actor actor = CreatePrinterIdentity.current().orElse(null);
        if (actor == null)
            return BlueprintBeltPlacements.encode(placements, start, beltStep(state), length);
        BlockPos step = beltStep(state);
        if (!BlueprintBeltPlacements.validChain(step, length))
            return null;
        // Claims go into a copy so the thread-local map and its packets stay unmodified for later
        // blocks.
        Map<BlockPos, CompoundTag> claimed = new HashMap<>(placements);
        for (int index = 0; index < length; index++) {
            BlockPos pos = BlueprintBeltPlacements.position(start, step, index);
            CompoundTag packet = placements.get(pos);
            if (packet == null || !"create:belt".equals(packet.getCompound("entry")
                    .getString("block")))
                continue;
            CompoundTag result = packet.copy();
            CreatePrinterClaims.attach(serverLevel, pos, result, actor);
            claimed.put(pos, result);
        }
        return BlueprintBeltPlacements.encode(claimed, start, step, length);
    }

    /**
     * Runs nativePlacement directly on the client, for an invalid chain, or when the data decodes
     * to no packets and the level has no hidden terminal faces. Otherwise it notes which segments
     * already held this belt block, and which of those carry faces, before placement. It then
     * places the belt through preserveBlueprintBelt and schedules packets only for segments that
     * became this belt block during this call.
     */
    public static void placeBelt(Level level,
                                BlockPos start,
                                BlockState state,
                                int length,
                                CompoundTag data,
                                Runnable nativePlacement) {
        BlockPos step = beltStep(state);
        if (!(level instanceof ServerLevel serverLevel) || !BlueprintBeltPlacements.validChain(step, length)) {
            nativePlacement.run();
            return;
        }
        Map<BlockPos, CompoundTag> placements = BlueprintBeltPlacements.decode(data, start, step, length);
        if (placements.isEmpty() && !HiddenTerminalService.hasAnyFaces(serverLevel)) {
            nativePlacement.run();
            return;
        }
        Map<BlockPos, BlockState> existingFaces = new LinkedHashMap<>();
        // This must be captured before placement; afterward every segment is a belt, and old and
        // new segments can no longer be told apart.
        Set<BlockPos> occupiedBelts = new HashSet<>();
        for (int index = 0; index < length; index++) {
            BlockPos pos = BlueprintBeltPlacements.position(start, step, index);
            BlockState existing = serverLevel.getBlockState(pos);
            if (existing.getBlock() == state.getBlock())
                occupiedBelts.add(pos);
            if (existing.getBlock() == state.getBlock() && HiddenTerminalService.hasFaces(serverLevel, pos))
                existingFaces.put(pos, existing);
        }
        HiddenTerminalService.preserveBlueprintBelt(serverLevel, existingFaces, nativePlacement);
        // Only segments that were newly placed receive their blueprint configuration
        placements.forEach((pos, packet) -> {
            if (occupiedBelts.contains(pos))
                return;
            // A segment that did not end up as this belt block gets no scheduled configuration.
            if (serverLevel.getBlockState(pos).getBlock() == state.getBlock())
                BlueprintRuntime.schedule(serverLevel, pos, packet);
        });
    }

    /**
     * Computes the offset from one segment to the next by asking for the next position from
     * BlockPos.ZERO. The flag passed is true only for the START part. Returns null for non-belt
     * states, and callers pass that null on to BlueprintBeltPlacements.
     */
    private static BlockPos beltStep(BlockState state) {
        return state.getBlock() instanceof BeltBlock
                ? BeltBlock.nextSegmentPosition(state, BlockPos.ZERO,
                        state.getValue(BeltBlock.PART) == BeltPart.START)
                : null;
    }

    /**
     * Returns tag unchanged on the client or when no packet is active. Otherwise it copies the
     * packet, attaches a claim only if a printer actor is present, builds a base tag and stores
     * the packet copy under PLACEMENT_TAG.
     */
    public static CompoundTag prepare(Level level, BlockState requested, BlockEntity blockEntity, CompoundTag tag) {
        CompoundTag placement = ACTIVE.get();
        if (placement == null || level.isClientSide())
            return tag;
        CompoundTag result = placement.copy();
        CreatePrinterIdentity.current()
                .ifPresent(actor -> CreatePrinterClaims.attach(level, ACTIVE_TARGET.get(), result, actor));
        // A null tag for a portable navigation entry starts from the cleaned "config" of the
        // packet's entry; any other null tag starts empty. A non-null tag is copied so the
        // caller's tag is not modified.
        CompoundTag prepared = tag == null && isPortableNavigationEntry(requested, placement)
                ? BlueprintConfiguration.cleanForCopy(requested,
                        placement.getCompound("entry").getCompound("config"))
                : tag == null ? new CompoundTag() : tag.copy();
        prepared.put(PLACEMENT_TAG, result);
        return prepared;
    }

    /**
     * Returns fallback unchanged for a null packet, a null or invalid fallback, or a
     * non-navigation entry. Otherwise it drops every terminal requirement and adds exactly one
     * consumed terminal. For example, [planks, terminal, terminal] becomes [planks, terminal].
     */
    public static ItemRequirement navigationRequirements(CompoundTag packet,
                                                         BlockState state,
                                                         ItemRequirement fallback) {
        if (packet == null || fallback == null || fallback.isInvalid()
                || !isPortableNavigationEntry(state, packet))
            return fallback;
        List<ItemRequirement.StackRequirement> required = new ArrayList<>();
        for (ItemRequirement.StackRequirement requirement : fallback.getRequiredItems())
            if (requirement.stack.getItem() != AFNItems.PORTABLE_MAP_TERMINAL.get())
                required.add(requirement);
        required.add(new ItemRequirement.StackRequirement(
                new ItemStack(AFNItems.PORTABLE_MAP_TERMINAL.get()), ItemRequirement.ItemUseType.CONSUME));
        return new ItemRequirement(required);
    }

    /**
     * True only when the requested block is "simulated:navigation_table", the entry names that
     * same block, and the stored CurrentStack id is the portable map terminal item.
     */
    private static boolean isPortableNavigationEntry(BlockState requested, CompoundTag placement) {
        String requestedId = BuiltInRegistries.BLOCK.getKey(requested.getBlock()).toString();
        CompoundTag entry = placement.getCompound("entry");
        String terminalId = BuiltInRegistries.ITEM.getKey(AFNItems.PORTABLE_MAP_TERMINAL.get()).toString();
        return "simulated:navigation_table".equals(requestedId)
                && requestedId.equals(entry.getString("block"))
                && terminalId.equals(entry.getCompound("config").getCompound("CurrentStack")
                        .getString("id"));
    }

    /**
     * Schedules the packet only if the requested block now stands at the position. The same block
     * with the same block entity instance as before counts as no placement, so nothing is
     * scheduled.
     */
    public static void placed(Level level,
                              BlockState requested,
                              BlockPos placed,
                              BlockState previousState,
                              BlockEntity previousEntity,
                              CompoundTag packet) {
        if (packet == null || !(level instanceof ServerLevel serverLevel))
            return;
        BlockState current = serverLevel.getBlockState(placed);
        if (current.isAir() || current.getBlock() != requested.getBlock())
            return;
        if (previousState.getBlock() == current.getBlock()
                && previousEntity == serverLevel.getBlockEntity(placed))
            return;
        BlueprintRuntime.schedule(serverLevel, placed, packet);
    }
}
