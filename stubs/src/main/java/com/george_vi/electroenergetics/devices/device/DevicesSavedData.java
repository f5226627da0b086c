// Stand-in for Electro Energetics: a level's circuit devices by block position (the high voltage switches'), kept as saved data.
package com.george_vi.electroenergetics.devices.device;

import com.george_vi.electroenergetics.content.transmission_distribution.hv_switch.HVSwitchDevice;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class DevicesSavedData extends SavedData {
    private final Map<BlockPos, Object> devices = new HashMap<>();

    public static DevicesSavedData load(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(DevicesSavedData::new, DevicesSavedData::read),
                "electroenergetics_devices");
    }

    public void addDevice(BlockPos pos, Object device) {
        devices.put(pos.immutable(), device);
        setDirty();
    }

    public void removeDevice(BlockPos pos) {
        if (devices.remove(pos) != null) setDirty();
    }

    public <T> T getDevice(BlockPos pos, Class<T> type) {
        Object device = devices.get(pos);
        return type.isInstance(device) ? type.cast(device) : null;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag switches = new ListTag();
        devices.forEach((pos, device) -> {
            if (device instanceof HVSwitchDevice hvSwitch) {
                CompoundTag entry = new CompoundTag();
                entry.putLong("Pos", pos.asLong());
                entry.putBoolean("Connecting", hvSwitch.isConnecting);
                switches.add(entry);
            }
        });
        tag.put("Switches", switches);
        return tag;
    }

    private static DevicesSavedData read(CompoundTag tag, HolderLookup.Provider registries) {
        DevicesSavedData data = new DevicesSavedData();
        for (Tag t : tag.getList("Switches", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            HVSwitchDevice device = new HVSwitchDevice();
            device.isConnecting = entry.getBoolean("Connecting");
            data.devices.put(BlockPos.of(entry.getLong("Pos")), device);
        }
        return data;
    }
}
