// Stand-in for CC: Tweaked: work run on the main server thread whose values are returned to Lua.
package dan200.computercraft.api.lua;

@FunctionalInterface
public interface LuaTask {
    Object[] execute() throws LuaException;
}
