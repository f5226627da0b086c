// Stand-in for CC: Tweaked: arguments backed by a plain array of values.
package dan200.computercraft.api.lua;

import java.util.List;

public final class ObjectArguments implements IArguments {
    private final List<Object> args;

    public ObjectArguments(Object... args) {
        this.args = java.util.Arrays.asList(args);
    }

    public ObjectArguments(List<Object> args) {
        this.args = args;
    }

    @Override
    public int count() {
        return args.size();
    }

    @Override
    public Object get(int index) {
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }
}
