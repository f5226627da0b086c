/*
 * Keeps a weak, per-level and per-network index of panel modules by name and uses it to answer
 * Create redstone-link and AFN wireless queries for panel-link module entries. A query first turns
 * the entry into a module name by reflection, then resolves that name to one live module: the
 * entry's own panel comes first, then the index, then the network's compiled modules. Index maps
 * are read and changed only under the class lock, and `RECEIVED` is guarded by its own monitor.
 * Indexing is lazy, because `ensureIndexed` rebuilds a panel's entries whenever its level or
 * network id no longer matches its registration. `publish` runs the other way, from a module out
 * to every panel-link transmitter that resolves to it.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessPayloadTransmitter;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.module.io.IMultiOutput;
import moth.boxxed.panels.api.module.io.IOutput;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkManager;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;
import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Connects DashPanels modules reached through panel links with AFN wireless payloads and Create redstone links. */
public final class PanelLinkPayloads {
	/**
	 * Last received strength, clamped to 0–15, per output module that has no strength of its own.
	 * Keys are weak, so modules that are no longer referenced drop out.
	 */
	private static final Map<Module, Integer> RECEIVED = new WeakHashMap<>();
	/**
	 * Level, then network id, then that network's name index. Read and written only from
	 * synchronized methods.
	 */
	private static final Map<Level, Map<UUID, PanelModuleIndex>> PANEL_MODULES = new WeakHashMap<>();
	/**
	 * The level and network each panel was last indexed under, so `detachPanel` can find the old
	 * entries after the panel's `network` field changes.
	 */
	private static final Map<AbstractPanelBlockEntity, PanelRegistration> PANEL_REGISTRATIONS = new WeakHashMap<>();
	/**
	 * Per-class accessor cache: a public no-arg `getModule()` is preferred, otherwise `getEntry()`
	 * followed by `name()` on its return type, otherwise no accessor, so `read` and `port` yield
	 * null.
	 */
	private static final ClassValue<ModuleName> NAMES = new ClassValue<>() {
		@Override
		protected ModuleName computeValue(Class<?> type) {
			try {
				return new ModuleName(type.getMethod("getModule"), null);
			} catch (NoSuchMethodException ignored) {}
			try {
				Method entry = type.getMethod("getEntry");
				return new ModuleName(entry, entry.getReturnType().getMethod("name"));
			} catch (ReflectiveOperationException ignored) {
				return new ModuleName(null, null);
			}
		}
	};
	private PanelLinkPayloads() {}

	public static void traceRadio(Object actor, String stage) {
		try {
			// Diagnostic failures, including linkage errors, are reported through `failed` instead
			// of reaching the caller.
			PanelLinkDiagnostics.radio(actor, stage);
		} catch (RuntimeException | LinkageError failure) {
			PanelLinkDiagnostics.failed(failure);
		}
	}

	static String moduleName(Object actor) {
		// Null actors and classes without an accessor both give null.
		return actor == null ? null : NAMES.get(actor.getClass()).read(actor);
	}

	/** Reindexes a panel and, on the server, recompiles the modules of its network. */
	public static void refreshModules(Object panel) {
		// Runs before the side check, so client panels are indexed too.
		indexPanel(panel);
		if (!(panel instanceof AbstractPanelBlockEntity parent) || parent.isRemoved()
				|| parent.chunkUnloaded || parent.getLevel() == null || parent.getLevel().isClientSide) return;
		ModulesNetwork network = parent.getOrCreate();
		if (network != null) network.compileModules();
	}

	/** Rebuilds the module name index entries for one loaded panel block entity. */
	public static synchronized void indexPanel(Object panel) {
		if (!(panel instanceof AbstractPanelBlockEntity parent) || parent.isRemoved()
				|| parent.chunkUnloaded || parent.getLevel() == null) {
			return;
		}
		Level level = parent.getLevel();
		// Old entries are dropped first, so a panel that moved level or network leaves nothing
		// behind, and a panel with no network stays unindexed.
		detachPanel(parent);
		if (parent.network == null) return;
		var networks = PANEL_MODULES.computeIfAbsent(level, ignored -> new HashMap<>());
		PanelModuleIndex index = networks.computeIfAbsent(parent.network, ignored -> new PanelModuleIndex());
		var entries = new HashMap<String, WeakReference<Module>>();
		for (var entry : parent.getModules().entrySet()) {
			if (entry.getValue() != null) {
				entries.put(entry.getKey(), new WeakReference<>(entry.getValue()));
			}
		}
		// Per-panel entries are kept so the detach can remove exactly this panel's references.
		index.members.put(parent, entries);
		// A name can gather references from several panels, and resolution later treats that as
		// ambiguous.
		entries.forEach((name, module) -> index.byName
				.computeIfAbsent(name, ignored -> new ArrayList<>()).add(module));
		PANEL_REGISTRATIONS.put(parent, new PanelRegistration(new WeakReference<>(level), parent.network));
	}

	/** Reindexes the panel when its level or network id differs from the one it was indexed under. */
	public static synchronized void ensureIndexed(Object panel) {
		if (!(panel instanceof AbstractPanelBlockEntity parent) || parent.isRemoved()
				|| parent.chunkUnloaded || parent.getLevel() == null) return;
		if (parent.network == null) {
			detachPanel(parent);
			return;
		}
		PanelRegistration registration = PANEL_REGISTRATIONS.get(parent);
		// A collected level reads as null and so counts as a mismatch, which forces a reindex.
		if (registration == null || registration.level().get() != parent.getLevel()
				|| !parent.network.equals(registration.network())) indexPanel(parent);
	}

	/** Removes a panel from the module name index. */
	public static synchronized void unregisterPanel(Object panel) {
		if (panel instanceof AbstractPanelBlockEntity parent) detachPanel(parent);
	}

	@SuppressWarnings("unchecked")
	public static void unloadMember(Object candidate) {
		unregisterPanel(candidate);
		if (!(candidate instanceof ModulesNetworkMember member)
				|| !(member.getLevel() instanceof ServerLevel level) || member.network == null) return;
		// Only looks up the existing map for the level and never creates one.
		Map<UUID, ModulesNetwork> networks = (Map<UUID, ModulesNetwork>) ModulesNetworkManager.ALL.get(level);
		ModulesNetwork network = networks == null ? null : networks.get(member.network);
		if (network != null && network.members.remove(member)) {
			// The two-argument remove drops the network only if the id still maps to this same
			// instance.
			if (network.members.isEmpty()) networks.remove(member.network, network);
			else if (!member.getModules().isEmpty()) network.compileModules();
		}
		// Redstone cleanup also runs when the member was not in any network, as long as the level
		// has a network map.
		if (networks == null || !(member instanceof PanelLinkBlockEntity link)) return;
		var handler = Create.REDSTONE_LINK_NETWORK_HANDLER;
		var buckets = handler.networksIn(level);
		for (var entry : new ArrayList<>(link.getModuleEntries().getMap().values())) {
			Set<IRedstoneLinkable> bucket = buckets.get(entry.getNetworkKey());
			// Only entries actually present in their frequency bucket are removed from Create's
			// link network.
			if (bucket != null && bucket.contains(entry)) handler.removeFromNetwork(level, entry);
		}
	}

	private static void detachPanel(AbstractPanelBlockEntity parent) {
		PanelRegistration registration = PANEL_REGISTRATIONS.remove(parent);
		if (registration == null) return;
		Level level = registration.level().get();
		if (level == null) return;
		var networks = PANEL_MODULES.get(level);
		if (networks == null) return;
		PanelModuleIndex index = networks.get(registration.network());
		if (index == null) return;
		var previousEntries = index.members.remove(parent);
		if (previousEntries != null) previousEntries.forEach((name, module) -> {
			var siblings = index.byName.get(name);
			if (siblings == null) return;
			// Removes the panel's own reference objects, cleared references and other references
			// to the same module, then prunes empty lists, indexes and level maps in turn.
			siblings.removeIf(candidate -> candidate == module
					|| candidate.get() == null || candidate.get() == module.get());
			if (siblings.isEmpty()) index.byName.remove(name);
		});
		if (index.members.isEmpty()) networks.remove(registration.network());
		if (networks.isEmpty()) PANEL_MODULES.remove(level);
	}

	private static synchronized Module resolveModule(Module anchor, String name) {
		return anchor == null || name == null || anchor.parentBlockEntity == null
				? null : resolveModule(anchor.parentBlockEntity, name);
	}

	private static synchronized Module resolveModule(ModulesNetworkMember parent, String name) {
		if (parent == null || name == null) return null;
		Level level = parent.getLevel();
		if (parent.isRemoved() || parent.chunkUnloaded || level == null) return null;
		Module local = parent.getModules().normalGet(name);
		// A live module on the asking panel itself wins without consulting the index.
		if (isLiveModule(local, level, parent.network)) return local;
		ensureIndexed(parent);
		if (parent.network == null) return null;
		var networks = PANEL_MODULES.get(level);
		PanelModuleIndex index = networks == null ? null : networks.get(parent.network);
		var candidates = index == null ? null : index.byName.get(name);
		if (candidates == null) return null;
		// Cleared references are pruned from the shared list in place.
		candidates.removeIf(candidate -> candidate.get() == null);
		Module result = null;
		// A name shared by several live modules on the network is ambiguous and resolves to nothing.
		for (var candidateReference : candidates) {
			Module candidate = candidateReference.get();
			if (candidate != null && candidate.parentBlockEntity != null) {
				// Re-reads the owner's current module under this name, so a replaced module is
				// found through an older reference.
				candidate = candidate.parentBlockEntity.getModules().normalGet(name);
			}
			if (!isLiveModule(candidate, level, parent.network)) continue;
			// Example: panels A and B both expose a live "lever" and the result is null. Two
			// references to one module still resolve.
			if (result != null && result != candidate) return null;
			result = candidate;
		}
		return result;
	}

	private static boolean isLiveModule(Module module, Level level, UUID network) {
		if (module == null || module.parentBlockEntity == null) return false;
		var owner = module.parentBlockEntity;
		// A null network matches only an owner whose network is also null.
		return !owner.isRemoved() && !owner.chunkUnloaded && owner.getLevel() == level
				&& Objects.equals(network, owner.network)
				&& owner.getModules().normalGet(module.getName()) == module;
	}

	public static Module legacyPortModule(ModuleMap modules, Object key) {
		if (!(key instanceof String name) || name.isEmpty()) return null;
		Module exact = modules.normalGet(name);
		if (exact != null) return exact;
		// Tries prefixes before each " - ", from the rightmost one leftwards. For "Pad - A - x" it
		// tries "Pad - A" and then "Pad", and returns the first multi-input or multi-output. Here
		// `at > 0` keeps the prefix non-empty.
		for (int at = name.lastIndexOf(" - "); at > 0 && at + 3 < name.length(); at = name.lastIndexOf(" - ", at - 1)) {
			Object legacy = modules.normalGet(name.substring(0, at));
			if (legacy instanceof IMultiInput || legacy instanceof IMultiOutput) return (Module) legacy;
		}
		return null;
	}

	public static PanelExpressions.Source source(Module anchor, String name) {
		Module current = resolveModule(anchor, name);
		if (current == null) return null;
		// Non-AFN modules give a source with a null value but still carry their strength.
		AFNWirelessPayload data = current instanceof AFNPanelValue source ? source.afnPanelPayload() : null;
		return new PanelExpressions.Source(data == null ? null : data.value(), strength(current));
	}

	public static PanelExpressions.Source previewSource(Module anchor, String name) {
		return source(anchor, name);
	}

	/** Lists up to 64 sorted module names on the anchor's network that resolve to a single live module. */
	public static synchronized List<String> previewNames(Module anchor) {
		if (anchor == null || anchor.parentBlockEntity == null) return List.of();
		var parent = anchor.parentBlockEntity;
		ensureIndexed(parent);
		var networks = PANEL_MODULES.get(parent.getLevel());
		PanelModuleIndex index = networks == null ? null : networks.get(parent.network);
		if (index == null) return List.of();
		return index.byName.keySet().stream().sorted()
				.filter(name -> resolveModule(parent, name) != null).limit(64).toList();
	}

	public static Module module(Object actor) {
		if (!alive(actor) || !(actor instanceof ModuleLinkEntries.ModuleEntry entry)) return null;
		var panelLink = entry.parentalBE;
		Level level = panelLink.getLevel();
		// The name comes from the actor's class accessor, so entries whose class has none resolve
		// to nothing.
		String name = NAMES.get(actor.getClass()).read(actor);
		if (name == null) return null;
		Module indexed = resolveModule(panelLink, name);
		if (indexed != null) return indexed;
		ModulesNetwork network = loadedNetwork(panelLink);
		ModuleMap modules = network == null ? null : network.getCompiledModules();
		if (modules == null) return null;
		Module exact = modules.normalGet(name);
		// Falls back to a plain map lookup when `normalGet` finds nothing. The value must still
		// pass the liveness check.
		Object value = exact != null ? exact : ((Map<?, ?>) modules).get(name);
		return isLiveModule((Module) value, level, panelLink.network) ? (Module) value : null;
	}

	public static boolean alive(Object actor) {
		return actor instanceof ModuleLinkEntries.ModuleEntry entry && entry.parentalBE != null
				&& entry.parentalBE.getLevel() != null && !entry.parentalBE.chunkUnloaded
				&& !entry.parentalBE.isRemoved();
	}

	@SuppressWarnings("unchecked")
	static ModulesNetwork loadedNetwork(ModulesNetworkMember member) {
		// Looks up the loaded network without creating one.
		Map<UUID, ModulesNetwork> networks = (Map<UUID, ModulesNetwork>) ModulesNetworkManager.ALL.get(member.getLevel());
		return networks == null ? null : networks.get(member.network);
	}

	public static AFNWirelessPayload payload(Object actor) {
		Module module = module(actor);
		// The joystick's trigger entry carries only a strength and no payload.
		if (isTriggerEntry(actor, module)) return null;
		return module instanceof AFNPanelValue source ? source.afnPanelPayload() : null;
	}

	private static boolean isTriggerEntry(Object actor, Module module) {
		return module instanceof AFNJoystickModule joystick
				&& joystick.triggerPort().equals(NAMES.get(actor.getClass()).port(actor));
	}

	public static UUID owner(Object actor) {
		Module module = module(actor);
		// Receivers report no owner, because they only consume payloads.
		if (module instanceof AFNPanelReceiver) return null;
		AFNWirelessPayload payload = module instanceof AFNPanelValue source
				? source.afnPanelPayload() : null;
		return payload == null ? null : payload.originBridgeId();
	}

	public static Boolean listening(Object actor) {
		Module module = module(actor);
		traceRadio(actor, "observe");
		if (module == null) return false;
		// Three-valued: false with no module, true for receivers, false for other AFN values, null
		// for non-AFN modules.
		return module instanceof AFNPanelValue ? module instanceof AFNPanelReceiver : null;
	}

	public static Integer overrideStrength(Object actor) {
		Module module = module(actor);
		traceRadio(actor, "transmit");
		// Missing modules and receivers transmit 0. A null result further down means no override
		// for non-AFN modules.
		if (module == null || module instanceof AFNPanelReceiver) return 0;
		if (isTriggerEntry(actor, module)) return ((AFNJoystickModule) module).triggerStrength();
		return module instanceof AFNPanelValue source ? Integer.valueOf(Math.clamp(source.afnPanelStrength(), 0, 15)) : null;
	}

	public static int strength(Module module) {
		return strength(module, null);
	}

	public static int strength(Module module, String port) {
		boolean fallback = port == null || port.isBlank();
		if (module instanceof AFNJoystickModule joystick && "trigger".equals(port)) {
			return joystick.triggerStrength();
		}
		if (module instanceof AFNPanelValue source) {
			return Math.clamp(source.afnPanelStrength(), 0, 15);
		}
		// The module's own analog input counts only when no port is named. Example: a multi-input
		// with a=3 and b=20 gives 15 for no port and 3 for port "a".
		int base = fallback && module instanceof IInput input ? Math.clamp(input.getAnalog(), 0, 15) : 0;
		if (module instanceof IMultiInput multi) {
			int[] max = {base};
			multi.getValues((name, value) -> {
				if (value != null && (fallback || port.equals(name))) {
					max[0] = Math.max(max[0], Math.clamp(value.getAnalog(), 0, 15));
				}
			});
			return max[0];
		}
		// A named port on a module that is not a multi-input gives 0. Only portless queries on
		// non-input modules read `RECEIVED`.
		if (module instanceof IInput || !fallback) return base;
		synchronized (RECEIVED) { return RECEIVED.getOrDefault(module, 0); }
	}

	public static boolean received(Object actor, int value) {
		Module module = module(actor);
		// True when no module resolves or a receiver took the strength. False after storing it for
		// an output, and false for other modules.
		if (module == null) return true;
		if (module instanceof AFNPanelReceiver receiver) {
			receiver.setPanelStrength(Math.clamp(value, 0, 15));
			traceRadio(actor, "receive-strength");
			return true;
		}
		if (module instanceof IOutput || (Object) module instanceof IMultiOutput) {
			synchronized (RECEIVED) {
				RECEIVED.put(module, Math.clamp(value, 0, 15));
			}
			return false;
		}
		return false;
	}

	public static void receivePayload(Object actor, AFNWirelessPayloadSnapshot payload) {
		Module module = module(actor);
		// Only receivers accept the payload, but the trace is recorded in every case.
		if (module instanceof AFNPanelReceiver receiver) receiver.acceptPanelPayload(payload);
		traceRadio(actor, "receive-payload");
	}

	public static void publish(Module module) {
		publish(module, true);
	}

	public static void publish(Module module, boolean strengthOccurredNow) {
		if (module == null || module.parentBlockEntity == null) return;
		long diagnosticStart = PanelLinkDiagnostics.operationStart();
		var parent = module.parentBlockEntity;
		Level level = parent.getLevel();
		if (level == null || level.isClientSide || parent.isRemoved() || parent.chunkUnloaded) return;
		// Server only. Walks a snapshot of members, visiting loaded panel links in the same level
		// whose entries resolve to this module and transmit AFN payloads.
		var network = parent.getOrCreate();
		if (network == null) return;
		int panels = 0, candidates = 0, targets = 0;
		for (var member : new ArrayList<>(network.members)) {
			if (!(member instanceof PanelLinkBlockEntity panel)
					|| panel.isRemoved() || panel.chunkUnloaded || panel.getLevel() != level) continue;
			panels++;
			for (var entry : new ArrayList<>(panel.getModuleEntries().getMap().values())) {
				candidates++;
				if (module(entry) != module || !(entry instanceof AFNWirelessPayloadTransmitter transmitter)) continue;
				targets++;
				// The Create redstone update runs only when the strength changed now. The AFN
				// payload update always runs.
				if (strengthOccurredNow) Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, entry);
				AFNNetworkRegistry.updatePayload(level, transmitter);
			}
		}
		try {
			// Diagnostic failures are reported and never interrupt publishing.
			PanelLinkDiagnostics.publication(module, panels, candidates, targets, diagnosticStart);
		} catch (RuntimeException | LinkageError failure) {
			PanelLinkDiagnostics.failed(failure);
		}
	}

	private static final class PanelModuleIndex {
		/**
		 * Per-panel name-to-module references. Weak keys let unloaded panels fall away.
		 */
		private final Map<AbstractPanelBlockEntity, Map<String, WeakReference<Module>>> members = new WeakHashMap<>();
		/**
		 * All references per name across the network's panels, kept in step with `members` by
		 * `indexPanel` and `detachPanel`.
		 */
		private final Map<String, List<WeakReference<Module>>> byName = new HashMap<>();
	}

	/**
	 * The level is held weakly so a registration does not keep it alive.
	 */
	private record PanelRegistration(WeakReference<Level> level, UUID network) {}

	private record ModuleName(Method method, Method name) {
		String read(Object entry) {
			if (method == null) return null;
			try {
				Object result = method.invoke(entry);
				if (name != null && result != null) result = name.invoke(result);
				// Non-string results and any reflective or runtime failure give null.
				return result instanceof String text ? text : null;
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				return null;
			}
		}

		String port(Object entry) {
			if (method == null) return null;
			try {
				return Objects.toString(method.invoke(entry), null);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				return null;
			}
		}
	}
}
