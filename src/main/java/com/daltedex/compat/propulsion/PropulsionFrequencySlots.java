/*
 * Finds, tests and sets the two redstone-link frequency slots on Propulsion vector thruster block
 * entities through reflection. The reflected API is discovered once, on first access to LazyApi.
 * If the mod is absent or any expected class, field, method or signature differs, it is null and
 * every lookup returns null. find wraps one behaviour group of a block entity, and findHit walks
 * the four groups against a player's aim to pick a group and one of its two slots. setFrequency
 * and tagPrefix then act on the chosen behaviour.
 */
package com.daltedex.compat.propulsion;

import com.daltedex.network.BoardTarget;
import com.daltedex.security.BlockFrequencySlots;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.utility.RaycastHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Locates and mutates a vector thruster's two redstone-link frequency slots.
 *
 * <p>Every reflected call site resolves its target by exact API signature; when the expected
 * upstream API is not found, the slots are treated as absent.</p>
 */
public final class PropulsionFrequencySlots implements BlockFrequencySlots {
    /**
     * Order matters: findHit returns the first group that produces a hit, and discover requires a
     * static NAME_TYPE field on the behaviour class for each entry.
     */
    public static final List<BoardTarget.BlockLink> GROUPS = List.of(
            BoardTarget.BlockLink.WEST,
            BoardTarget.BlockLink.EAST,
            BoardTarget.BlockLink.DOWN,
            BoardTarget.BlockLink.UP);

    /**
     * Class-name prefix used both to recognise thruster block entities and to build the behaviour
     * class name in discover.
     */
    private static final String VECTOR_PACKAGE =
            "dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.";

    private final BlockEntityBehaviour behaviour;
    private final IRedstoneLinkable link;
    private final Api api;

    private PropulsionFrequencySlots(final BlockEntityBehaviour behaviour,
                                     final IRedstoneLinkable link, final Api api) {
        this.behaviour = behaviour;
        this.link = link;
        this.api = api;
    }

    /** Matches any block entity whose class lives in Propulsion's vector thruster package. */
    public static boolean isVectorThruster(final BlockEntity blockEntity) {
        return blockEntity != null
                && blockEntity.getClass().getName().startsWith(VECTOR_PACKAGE);
    }

    /**
     * Returns null for the CREATE group, for non-thrusters, and whenever the behaviour found is
     * not the discovered type implementing IRedstoneLinkable.
     */
    public static PropulsionFrequencySlots find(final BlockEntity blockEntity, final BoardTarget.BlockLink group) {
        if (!isVectorThruster(blockEntity) || group == null || group == BoardTarget.BlockLink.CREATE) {
            return null;
        }
        final Api current = LazyApi.INSTANCE;
        if (current == null) {
            return null;
        }
        // A missing behaviour fails isInstance below, so it also ends in null.
        final BlockEntityBehaviour behaviour = BlockEntityBehaviour.get(blockEntity, current.groups().get(group));
        return current.type().isInstance(behaviour) && behaviour instanceof IRedstoneLinkable link
                ? new PropulsionFrequencySlots(behaviour, link, current)
                : null;
    }

    /**
     * Returns the frequency slot hit by the player's aim; when not sneaking and the aimed ray finds
     * none, the event's own hit is tried instead.
     */
    public static Hit findHit(final PlayerInteractEvent.RightClickBlock event, final BlockEntity blockEntity) {
        // Clicks made while holding a Create wrench or linked controller never produce a hit.
        if (!isVectorThruster(blockEntity) || LazyApi.INSTANCE == null
                || AllItems.WRENCH.is(event.getItemStack())
                || AllItems.LINKED_CONTROLLER.is(event.getItemStack())) {
            return null;
        }
        final boolean sneak = event.getEntity().isShiftKeyDown();
        // Sneaking uses the event's own hit directly; otherwise a fresh ray of range 10 is cast
        // from the player.
        final BlockHitResult ray = sneak
                ? event.getHitVec()
                : RaycastHelper.rayTraceRange(event.getLevel(), event.getEntity(), 10.0);
        final Hit hit = findHit(blockEntity, ray, event.getEntity() instanceof FakePlayer);
        return hit == null && !sneak ? findHit(blockEntity, event.getHitVec(), false) : hit;
    }

    /**
     * For a real player a slot counts only when testHit confirms it, with the false slot tried
     * first. For a fake player the first group that has slots always yields a hit. Its flag is
     * false unless testHit(false, ...) fails and preferFirstForFakePlayer returns true.
     */
    private static Hit findHit(final BlockEntity blockEntity, final BlockHitResult ray, final boolean fakePlayer) {
        if (ray == null) {
            return null;
        }
        for (final BoardTarget.BlockLink group : GROUPS) {
            final PropulsionFrequencySlots slots = find(blockEntity, group);
            if (slots == null) {
                continue;
            }
            try {
                // The distance comparison is computed only for fake players.
                final boolean preferredFirst = fakePlayer && slots.preferFirstForFakePlayer(ray);
                if (slots.testHit(false, ray.getLocation()) || fakePlayer && !preferredFirst) {
                    return new Hit(BoardTarget.block(blockEntity.getBlockPos(), false, group), slots);
                }
                if (slots.testHit(true, ray.getLocation()) || fakePlayer) {
                    return new Hit(BoardTarget.block(blockEntity.getBlockPos(), true, group), slots);
                }
            } catch (final ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * testHit was resolved with a boxed Boolean parameter, which invoke satisfies by autoboxing
     * the flag.
     */
    private boolean testHit(final boolean first, final Vec3 hitVec) throws ReflectiveOperationException {
        return (boolean) api.hit().invoke(behaviour, first, hitVec);
    }

    /** True when the ray's hit point lies farther from the first slot's offset than from the second's. */
    private boolean preferFirstForFakePlayer(final BlockHitResult ray) throws ReflectiveOperationException {
        final Level level = behaviour.getWorld();
        final BlockPos pos = behaviour.getPos();
        final BlockState state = behaviour.blockEntity.getBlockState();
        // Converts the hit to block-local coordinates pushed 0.25 along the hit face's normal,
        // e.g. a top-face hit at (10.5, 64.0, 3.2) on block (10, 63, 3) gives (0.5, 1.25, 0.2).
        final Vec3 local = ray.getLocation().subtract(Vec3.atLowerCornerOf(pos))
                .add(Vec3.atLowerCornerOf(ray.getDirection().getNormal()).scale(0.25));
        final ValueBoxTransform first = (ValueBoxTransform) api.firstSlot().invoke(behaviour);
        final ValueBoxTransform second = (ValueBoxTransform) api.secondSlot().invoke(behaviour);
        return local.distanceToSqr(first.getLocalOffset(level, pos, state))
                > local.distanceToSqr(second.getLocalOffset(level, pos, state));
    }

    @Override
    public IRedstoneLinkable link() {
        return link;
    }

    @Override
    public boolean setFrequency(final boolean first, final ItemStack stack) {
        try {
            api.set().invoke(behaviour, first, stack);
            behaviour.blockEntity.setChanged();
            return true;
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Reads the private sideKey field that discover made accessible; null if access is refused or
     * the field itself is null.
     */
    public String tagPrefix() {
        try {
            return (String) api.sideKey().get(behaviour);
        } catch (final IllegalAccessException ignored) {
            return null;
        }
    }

    public record Hit(BoardTarget target, PropulsionFrequencySlots slots) {
    }

    private record Api(
            Class<?> type,
            Map<BoardTarget.BlockLink, BehaviourType<?>> groups,
            Method hit,
            Method set,
            Method firstSlot,
            Method secondSlot,
            Field sideKey) {

        /**
         * Every check must pass, so a partially matching API yields null rather than a half-filled
         * record. The lookups use exact signatures, a boxed Boolean for testHit and a primitive
         * boolean for setFrequency. sideKey must be an instance String field that can be made
         * accessible.
         */
        private static Api discover() {
            if (!ModList.get().isLoaded("createpropulsion")) {
                return null;
            }
            try {
                final Class<?> type = Class.forName(VECTOR_PACKAGE + "VectorRedstoneLinkBehaviour");
                if (!IRedstoneLinkable.class.isAssignableFrom(type)
                        || !BlockEntityBehaviour.class.isAssignableFrom(type)) {
                    return null;
                }
                final Map<BoardTarget.BlockLink, BehaviourType<?>> groups = new EnumMap<>(BoardTarget.BlockLink.class);
                for (final BoardTarget.BlockLink group : GROUPS) {
                    // getField finds only public fields; a field that is not a BehaviourType is
                    // skipped, which then fails the size check below.
                    if (type.getField(group.name() + "_TYPE").get(null) instanceof BehaviourType<?> t) {
                        groups.put(group, t);
                    }
                }
                final Method hit = type.getMethod("testHit", Boolean.class, Vec3.class);
                final Method set = type.getMethod("setFrequency", boolean.class, ItemStack.class);
                final Method firstSlot = type.getMethod("getFirstSlot");
                final Method secondSlot = type.getMethod("getSecondSlot");
                final Field sideKey = type.getDeclaredField("sideKey");
                if (groups.size() != GROUPS.size() || hit.getReturnType() != boolean.class
                        || set.getReturnType() != void.class
                        || !ValueBoxTransform.class.isAssignableFrom(firstSlot.getReturnType())
                        || !ValueBoxTransform.class.isAssignableFrom(secondSlot.getReturnType())
                        || sideKey.getType() != String.class || Modifier.isStatic(sideKey.getModifiers())
                        || !sideKey.trySetAccessible()) {
                    return null;
                }
                return new Api(type, Map.copyOf(groups), hit, set, firstSlot, secondSlot, sideKey);
            } catch (final ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Holder idiom: discover runs once, when INSTANCE is first read, and its result is cached,
     * including null.
     */
    private static final class LazyApi {
        private static final Api INSTANCE = Api.discover();
    }
}
