// Stand-in for CC: Tweaked: the context a Lua call runs in, able to hand work to the main thread.
package dan200.computercraft.api.lua;

public interface ILuaContext {
    long issueMainThreadTask(LuaTask task) throws LuaException;

    default MethodResult executeMainThreadTask(LuaTask task) throws LuaException {
        // Plain context: the task runs at once and its values are the call's result.
        return MethodResult.of(task.execute());
    }
}
