// Stand-in for Dashpanels: keeps the registered hold interactions and the one running now.
package moth.boxxed.panels.api.module.interaction;

import java.util.ArrayList;
import java.util.List;

public final class ModuleHoldInteractionManager {
    private static final List<ModuleHoldInteraction<?>> REGISTERED = new ArrayList<>();
    private static ModuleHoldInteraction<?> current;

    private ModuleHoldInteractionManager() {
    }

    public static <H extends ModuleHoldInteraction<?>> H register(H interaction) {
        REGISTERED.add(interaction);
        return interaction;
    }

    public static void start(ModuleHoldInteraction<?> interaction) {
        stop();
        current = interaction;
    }

    public static ModuleHoldInteraction<?> current() {
        return current;
    }

    public static void stop() {
        ModuleHoldInteraction<?> running = current;
        current = null;
        if (running != null) {
            running.release();
            running.stop();
        }
    }
}
