// Stand-in for Curios: the API entry point giving each living entity its curio slots (a one-slot belt by default).
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    /**
     * In this stub, every non-null entity gets an inventory with just a one-slot belt, made on
     * first request. Curios gives one only to entities with its capability, holding the registered
     * slots.
     */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new Inventory()));
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final Map<String, ICurioStacksHandler> handlers = new LinkedHashMap<>();

        Inventory() {
            handlers.put("belt", new Slots(1));
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(handlers.get(identifier));
        }
    }

    private static final class Slots implements ICurioStacksHandler {
        private final ItemStackHandler stacks;
        private final List<Boolean> active = new ArrayList<>();

        Slots(int size) {
            stacks = new ItemStackHandler(size);
            for (int i = 0; i < size; i++) active.add(true);
        }

        @Override
        public IItemHandlerModifiable getStacks() { return stacks; }

        @Override
        public List<Boolean> getActiveStates() { return active; }
    }
}
