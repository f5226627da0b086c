// Stand-in for NeoForge: posted on the mod bus so that mods add client resource reload listeners; they are kept in order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private static final List<PreparableReloadListener> LISTENERS = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    /**
     * NeoForge adds it to the resource manager instead.
     */
    public void registerReloadListener(PreparableReloadListener reloadListener) {
        synchronized (LISTENERS) {
            LISTENERS.add(reloadListener);
        }
    }

    public static List<PreparableReloadListener> listeners() {
        synchronized (LISTENERS) {
            return new ArrayList<>(LISTENERS);
        }
    }
}
