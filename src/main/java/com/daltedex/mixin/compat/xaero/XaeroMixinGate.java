/*
 * Mixin config plugin that enables the Xaero compatibility mixins only on the client and only when
 * the target classes match the signatures they hook. getMixins reads each target class file
 * straight from the mod's jar, checks its method descriptors and field types, and lists only the
 * mixins that fit. shouldApplyMixin then just repeats the client check, so selecting which mixins
 * apply is handled entirely by getMixins.
 */
package com.daltedex.mixin.compat.xaero;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class XaeroMixinGate implements IMixinConfigPlugin {
    @Override public void onLoad(String mixinPackage) {
    }

    @Override public String getRefMapperConfig() {
        return null;
    }

    /**
     * Both the dedicated-server case and target selection are already decided in getMixins; this
     * check only guards against mixins listed through other means.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    /**
     * Returns an empty list on a server, so no Xaero mixin is even loaded there.
     */
    @Override public List<String> getMixins() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return List.of();
        }
        List<String> mixins = new ArrayList<>();
        // A null node means the mod is not installed or its class could not be read.
        ClassNode world = node("xaeroworldmap", "xaero/map/element/MapElementRenderHandler");
        if (world != null && compatibleWorld(world)) {
            mixins.add("WorldMapElementsMixin");
        }
        ClassNode mini = node("xaerominimap",
                "xaero/hud/minimap/element/render/map/MinimapElementMapRendererHandler");
        // The minimap mixin is added only when the world map class was also found, whether or not
        // that class's render signature matched.
        if (world != null && mini != null && compatibleMini(mini)) {
            mixins.add("MinimapElementsMixin");
        }
        return mixins;
    }

    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Matches the full descriptor, including return type, so any change to the parameter list of
     * render disables WorldMapElementsMixin instead of letting it inject with mismatched
     * arguments.
     */
    public static boolean compatibleWorld(ClassNode owner) {
        return owner.methods.stream().anyMatch(method ->
                method.name.equals("render")
                        && method.desc.equals("(Lxaero/map/gui/GuiMap;Lnet/minecraft/client/gui/GuiGraphics;"
                        + "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;"
                        + "Lxaero/map/graphics/renderer/multitexture/MultiTextureRenderTypeRendererProvider;"
                        + "DDIIDDDDDFZLxaero/map/element/HoveredMapElementHolder;"
                        + "Lnet/minecraft/client/Minecraft;F)Lxaero/map/element/HoveredMapElementHolder;"));
    }

    public static boolean compatibleMini(ClassNode owner) {
        boolean method = owner.methods.stream().anyMatch(value ->
                value.name.equals("beforeRender")
                        && value.desc.equals("(Lnet/minecraft/client/gui/GuiGraphics;"
                        + "Lxaero/hud/minimap/element/render/MinimapElementRenderInfo;"
                        + "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V"));
        // Every shadowed field must exist with the exact type: halfWView as float (F), and ps, pc
        // and zoom as double (D); one missing or retyped field makes the whole check false.
        boolean fields = List.of("ps","pc","zoom","halfWView").stream().allMatch(name ->
                owner.fields.stream().anyMatch(field ->
                        field.name.equals(name)
                                && field.desc.equals(name.equals("halfWView") ? "F" : "D")));
        return method && fields;
    }

    // Reads the target class's structure from the mod file without loading it
    private static ClassNode node(String modId, String className) {
        // Any IOException or runtime failure yields null, so a broken or unexpected jar just
        // leaves the mixin out.
        try {
            LoadingModList mods = LoadingModList.get();
            ModFileInfo info = mods == null ? null : mods.getModFileById(modId);
            if (info == null)
                return null;
            // The class path is given with slashes, so adding .class gives its resource path
            // inside the mod file.
            Path path = info.getFile().findResource(className + ".class");
            if (path == null || !Files.isRegularFile(path))
                return null;
            ClassNode node = new ClassNode();
            // SKIP_CODE leaves out method bodies; only names, descriptors and fields are needed
            // for the checks.
            new ClassReader(Files.readAllBytes(path)).accept(
                    node, ClassReader.SKIP_CODE
            );
            return node;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
