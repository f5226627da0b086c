// Stand-in for Create: the item and fluid storages a contraption carries, by local position.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.api.contraption.storage.item.MountedItemStorage;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

public class MountedStorageManager {
    protected final Wrapper<MountedItemStorage> items = new Wrapper<>();
    protected Wrapper<Object> fluids;

    public void addItemStorage(BlockPos localPos, MountedItemStorage storage) { items.storages.put(localPos, storage); }

    public Map<BlockPos, MountedItemStorage> getAllItemStorages() { return items.storages; }

    public Wrapper<MountedItemStorage> getMountedItems() { return items; }

    /** All carried item storages as one handler, or null when there are none. */
    public IItemHandlerModifiable getAllItems() {
        if (items.storages.isEmpty()) return null;
        return new CombinedInvWrapper(items.storages.values().toArray(new IItemHandlerModifiable[0]));
    }

    public Wrapper<Object> getFluids() { return fluids; }

    /** Storages keyed by their position in the contraption. */
    public static class Wrapper<T> {
        public final Map<BlockPos, T> storages = new LinkedHashMap<>();
    }
}
