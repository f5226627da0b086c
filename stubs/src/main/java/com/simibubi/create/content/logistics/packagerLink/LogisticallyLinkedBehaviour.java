// Stand-in for Create: the behaviour that joins a block to a logistics network by its frequency id, enough for the mod's code to run.
package com.simibubi.create.content.logistics.packagerLink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LogisticallyLinkedBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<LogisticallyLinkedBehaviour> TYPE = new BehaviourType<>();

    public enum RequestType {
        RESTOCK, REDSTONE, PLAYER
    }

    private static final AtomicInteger LINK_ID_GENERATOR = new AtomicInteger();
    /**
     * In this stub an entry stays until remove is called or read sees a new frequency; in Create
     * the per-frequency tables are caches that drop a link soon after keepAlive stops refreshing
     * it.
     */
    private static final Map<UUID, Map<Integer, WeakReference<LogisticallyLinkedBehaviour>>> LINKS = new HashMap<>();

    public int redstonePower;
    public UUID freqId;
    private final int linkId;
    private final boolean global;
    private boolean loadedGlobal;
    private boolean addedGlobally;

    public LogisticallyLinkedBehaviour(SmartBlockEntity be, boolean global) {
        super(be);
        this.global = global;
        this.linkId = LINK_ID_GENERATOR.getAndIncrement();
        this.freqId = UUID.randomUUID();
    }

    public static Collection<LogisticallyLinkedBehaviour> getAllPresent(UUID freq, boolean sortByPriority) {
        return getAllPresent(freq, sortByPriority, false);
    }

    public static Collection<LogisticallyLinkedBehaviour> getAllPresent(UUID freq, boolean sortByPriority,
        boolean clientSide) {
        // The clientSide argument is ignored in this stub, so client and server links share one
        // table; Create keeps a separate table for client-side links and picks it by this flag.
        Map<Integer, WeakReference<LogisticallyLinkedBehaviour>> cache = LINKS.get(freq);
        if (cache == null)
            return List.of();
        List<LogisticallyLinkedBehaviour> present = new ArrayList<>();
        for (WeakReference<LogisticallyLinkedBehaviour> reference : new ArrayList<>(cache.values())) {
            LogisticallyLinkedBehaviour behaviour = reference.get();
            if (behaviour != null && isValidLink(behaviour))
                present.add(behaviour);
        }
        if (sortByPriority)
            present.sort(Comparator.comparingInt((LogisticallyLinkedBehaviour l) -> -l.redstonePower));
        return present;
    }

    public static void keepAlive(LogisticallyLinkedBehaviour behaviour) {
        if (behaviour.redstonePower == 15 || behaviour.freqId == null)
            return;
        LINKS.computeIfAbsent(behaviour.freqId, $ -> new LinkedHashMap<>())
            .put(behaviour.linkId, new WeakReference<>(behaviour));
    }

    public static void remove(LogisticallyLinkedBehaviour behaviour) {
        if (behaviour.freqId == null)
            return;
        Map<Integer, WeakReference<LogisticallyLinkedBehaviour>> cache = LINKS.get(behaviour.freqId);
        if (cache == null)
            return;
        cache.remove(behaviour.linkId);
        if (cache.isEmpty())
            LINKS.remove(behaviour.freqId);
    }

    public static boolean isValidLink(LogisticallyLinkedBehaviour behaviour) {
        return behaviour != null && !behaviour.blockEntity.isRemoved() && behaviour.redstonePower != 15;
    }

    @Override
    public void initialize() {
        super.initialize();
        keepAlive(this);
        // A global link (a stock link) enters Create's table of networks, whose first placer owns the network.
        if (global && freqId != null && getWorld() != null && !getWorld().isClientSide) {
            GlobalPos pos = GlobalPos.of(getWorld().dimension(), getPos());
            if (!addedGlobally) {
                addedGlobally = true;
                Create.LOGISTICS.linkAdded(freqId, pos,
                    blockEntity instanceof PackagerLinkBlockEntity link ? link.placedBy : null);
            }
            Create.LOGISTICS.linkLoaded(freqId, pos);
            loadedGlobal = true;
        }
    }

    @Override
    public void unload() {
        super.unload();
        remove(this);
        if (loadedGlobal)
            Create.LOGISTICS.linkInvalidated(freqId, GlobalPos.of(getWorld().dimension(), getPos()));
    }

    @Override
    public void destroy() {
        super.destroy();
        remove(this);
        if (addedGlobally && getWorld() != null)
            Create.LOGISTICS.linkRemoved(freqId, GlobalPos.of(getWorld().dimension(), getPos()));
    }

    public boolean mayInteract(Player player) {
        return Create.LOGISTICS.mayInteract(freqId, player);
    }

    /** Like mayInteract, and tells the player when the network is locked. */
    public boolean mayInteractMessage(Player player) {
        boolean mayInteract = mayInteract(player);
        if (!mayInteract)
            player.displayClientMessage(Component.translatable("create.logistically_linked.protected"), true);
        return mayInteract;
    }

    public boolean isGlobal() {
        return global;
    }

    public int getLinkId() {
        return linkId;
    }

    /** The stock this link can reach, leaving out the given inventory. */
    public InventorySummary getSummary(IdentifiedInventory ignoredHandler) {
        if (blockEntity instanceof PackagerLinkBlockEntity link)
            return link.fetchSummaryFromPackager(ignoredHandler);
        return InventorySummary.EMPTY;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (global && !clientPacket)
            tag.putBoolean("AddedGlobally", addedGlobally);
        if (freqId != null)
            tag.putUUID("Freq", freqId);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        UUID previous = freqId;
        super.read(tag, registries, clientPacket);
        if (global && !clientPacket)
            addedGlobally = tag.getBoolean("AddedGlobally");
        if (tag.hasUUID("Freq"))
            freqId = tag.getUUID("Freq");
        if (previous != null && !previous.equals(freqId)) {
            Map<Integer, WeakReference<LogisticallyLinkedBehaviour>> cache = LINKS.get(previous);
            if (cache != null)
                cache.remove(linkId);
            keepAlive(this);
        }
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }
}
