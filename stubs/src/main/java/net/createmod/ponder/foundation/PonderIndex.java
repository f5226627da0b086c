// Stand-in for Ponder: Ponder's list of registered plugins.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.createmod.ponder.api.registration.PonderPlugin;

public class PonderIndex {
    private static final List<PonderPlugin> plugins = new ArrayList<>();

    public static void addPlugin(PonderPlugin plugin) { plugins.add(plugin); }

    public static List<PonderPlugin> getPlugins() { return Collections.unmodifiableList(plugins); }
}
