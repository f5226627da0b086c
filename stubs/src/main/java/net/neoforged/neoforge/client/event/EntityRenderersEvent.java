// Stand-in for NeoForge: posted on the mod bus so that mods register entity and block entity renderers; the factories are kept.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITY = new LinkedHashMap<>();
        private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> BLOCK_ENTITY = new LinkedHashMap<>();

        public RegisterRenderers() {
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            // NeoForge hands this to EntityRenderers.register; here it only goes into a static map
            // read back by entityRenderers(), and a later registration for the same type replaces
            // the earlier one.
            synchronized (ENTITY) {
                ENTITY.put(entityType, provider);
            }
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            synchronized (BLOCK_ENTITY) {
                BLOCK_ENTITY.put(type, provider);
            }
        }

        public static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
            synchronized (ENTITY) {
                return new LinkedHashMap<>(ENTITY);
            }
        }

        public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
            synchronized (BLOCK_ENTITY) {
                return new LinkedHashMap<>(BLOCK_ENTITY);
            }
        }
    }
}
