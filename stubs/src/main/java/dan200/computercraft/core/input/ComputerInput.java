// Stand-in for CC: Tweaked: receives the keys, characters and pastes typed into a computer.
package dan200.computercraft.core.input;

import java.nio.ByteBuffer;

public interface ComputerInput {
    default void charTyped(byte chr) {
    }

    void paste(ByteBuffer contents);
}
