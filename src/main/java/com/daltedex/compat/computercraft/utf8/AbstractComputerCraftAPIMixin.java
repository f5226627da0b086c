/*
 * Serves replacement Lua sources when ComputerCraft's static resource lookup asks for a bundled
 * file. Only the six listed paths in the "computercraft" domain are redirected; they are read from
 * the server's resource manager under the "create_afn" namespace at the same path below
 * "computercraft/". Any other domain or path, a missing replacement, or a failed open leaves the
 * original method to run as usual.
 */
package com.daltedex.compat.computercraft.utf8;

import dan200.computercraft.impl.AbstractComputerCraftAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false stops Mixin from running the target's member names through Minecraft's name
 * mapping.
 */
@Mixin(value = AbstractComputerCraftAPI.class, remap = false)
public abstract class AbstractComputerCraftAPIMixin {
    private static final @Unique String dalteDex$CC_NAMESPACE = "computercraft";
    private static final @Unique String dalteDex$RESOURCE_PREFIX = "computercraft/";
    /**
     * Entries are compared exactly against the full subPath, so a leading slash or different case
     * will not match.
     */
    private static final @Unique Set<String> dalteDex$OVERRIDES = Set.of(
        "lua/bios.lua",
        "lua/rom/apis/textutils.lua",
        "lua/rom/apis/window.lua",
        "lua/rom/modules/main/cc/pretty.lua",
        "lua/rom/modules/main/cc/strings.lua",
        "lua/rom/programs/edit.lua"
    );

    /**
     * Running at HEAD means that setting a return value cancels the original method, and returning
     * without one lets it run unchanged.
     */
    @Inject(method = "getResourceFile", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dalteDex$getResourceFile(
            MinecraftServer srv,
            String domain,
            String subPath,
            CallbackInfoReturnable<InputStream> cir
    ) {
        if (!dalteDex$CC_NAMESPACE.equals(domain) || !dalteDex$OVERRIDES.contains(subPath)) return;

        // For example, subPath "lua/bios.lua" becomes create_afn:computercraft/lua/bios.lua.
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("create_afn", dalteDex$RESOURCE_PREFIX + subPath);
        Resource resource = srv.getResourceManager().getResource(rl).orElse(null);
        if (resource == null) return;

        // If open() throws, no value is set and the original lookup supplies the file. When it
        // succeeds, the caller receives the open stream and must close it.
        try {
            cir.setReturnValue(resource.open());
        } catch (IOException ignored) {

        }
    }
}
