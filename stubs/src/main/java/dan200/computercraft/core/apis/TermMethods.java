// Stand-in for CC: Tweaked: the Lua term API methods, writing to a terminal.
package dan200.computercraft.core.apis;

import dan200.computercraft.api.lua.Coerced;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.core.terminal.Terminal;

import java.nio.ByteBuffer;

public abstract class TermMethods {
    public abstract Terminal getTerminal() throws LuaException;

    public final void write(Coerced<String> textA) throws LuaException {
        String text = textA.value();
        Terminal terminal = getTerminal();
        synchronized (terminal) {
            int x = terminal.getCursorX();
            int y = terminal.getCursorY();
            if (y >= 0 && y < terminal.getHeight()) terminal.getLine(y).write(text, x);
            terminal.setCursorPos(x + text.length(), y);
        }
    }

    public final void blit(ByteBuffer text, ByteBuffer textColour, ByteBuffer backgroundColour) throws LuaException {
        if (textColour.remaining() != text.remaining() || backgroundColour.remaining() != text.remaining()) {
            throw new LuaException("Arguments must be the same length");
        }
        Terminal terminal = getTerminal();
        synchronized (terminal) {
            int x = terminal.getCursorX();
            int y = terminal.getCursorY();
            if (y >= 0 && y < terminal.getHeight()) {
                terminal.getLine(y).write(text, x);
                terminal.getTextColourLine(y).write(textColour, x);
                terminal.getBackgroundColourLine(y).write(backgroundColour, x);
            }
            terminal.setCursorPos(x + text.remaining(), y);
        }
    }
}
