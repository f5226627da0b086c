// Stand-in for CC: Tweaked: the error a Lua-facing method throws back to the calling computer.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    private static final long serialVersionUID = 1L;
    private final boolean hasLevel;
    private final int level;

    public LuaException(String message) {
        this(message, 1);
    }

    public LuaException(String message, int level) {
        super(message, null, true, false);
        this.level = level;
        this.hasLevel = true;
    }

    public boolean hasLevel() {
        return hasLevel;
    }

    public int getLevel() {
        return level;
    }
}
