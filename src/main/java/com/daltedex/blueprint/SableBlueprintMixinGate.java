/*
 * Mixin config plugin that enables the Sable blueprint mixins only when the sable_schematic_api
 * mod is in the loading list and the compat class file is on the classpath. onLoad computes the
 * flag once, and shouldApplyMixin and getMixins both read it. With the flag off, every mixin is
 * refused and no extra mixins are added.
 */
package com.daltedex.blueprint;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies the Sable blueprint mixins only when sable_schematic_api is loaded and the compatibility class exists. */
public final class SableBlueprintMixinGate implements IMixinConfigPlugin {
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        boolean loaded = FMLLoader.getLoadingModList().getMods().stream()
            .anyMatch(mod -> "sable_schematic_api".equals(mod.getModId()));
        // getResource only looks up the class file, so this check does not load the compat class.
        enabled = loaded && getClass().getClassLoader()
            .getResource("com/daltedex/compat/blueprint/sable/SableBlueprintCompat.class") != null;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return enabled;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // These names are added to the config's mixin list only when enabled.
        return enabled ? List.of(
            "SableBlueprintNbtPolicyAccessor",
            "SableBlueprintPlacerMixin",
            "SableBlueprintIncrementalPlacerMixin",
            "SableBlueprintFirstLoadMixin",
            "SableBlueprintSaveActorMixin",
            "SableBlueprintCameraCaptureMixin",
            "SableBlueprintSourceFrequencyMixin",
            "SableBlueprintCommandSaveMixin",
            "SableBlueprintCannonMenuActorMixin",
            "SableBlueprintCannonPrinterActorMixin"
        ) : List.of();
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
