/*
 * Chooses at mixin-config time which FTB Chunks mixins to enable by parsing the installed
 * ftbchunks class files with ASM and matching method descriptors, fields and local variables.
 * getMixins drives each check through read, method and hasMethod, plus the deeper compatibleRegion
 * and compatibleHud tests. Any failure along the way becomes null and then false, so only that
 * mixin is left out. getMixins also records the region result in a static flag exposed by
 * terrainSupported.
 */
package com.daltedex.mixin.compat.ftb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin that makes the FTB Chunks compatibility self-versioning.
 * Before any mixin class is loaded, this inspects the installed FTB jar's
 * bytecode (ASM — no classes are defined from it) and only enables each half of
 * the integration when its target is present in a form we can safely patch:
 * <ul>
 *   <li>{@code gui/LargeMapScreen} — world channel overlay.</li>
 *   <li>{@code map/MapRegion} — direct cached terrain textures.</li>
 *   <li>{@code FTBChunksClient} — minimap context badges.</li>
 * </ul>
 * A changed or removed FTB method disables only the affected effect rather
 * than crashing game launch.
 */
public final class FtbMixinGate implements IMixinConfigPlugin {
    /**
     * Internal-name prefix of the FTB client package; read appends a file name and .class to it.
     */
    static final String ROOT = "dev/ftb/mods/ftbchunks/client/";
    /**
     * These descriptors are shared with the mixins' injection targets, so the gate checks the
     * exact overload they hook.
     */
    static final String HUD = "(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/DeltaTracker;)V";
    static final String FOREGROUND = "(Lnet/minecraft/client/gui/GuiGraphics;Ldev/ftb/mods/ftblibrary/ui/Theme;IIII)V";

    /**
     * Set only by getMixins, so it reads false on a dedicated server or before getMixins runs.
     */
    private static boolean terrain;

    public static boolean terrainSupported() {
        return terrain;
    }

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The mixins target client-only FTB classes, so they only apply on the client.
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        if (FMLEnvironment.dist != Dist.CLIENT) return List.of();
        List<String> active = new ArrayList<>(3);
        terrain = compatibleRegion(read("map/MapRegion"));
        if (terrain) active.add("FtbRegionImageMixin");
        // Both methods must exist with these exact descriptors before the large-map mixin is
        // listed.
        if (hasMethod(read("gui/LargeMapScreen"), "drawForeground", FOREGROUND)
                && hasMethod(read("gui/LargeMapScreen"), "getRegionTileSize", "()I")) {
            active.add("FtbLargeMapMixin");
        }
        if (compatibleHud(read("FTBChunksClient"))) {
            active.add("FtbMinimapMixin");
        }
        return active;
    }

    /**
     * Checks the two methods and two fields that FtbRegionImageMixin hooks or shadows. A null
     * class fails at the first hasMethod, so the field streams are never reached.
     */
    static boolean compatibleRegion(ClassNode region) {
        return hasMethod(region, "afterImageRenderTask", "()V")
                && hasMethod(region, "getRenderedMapImage", "()Lcom/mojang/blaze3d/platform/NativeImage;")
                && region.fields.stream().anyMatch(f -> f.name.equals("renderedMapImage")
                        && f.desc.equals("Lcom/mojang/blaze3d/platform/NativeImage;"))
                && region.fields.stream().anyMatch(f -> f.name.equals("renderingMapImage")
                        && f.desc.equals("Z"));
    }

    /**
     * Accepts renderHud only if a PoseStack.popPose call has a RenderSystem.defaultBlendFunc call
     * before it and all eight named locals, with these types, are in scope there. The first pop
     * that passes the blend test decides the result; later pops are not tried.
     */
    static boolean compatibleHud(ClassNode clientClass) {
        MethodNode hud = method(clientClass, "renderHud", HUD);
        // Without a local variable table, as in classes compiled without debug info, the names
        // cannot be matched.
        if (hud == null || hud.localVariables == null) return false;
        Map<String, String> required = Map.of(
                "playerX", "D", "playerZ", "D", "zoom", "F", "scale", "F",
                "minimapRotation", "F", "x", "I", "y", "I", "size", "I");
        for (AbstractInsnNode node : hud.instructions) {
            if (!(node instanceof MethodInsnNode call)
                    || !call.owner.equals("com/mojang/blaze3d/vertex/PoseStack")
                    || !call.name.equals("popPose")) continue;
            int popIndex = hud.instructions.indexOf(call);
            boolean sawDefaultBlend = false;
            // Walks from the first instruction up to the pop, so a blend call anywhere earlier
            // counts.
            for (AbstractInsnNode walk = hud.instructions.getFirst(); walk != node; walk = walk.getNext()) {
                if (walk instanceof MethodInsnNode before
                        && before.owner.equals("com/mojang/blaze3d/systems/RenderSystem")
                        && before.name.equals("defaultBlendFunc")) {
                    sawDefaultBlend = true;
                }
            }
            if (!sawDefaultBlend) continue;
            // In scope means the start label index is at most popIndex and the end label index is
            // above it; start 10 and end 40 cover a pop at 25 but not one at 40.
            return required.entrySet().stream().allMatch(entry -> hud.localVariables.stream()
                    .anyMatch(local -> local.name.equals(entry.getKey())
                            && local.desc.equals(entry.getValue())
                            && hud.instructions.indexOf(local.start) <= popIndex
                            && popIndex < hud.instructions.indexOf(local.end)));
        }
        return false;
    }

    private static boolean hasMethod(ClassNode node, String method, String desc) { return method(node, method, desc) != null; }

    private static MethodNode method(ClassNode node, String name, String desc) {
        if (node == null) return null;
        return node.methods.stream()
                .filter(m -> m.name.equals(name) && m.desc.equals(desc))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns null when no mod list exists, ftbchunks is not loaded, the class file is absent, or
     * reading or parsing throws, so callers treat every failure as a missing class.
     */
    private static ClassNode read(String fileName) {
        try {
            LoadingModList mods = LoadingModList.get();
            ModFileInfo ftb = mods == null ? null : mods.getModFileById("ftbchunks");
            if (ftb == null) return null;
            Path resource = ftb.getFile().findResource(ROOT + fileName + ".class");
            if (resource == null || !Files.isRegularFile(resource)) return null;
            ClassNode node = new ClassNode();
            // SKIP_FRAMES drops stack map frames, which no check uses.
            new ClassReader(Files.readAllBytes(resource)).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
