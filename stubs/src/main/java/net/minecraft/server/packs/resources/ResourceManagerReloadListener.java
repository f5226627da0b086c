// Stand-in for Minecraft: a reload listener that just reacts to the new resources.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
                                           ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // The reload profiler goes unused here, where Minecraft profiles this step.
        return barrier.wait(null).thenRunAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }
}
