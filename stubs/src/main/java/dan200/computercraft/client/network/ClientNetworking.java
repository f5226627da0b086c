// Stand-in for CC: Tweaked: sends client messages to the server (kept in a queue a run can read).
package dan200.computercraft.client.network;

import java.util.ArrayList;
import java.util.List;

public final class ClientNetworking {
    private static final List<Object> SENT = new ArrayList<>();

    private ClientNetworking() {
    }

    public static void sendToServer(Object message) {
        SENT.add(message);
    }

    public static List<Object> sent() {
        return SENT;
    }
}
