// Stand-in for NeoForge: posted on the mod bus so that mods add key mappings; they are kept in order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    /**
     * NeoForge adds these to Options.keyMappings instead.
     */
    public void register(KeyMapping key) {
        synchronized (MAPPINGS) {
            MAPPINGS.add(key);
        }
    }

    public static List<KeyMapping> mappings() {
        synchronized (MAPPINGS) {
            return new ArrayList<>(MAPPINGS);
        }
    }
}
