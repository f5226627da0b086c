// Stand-in for Create: the redstone link networks, keyed by a pair of frequencies, enough for the mod's code to run.
package com.simibubi.create.content.redstone.link;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RedstoneLinkNetworkHandler {
    /** Largest distance, in blocks, between two linked endpoints. */
    public static int linkRange = 256;

    static final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections =
        new IdentityHashMap<>();

    public final AtomicInteger globalPowerVersion = new AtomicInteger();

    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;
        private final Item item;

        private Frequency(ItemStack stack) {
            this.stack = stack;
            this.item = stack.getItem();
        }

        public static Frequency of(ItemStack stack) {
            if (stack == null || stack.isEmpty())
                return EMPTY;
            ItemStack copy = stack.copy();
            copy.setCount(1);
            return new Frequency(copy);
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public int hashCode() {
            return stack.isEmpty() ? 0 : ItemStack.hashItemAndComponents(stack);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof Frequency other))
                return false;
            if (stack.isEmpty() || other.stack.isEmpty())
                return stack.isEmpty() && other.stack.isEmpty();
            // Every data component must match in this stub; Create matches a frequency by item and
            // dye colour only.
            return item == other.item && ItemStack.isSameItemSameComponents(stack, other.stack);
        }
    }

    public void onLoadWorld(LevelAccessor world) {
        connections.put(world, new HashMap<>());
    }

    public void onUnloadWorld(LevelAccessor world) {
        connections.remove(world);
    }

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        Map<Couple<Frequency>, Set<IRedstoneLinkable>> networksInWorld = networksIn(world);
        Couple<Frequency> key = actor.getNetworkKey();
        return networksInWorld.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        getNetworkOf(world, actor).add(actor);
        updateNetworkOf(world, actor);
    }

    public void removeFromNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        network.remove(actor);
        if (network.isEmpty()) {
            networksIn(world).remove(actor.getNetworkKey());
            return;
        }
        updateNetworkOf(world, actor);
    }

    public void updateNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        globalPowerVersion.incrementAndGet();
        int power = 0;

        for (Iterator<IRedstoneLinkable> iterator = network.iterator(); iterator.hasNext();) {
            IRedstoneLinkable other = iterator.next();
            if (!other.isAlive()) {
                iterator.remove();
                continue;
            }
            if (!withinRange(actor, other))
                continue;
            if (power < 15)
                power = Math.max(other.getTransmittedStrength(), power);
        }

        if (actor instanceof LinkBehaviour linkBehaviour && linkBehaviour.isListening())
            linkBehaviour.newPosition = true;

        for (IRedstoneLinkable other : network) {
            if (other != actor && other.isListening() && withinRange(actor, other))
                other.setReceivedStrength(power);
        }
        if (actor.isListening())
            actor.setReceivedStrength(power);
    }

    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        if (from == to)
            return true;
        BlockPos a = from.getLocation();
        BlockPos b = to.getLocation();
        if (a == null || b == null)
            return false;
        // The range is the fixed linkRange field in this stub, and a null location gives false;
        // Create reads the range from its server config.
        return a.closerThan(b, linkRange);
    }

    public Map<Couple<Frequency>, Set<IRedstoneLinkable>> networksIn(LevelAccessor world) {
        return connections.computeIfAbsent(world, w -> new HashMap<>());
    }

    public boolean hasAnyLoadedPower(Couple<Frequency> frequency) {
        for (Map<Couple<Frequency>, Set<IRedstoneLinkable>> networks : connections.values()) {
            Set<IRedstoneLinkable> network = networks.get(frequency);
            if (network == null)
                continue;
            for (IRedstoneLinkable linkable : network)
                if (linkable.isAlive() && linkable.getTransmittedStrength() > 0)
                    return true;
        }
        return false;
    }
}
