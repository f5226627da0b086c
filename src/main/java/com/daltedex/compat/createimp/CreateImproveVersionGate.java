/*
 * A Mixin config plugin that lets its mixins apply only when the mod with id "createimp" is loaded
 * at version 1.4.0 or newer. onLoad runs the check once and stores the answer in supported, and
 * shouldApplyMixin returns that same answer for every mixin. A missing mod, or any runtime or
 * linkage error during the lookup, counts as unsupported.
 */
package com.daltedex.compat.createimp;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class CreateImproveVersionGate implements IMixinConfigPlugin {
    static final String MINIMUM_VERSION_TEXT = "1.4.0";
    /**
     * The parse uses Maven version ordering, which compares numeric parts as numbers, so 1.10.0
     * sorts above 1.4.0.
     */
    private static final ArtifactVersion MINIMUM_VERSION =
            new DefaultArtifactVersion(MINIMUM_VERSION_TEXT);
    private boolean supported;

    @Override
    public void onLoad(String mixinPackage) {
        // Mixin calls onLoad before it asks shouldApplyMixin, so the cached flag is ready when it
        // is read.
        supported = supportsInstalledVersion();
    }

    static boolean supportsInstalledVersion() {
        try {
            for (var mod : FMLLoader.getLoadingModList().getMods()) {
                if ("createimp".equals(mod.getModId())) {
                    // Only the first matching mod is checked; an installed 1.3.2 gives false and
                    // an installed 1.4.0 gives true.
                    return mod.getVersion().compareTo(MINIMUM_VERSION) >= 0;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {}
        // Reached when createimp is absent or the loading mod list could not be read.
        return false;
    }

    @Override public String getRefMapperConfig() { return null; }
    /**
     * Every mixin gets the same answer, so none are filtered by target class.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return supported; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {}

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {}
}
