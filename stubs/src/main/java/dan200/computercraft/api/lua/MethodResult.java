// Stand-in for CC: Tweaked: the values a peripheral method returns to Lua.
package dan200.computercraft.api.lua;

public final class MethodResult {
    private static final MethodResult EMPTY = new MethodResult(null);
    private final Object[] result;

    private MethodResult(Object[] result) {
        this.result = result;
    }

    public static MethodResult of() {
        return EMPTY;
    }

    public static MethodResult of(Object value) {
        return new MethodResult(new Object[] { value });
    }

    public static MethodResult of(Object... values) {
        return values == null || values.length == 0 ? EMPTY : new MethodResult(values);
    }

    public Object[] getResult() {
        return result;
    }
}
