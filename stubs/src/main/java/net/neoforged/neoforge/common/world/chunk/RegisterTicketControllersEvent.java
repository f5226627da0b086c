// Stand-in for NeoForge: posted on the mod bus so that mods register their chunk ticket controllers.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private static final List<TicketController> CONTROLLERS = new ArrayList<>();

    public RegisterTicketControllersEvent() {
    }

    public void register(TicketController controller) {
        synchronized (CONTROLLERS) {
            for (TicketController c : CONTROLLERS) {
                if (c.id().equals(controller.id())) {
                    throw new IllegalArgumentException("Tried to register duplicate controller " + controller.id());
                }
            }
            CONTROLLERS.add(controller);
        }
    }

    public static List<TicketController> controllers() {
        synchronized (CONTROLLERS) {
            return new ArrayList<>(CONTROLLERS);
        }
    }
}
