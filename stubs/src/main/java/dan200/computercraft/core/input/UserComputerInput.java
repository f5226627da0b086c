// Stand-in for CC: Tweaked: turns what the user types into computer input, passing it to a delegate.
package dan200.computercraft.core.input;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class UserComputerInput {
    private final ComputerInput delegate;

    public UserComputerInput(ComputerInput delegate) {
        this.delegate = delegate;
    }

    public void codepointTyped(int codepoint) {
        if (codepoint >= 32 && codepoint <= 255 && codepoint != 127) delegate.charTyped((byte) codepoint);
    }

    public void paste(ByteBuffer contents) {
        if (contents.hasRemaining()) delegate.paste(contents);
    }

    public void paste(String contents) {
        paste(ByteBuffer.wrap(contents.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
