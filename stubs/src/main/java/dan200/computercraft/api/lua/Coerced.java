// Stand-in for CC: Tweaked: a Lua argument coerced to the wanted Java type.
package dan200.computercraft.api.lua;

public record Coerced<T>(T value) {
}
