// Stand-in for CC: Tweaked: the error a Lua-facing method throws back to the calling computer.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    private static final long serialVersionUID = 1L;

    public LuaException(String message) {
        super(message, null, true, false);
    }
}
