/*
 * Attaches a behaviour to Create's redstone link block entities that periodically, in a server
 * level only, passes the link's LinkBehaviour to AFNNetworkRegistry.recoverNativeBoardLink.
 */
package com.daltedex.network;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.api.event.BlockEntityBehaviourEvent;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "create_afn")
public final class NativeBoardLinkRecovery extends BlockEntityBehaviour {
    private static final BehaviourType<NativeBoardLinkRecovery> TYPE = new BehaviourType<>();

    /**
     * The rate ranges from 60 to 79 ticks because floorMod keeps the remainder in 0..19 even for
     * negative hash codes.
     */
    private NativeBoardLinkRecovery(RedstoneLinkBlockEntity terminal) {
        super(terminal);
        // Stagger recovery checks by position so links don't all run on the same tick.
        setLazyTickRate(60 + Math.floorMod(terminal.getBlockPos().hashCode(), 20));
    }

    @SubscribeEvent
    public static void attach(BlockEntityBehaviourEvent event) {
        // The raw cast lets forType accept the registered link type; the terminal it supplies is
        // cast back to RedstoneLinkBlockEntity, which the constructor needs for its position.
        event.forType((BlockEntityType) AllBlockEntityTypes.REDSTONE_LINK.get(), terminal ->
                event.attach(new NativeBoardLinkRecovery((RedstoneLinkBlockEntity) terminal)));
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void lazyTick() {
        // Nothing happens unless the world is a ServerLevel.
        if (getWorld() instanceof ServerLevel level) {
            LinkBehaviour behaviour = blockEntity.getBehaviour(LinkBehaviour.TYPE);
            // A link block entity without a LinkBehaviour is skipped.
            if (behaviour != null) {
                AFNNetworkRegistry.recoverNativeBoardLink(level, behaviour);
            }
        }
    }
}
