/*
 * Keeps dropped, bundled and hand-placed ticket items as item-free piles stored in a per-chunk
 * data attachment, and sends every change to clients through GroundTicketPackets. Each entry point
 * builds a Location, lifts it onto the top of its supporting block shape, then goes through
 * insert, which writes to the chunk's ChunkPiles and publishes the result. Scattered piles in the
 * same surface cell merge up to 325 sheets each. Hand-placed piles that are full spill into
 * overflow piles nearby, linked by the id of their root pile. Chunk load and chunk send events
 * re-lift piles on certain blocks and give watching players a full snapshot.
 */
package com.daltedex.ticket;

import com.daltedex.block.TicketingDeviceBlock;
import com.daltedex.block.WirelessControlBlock;
import com.daltedex.item.TicketItem;
import com.daltedex.network.GroundTicketPackets;
import com.daltedex.trading.counter.TradeCounterBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_afn")
public final class GroundTicketPiles {
    /**
     * Height above a surface that a pile rests at, 0.004 blocks, so its sheets sit just clear of
     * the block face.
     */
    private static final double SURFACE_LIFT = 4.0 / 1000.0;
    private static final double OVERFLOW_RADIUS = 1.5;
    /**
     * Built once at class load. The ordering (nearest offset first) decides where placeOverflow
     * tries new piles first.
     */
    private static final List<Vec3> OVERFLOW_OFFSETS = overflowOffsets();

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "create_afn");

    /**
     * Chunk attachment holding each chunk's piles. It is only usable after register has added
     * ATTACHMENTS to the mod event bus.
     */
    private static final Supplier<AttachmentType<ChunkPiles>> PILES = ATTACHMENTS.register(
            "ground_tickets",
            () -> AttachmentType.serializable(ChunkPiles::new).build()
    );

    private GroundTicketPiles() {
    }

    public static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
    }

    public record Location(
            UUID id,
            Vec3 position,
            float angle,
            long count,
            boolean scattered,
            List<TicketPileShape.Piece> pieces
    ) {
        /**
         * Derives the piece list from the other fields, so any change of position, angle or count
         * that goes through this constructor also recomputes the pieces.
         */
        public Location(UUID id, Vec3 position, float angle, long count, boolean scattered) {
            this(id, position, angle, count, scattered,
                    TicketPileShape.pieces(id, position, angle, count, scattered));
        }
    }

    /**
     * The ticket is a one-item template, and the real sheet count lives in location. overflowRoot
     * is the id of the first pile in an overflow chain, or null for a pile that is not overflow.
     */
    private record Entry(Location location, ItemStack ticket, @Nullable UUID overflowRoot) {
        /**
         * Keeps id, position and scattered flag unchanged, so put replaces the entry in the same
         * surface cell.
         */
        Entry withCount(long count) {
            return new Entry(new Location(location.id(), location.position(), location.angle(), count,
                    location.scattered()), ticket, overflowRoot);
        }

        /**
         * A ticket without TicketData is shown with the blank face and an empty owner name.
         */
        GroundTicketPackets.View view() {
            var print = TicketData.fromStack(ticket).orElse(null);
            return new GroundTicketPackets.View(location, print == null ? TicketFace.BLANK : print.face(),
                    print == null ? "" : print.ownerName());
        }
    }

    /**
     * Groups scattered piles by block column and by height rounded to sixteenths. For example, y
     * 64.004 gives 1024.064 and y 64.03 gives 1024.48, so both round to height 1024 and share one
     * cell.
     */
    private record SurfaceCell(int x, int z, long height) {
        static SurfaceCell of(Vec3 position) {
            return new SurfaceCell(Mth.floor(position.x), Mth.floor(position.z),
                    Math.round(position.y * 16.0));
        }
    }

    /**
     * entries keeps insertion order, and that order is also the order in which clients get
     * snapshots. scattered indexes the same Entry instances by surface cell so merges and pickups
     * can find neighbours without a full scan.
     */
    private static final class ChunkPiles implements INBTSerializable<ListTag> {
        final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();
        private final Map<SurfaceCell, Map<UUID, Entry>> scattered = new HashMap<>();
        /**
         * Set when loading merged scattered rows, so chunkLoaded knows the stored data no longer
         * matches and marks the chunk for saving.
         */
        boolean compacted;

        /**
         * Replacing an entry at a new position leaves the old cell's index entry behind, so
         * callers that move a pile remove it first.
         */
        void put(Entry entry) {
            entries.put(entry.location.id(), entry);
            if (entry.location.scattered()) {
                scattered.computeIfAbsent(SurfaceCell.of(entry.location.position()),
                        _cell -> new LinkedHashMap<>()).put(entry.location.id(), entry);
            }
        }

        /**
         * The entry must be the one indexed at this same position. Otherwise a scattered entry
         * finds no group for its cell.
         */
        void remove(Entry entry) {
            entries.remove(entry.location.id());
            if (entry.location.scattered()) {
                SurfaceCell cell = SurfaceCell.of(entry.location.position());
                Map<UUID, Entry> group = scattered.get(cell);
                group.remove(entry.location.id());
                if (group.isEmpty()) scattered.remove(cell);
            }
        }

        Collection<Entry> scatteredAt(Vec3 position) {
            Map<UUID, Entry> group = scattered.get(SurfaceCell.of(position));
            return group == null ? List.of() : group.values();
        }

        /**
         * Tops up same-ticket scattered piles in the incoming pile's cell, in insertion order,
         * each up to 325. Any remainder is stored under the incoming id. With 100 incoming and a
         * target of 300, the target gains 25 to reach 325 and a new 75-sheet pile is stored.
         * Returns true when anything merged into an existing pile.
         */
        boolean addScattered(Entry incoming, Consumer<Entry> changed) {
            long left = incoming.location.count();
            for (Entry target : scatteredAt(incoming.location.position())) {
                long room = 325L - target.location.count();
                if (room <= 0 || !ItemStack.isSameItemSameComponents(target.ticket, incoming.ticket)) continue;
                long transferred = Math.min(left, room);
                Entry updated = target.withCount(target.location.count() + transferred);
                put(updated);
                changed.accept(updated);
                left -= transferred;
                if (left == 0) break;
            }
            if (left > 0) {
                // Keeps the incoming instance when nothing merged, so its pieces are not
                // recomputed.
                Entry remaining = left == incoming.location.count() ? incoming : incoming.withCount(left);
                put(remaining);
                changed.accept(remaining);
            }
            return left != incoming.location.count();
        }

        @Override
        public ListTag serializeNBT(HolderLookup.Provider registries) {
            // Returns null instead of an empty list when the chunk has no piles.
            if (entries.isEmpty()) return null;
            ListTag list = new ListTag();
            for (Entry entry : entries.values()) {
                Location location = entry.location;
                CompoundTag tag = new CompoundTag();
                tag.putUUID("Id", location.id());
                tag.putDouble("X", location.position().x);
                tag.putDouble("Y", location.position().y);
                tag.putDouble("Z", location.position().z);
                tag.putFloat("Angle", location.angle());
                tag.putLong("Count", location.count());
                tag.putBoolean("Scattered", location.scattered());
                if (entry.overflowRoot != null) tag.putUUID("OverflowRoot", entry.overflowRoot);
                tag.put("Ticket", entry.ticket.save(registries));
                list.add(tag);
            }
            return list;
        }

        @Override
        public void deserializeNBT(HolderLookup.Provider registries, ListTag list) {
            // Rebuilds both maps from scratch and resets compacted, so a repeated load does not
            // keep stale piles.
            entries.clear();
            scattered.clear();
            compacted = false;
            for (Tag row : list) {
                if (!(row instanceof CompoundTag tag) || !tag.hasUUID("Id")) continue;
                ItemStack ticket = ItemStack.parseOptional(registries, tag.getCompound("Ticket"));
                Vec3 position = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
                float angle = tag.getFloat("Angle");
                long count = tag.getLong("Count");
                // Drops rows that are not tickets or that have non-finite coordinates, a
                // non-finite angle or a count below 1, along with any duplicate id, instead of
                // failing the whole chunk.
                if (!(ticket.getItem() instanceof TicketItem) || !GroundTicketPiles.finite(position)
                        || !Float.isFinite(angle) || count < 1) continue;
                Location location = new Location(tag.getUUID("Id"), position, angle, count,
                        tag.getBoolean("Scattered"));
                if (entries.containsKey(location.id())) continue;
                // Normalises the stored ticket to one item, matching what insert keeps.
                Entry entry = new Entry(location, ticket.copyWithCount(1),
                        tag.hasUUID("OverflowRoot") ? tag.getUUID("OverflowRoot") : null);
                // Scattered rows are merged again on load, so piles saved separately in one cell
                // can compact into fewer entries.
                if (location.scattered()) compacted |= addScattered(entry, _ignored -> {
                });
                else put(entry);
            }
        }
    }

    /**
     * Only free-falling ticket drops without a target qualify; items with no gravity are excluded.
     */
    public static boolean converts(ItemEntity drop) {
        return drop.getTarget() == null && !drop.isNoGravity() && drop.getItem().getItem() instanceof TicketItem;
    }

    /**
     * Converts a grounded ticket drop on the server into a scattered pile under the drop's own
     * UUID. A second call for the same entity finds that id already stored, and insert returns
     * true without adding sheets again.
     */
    public static boolean settle(ItemEntity drop) {
        if (!(drop.level() instanceof ServerLevel level) || !drop.onGround()
                || drop.isRemoved() || !converts(drop)) {
            return false;
        }
        ItemStack stack = drop.getItem();
        Location location = new Location(drop.getUUID(), drop.position(), 0.0F,
                stack.getCount(), true);
        // Prefers the block the entity is actually standing on, and falls back to the block under
        // its feet.
        BlockPos support = drop.mainSupportingBlockPos.orElseGet(drop::getOnPos);
        return insert(level, aboveSupport(level, support, location), stack);
    }

    /**
     * Does nothing when block drops are disabled. Only a bundle larger than one stack becomes a
     * pile. Otherwise, or if the pile cannot be stored, the tickets pop as normal items in
     * stack-sized parts; 150 tickets with a stack size of 64 pop as 64, 64 and 22.
     */
    public static void dropBundle(ServerLevel level, BlockPos pos, ItemStack tickets) {
        if (tickets.isEmpty() || !level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) {
            return;
        }
        if (tickets.getCount() > tickets.getMaxStackSize()) {
            // Centred on the block at its bottom face plus the lift, with the block below as
            // support.
            Location pile = new Location(UUID.randomUUID(),
                    pos.getCenter().with(Direction.Axis.Y, pos.getY() + SURFACE_LIFT), 0.0F,
                    tickets.getCount(), true);
            if (insert(level, aboveSupport(level, pos.below(), pile), tickets)) return;
        }
        for (int remaining = tickets.getCount(); remaining > 0; remaining -= tickets.getMaxStackSize()) {
            Block.popResource(level, pos, tickets.copyWithCount(
                    Math.min(remaining, tickets.getMaxStackSize())));
        }
    }

    /**
     * Stores an upright pile at a given spot, with the support sampled just under it.
     */
    static boolean migrate(ServerLevel level, UUID id, Vec3 position, float angle, long count,
                           ItemStack ticket) {
        Location location = new Location(id, position, angle, count, false);
        return insert(level, aboveSupport(level, supportBelow(position), location), ticket);
    }

    /**
     * Validates the count and build permissions first, and removes tickets from the player only
     * after insert has stored the pile.
     */
    static boolean place(ServerLevel level, Player player, ItemStack held, int count,
                         Vec3 position, BlockPos support) {
        if (count < 1 || held.getCount() < count || !player.mayBuild()
                || !level.mayInteract(player, support)) {
            return false;
        }
        // Faces the pile toward the player with up to 6 degrees of random twist either way. With a
        // yaw of 90 and no twist the angle is 90. Java's remainder keeps the sign, so the result
        // can be negative.
        float yaw = (180.0F - player.getYRot()
                + (level.random.nextFloat() - 0.5F) * 12.0F) % 360.0F;
        Location location = new Location(UUID.randomUUID(), position.add(0.0, SURFACE_LIFT, 0.0),
                yaw, count, false);
        if (!insert(level, aboveSupport(level, support, location), held)) return false;
        TicketPhysicalInteraction.consume(player, held, count);
        return true;
    }

    /**
     * Leaves the location unchanged when the support's chunk is not loaded.
     */
    private static Location aboveSupport(ServerLevel level, BlockPos support, Location location) {
        LevelChunk chunk = loadedChunk(level, new ChunkPos(support));
        return chunk == null ? location
                : aboveSupport(support, location, chunk.getBlockState(support).getShape(level, support));
    }

    /**
     * Returns the very same Location instance when no lift is needed, and chunkLoaded relies on
     * that identity to detect moved piles. The overlap tests are strict, so a footprint that only
     * touches a box edge does not lift. Because y only grows and each box is compared with the
     * current y, a pile ends at the highest overlapping top plus the lift.
     */
    private static Location aboveSupport(BlockPos support, Location location, VoxelShape shape) {
        // Lift the pile onto the highest part of the support shape that any piece's footprint overlaps.
        double y = location.position().y;
        if (shape.isEmpty() || support.getY() + shape.max(Direction.Axis.Y) <= y) return location;
        List<AABB> surfaces = shape.toAabbs();
        for (TicketPileShape.Piece piece : location.pieces()) {
            AABB footprint = TicketPileShape.bounds(piece.position(), piece.angle(), 0.0F);
            for (AABB top : surfaces) {
                double height = support.getY() + top.maxY;
                if (height <= y || footprint.maxX <= support.getX() + top.minX
                        || footprint.minX >= support.getX() + top.maxX
                        || footprint.maxZ <= support.getZ() + top.minZ
                        || footprint.minZ >= support.getZ() + top.maxZ) continue;
                y = height + SURFACE_LIFT;
            }
        }
        if (y == location.position().y) return location;
        Vec3 position = new Vec3(location.position().x, y, location.position().z);
        return new Location(location.id(), position, location.angle(), location.count(),
                location.scattered());
    }

    /**
     * The 0.012 offset exceeds the 0.004 lift. A pile at y 65.004 samples 64.992 and so resolves
     * to block 64.
     */
    private static BlockPos supportBelow(Vec3 position) {
        // Sample slightly below the pile so the lift above the surface still lands in the supporting block.
        return BlockPos.containing(position.add(0.0, -3.0 / 250.0, 0.0));
    }

    private static boolean insert(ServerLevel level, Location location, ItemStack stack) {
        return insert(level, location, stack, null);
    }

    /**
     * Validates the stack type, the coordinates and a positive count. The pile's own chunk must be
     * loaded. An id that is already stored counts as success without any change, which makes
     * repeated calls harmless. The caller's stack is only copied here, and callers remove sheets
     * from the player themselves.
     */
    private static boolean insert(ServerLevel level, Location location, ItemStack stack,
                                 @Nullable UUID overflowRoot) {
        if (!(stack.getItem() instanceof TicketItem) || !finite(location.position())
                || location.count() <= 0) {
            return false;
        }
        ChunkPos pos = new ChunkPos(BlockPos.containing(location.position()));
        LevelChunk chunk = loadedChunk(level, pos);
        if (chunk == null) {
            return false;
        }
        ChunkPiles data = chunk.getData(PILES);
        if (data.entries.containsKey(location.id())) return true;
        Entry entry = new Entry(location, stack.copyWithCount(1), overflowRoot);
        if (location.scattered()) {
            data.addScattered(entry, updated -> publish(level, chunk, updated, updated.location.id()));
        } else {
            data.put(entry);
            publish(level, chunk, entry, location.id());
        }
        return true;
    }

    /**
     * Adds the player's held tickets to the pile that was hit. A different ticket starts a new
     * pile at the same spot; the lift is subtracted because place adds it back. A root pile with
     * enough room grows directly, with no surface or collision checks. Otherwise as much as fits
     * is added, for overflow piles only when canGrow passes, and the rest goes to placeOverflow.
     * With 300 sheets and 40 held, 25 are added and 15 overflow.
     */
    static boolean addOrPlace(ServerLevel level, Player player, Location hit,
                              ItemStack held, int count) {
        BlockPos support = supportBelow(hit.position());
        if (!player.mayBuild() || !level.mayInteract(player, support)) {
            return false;
        }
        LevelChunk chunk = loadedChunk(level, new ChunkPos(BlockPos.containing(hit.position())));
        ChunkPiles data = chunk == null ? null : chunk.getExistingDataOrNull(PILES.get());
        Entry current = data == null ? null : data.entries.get(hit.id());
        if (current == null || !(held.getItem() instanceof TicketItem) || count < 1
                || held.getCount() < count) {
            return false;
        }
        if (!ItemStack.isSameItemSameComponents(held, current.ticket)) {
            return place(level, player, held, count, hit.position().add(0.0, -SURFACE_LIFT, 0.0),
                    support);
        }
        int moved = roomFor(current, count);
        if (current.overflowRoot == null && moved == count) {
            addSheets(level, player, held, chunk, data, current, count);
            return true;
        }
        List<NearbyPile> nearby = nearbyPiles(level, hit.position());
        if (moved <= 0 || current.overflowRoot != null
                && !canGrow(level, player, held, current, moved, nearby)) {
            moved = 0;
        } else {
            addSheets(level, player, held, chunk, data, current, moved);
        }
        // Reports success when everything fit, when overflow placed any sheets, or when at least
        // some sheets joined the hit pile.
        return moved == count || placeOverflow(level, player, held, current, count - moved, nearby)
                || moved > 0;
    }

    /**
     * Clamps the room to between 0 and wanted, with 325 as the cap. A pile of 320 asked for 10
     * gives 5.
     */
    private static int roomFor(Entry entry, int wanted) {
        return (int) Math.min(wanted, Math.max(0L, 325L - entry.location.count()));
    }

    private static void addSheets(ServerLevel level, Player player, ItemStack held,
                                  LevelChunk chunk, ChunkPiles data, Entry entry, int count) {
        replace(level, chunk, data, entry, entry.location.count() + count);
        TicketPhysicalInteraction.consume(player, held, count);
    }

    /**
     * All overflow in a chain shares the first pile's id as root. Existing piles of that root
     * within 1.5 blocks are topped up first, nearest first. Then the grid offsets, turned by the
     * origin's angle, are tried nearest first until one has a surface and room for the rest.
     * Returns true if all sheets were placed or any were.
     */
    private static boolean placeOverflow(ServerLevel level, Player player, ItemStack held,
                                         Entry source, int count, List<NearbyPile> nearby) {
        Location origin = source.location;
        UUID root = source.overflowRoot == null ? origin.id() : source.overflowRoot;
        int remaining = count;
        for (NearbyPile candidate : nearby) {
            Entry entry = candidate.entry();
            if (origin.id().equals(candidate.id()) || !root.equals(entry.overflowRoot)
                    || entry.location.position().distanceToSqr(origin.position()) > 1.5 * 1.5
                    || !ItemStack.isSameItemSameComponents(held, entry.ticket)) continue;
            int moved = roomFor(entry, remaining);
            if (moved == 0 || !canGrow(level, player, held, entry, moved, nearby)) continue;
            addSheets(level, player, held, candidate.chunk(), candidate.data(), entry, moved);
            remaining -= moved;
            if (remaining == 0) return true;
        }
        for (Vec3 offset : OVERFLOW_OFFSETS) {
            // findSurface compares against the origin's height, so overflow only lands on surfaces
            // at almost the same level as the source pile.
            Vec3 position = findSurface(level, player, held,
                    origin.position().add(offset.yRot(origin.angle() * Mth.DEG_TO_RAD)));
            if (position == null || !fitsOverflow(level, null, position, origin.angle(),
                    remaining, nearby)) continue;
            Location pile = new Location(UUID.randomUUID(), position, origin.angle(), remaining, false);
            if (insert(level, pile, held, root)) {
                TicketPhysicalInteraction.consume(player, held, remaining);
                return true;
            }
        }
        return remaining < count;
    }

    /**
     * The pile's own spot must still be usable by the player, and the taller pile must fit while
     * its own pieces are ignored.
     */
    private static boolean canGrow(ServerLevel level, Player player, ItemStack held, Entry entry,
                                   int amount, List<NearbyPile> nearby) {
        Location pile = entry.location;
        return findSurface(level, player, held, pile.position()) != null
                && fitsOverflow(level, pile.id(), pile.position(), pile.angle(),
                        pile.count() + amount, nearby);
    }

    /**
     * Requires a loaded chunk, the player within reach, and permission to interact with the
     * support and use the item there. It returns the position snapped to the first collision box
     * whose top plus the lift is within 0.012 of the requested height and whose extent covers x
     * and z. For a full block at 64 and a request at y 65.0, the top gives 65.004, which is
     * accepted.
     */
    @Nullable
    private static Vec3 findSurface(ServerLevel level, Player player, ItemStack held, Vec3 position) {
        BlockPos support = supportBelow(position);
        if (loadedChunk(level, new ChunkPos(support)) == null
                || !player.canInteractWithBlock(support, 0.0)
                || !level.mayInteract(player, support)
                || !player.mayUseItemAt(support, Direction.UP, held)) return null;
        for (AABB box : level.getBlockState(support).getCollisionShape(level, support).toAabbs()) {
            double y = support.getY() + box.maxY + SURFACE_LIFT;
            double x = position.x - support.getX();
            double z = position.z - support.getZ();
            if (Math.abs(y - position.y) <= 3.0 / 250.0 && x >= box.minX && x <= box.maxX
                    && z >= box.minZ && z <= box.maxZ) return new Vec3(position.x, y, position.z);
        }
        return null;
    }

    /**
     * Tests a pile of the given count against block collisions and against every neighbour's
     * pieces, with a 0.008 horizontal margin. ignored skips the pile itself when it grows; a null
     * id skips nothing.
     */
    private static boolean fitsOverflow(ServerLevel level, @Nullable UUID ignored, Vec3 position,
                                        float angle, long count, List<NearbyPile> nearby) {
        AABB bounds = TicketPileShape.bounds(position, angle, TicketPileShape.paperHeight(count))
                .inflate(8.0 / 1000.0, 0.0, 8.0 / 1000.0);
        if (level.getBlockCollisions(null, bounds).iterator().hasNext()) return false;
        for (NearbyPile neighbor : nearby) {
            if (neighbor.id().equals(ignored)) continue;
            Location location = neighbor.entry().location;
            for (TicketPileShape.Piece piece : location.pieces()) {
                if (bounds.intersects(TicketPileShape.bounds(piece.position(), piece.angle(),
                        piece.height(location.scattered(), location.count())))) return false;
            }
        }
        return true;
    }

    /**
     * Collects piles within 2.8 blocks in three dimensions from every loaded chunk the square
     * around origin touches, sorted nearest first.
     */
    private static List<NearbyPile> nearbyPiles(ServerLevel level, Vec3 origin) {
        double margin = 2.8;
        ArrayList<NearbyPile> result = new ArrayList<>();
        for (int x = SectionPos.posToSectionCoord(origin.x - margin);
                x <= SectionPos.posToSectionCoord(origin.x + margin); x++) {
            for (int z = SectionPos.posToSectionCoord(origin.z - margin);
                    z <= SectionPos.posToSectionCoord(origin.z + margin); z++) {
                LevelChunk chunk = loadedChunk(level, new ChunkPos(x, z));
                ChunkPiles data = chunk == null ? null : chunk.getExistingDataOrNull(PILES.get());
                if (data == null) continue;
                for (Entry entry : data.entries.values()) {
                    if (entry.location.position().distanceToSqr(origin) <= margin * margin) {
                        result.add(new NearbyPile(chunk, data, entry.location.id()));
                    }
                }
            }
        }
        result.sort(Comparator.comparingDouble(pile ->
                pile.entry().location.position().distanceToSqr(origin)));
        return result;
    }

    /**
     * Looks the entry up again on each call, so code that grew a neighbour earlier in the same
     * operation sees its current count.
     */
    private record NearbyPile(LevelChunk chunk, ChunkPiles data, UUID id) {
        Entry entry() {
            return data.entries.get(id);
        }
    }

    /**
     * Grid points 0.3 apart within the square of plus and minus 1.5, keeping those in the radius
     * but not the centre, nearest first; for example (0.3, 0) at 0.09 comes before (0.3, 0.3) at
     * 0.18.
     */
    private static List<Vec3> overflowOffsets() {
        ArrayList<Vec3> offsets = new ArrayList<>();
        int steps = 5;
        for (int x = -steps; x <= steps; x++) {
            for (int z = -steps; z <= steps; z++) {
                Vec3 offset = new Vec3(x * 0.3, 0.0, z * 0.3);
                double distance = offset.horizontalDistanceSqr();
                if (distance > 0.0 && distance <= OVERFLOW_RADIUS * OVERFLOW_RADIUS) {
                    offsets.add(offset);
                }
            }
        }
        offsets.sort(Comparator.comparingDouble(Vec3::horizontalDistanceSqr));
        return List.copyOf(offsets);
    }

    /**
     * Spectators and dead players are ignored. Placing needs a ticket in the main hand, and
     * picking up is skipped while sneaking. The server repeats the aim itself and acts only if the
     * pile it finds has the requested id. Placing offers the whole held stack.
     */
    public static void interact(ServerPlayer player, UUID id, boolean placing) {
        if (player.isSpectator() || !player.isAlive()) return;
        ItemStack held = player.getMainHandItem();
        if (placing ? !(held.getItem() instanceof TicketItem) : player.isShiftKeyDown()) return;

        ServerLevel level = player.serverLevel();
        Location location = aimed(player, pos -> locations(level, pos),
                TicketPhysicalInteraction.pileSightLimit(player));
        if (location == null || !location.id().equals(id)) return;

        if (placing) addOrPlace(level, player, location, held, held.getCount());
        else pickUp(level, player, location);
        // Syncs the inventory changes made by giving or taking tickets.
        player.containerMenu.broadcastChanges();
    }

    /**
     * Takes from the target pile first, then from every other scattered pile in the target
     * position's surface cell. The group is copied because take edits the index while it is
     * walked. The identity check works because both maps hold the same Entry instance.
     */
    static boolean pickUp(ServerLevel level, Player player, Location location) {
        LevelChunk chunk = loadedChunk(level, new ChunkPos(BlockPos.containing(location.position())));
        ChunkPiles data = chunk == null ? null : chunk.getExistingDataOrNull(PILES.get());
        Entry entry = data == null ? null : data.entries.get(location.id());
        if (entry == null) return false;
        List<Entry> nearby = List.copyOf(data.scatteredAt(location.position()));
        boolean moved = take(level, player, chunk, data, entry);
        for (Entry loose : nearby) {
            if (loose != entry) moved |= take(level, player, chunk, data, loose);
        }
        return moved;
    }

    /**
     * Gives as many sheets as the player can take. A partial transfer leaves the rest on the
     * ground, and a zero transfer changes nothing and returns false.
     */
    private static boolean take(ServerLevel level, Player player, LevelChunk chunk, ChunkPiles data,
                                Entry entry) {
        long moved = TicketPhysicalInteraction.give(player, entry.ticket, entry.location.count());
        if (moved == 0) return false;
        replace(level, chunk, data, entry, entry.location.count() - moved);
        return true;
    }

    /**
     * A count of zero or less removes the pile and publishes a null view for its id. With 40
     * sheets and 40 given, the pile disappears.
     */
    private static void replace(ServerLevel level, LevelChunk chunk, ChunkPiles data, Entry entry,
                                long count) {
        Entry changed = count <= 0 ? null : entry.withCount(count);
        if (changed == null) data.remove(entry);
        else data.put(changed);
        publish(level, chunk, changed, entry.location.id());
    }

    /**
     * Marks the chunk for saving and sends the change to clients. A null entry means the pile was
     * removed.
     */
    private static void publish(ServerLevel level, LevelChunk chunk, @Nullable Entry entry, UUID id) {
        chunk.setUnsaved(true);
        GroundTicketPackets.change(level, chunk.getPos(), entry == null ? null : entry.view(), id);
    }

    /**
     * Re-lifts piles whose support is one of three block types, using that block's current shape.
     * Moved scattered piles may merge with others in their new cell. The chunk is marked for
     * saving if loading compacted rows or if any pile moved, and the flag is cleared afterwards.
     */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        ChunkPiles data = chunk.getExistingDataOrNull(PILES.get());
        if (data == null) return;
        var adjusted = new ArrayList<Entry>();
        for (Entry entry : data.entries.values()) {
            BlockPos support = supportBelow(entry.location.position());
            BlockState state = chunk.getBlockState(support);
            if (!(state.getBlock() instanceof WirelessControlBlock
                    || state.getBlock() instanceof TicketingDeviceBlock
                    || state.getBlock() instanceof TradeCounterBlock))
                continue;
            Location location = aboveSupport(support, entry.location, state.getShape(level, support));
            if (location != entry.location) adjusted.add(
                    new Entry(location, entry.ticket, entry.overflowRoot));
        }
        // Remove every moved entry before reinserting, so scattered merges only see the new positions.
        for (Entry entry : adjusted) data.remove(data.entries.get(entry.location.id()));
        for (Entry entry : adjusted) {
            if (entry.location.scattered()) data.addScattered(entry, _ignored -> {
            });
            else data.put(entry);
        }
        // Clearing compacted here keeps a later load from marking the chunk again without cause.
        if (data.compacted || !adjusted.isEmpty()) chunk.setUnsaved(true);
        data.compacted = false;
    }

    /**
     * Gives a player who starts watching a chunk the full list of its piles.
     */
    @SubscribeEvent
    public static void chunkSent(ChunkWatchEvent.Sent event) {
        ChunkPiles data = event.getChunk().getExistingDataOrNull(PILES.get());
        if (data != null && !data.entries.isEmpty()) {
            GroundTicketPackets.snapshot(event.getPlayer(), event.getChunk().getPos(),
                    data.entries.values().stream().map(Entry::view).iterator());
        }
    }

    /**
     * Returns a live view: each iteration reads the current entries, and an unloaded chunk or one
     * without data gives an empty list.
     */
    static Iterable<Location> locations(ServerLevel level, ChunkPos pos) {
        LevelChunk chunk = loadedChunk(level, pos);
        ChunkPiles data = chunk == null ? null : chunk.getExistingDataOrNull(PILES.get());
        return data == null
                ? List.of()
                : () -> data.entries.values().stream().map(Entry::location).iterator();
    }

    /**
     * Uses getChunkNow, which returns null rather than loading or generating the chunk.
     */
    @Nullable
    private static LevelChunk loadedChunk(ServerLevel level, ChunkPos pos) {
        return level.getChunkSource().getChunkNow(pos.x, pos.z);
    }

    /**
     * Picks the pile whose pieces the player's line of sight hits closest, compared against
     * maxDistance squared. With equal distances the pile checked later wins. The lookup function
     * lets callers supply the piles for each chunk.
     */
    @Nullable
    public static Location aimed(Player player, Function<ChunkPos, Iterable<Location>> locations,
                                 double maxDistance) {
        if (maxDistance <= 0.0) return null;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(TicketPhysicalInteraction.lookDirection(player).scale(maxDistance));
        // Only gate which chunks are scanned; the actual distance is checked per piece
        // against the eye, so a coarse margin is sufficient here.
        double margin = 0.8;
        int minX = SectionPos.posToSectionCoord(Math.min(eye.x, end.x) - margin);
        int maxX = SectionPos.posToSectionCoord(Math.max(eye.x, end.x) + margin);
        int minZ = SectionPos.posToSectionCoord(Math.min(eye.z, end.z) - margin);
        int maxZ = SectionPos.posToSectionCoord(Math.max(eye.z, end.z) + margin);
        double nearest = maxDistance * maxDistance;
        Location hit = null;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (Location pile : locations.apply(new ChunkPos(x, z))) {
                    // Skips piles whose position is more than 1.25 blocks beyond the reach, before
                    // the per-piece tests.
                    if (pile.position().distanceToSqr(eye) > (maxDistance + 20 / 16.0)
                            * (maxDistance + 20 / 16.0)) continue;
                    for (TicketPileShape.Piece piece : pile.pieces()) {
                        double distance = piece.hit(eye, end, pile.scattered(),
                                pile.count());
                        if (distance <= nearest) {
                            nearest = distance;
                            hit = pile;
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Rejects NaN and infinite coordinates, which would otherwise reach chunk lookups and saved
     * data.
     */
    private static boolean finite(Vec3 pos) {
        return Double.isFinite(pos.x) && Double.isFinite(pos.y) && Double.isFinite(pos.z);
    }
}
