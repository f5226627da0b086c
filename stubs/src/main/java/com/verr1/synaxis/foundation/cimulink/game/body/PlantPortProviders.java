// Stand-in for SynaXis (Cimulink): the plant-port providers registered per block entity type.
package com.verr1.synaxis.foundation.cimulink.game.body;

import com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class PlantPortProviders {
    @FunctionalInterface
    public interface Provider {
        Optional<? extends GameThreadPlantPort> create(BlockEntity blockEntity, EndpointId endpointId, String displayName);
    }

    private static final Map<BlockEntityType<?>, Provider> PROVIDERS = new LinkedHashMap<>();

    private PlantPortProviders() {
    }

    public static synchronized void register(BlockEntityType<?> type, Provider provider) {
        PROVIDERS.put(type, provider);
    }

    public static synchronized Optional<GameThreadPlantPort> create(BlockEntity blockEntity, EndpointId endpointId,
            String displayName) {
        Provider provider = PROVIDERS.get(blockEntity.getType());
        if (provider == null) return Optional.empty();
        return provider.create(blockEntity, endpointId, displayName).map(port -> (GameThreadPlantPort) port);
    }
}
