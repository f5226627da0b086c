/*
 * Decides once, when the mixin config loads, whether a mod with id "synaxis" is present, then
 * answers every per-mixin apply query with that stored flag; the other plugin hooks do nothing.
 */
package com.daltedex.mixin.compat.synaxis;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies the synaxis compat mixins only when synaxis is in the loading mod list. */
public final class SynaxisMixinGate implements IMixinConfigPlugin {
    /**
     * Stays false until onLoad runs, so every mixin is refused if asked before that.
     */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        // Mod ids are compared exactly, so case matters.
        enabled = FMLLoader.getLoadingModList().getMods().stream()
            .anyMatch(mod -> "synaxis".equals(mod.getModId()));
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the config's own refmap setting.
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
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
