// Stand-in for Minecraft: something owning synced data (an entity), told about changes.
package net.minecraft.network.syncher;

import java.util.List;

/**
 * Empty defaults here; in Minecraft both callbacks are abstract.
 */
public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}
