/*
 * Lets the machine config system edit, start and stop a NetMusic big megaphone. register binds one
 * Adapter to the megaphone block entity type. The adapter's validate checks a command without
 * changing anything. apply writes source, name and range through NetMusicCompat and then starts,
 * restarts or stops the broadcast, and snapshot reports the current values in the same field
 * layout. Shared helpers pull typed values out of a command and fall back to the block's current
 * value when a field is absent or of another type, and expandSource turns a known alias into its
 * stream URL.
 */
package com.daltedex.compat.netmusic.machineconfig;

import com.daltedex.DalteDex;
import com.daltedex.compat.netmusic.NetMusicCompat;
import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Remote-editable Machine Config adapter for the NetMusic big megaphone.
 *
 * <p>Fields: {@code state} (play/stop), {@code range}, {@code source} and
 * {@code name}. A small alias map lets a source be given as a shorthand (a CNR
 * channel, a CRI stream) instead of a full URL. Missing {@code source},
 * {@code name} and {@code range} fall back to the block's current values.
 */
public final class NetMusicConfigAdapters {

    /**
     * Used as the adapter id and stamped on every result this adapter returns.
     */
    public static final String ID = "netmusic.big_megaphone";

    /**
     * Order matters: ordinal 0 is play and 1 is stop, and validate, apply and snapshot all rely on
     * those ordinals.
     */
    private static final List<String> STATE_NAMES = List.of("play", "stop");
    /**
     * The two alias lists are in the same order as STATE_NAMES, the first beside play and the
     * second beside stop.
     */
    private static final List<List<String>> STATE_ALIASES = List.of(
            List.of("start", "run", "on", "开播", "播放", "开始", "继续", "开"),
            List.of("pause", "halt", "off", "停播", "停止", "暂停", "关闭", "关"));

    /** Source shorthand (lower case) → stream URL. */
    private static final Map<String, String> PRESETS = presets();

    /**
     * Several aliases map to the same URL. Map.copyOf returns an immutable map, and that map does
     * not keep the insertion order of the LinkedHashMap.
     */
    private static Map<String, String> presets() {
        Map<String, String> presets = new java.util.LinkedHashMap<>();
        put(presets, "https://apicnrapp.cnr.cn/html/play.html?channelId=1", "cnr1", "中国之声", "cnr中国之声");
        put(presets, "https://apicnrapp.cnr.cn/html/play.html?channelId=4", "cnr4", "音乐之声", "cnr音乐之声");
        put(presets, "https://apicnrapp.cnr.cn/html/play.html?channelId=16", "cnr16", "中国交通广播", "交通广播", "cnr中国交通广播");
        put(presets, "https://sk.cri.cn/am846.m3u8", "cgtn", "cgtnradio");
        return Map.copyOf(presets);
    }

    /**
     * Keys are lower-cased with Locale.ROOT, the same way expandSource lower-cases its lookup, so
     * "CNR1" and "cnr1" hit the same entry whatever the default locale.
     */
    private static void put(Map<String, String> presets, String url, String... aliases) {
        for (String alias : aliases) {
            presets.put(alias.toLowerCase(Locale.ROOT), url);
        }
    }

    /**
     * These are the outer limits; validate narrows range further to the configured cap.
     */
    private static final List<MachineConfigField> FIELDS = List.of(
            MachineConfigField.primaryEnum("state", STATE_NAMES, STATE_ALIASES),
            MachineConfigField.number("range", 1, 256),
            MachineConfigField.text("source", 1024),
            MachineConfigField.text("name", 256));

    private record AdapterSpec(String id) {
    }

    private static final List<AdapterSpec> SPECS = List.of(
            new AdapterSpec(ID));

    private NetMusicConfigAdapters() {
    }

    /** Registers the big megaphone adapter when NetMusic is available. */
    public static void register() {
        // Checked before megaphoneType is touched, so a missing NetMusic only logs and registers
        // nothing.
        if (!NetMusicCompat.available()) {
            DalteDex.LOGGER.info("[AFN] Optional NetMusic integration not installed");
            return;
        }
        MachineConfigRegistry.registerForType(NetMusicCompat.megaphoneType(), new Adapter());
        DalteDex.LOGGER.info("[AFN] Registered NetMusic big megaphone machine-config adapter");
    }

    /** A fresh adapter instance that is not bound to the registry. */
    public static MachineConfigAdapter headlessAdapter() {
        // Not added to MachineConfigRegistry; it works the same as the registered adapter.
        return new Adapter();
    }

    /**
     * Null gives "". Other input is trimmed and looked up case-insensitively; an unknown value
     * comes back trimmed with its case kept. For example, " cnr4 " becomes the channel-4 URL.
     */
    private static String expandSource(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        String preset = PRESETS.get(trimmed.toLowerCase(Locale.ROOT));
        return preset == null ? trimmed : preset;
    }

    private static final class Adapter implements MachineConfigAdapter {

        @Override
        public String id() {
            return ID;
        }

        @Override
        public boolean matches(BlockEntity blockEntity) {
            return NetMusicCompat.isMegaphone(blockEntity);
        }

        @Override
        public List<MachineConfigField> fields() {
            return FIELDS;
        }

        @Override
        public MachineConfigResult validate(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
            // An empty command is reported as MISSING_VALUE. A non-empty command with no usable
            // field gets the same "no_fields" detail but the UNKNOWN_FIELD reason.
            if (command.size() == 0) {
                return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.MISSING_VALUE, "no_fields");
            }
            // A config edit is any of source/name/range, with or without a state.
            // Only a command that carries neither a state nor a config field is
            // rejected as no_fields.
            final boolean hasConfigEdit = command.has("source") || command.has("name") || command.has("range");
            final MachineConfigValue.EnumValue stateValue = state(command);
            // A command without a state counts as a start here, so a bare config edit is checked
            // as strictly as a play.
            final boolean start = stateValue == null || stateValue.ordinal() == 0;
            if (!hasConfigEdit && stateValue == null) {
                return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.UNKNOWN_FIELD, "no_fields");
            }
            // Source and name checks run only for a start. A stop is accepted even when the stored
            // URL would fail isValidStreamUrl.
            if (start) {
                String source = expandSource(text(command, "source", NetMusicCompat.streamUrl(blockEntity)));
                if (source.isBlank()) {
                    return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.UNKNOWN_VALUE, "empty_source");
                }
                if (!NetMusicCompat.isValidStreamUrl(source)) {
                    return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.UNKNOWN_VALUE, "bad_stream_url");
                }
                String name = text(command, "name", NetMusicCompat.displayName(blockEntity));
                if (name.isBlank()) {
                    return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.UNKNOWN_VALUE, "empty_name");
                }
            }
            // Range is checked for every command, including stop, and falls back to the block's
            // current maximum.
            int range = number(command, "range", NetMusicCompat.maxRange(blockEntity));
            // The configured cap is forced into 1..256. A config of 500 gives 256 and 0 gives 1,
            // so range 300 is then rejected with "expected 1..256".
            int cap = Math.clamp(NetMusicCompat.configMaxRange(), 1, 256);
            if (range < 1 || range > cap) {
                return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.OUT_OF_RANGE,
                        "range_out_of_bounds expected 1.." + cap);
            }
            return MachineConfigResult.accepted(ID);
        }

        @Override
        public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
            try {
                // Read before applyConfig, so the branches below compare against the state the
                // command found.
                boolean wasBroadcasting = NetMusicCompat.broadcasting(blockEntity);
                String source = expandSource(text(command, "source", NetMusicCompat.streamUrl(blockEntity)));
                String name = text(command, "name", NetMusicCompat.displayName(blockEntity));
                int cap = Math.clamp(NetMusicCompat.configMaxRange(), 1, 256);
                // Passed through clampRange with the same cap validate uses.
                int range = NetMusicCompat.clampRange(number(command, "range", NetMusicCompat.maxRange(blockEntity)), cap);
                // changed reports whether applyConfig altered anything. It and wasBroadcasting
                // together choose the result below.
                boolean changed = NetMusicCompat.applyConfig(blockEntity, source, name, range);
                MachineConfigValue.EnumValue stateValue = state(command);
                if (stateValue == null) {
                    // A bare config edit (no explicit state): never start an idle
                    // megaphone, but restart one that was broadcasting so the new
                    // source/name/range take effect.
                    if (changed && wasBroadcasting) {
                        NetMusicCompat.startBroadcast(blockEntity);
                        return MachineConfigResult.accepted(ID, "config_reloaded");
                    }
                    return changed
                            ? MachineConfigResult.accepted(ID, "config_updated")
                            : MachineConfigResult.unchanged(ID);
                }
                // For play: unchanged and already broadcasting returns unchanged. Otherwise the
                // broadcast starts, reported as "config_restarted" when something changed (even if
                // it was idle) and "started" when nothing did.
                if (stateValue.ordinal() == 0) {
                    if (!changed && wasBroadcasting) {
                        return MachineConfigResult.unchanged(ID);
                    }
                    NetMusicCompat.startBroadcast(blockEntity);
                    return MachineConfigResult.accepted(ID, changed ? "config_restarted" : "started");
                }
                // For stop, the config has already been written. A broadcasting megaphone is
                // stopped; an idle one only reports whether that write changed anything.
                if (wasBroadcasting) {
                    NetMusicCompat.stopBroadcast(blockEntity);
                    return MachineConfigResult.accepted(ID, "stopped");
                }
                return changed
                        ? MachineConfigResult.accepted(ID, "config_updated")
                        : MachineConfigResult.unchanged(ID);
            } catch (RuntimeException | LinkageError failure) {
                // Any runtime or linkage failure becomes INTERNAL_ERROR with the exception's
                // simple class name as detail, e.g. "NullPointerException".
                return MachineConfigResult.rejected(ID, MachineConfigResult.Reason.INTERNAL_ERROR,
                        failure.getClass().getSimpleName());
            }
        }

        @Override
        public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
            Map<String, MachineConfigValue> snapshot = new java.util.LinkedHashMap<>();
            // Broadcasting maps to ordinal 0 (play) and idle to 1 (stop), matching STATE_NAMES.
            // The LinkedHashMap keeps the state, range, source, name order.
            snapshot.put("state", new MachineConfigValue.EnumValue(NetMusicCompat.broadcasting(blockEntity) ? 0 : 1));
            snapshot.put("range", new MachineConfigValue.NumberValue(NetMusicCompat.maxRange(blockEntity)));
            snapshot.put("source", new MachineConfigValue.TextValue(NetMusicCompat.streamUrl(blockEntity)));
            snapshot.put("name", new MachineConfigValue.TextValue(NetMusicCompat.displayName(blockEntity)));
            return snapshot;
        }
    }

    /**
     * The command's {@code state} enum, or null when the command carried no
     * state value; null means "leave the running broadcast alone".
     */
    private static MachineConfigValue.EnumValue state(MachineConfigCommand command) {
        // A missing key or a value of any other type yields null.
        return command.get("state") instanceof MachineConfigValue.EnumValue value ? value : null;
    }

    private static String text(MachineConfigCommand command, String field, String fallback) {
        // A missing field or a non-text value yields the fallback, so a wrong-typed source or name
        // silently keeps the block's current value.
        return command.get(field) instanceof MachineConfigValue.TextValue value ? value.text() : fallback;
    }

    private static int number(MachineConfigCommand command, String field, int fallback) {
        // A missing or non-numeric value yields the fallback; a present value is narrowed to int
        // by the cast.
        return command.get(field) instanceof MachineConfigValue.NumberValue value ? (int) value.value() : fallback;
    }
}
