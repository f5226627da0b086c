/*
 * Replaces the bytes a ComputerCraft ResourceMount returns for selected Lua files. On a "lua/rom"
 * mount, five ROM paths are redirected. On a "lua" mount, only bios.lua is. Replacements are read
 * from this mount's resource manager under the "create_afn" namespace at the matching
 * computercraft/ path. Any other namespace, path or missing resource leaves the original
 * getFileContents to run.
 */
package com.daltedex.compat.computercraft.utf8;

import dan200.computercraft.shared.computer.core.ResourceMount;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResourceMount.class, remap = false)
public abstract class ResourceMountMixin {
    private static final @Unique String dalteDex$CC_NAMESPACE = "computercraft";
    private static final @Unique String dalteDex$ROM_PATH = "lua/rom";
    private static final @Unique String dalteDex$LUA_PATH = "lua";
    private static final @Unique String dalteDex$ROM_RESOURCE_PREFIX = "computercraft/lua/rom/";
    private static final @Unique String dalteDex$BIOS_RESOURCE = "computercraft/lua/bios.lua";
    /**
     * These paths are relative to the ROM mount's root. They are not full resource paths.
     */
    private static final @Unique Set<String> dalteDex$ROM_OVERRIDES = Set.of(
        "apis/textutils.lua",
        "apis/window.lua",
        "modules/main/cc/pretty.lua",
        "modules/main/cc/strings.lua",
        "programs/edit.lua"
    );

    /**
     * Shadowed fields give access to the mount's own namespace, subPath and resource manager, read
     * when each call is made.
     */
    @Shadow
    @Final
    private String namespace;

    @Shadow
    @Final
    private String subPath;

    @Shadow
    private ResourceManager manager;

    @Inject(method = "getFileContents", at = @At("HEAD"), cancellable = true, remap = false)
    private void dalteDex$getFileContents(String path, @Coerce Object entry, CallbackInfoReturnable<byte[]> cir) throws IOException {
        if (!dalteDex$CC_NAMESPACE.equals(this.namespace)) return;

        String resourcePath;
        // For example, subPath "lua/rom" with path "programs/edit.lua" reads
        // create_afn:computercraft/lua/rom/programs/edit.lua.
        if (dalteDex$ROM_PATH.equals(this.subPath) && dalteDex$ROM_OVERRIDES.contains(path)) {
            resourcePath = dalteDex$ROM_RESOURCE_PREFIX + path;
        } else if (dalteDex$LUA_PATH.equals(this.subPath) && "bios.lua".equals(path)) {
            resourcePath = dalteDex$BIOS_RESOURCE;
        } else {
            return;
        }

        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("create_afn", resourcePath);
        Resource resource = this.manager.getResource(location).orElse(null);
        // When no replacement exists, the original mount contents are used.
        if (resource == null) return;

        // try-with-resources closes the stream once the whole file has been read into memory.
        try (InputStream stream = resource.open()) {
            cir.setReturnValue(stream.readAllBytes());
        }
    }
}
