// Stand-in for CC: Tweaked: the arguments of a Lua call, read by index with type checks.
package dan200.computercraft.api.lua;

import java.util.Map;

public interface IArguments {
    int count();

    Object get(int index) throws LuaException;

    private static LuaException badArgument(int index, String expected, Object actual) {
        // Values of any other type are named by their Java class here, while CC: Tweaked reports
        // them as "userdata".
        String got = actual == null ? "nil" : actual instanceof Number ? "number" : actual instanceof String ? "string"
                : actual instanceof Boolean ? "boolean" : actual instanceof Map ? "table" : actual.getClass().getSimpleName();
        return new LuaException("bad argument #" + (index + 1) + " (" + expected + " expected, got " + got + ")");
    }


    default long getLong(int index) throws LuaException {
        Object value = get(index);
        if (!(value instanceof Number number)) throw badArgument(index, "number", value);
        double d = number.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) throw new LuaException("bad argument #" + (index + 1) + " (number has no integer representation)");
        return (long) d;
    }

    default int getInt(int index) throws LuaException {
        return (int) getLong(index);
    }

    default boolean getBoolean(int index) throws LuaException {
        Object value = get(index);
        if (!(value instanceof Boolean b)) throw badArgument(index, "boolean", value);
        return b;
    }

    default String getString(int index) throws LuaException {
        Object value = get(index);
        if (!(value instanceof String s)) throw badArgument(index, "string", value);
        return s;
    }

    default Map<?, ?> getTable(int index) throws LuaException {
        Object value = get(index);
        if (!(value instanceof Map<?, ?> map)) throw badArgument(index, "table", value);
        return map;
    }

    default int optInt(int index, int def) throws LuaException {
        return index >= count() || get(index) == null ? def : getInt(index);
    }



}
