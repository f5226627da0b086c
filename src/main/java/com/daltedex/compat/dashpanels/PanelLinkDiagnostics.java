/*
 * Writes info logs about Panel Link control operations, the radio state of module entries and
 * module publications, gated by AFNDiagnosticsConfig.enabled() or by the start time operationStart
 * returns. All logging shares one line counter capped at 2048 until started() resets it. radio and
 * publication first call begin, which throttles per owner object and stage and tracks at most 256
 * owners. They then build a detail string and hand it to emit, which drops it if it equals the
 * last detail logged for that owner and stage. operation bypasses that throttling.
 */
package com.daltedex.compat.dashpanels;

import com.daltedex.AFNDiagnosticsConfig;
import com.daltedex.DalteDex;
import com.daltedex.network.AFNNetworkRegistry;
import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessPayloadReceiver;
import com.daltedex.network.AFNWirelessPayloadTransmitter;
import com.daltedex.network.AFNWirelessValue;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;
import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;

import net.minecraft.world.level.Level;

/** Rate-limited diagnostic logging for the Panel Link compatibility path. */
final class PanelLinkDiagnostics {
    /**
     * Maps an owner object (a module or module entry) to stage name to last Stamp; weak keys drop
     * owners no longer referenced elsewhere.
     */
    private static final Map<Object, Map<String, Stamp>> EVENTS = new WeakHashMap<>();
    /**
     * Lines written since the last started(), counted by both operation and emit.
     */
    private static int lines;
    /**
     * Limits failed() to one warning between resets.
     */
    private static boolean failed;

    private PanelLinkDiagnostics() {
    }

    /**
     * Clears throttle state and the line count whether or not diagnostics are on; when they are
     * on, it logs whether ModuleLinkEntries.ModuleEntry implements the wireless transmitter and
     * receiver interfaces.
     */
    static synchronized void started() {
        EVENTS.clear();
        lines = 0;
        failed = false;
        if (AFNDiagnosticsConfig.enabled()) {
            DalteDex.LOGGER.info(
                    "[AFN DP] Diagnostics enabled; Panel Link bridge tx={} rx={}",
                    AFNWirelessPayloadTransmitter.class.isAssignableFrom(ModuleLinkEntries.ModuleEntry.class),
                    AFNWirelessPayloadReceiver.class.isAssignableFrom(ModuleLinkEntries.ModuleEntry.class));
        }
    }

    static synchronized void failed(Throwable reason) {
        if (!AFNDiagnosticsConfig.enabled() || failed)
            return;
        failed = true;
        DalteDex.LOGGER.warn("[AFN DP] Diagnostic probe failed; radio processing continues", reason);
    }

    /**
     * Zero means untimed: operation drops a call with a start of 0, and publication reports
     * elapsed_us as -1 for it.
     */
    static long operationStart() {
        return AFNDiagnosticsConfig.enabled() ? System.nanoTime() : 0L;
    }

    static synchronized void operation(Module module, long serial, double first, double second,
                              boolean hadSecond, boolean complete, long startedNs) {
        // Skips untimed calls, calls past the line cap and modules without a block entity.
        if (startedNs == 0L || lines >= 2048 || module == null
                || module.parentBlockEntity == null)
            return;
        Level level = module.parentBlockEntity.getLevel();
        if (level == null || level.isClientSide)
            return;
        AFNWirelessPayload payload = module instanceof AFNPanelValue value
                ? value.afnPanelPayload() : null;
        // Output column: a lever's own value, a joystick's payload value or "?" without a payload,
        // and "?" for any other module.
        String output = module instanceof AFNControlLeverModule lever
                ? Double.toString(lever.value())
                : module instanceof AFNJoystickModule
                ? payload == null ? "?" : payload.value().toString()
                : "?";
        // Whole microseconds, clamped at zero, so 2,500,900 ns becomes 2500.
        long elapsedUs = Math.max(0L, System.nanoTime() - startedNs) / 1_000L;
        // Two-axis input prints as "[0.5,1.0]", single input as "0.5".
        String input = hadSecond ? "[" + first + "," + second + "]"
                : Double.toString(first);
        DalteDex.LOGGER.info(
                "[AFN DP] control module={} name={} tick={} seq={} input={} output={} strength={} revision={} final={} elapsed_us={}",
                module.getClass().getSimpleName(), clean(module.getName()),
                level.getGameTime(), serial, input, output,
                module instanceof AFNPanelValue value
                        ? value.afnPanelStrength() : 0,
                payload == null ? -1L : payload.revision(), complete, elapsedUs);
        // The notice is written once, when the counter reaches exactly 2048; the guard above then
        // stops further lines.
        if (++lines == 2048)
            DalteDex.LOGGER.info("[AFN DP] Diagnostic log limit reached");
    }

    static void radio(Object actor, String stage) {
        // Logs only for live module entries on the server side, and only when begin lets this
        // entry and stage through.
        if (!AFNDiagnosticsConfig.enabled() || !PanelLinkPayloads.alive(actor)
                || !(actor instanceof ModuleLinkEntries.ModuleEntry entry))
            return;
        PanelLinkBlockEntity panel = entry.parentalBE;
        Level level = panel.getLevel();
        if (level == null || level.isClientSide || !begin(entry, stage, level.getGameTime()))
            return;
        Module resolved = PanelLinkPayloads.module(entry);
        ModulesNetwork loaded = PanelLinkPayloads.loadedNetwork(panel);
        // A network that is not loaded shows -1 for both modules and members.
        ModuleMap linked = loaded == null ? null : loaded.getCompiledModules();
        String detail = "link=" + panel.getBlockPos().toShortString()
                + " dim=" + level.dimension().location()
                + " name=" + clean(PanelLinkPayloads.moduleName(entry))
                + " module=" + (resolved == null ? "UNRESOLVED"
                        : resolved.getClass().getSimpleName())
                + " bridge=" + (actor instanceof AFNWirelessPayloadTransmitter)
                + "/" + (actor instanceof AFNWirelessPayloadReceiver)
                + " modules=" + (linked == null ? -1 : linked.size())
                + " members=" + (loaded == null ? -1 : loaded.members.size())
                + " slots=" + entry.firstItemStack().getItem()
                + "/" + entry.secondItemStack().getItem()
                + " " + value(resolved)
                + " radio={" + AFNNetworkRegistry.diagnosticState(level, entry) + "}";
        emit(entry, stage, detail, level.getGameTime());
    }

    static void publication(Module module, int endpoints, int visible,
                            int accepted, long startedNs) {
        if (!AFNDiagnosticsConfig.enabled() || module.parentBlockEntity == null)
            return;
        Level level = module.parentBlockEntity.getLevel();
        if (level == null || level.isClientSide || !begin(module, "publish", level.getGameTime()))
            return;
        // Unlike operation, a missing start still logs, with elapsed_us -1.
        long elapsedUs = startedNs <= 0L ? -1L
                : Math.max(0L, System.nanoTime() - startedNs) / 1_000L;
        String detail = "panel=" + module.getParentPos().toShortString()
                + " name=" + clean(module.getName())
                + " module=" + module.getClass().getSimpleName()
                + " links=" + endpoints + " entries=" + visible
                + " matched=" + accepted + " elapsed_us=" + elapsedUs
                + " " + value(module);
        emit(module, "publish", detail, level.getGameTime());
    }

    /**
     * Summarises strength, receiver flag and payload for modules exposing AFNPanelValue; any other
     * module prints value=none.
     */
    private static String value(Module module) {
        if (!(module instanceof AFNPanelValue value))
            return "value=none";
        AFNWirelessPayload payload = value.afnPanelPayload();
        return "strength=" + value.afnPanelStrength()
                + " receiver=" + (module instanceof AFNPanelReceiver)
                + " payload=" + payload(payload);
    }

    /**
     * Formats as bridge/channel@revision=value, using the first eight characters of each id's
     * string form and at most 48 characters of the value text.
     */
    private static String payload(AFNWirelessPayload payload) {
        if (payload == null)
            return "none";
        String value = clean(AFNWirelessValue.asText(payload.value()));
        return payload.originBridgeId().toString().substring(0, 8)
                + "/" + payload.originChannelId().toString().substring(0, 8)
                + "@" + payload.revision()
                + "=" + value.substring(0, Math.min(48, value.length()));
    }

    /**
     * Fits a value on one log line: null becomes "?", line breaks become spaces and the text is
     * cut to 80 characters.
     */
    private static String clean(String value) {
        if (value == null)
            return "?";
        return value.replace('\n', ' ').replace('\r', ' ')
                .substring(0, Math.min(value.length(), 80));
    }

    /**
     * Must follow a true result from begin for the same owner and stage, which creates the map and
     * stamp read here; an unchanged detail is dropped even after begin allowed it.
     */
    private static synchronized void emit(Object owner, String stage, String detail, long tick) {
        Map<String, Stamp> byStage = EVENTS.get(owner);
        Stamp old = byStage.get(stage);
        if (old.state().equals(detail))
            return;
        byStage.put(stage, new Stamp(detail, tick));
        DalteDex.LOGGER.info("[AFN DP] {} {}", stage, detail);
        if (++lines == 2048)
            DalteDex.LOGGER.info("[AFN DP] Diagnostic log limit reached");
    }

    private static synchronized boolean begin(Object owner, String stage, long tick) {
        // Refuses once 2048 lines are written, or when a new owner would push tracking past 256
        // owners.
        if (lines >= 2048 || !EVENTS.containsKey(owner) && EVENTS.size() >= 256)
            return false;
        Map<String, Stamp> byStage = EVENTS.computeIfAbsent(owner, ignored -> new HashMap<>());
        Stamp old = byStage.get(stage);
        // publish and receive-payload are never throttled by time; any other stage passes once per
        // 40 ticks. Stamped at tick 100, tick 139 is refused and tick 140 passes, and a tick
        // earlier than the stamp also passes.
        boolean stream = stage.equals("publish") || stage.equals("receive-payload");
        if (!stream && old != null && tick >= old.tick() && tick - old.tick() < 40L)
            return false;
        // Moves the tick forward but keeps the last logged detail for emit to compare against; a
        // first visit stores an empty detail.
        byStage.put(stage, new Stamp(old == null ? "" : old.state(), tick));
        return true;
    }

    /**
     * The last detail logged for a stage and the tick at which begin last let that stage through.
     */
    private record Stamp(String state, long tick) {
    }
}
