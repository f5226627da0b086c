/*
 * Decides at mixin-config time which dashpanels compat mixins apply. onLoad records whether
 * dashpanels is in the loading mod list. shouldApplyMixin combines that flag with a class probe to
 * drop the two legacy mixins. getMixins adds at most one client-only placement mixin, chosen by
 * which PlacementManager class exists. hasClass backs both probes.
 */
package com.daltedex.mixin.compat.dashpanels;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin that picks which dashpanels compat mixins load, based on which dashpanels
 * classes exist at load time; a mixin whose target lies outside dashpanels applies only when
 * dashpanels is in the loading mod list.
 */
public final class DashpanelsMixinGate implements IMixinConfigPlugin {
	/**
	 * Set once in onLoad and read by shouldApplyMixin, so it stays false if shouldApplyMixin were
	 * reached before onLoad.
	 */
	private boolean loaded;

	@Override
	public void onLoad(final String mixinPackage) {
		loaded = FMLLoader.getLoadingModList().getMods().stream().anyMatch(mod -> "dashpanels".equals(mod.getModId()));
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
		// Targets inside the moth.boxxed.panels. package pass this check even when dashpanels is
		// not listed, because their own presence already implies it.
		if (!loaded && !targetClassName.startsWith("moth.boxxed.panels.")) return false;
		// Only the two legacy mixins are conditional: they are dropped once IOEntry exists. For
		// example, PanelLegacyCableMixin with IOEntry present yields false, while any other mixin
		// name yields true.
		return !(mixinClassName.endsWith(".PanelLegacyModuleMapMixin")
				|| mixinClassName.endsWith(".PanelLegacyCableMixin"))
				|| !hasClass("moth.boxxed.panels.api.module.io.IOEntry");
	}

	@Override
	public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Placement mixins live in the client package, so a dedicated server gets no extra mixins.
		if (FMLEnvironment.dist != Dist.CLIENT) return List.of();
		// The probes run in order, so if both PlacementManager locations existed, only the 22
		// variant would load.
		if (hasClass("moth.boxxed.panels.api.module.placement.PlacementManager"))
			return List.of("client.PanelPlacement22Mixin");
		if (hasClass("moth.boxxed.panels.api.module.PlacementManager"))
			return List.of("client.PanelPlacement21Mixin");
		return List.of();
	}

	@Override
	public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
						 final IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
						  final IMixinInfo mixinInfo) {
	}

	/**
	 * Turns a dotted name into a class resource path, for example
	 * "moth.boxxed.panels.api.module.io.IOEntry" into
	 * "moth/boxxed/panels/api/module/io/IOEntry.class", and then looks for it first on this
	 * class's loader.
	 */
	private static boolean hasClass(final String name) {
		final var resource = name.replace('.', '/') + ".class";
		if (DashpanelsMixinGate.class.getClassLoader().getResource(resource) != null) return true;

		// Fall back to the dashpanels mod file when the class loader cannot see it yet
		final LoadingModList mods = LoadingModList.get();
		// A missing mod list or a missing dashpanels file both count as the class being absent.
		final ModFileInfo mod = mods == null ? null : mods.getModFileById("dashpanels");
		if (mod == null) return false;

		final Path path = mod.getFile().findResource(resource);
		return path != null && Files.isRegularFile(path);
	}
}
