// Stand-in for CC: Tweaked: a key or character event sent from a computer's screen to the server.
package dan200.computercraft.shared.network.server;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class KeyEventServerMessage {
    public enum Action {
        DOWN, REPEAT, UP, CHAR
    }

    private final int containerId;
    private final Action type;
    private final int key;

    public KeyEventServerMessage(AbstractContainerMenu menu, Action type, int key) {
        this.containerId = menu.containerId;
        this.type = type;
        this.key = key;
    }

    public int containerId() {
        return containerId;
    }

    public Action type() {
        return type;
    }

    public int key() {
        return key;
    }
}
