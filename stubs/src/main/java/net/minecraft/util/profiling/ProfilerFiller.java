// Stand-in for Minecraft: the profiler (does nothing here).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
    default void startTick() {}
    default void endTick() {}
    default void push(String name) {}
    default void pop() {}
    default void popPush(String name) {}
}
