/*
 * Exposes a bridge's channels to ComputerCraft computers as a dynamic peripheral. Lua calls are
 * routed by method index, and their arguments are checked and converted on the calling computer
 * thread. Every change then runs on the server main thread through executeMainThreadTask, after a
 * permission check for that computer. Read calls never query the bridge; they answer from an
 * immutable snapshot held in each computer's session, refreshed each tick by flushPendingEvents
 * and after screen and display edits. Attach and detach keep a reference count per computer ID:
 * the first attachment creates a session that waits for a policy pushed by the bridge, and the
 * last removes it and schedules cleanup. Bridge events pass through a per-session limiter that
 * forwards edge events at once and coalesces and throttles change events.
 */
package com.daltedex.compat.computercraft;

import com.daltedex.api.channel.ChannelTextLimits;
import com.daltedex.bridge.BridgeComputerAccess;
import com.daltedex.bridge.BridgeComputerApiContract;
import com.daltedex.compat.computercraft.utf8support.CcUtf8;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Wraps one BridgeComputerAccess for any number of computers, each with its own ComputerSession
 * keyed by computer ID; two instances compare equal when they wrap the same bridge object.
 */
public final class AFNBridgePeripheral implements IDynamicPeripheral {
    public static final String TYPE = "afn_bridge";
    /**
     * Upper bound for pulse durations in ticks, shared by pulse and pulseTemporary; 1200 ticks is
     * one minute at twenty ticks per second.
     */
    public static final int MAX_PULSE_TICKS = 1200;
    /**
     * Used when a strength argument is omitted; 15 is the top of the 1 to 15 range that
     * readStrength enforces.
     */
    private static final int DEFAULT_STRENGTH = 15;
    private static final int DEFAULT_PULSE_TICKS = 20;
    /**
     * Limits used by luaValue and encodeLuaValue: nesting depth, total strings plus containers in
     * one value, entries in a single table, and characters per string. The string limit is raised
     * to ChannelTextLimits.maximumUtf16Length() when that is larger.
     */
    private static final int MAX_LUA_VALUE_DEPTH = 64;
    private static final int MAX_LUA_VALUE_NODES = 8192;
    private static final int MAX_LUA_VALUE_CONTAINER_ENTRIES = 4096;
    private static final int MAX_LUA_VALUE_STRING_CHARS = 16384;
    /**
     * Limiter settings: at most 2 low-priority events go out in any 4-tick window, and at most 32
     * distinct ones wait; EventLimiter has a worked trace.
     */
    private static final int LOW_EVENT_WINDOW_TICKS = 4;
    private static final int LOW_EVENTS_PER_WINDOW = 2;
    private static final int MAX_PENDING_LOW_EVENTS = 32;
    /**
     * Tick length used to build a tick counter from System.nanoTime when the bridge has no server
     * level; 50 ms per tick gives 20 ticks per second.
     */
    private static final long FALLBACK_TICK_NANOS = 50_000_000L;
    /**
     * Sentinel meaning no limiter window has started yet.
     */
    private static final long NO_EVENT_TICK = Long.MIN_VALUE;
    /**
     * Names in the order callMethod's switch expects: the name at index i must belong to case i
     * there.
     */
    private static final String[] METHODS = BridgeComputerApiContract.methodNames();

    private final BridgeComputerAccess bridge;
    /**
     * For each computer ID, how many times each IComputerAccess is currently attached. Every
     * access synchronizes on this map, which also serialises session creation and removal.
     */
    private final Map<Integer, IdentityHashMap<IComputerAccess, Integer>> attachments = new HashMap<>();
    /**
     * Live session for each attached computer ID. The map is concurrent because read calls, events
     * and the tick flush look sessions up without holding the attachments lock.
     */
    private final Map<Integer, ComputerSession> sessions = new ConcurrentHashMap<>();

    AFNBridgePeripheral(BridgeComputerAccess bridge) {
        this.bridge = bridge;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String[] getMethodNames() {
        // Returns a copy, so a caller editing the array cannot change the shared method table.
        return METHODS.clone();
    }

    @Override
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments arguments)
            throws LuaException {
        if (method < 0 || method >= METHODS.length) {
            throw new LuaException("unknown AFN bridge method index " + method);
        }
        // The computer ID is read once; it keys the session lookup and builds the source ID used
        // by every method below.
        int computerId = computer.getID();
        // Cases 0 to 7, 32, 35, 39 and 41 answer from the cached snapshot on the calling computer
        // thread. All other cases validate their arguments here and then hand the bridge work to
        // the server main thread.
        return switch (method) {
            case 0 -> noArguments(arguments, "listChannels", () -> {
                ReadSnapshot snapshot = requireReadSnapshot(computerId);
                List<Map<String, Object>> channels = snapshot.channels().stream()
                        .map(BridgeComputerAccess.ChannelSnapshot::asMap)
                        .toList();
                return result(channels);
            });
            case 1 -> noArguments(arguments, "listActiveChannels", () -> result(requireReadSnapshot(computerId).activeChannelNames()));
            case 2 -> noArguments(arguments, "listDisplayChannels", () -> result(requireReadSnapshot(computerId).displayChannelNames()));
            case 3 -> getChannel(arguments, computerId);
            case 4 -> getState(arguments, computerId);
            case 5 -> getInformation(arguments, computerId);
            case 6 -> getLastError(arguments, computerId);
            case 7 -> noArguments(arguments, "getDisplayChannel", () -> result(requireReadSnapshot(computerId).selectedDisplayChannel()));
            case 8 -> setDisplayChannel(context, arguments, computerId);
            case 9 -> changeDisplayChannel(context, arguments, computerId, true);
            case 10 -> changeDisplayChannel(context, arguments, computerId, false);
            case 11 -> set(context, arguments, computerId);
            case 12 -> pulse(context, arguments, computerId);
            case 13 -> toggle(context, arguments, computerId);
            case 14 -> clear(context, arguments, computerId);
            case 15 -> clearAll(context, arguments, computerId);
            case 16 -> setInformation(context, arguments, computerId);
            case 17 -> setChannelDisplayed(context, arguments, computerId);
            case 18 -> setDisplayChannels(context, arguments, computerId);
            case 19 -> createChannel(context, arguments, computerId);
            case 20 -> updateChannel(context, arguments, computerId);
            case 21 -> removeChannel(context, arguments, computerId);
            case 22 -> setChannelType(context, arguments, computerId);
            case 23 -> setInformationSubtype(context, arguments, computerId);
            case 24 -> setSynaxisPort(context, arguments, computerId, SynaxisPort.RECEIVE);
            case 25 -> setSynaxisPort(context, arguments, computerId, SynaxisPort.PUBLISH);
            case 26 -> bindRedstone(context, arguments, computerId);
            case 27 -> unbindRedstone(context, arguments, computerId);
            case 28 -> transmit(context, arguments, computerId, false);
            case 29 -> transmit(context, arguments, computerId, true);
            case 30 -> clearTemporary(context, arguments, computerId);
            case 31 -> clearTemporaryAll(context, arguments, computerId);
            case 32 -> getChannelValue(arguments, computerId);
            case 33 -> setChannelValue(context, arguments, computerId, false);
            case 34 -> setChannelValue(context, arguments, computerId, true);
            case 35 -> getFrequency(arguments, computerId);
            case 36 -> setPrimaryFrequency(context, arguments, computerId);
            case 37 -> setSecondary(context, arguments, computerId);
            case 38 -> setSynaxisPort(context, arguments, computerId, SynaxisPort.ACTIVATION);
            case 39 -> noArguments(arguments, "getScreen", () -> result(requireReadSnapshot(computerId).screen()));
            case 40 -> setScreen(context, arguments, computerId);
            case 41 -> getChannelDisplay(arguments, computerId);
            case 42 -> setChannelDisplay(context, arguments, computerId);
            default -> throw new LuaException("unknown AFN bridge method index " + method);
        };
    }

    /**
     * Display settings are looked up by the lower-cased name, so they match only entries stored
     * under lower-case keys; an unknown name yields nil.
     */
    private MethodResult getChannelDisplay(IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "getChannelDisplay");
        return result(requireReadSnapshot(computerId).displays().get(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Converts the table on the computer thread and applies it on the main thread. It then
     * refreshes every readable session's snapshot at once, so a following getScreen sees the
     * change without waiting for the next tick.
     */
    private MethodResult setScreen(ILuaContext context, IArguments arguments, int computerId) throws LuaException {
        requireArgumentRange(arguments, "setScreen", 1, 1);
        @SuppressWarnings("unchecked")
        Map<Object, Object> changes = (Map<Object, Object>) luaValue(arguments.getTable(0));
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            Map<String, Object> result = bridge.setScreenFromComputer(changes);
            refreshReadSnapshots();
            return values(result);
        });
    }

    /**
     * Same pattern as setScreen, but for one channel's display table. The name is only stripped
     * here and is passed to the bridge as given.
     */
    private MethodResult setChannelDisplay(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setChannelDisplay", 2, 2);
        String name = luaString(arguments, 0).strip();
        @SuppressWarnings("unchecked")
        Map<Object, Object> changes = (Map<Object, Object>) luaValue(arguments.getTable(1));
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            Map<String, Object> result = bridge.setChannelDisplayFromComputer(name, changes);
            refreshReadSnapshots();
            return values(result);
        });
    }

    /**
     * The lookup ignores case through ReadSnapshot.find; a missing channel returns nil instead of
     * raising an error.
     */
    private MethodResult getChannel(IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "getChannel");
        BridgeComputerAccess.ChannelSnapshot channel = requireReadSnapshot(computerId).find(name);
        return result(channel == null ? null : channel.asMap());
    }

    /**
     * Builds a fixed set of fields in insertion order. revision is the channel's value revision,
     * the same number that getInformation and getChannelValue report.
     */
    private MethodResult getState(IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "getState");
        BridgeComputerAccess.ChannelSnapshot channel = requireReadSnapshot(computerId).find(name);
        if (channel == null) {
            return result(null);
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("receive_enabled", channel.receiveEnabled());
        state.put("active", channel.active());
        state.put("strength", channel.strength());
        state.put("displayed", channel.displayed());
        state.put("type", channel.type());
        state.put("subtype", channel.subtype());
        state.put("value_present", channel.valuePresent());
        state.put("value_kind", channel.valueKind());
        state.put("revision", channel.valueRevision());
        return result(state);
    }

    /**
     * Returns nil both for an unknown channel and for a channel with no value present. A present
     * value that is null is reported as an empty string.
     */
    private MethodResult getInformation(IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "getInformation");
        BridgeComputerAccess.ChannelSnapshot channel = requireReadSnapshot(computerId).find(name);
        if (channel == null || !channel.valuePresent()) {
            return result(null);
        }
        Map<String, Object> information = new LinkedHashMap<>();
        information.put("value", channel.channelValue() == null ? "" : channel.channelValue());
        information.put("subtype", channel.valueKind());
        information.put("revision", channel.valueRevision());
        return result(information);
    }

    private MethodResult getChannelValue(IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "getChannelValue");
        BridgeComputerAccess.ChannelSnapshot channel = requireReadSnapshot(computerId).find(name);
        return result(channel == null ? null : channel.valueMap());
    }

    private MethodResult getFrequency(IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "getFrequency");
        BridgeComputerAccess.ChannelSnapshot channel = requireReadSnapshot(computerId).find(name);
        return result(channel == null ? null : channel.frequencyMap());
    }

    /**
     * A blank stored error is reported as nil, so a script can test the result for truthiness.
     */
    private MethodResult getLastError(IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "getLastError");
        BridgeComputerAccess.ChannelSnapshot channel = requireReadSnapshot(computerId).find(name);
        String error = channel == null || channel.lastError().isBlank() ? null : channel.lastError();
        return result(error);
    }

    /**
     * Moving the display selection needs only read permission, not configure permission.
     */
    private MethodResult setDisplayChannel(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        String name = oneName(arguments, "setDisplayChannel");
        return context.executeMainThreadTask(() -> {
            requireRead(computerId);
            return values(bridge.selectDisplayChannel(name));
        });
    }

    /**
     * Both directions share this body: next calls selectNextDisplayChannel, otherwise
     * selectPreviousDisplayChannel, and an empty Optional becomes nil.
     */
    private MethodResult changeDisplayChannel(ILuaContext context, IArguments arguments, int computerId,
            boolean next) throws LuaException {
        String method = next ? "nextDisplayChannel" : "previousDisplayChannel";
        return noArguments(arguments, method, () -> context.executeMainThreadTask(() -> {
            requireRead(computerId);
            Optional<String> selected = next ? bridge.selectNextDisplayChannel()
                    : bridge.selectPreviousDisplayChannel();
            return values(selected.orElse(null));
        }));
    }

    /**
     * Takes a name and an optional strength, which defaults to 15. The action is recorded under
     * the source ID, e.g. cc:7 for computer 7, so clear and detach cleanup remove only this
     * computer's share. A failure is reported to the bridge before the result map is returned.
     */
    private MethodResult set(ILuaContext context, IArguments arguments, int computerId) throws LuaException {
        requireArgumentRange(arguments, "set", 1, 2);
        String name = luaString(arguments, 0);
        int strength = readStrength(arguments, 1, DEFAULT_STRENGTH);
        String sourceId = sourceId(computerId);
        return context.executeMainThreadTask(() -> {
            requireActivation(computerId);
            BridgeComputerAccess.ActionResult result = bridge.setFromExternal(sourceId, name, strength);
            reportRejected(sourceId, "set", name, result);
            return values(actionMap(result));
        });
    }

    /**
     * The duration defaults to 20 ticks and is checked on the computer thread. A duration of 0 or
     * 1201 therefore fails before any main-thread work is queued.
     */
    private MethodResult pulse(ILuaContext context, IArguments arguments, int computerId) throws LuaException {
        requireArgumentRange(arguments, "pulse", 1, 3);
        String name = luaString(arguments, 0);
        int strength = readStrength(arguments, 1, DEFAULT_STRENGTH);
        int duration = arguments.optInt(2, DEFAULT_PULSE_TICKS);
        if (duration < 1 || duration > MAX_PULSE_TICKS) {
            throw new LuaException("pulse duration must be between 1 and " + MAX_PULSE_TICKS + " ticks");
        }
        String sourceId = sourceId(computerId);
        return context.executeMainThreadTask(() -> {
            requireActivation(computerId);
            BridgeComputerAccess.ActionResult result =
                    bridge.pulseFromExternal(sourceId, name, strength, duration);
            reportRejected(sourceId, "pulse", name, result);
            return values(actionMap(result));
        });
    }

    /**
     * Same arguments and activation check as set. The reply carries success, error, active and the
     * effective strength.
     */
    private MethodResult toggle(ILuaContext context, IArguments arguments, int computerId) throws LuaException {
        requireArgumentRange(arguments, "toggle", 1, 2);
        String name = luaString(arguments, 0);
        int strength = readStrength(arguments, 1, DEFAULT_STRENGTH);
        String sourceId = sourceId(computerId);
        return context.executeMainThreadTask(() -> {
            requireActivation(computerId);
            BridgeComputerAccess.ActionResult result =
                    bridge.toggleFromExternal(sourceId, name, strength);
            reportRejected(sourceId, "toggle", name, result);
            return values(actionMap(result));
        });
    }

    /**
     * Needs only authorization, not activation, so a computer without activation permission can
     * still withdraw its own share of a channel.
     */
    private MethodResult clear(ILuaContext context, IArguments arguments, int computerId) throws LuaException {
        String name = oneName(arguments, "clear");
        String sourceId = sourceId(computerId);
        return context.executeMainThreadTask(() -> {
            requireAuthorized(computerId);
            return values(actionMap(bridge.clearExternalSource(sourceId, name)));
        });
    }

    /**
     * Unlike clear, no source ID is passed to the bridge, and configure permission is required.
     */
    private MethodResult clearAll(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        String channel = oneName(arguments, "clearAll");
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(actionMap(bridge.clearChannelFromComputer(channel)));
        });
    }

    /**
     * Takes a name, a value and an optional expected revision. The value goes through luaValue on
     * the computer thread so that size limits fail early; with two arguments the expectation is
     * empty.
     */
    private MethodResult setInformation(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setInformation", 2, 3);
        String name = luaString(arguments, 0).strip();
        Object value = luaValue(arguments.get(1));
        OptionalLong expected = arguments.count() == 3
                ? OptionalLong.of(arguments.getLong(2))
                : OptionalLong.empty();
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(actionMap(
                    bridge.setInformationFromComputer(name, value, expected)));
        });
    }

    /**
     * Serves setChannelValue (name, value, optional revision) and clearChannelValue (name,
     * optional revision). The revision sits one slot earlier when clearing: setChannelValue("a",
     * 5, 3) and clearChannelValue("a", 3) both pass 3.
     */
    private MethodResult setChannelValue(ILuaContext context, IArguments arguments, int computerId, boolean clear)
            throws LuaException {
        String method = clear ? "clearChannelValue" : "setChannelValue";
        requireArgumentRange(arguments, method, clear ? 1 : 2, clear ? 2 : 3);
        String name = luaString(arguments, 0).strip();
        Object value = clear ? null : luaValue(arguments.get(1));
        int revisionIndex = clear ? 1 : 2;
        OptionalLong expected = arguments.count() > revisionIndex
                ? OptionalLong.of(arguments.getLong(revisionIndex))
                : OptionalLong.empty();
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            BridgeComputerAccess.ActionResult result = clear
                    ? bridge.clearChannelValueFromComputer(name, expected)
                    : bridge.setChannelValueFromComputer(name, value, expected);
            // valueActionMap reads the channel fresh from the bridge here on the main thread, so
            // the reply shows the value just written instead of the cached snapshot.
            return values(valueActionMap(result, name));
        });
    }

    /**
     * Channel name is stripped; the frequency string is passed on only decoded.
     */
    private MethodResult setPrimaryFrequency(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setPrimaryFrequency", 2, 2);
        String channel = luaString(arguments, 0).strip();
        String frequency = luaString(arguments, 1);
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.setPrimaryFrequencyFromComputer(channel, frequency).asMap());
        });
    }

    /**
     * The mode is required and the frequency is optional; without a third argument an empty string
     * is sent.
     */
    private MethodResult setSecondary(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setSecondary", 2, 3);
        String channel = luaString(arguments, 0).strip();
        String mode = luaString(arguments, 1).strip();
        String frequency = arguments.count() == 3 ? luaString(arguments, 2) : "";
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.setSecondaryFromComputer(channel, mode, frequency).asMap());
        });
    }

    private MethodResult setChannelDisplayed(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setChannelDisplayed", 2, 2);
        String name = luaString(arguments, 0).strip();
        boolean displayed = arguments.getBoolean(1);
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.setChannelDisplayedFromComputer(name, displayed));
        });
    }

    /**
     * The table must be a Lua sequence of non-blank strings. Keys 1 to n are looked up as long,
     * then as double. For {"a","b"} the size is 2 and both lookups succeed. For {[1]="a",[3]="b"}
     * the size is also 2, key 2 is missing, and the call fails.
     */
    private MethodResult setDisplayChannels(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setDisplayChannels", 1, 1);
        @SuppressWarnings("unchecked")
        Map<Object, Object> table = (Map<Object, Object>) arguments.getTable(0);
        ArrayList<String> names = new ArrayList<>();
        for (int index = 1; index <= table.size(); index++) {
            Object value = table.get((long) index);
            if (value == null) {
                value = table.get((double) index);
            }
            if (!(value instanceof String rawName)) {
                throw new LuaException("setDisplayChannels expects a sequence of channel names");
            }
            String name = CcUtf8.decodeLua(rawName);
            if (name.isBlank()) {
                throw new LuaException("setDisplayChannels expects a sequence of channel names");
            }
            names.add(name);
        }
        if (names.size() != table.size()) {
            throw new LuaException("setDisplayChannels expects a sequence of channel names");
        }
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.setDisplayChannelsFromComputer(names));
        });
    }

    /**
     * Accepts two layouts. The unified layout is chosen when type is absent or any newer key
     * appears; otherwise the legacy keys are used. {name="x", value="hi"} is unified:
     * value_present defaults to true and type becomes information because frequency is blank.
     * {name="x", type="frequency", frequency="f"} is legacy, with subtype defaulting to text.
     */
    private MethodResult createChannel(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "createChannel", 1, 1);
        @SuppressWarnings("unchecked")
        Map<Object, Object> table = (Map<Object, Object>) arguments.getTable(0);
        // Any key outside this list, including numeric array keys, fails the call instead of being
        // ignored.
        rejectUnknown(table, "createChannel",
                "name", "type", "frequency", "subtype", "value", "receive_enabled",
                "displayed", "attach_auth", "primary_frequency", "secondary_mode",
                "secondary_frequency", "value_present", "value_kind", "channel_value");
        String name = requiredString(table, "name");
        boolean receiveEnabled = optionalBoolean(table, "receive_enabled", true);
        boolean displayed = optionalBoolean(table, "displayed", true);
        boolean unified = !table.containsKey("type")
                || hasAny(table, "primary_frequency", "secondary_mode", "secondary_frequency",
                "value_present", "value_kind", "channel_value");
        BridgeComputerAccess.ChannelDefinition definition;
        if (unified) {
            // An old and a new name for the same field may both appear only if they agree; the new
            // name is the one read afterwards.
            rejectAliasConflict(table, "frequency", "primary_frequency", "createChannel");
            rejectAliasConflict(table, "subtype", "value_kind", "createChannel");
            rejectAliasConflict(table, "value", "channel_value", "createChannel");
            String frequency = aliasedString(table, "primary_frequency", "frequency", "");
            String subtype = aliasedString(table, "value_kind", "subtype", "");
            boolean valueSpecified = table.containsKey("channel_value") || table.containsKey("value");
            Object value = luaValue(table.containsKey("channel_value")
                    ? table.get("channel_value") : table.get("value"));
            // value_present only defaults to whether a value was supplied, so stating it
            // explicitly can only confirm that; any mismatch is an error.
            boolean valuePresent = optionalBoolean(table, "value_present", valueSpecified);
            if (valuePresent != valueSpecified) {
                throw new LuaException(valuePresent
                        ? "createChannel value_present=true requires channel_value"
                        : "createChannel cannot supply channel_value when value_present=false");
            }
            if (!valuePresent && !subtype.isBlank()) {
                throw new LuaException("createChannel value_kind requires a present channel_value");
            }
            // attach_auth is folded into secondary_mode: true on its own means auth. When both are
            // given they must agree, so attach_auth=true with secondary_mode="none" fails.
            boolean legacyAttach = optionalBoolean(table, "attach_auth", false);
            String secondaryMode = optionalString(table, "secondary_mode",
                    legacyAttach ? "auth" : "none");
            if (table.containsKey("attach_auth")
                    && legacyAttach != "auth".equalsIgnoreCase(secondaryMode)) {
                throw new LuaException("createChannel attach_auth conflicts with secondary_mode");
            }
            String secondaryFrequency = optionalString(table, "secondary_frequency", "");
            // With no explicit type, a channel with no frequency and a present value becomes
            // information; everything else becomes frequency.
            String type = optionalString(table, "type",
                    frequency.isBlank() && valuePresent ? "information" : "frequency");
            definition = new BridgeComputerAccess.ChannelDefinition(name, type, frequency, subtype,
                    value, receiveEnabled, displayed, "auth".equalsIgnoreCase(secondaryMode),
                    secondaryMode, secondaryFrequency, valuePresent, true);
        } else {
            // Legacy defaults are frequency type, empty frequency and text subtype;
            // receive_enabled and displayed default to true, as in the unified path.
            String type = optionalString(table, "type", "frequency");
            String frequency = optionalString(table, "frequency", "");
            String subtype = optionalString(table, "subtype", "text");
            Object value = luaValue(table.get("value"));
            boolean attachAuth = optionalBoolean(table, "attach_auth", false);
            definition = new BridgeComputerAccess.ChannelDefinition(name, type, frequency, subtype,
                    value, receiveEnabled, displayed, attachAuth);
        }
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.createChannelFromComputer(definition).asMap());
        });
    }

    /**
     * Every field is optional, and null in the patch means leave unchanged. The unified path is
     * taken only when a newer key is present, unlike createChannel, where a missing type also
     * selects it.
     */
    private MethodResult updateChannel(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "updateChannel", 2, 2);
        String channel = luaString(arguments, 0).strip();
        @SuppressWarnings("unchecked")
        Map<Object, Object> table = (Map<Object, Object>) arguments.getTable(1);
        rejectUnknown(table, "updateChannel",
                "name", "type", "frequency", "subtype", "value", "receive_enabled",
                "displayed", "attach_auth", "primary_frequency", "secondary_mode",
                "secondary_frequency", "value_present", "value_kind", "channel_value");
        boolean unified = hasAny(table, "primary_frequency",
                "secondary_mode", "secondary_frequency", "value_present", "value_kind", "channel_value");
        BridgeComputerAccess.ChannelPatch patch;
        if (unified) {
            rejectAliasConflict(table, "frequency", "primary_frequency", "updateChannel");
            rejectAliasConflict(table, "subtype", "value_kind", "updateChannel");
            rejectAliasConflict(table, "value", "channel_value", "updateChannel");
            boolean valueSpecified = table.containsKey("channel_value") || table.containsKey("value");
            // value_present stays null when absent, so only an explicit false can conflict with a
            // supplied value.
            Boolean valuePresent = nullableBoolean(table, "value_present");
            if (Boolean.FALSE.equals(valuePresent) && valueSpecified) {
                throw new LuaException("updateChannel cannot supply channel_value when value_present=false");
            }
            String secondaryMode = nullableString(table, "secondary_mode");
            Boolean legacyAttach = nullableBoolean(table, "attach_auth");
            // attach_auth on its own is translated into a secondary mode. When both are present
            // they must agree, and the patch's own attach_auth slot is left null.
            if (secondaryMode == null && legacyAttach != null) {
                secondaryMode = legacyAttach ? "auth" : "none";
            } else if (secondaryMode != null && legacyAttach != null
                    && legacyAttach != "auth".equalsIgnoreCase(secondaryMode)) {
                throw new LuaException("updateChannel attach_auth conflicts with secondary_mode");
            }
            // valueSpecified travels next to the value because the converted value is null when
            // the key is absent.
            patch = new BridgeComputerAccess.ChannelPatch(nullableString(table, "name"), null,
                    aliasedNullableString(table, "primary_frequency", "frequency"),
                    aliasedNullableString(table, "value_kind", "subtype"),
                    luaValue(table.containsKey("channel_value")
                            ? table.get("channel_value") : table.get("value")),
                    valueSpecified, nullableBoolean(table, "receive_enabled"),
                    nullableBoolean(table, "displayed"), null, secondaryMode,
                    nullableString(table, "secondary_frequency"), valuePresent, true);
        } else {
            boolean valueSpecified = table.containsKey("value");
            patch = new BridgeComputerAccess.ChannelPatch(nullableString(table, "name"),
                    nullableString(table, "type"), nullableString(table, "frequency"),
                    nullableString(table, "subtype"), luaValue(table.get("value")), valueSpecified,
                    nullableBoolean(table, "receive_enabled"), nullableBoolean(table, "displayed"),
                    nullableBoolean(table, "attach_auth"));
        }
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.updateChannelFromComputer(channel, patch).asMap());
        });
    }

    /**
     * Removal needs configure permission; the bridge's configuration result is returned as a map.
     */
    private MethodResult removeChannel(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        String channel = oneName(arguments, "removeChannel");
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.removeChannelFromComputer(channel).asMap());
        });
    }

    /**
     * The optional third argument is a new value. specified tells the bridge whether one was
     * given, since an absent value and a converted null look the same.
     */
    private MethodResult setChannelType(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setChannelType", 2, 3);
        String channel = luaString(arguments, 0).strip();
        String type = luaString(arguments, 1).strip();
        boolean specified = arguments.count() == 3;
        Object value = specified ? luaValue(arguments.get(2)) : null;
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.setChannelTypeFromComputer(
                    channel, type, value, specified).asMap());
        });
    }

    /**
     * Same argument shape and handling as setChannelType, applied to the information subtype.
     */
    private MethodResult setInformationSubtype(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "setInformationSubtype", 2, 3);
        String channel = luaString(arguments, 0).strip();
        String subtype = luaString(arguments, 1).strip();
        boolean specified = arguments.count() == 3;
        Object value = specified ? luaValue(arguments.get(2)) : null;
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.setInformationSubtypeFromComputer(
                    channel, subtype, value, specified).asMap());
        });
    }

    /**
     * One body serves the receive, publish and activation ports. Arguments are channel, enabled,
     * an optional format and an optional x and y pair.
     */
    private MethodResult setSynaxisPort(ILuaContext context, IArguments arguments, int computerId,
            SynaxisPort direction) throws LuaException {
        String method = switch (direction) {
            case RECEIVE -> "setSynaxisReceive";
            case PUBLISH -> "setSynaxisPublish";
            case ACTIVATION -> "setSynaxisActivation";
        };
        requireArgumentRange(arguments, method, 2, 5);
        String channel = luaString(arguments, 0).strip();
        boolean enabled = arguments.getBoolean(1);
        String format = arguments.count() >= 3 ? luaString(arguments, 2).strip() : "";
        Integer x = arguments.count() >= 4 ? arguments.getInt(3) : null;
        Integer y = arguments.count() >= 5 ? arguments.getInt(4) : null;
        // x and y must come together: four arguments give x without y and fail, while two, three
        // or five arguments are accepted.
        if ((x == null) != (y == null)) {
            throw new LuaException(method + " requires both x and y");
        }
        BridgeComputerAccess.PortUpdate port =
                new BridgeComputerAccess.PortUpdate(enabled, format, x, y);
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            BridgeComputerAccess.ConfigurationResult result = switch (direction) {
                case RECEIVE -> bridge.setSynaxisReceiveFromComputer(channel, port);
                case PUBLISH -> bridge.setSynaxisPublishFromComputer(channel, port);
                case ACTIVATION -> bridge.setSynaxisActivationFromComputer(channel, port);
            };
            return values(result.asMap());
        });
    }

    /**
     * Strength is 1 to 15 or the string all, which readRedstoneBindingStrength turns into 0.
     */
    private MethodResult bindRedstone(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "bindRedstone", 3, 3);
        String channel = luaString(arguments, 0).strip();
        String side = luaString(arguments, 1).strip();
        int strength = readRedstoneBindingStrength(arguments, 2);
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.bindRedstoneFromComputer(channel, side, strength).asMap());
        });
    }

    private MethodResult unbindRedstone(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "unbindRedstone", 2, 2);
        String channel = luaString(arguments, 0).strip();
        String side = luaString(arguments, 1).strip();
        return context.executeMainThreadTask(() -> {
            requireConfigure(computerId);
            return values(bridge.unbindRedstoneFromComputer(channel, side).asMap());
        });
    }

    /**
     * transmit takes frequency, strength and attachAuth; pulseTemporary inserts a duration before
     * attachAuth. Both need activation, report rejections with an empty channel name, and return a
     * map that includes the handle clearTemporary needs.
     */
    private MethodResult transmit(ILuaContext context, IArguments arguments, int computerId, boolean pulse)
            throws LuaException {
        String method = pulse ? "pulseTemporary" : "transmit";
        requireArgumentRange(arguments, method, pulse ? 1 : 1, pulse ? 4 : 3);
        String frequency = luaString(arguments, 0).strip();
        int strength = readStrength(arguments, 1, DEFAULT_STRENGTH);
        int duration = pulse ? arguments.optInt(2, DEFAULT_PULSE_TICKS) : 0;
        int authIndex = pulse ? 3 : 2;
        // attachAuth is false when its slot is absent; only an argument that is present is read as
        // a boolean.
        boolean attachAuth = arguments.count() > authIndex && arguments.getBoolean(authIndex);
        if (pulse && (duration < 1 || duration > MAX_PULSE_TICKS)) {
            throw new LuaException("pulse duration must be between 1 and " + MAX_PULSE_TICKS + " ticks");
        }
        String source = sourceId(computerId);
        return context.executeMainThreadTask(() -> {
            requireActivation(computerId);
            BridgeComputerAccess.TemporaryResult result = pulse
                    ? bridge.pulseTemporaryFromExternal(source, frequency, strength, duration, attachAuth)
                    : bridge.transmitTemporaryFromExternal(source, frequency, strength, attachAuth);
            reportRejected(source, method, "", result);
            return values(temporaryMap(result));
        });
    }

    /**
     * Clears one temporary transmission by the handle that transmit or pulseTemporary returned,
     * under this computer's source ID; authorization alone is enough.
     */
    private MethodResult clearTemporary(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        requireArgumentRange(arguments, "clearTemporary", 1, 1);
        String handle = luaString(arguments, 0).strip();
        String source = sourceId(computerId);
        return context.executeMainThreadTask(() -> {
            requireAuthorized(computerId);
            return values(actionMap(bridge.clearTemporaryFromExternal(source, handle)));
        });
    }

    /**
     * The bridge's result for clearing every temporary transmission of this source is returned as
     * it is.
     */
    private MethodResult clearTemporaryAll(ILuaContext context, IArguments arguments, int computerId)
            throws LuaException {
        String source = sourceId(computerId);
        return noArguments(arguments, "clearTemporaryAll", () -> context.executeMainThreadTask(() -> {
            requireAuthorized(computerId);
            return values(bridge.clearTemporaryFromExternal(source));
        }));
    }

    /**
     * Rejections are reported to the bridge only for failed actions; successes leave no record.
     * The overload below does the same for temporary results.
     */
    private void reportRejected(String sourceId, String operation, String channel,
            BridgeComputerAccess.ActionResult result) {
        if (!result.success()) {
            bridge.reportComputerRejection(sourceId, operation, result.error(), channel);
        }
    }

    private void reportRejected(String sourceId, String operation, String channel,
            BridgeComputerAccess.TemporaryResult result) {
        if (!result.success()) {
            bridge.reportComputerRejection(sourceId, operation, result.error(), channel);
        }
    }

    /**
     * Set.of throws on duplicate elements, so each allowed key must be listed once. Keys that are
     * not strings are named in the error by their own text form.
     */
    private static void rejectUnknown(Map<?, ?> table, String method, String... allowed)
            throws LuaException {
        Set<String> keys = Set.of(allowed);
        for (Object key : table.keySet()) {
            if (!(key instanceof String text) || !keys.contains(text)) {
                throw new LuaException(method + " received unknown field " + key);
            }
        }
    }

    /**
     * True as soon as one key is present; used to choose which layout a table follows.
     */
    private static boolean hasAny(Map<?, ?> table, String... keys) {
        for (String key : keys) {
            if (table.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two strings count as equal if they match ignoring case and surrounding whitespace after
     * decoding, so "Alpha " and "alpha" pass. Values of any other type must be equal by
     * Objects.equals.
     */
    private static void rejectAliasConflict(Map<?, ?> table, String legacy, String unified,
            String method) throws LuaException {
        if (table.containsKey(legacy) && table.containsKey(unified)) {
            Object first = table.get(legacy);
            Object second = table.get(unified);
            boolean same = first instanceof String left && second instanceof String right
                    ? CcUtf8.decodeLua(left).strip().equalsIgnoreCase(CcUtf8.decodeLua(right).strip())
                    : Objects.equals(first, second);
            if (!same) {
                throw new LuaException(method + " received conflicting "
                        + legacy + " and " + unified + " fields");
            }
        }
    }

    /**
     * Reads the preferred key when present, else the legacy key, else the fallback. Both keys go
     * through optionalString, so a non-string still fails.
     */
    private static String aliasedString(Map<?, ?> table, String preferred, String legacy,
            String fallback) throws LuaException {
        return table.containsKey(preferred)
                ? optionalString(table, preferred, fallback)
                : optionalString(table, legacy, fallback);
    }

    /**
     * Like aliasedString, but yields null when neither key exists, which the patch treats as
     * unchanged.
     */
    private static String aliasedNullableString(Map<?, ?> table, String preferred, String legacy)
            throws LuaException {
        if (table.containsKey(preferred)) {
            return optionalString(table, preferred, null);
        }
        return table.containsKey(legacy) ? optionalString(table, legacy, null) : null;
    }

    /**
     * Missing, non-string and blank-after-strip values all give the same "is required" error.
     */
    private static String requiredString(Map<?, ?> table, String key) throws LuaException {
        Object value = table.get(key);
        if (value instanceof String text) {
            String decoded = CcUtf8.decodeLua(text).strip();
            if (!decoded.isEmpty()) {
                return decoded;
            }
        }
        throw new LuaException(key + " is required");
    }

    /**
     * A missing key gives the fallback, and strings are decoded and stripped. Numbers and other
     * types are not coerced; they are rejected.
     */
    private static String optionalString(Map<?, ?> table, String key, String fallback)
            throws LuaException {
        Object value = table.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof String text) {
            return CcUtf8.decodeLua(text).strip();
        }
        throw new LuaException(key + " must be a string");
    }

    /**
     * Null when the key is absent, so a patch can leave the field unchanged.
     */
    private static String nullableString(Map<?, ?> table, String key) throws LuaException {
        return table.containsKey(key) ? optionalString(table, key, null) : null;
    }

    private static boolean optionalBoolean(Map<?, ?> table, String key, boolean fallback)
            throws LuaException {
        Object value = table.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean bool) {
            return bool;
        }
        throw new LuaException(key + " must be a boolean");
    }

    /**
     * Three states for patches: absent is null, a stored Boolean is returned as it is, and any
     * other type fails.
     */
    private static Boolean nullableBoolean(Map<?, ?> table, String key) throws LuaException {
        return table.containsKey(key) ? optionalBoolean(table, key, false) : null;
    }

    /**
     * Runs inside main-thread tasks; requirePolicy first enforces initialization and
     * authorization.
     */
    private void requireRead(int computerId) throws LuaException {
        if (!requirePolicy(computerId).read()) {
            throw new LuaException("computer read access is disabled on this AFN bridge");
        }
    }

    /**
     * Runs on the calling computer thread without touching the bridge. It repeats requirePolicy's
     * checks inline, adds the read check, and returns whatever snapshot the session last received.
     */
    private ReadSnapshot requireReadSnapshot(int computerId) throws LuaException {
        ComputerSession session = sessions.get(computerId);
        if (session == null || !session.initialized) {
            throw new LuaException("computer access is not initialized on this AFN bridge");
        }
        BridgeComputerAccess.ComputerPolicy policy = session.policy;
        if (!policy.authorized()) {
            throw new LuaException("computer is not whitelisted on this AFN bridge");
        }
        if (!policy.read()) {
            throw new LuaException("computer read access is disabled on this AFN bridge");
        }
        return session.readSnapshot;
    }

    private void requireActivation(int computerId) throws LuaException {
        if (!requirePolicy(computerId).activate()) {
            throw new LuaException("computer activation is disabled on this AFN bridge");
        }
    }

    private void requireConfigure(int computerId) throws LuaException {
        if (!requirePolicy(computerId).configure()) {
            throw new LuaException("computer configuration access is disabled on this AFN bridge");
        }
    }

    /**
     * Requires authorization only, with no read, activate or configure flag.
     */
    private void requireAuthorized(int computerId) throws LuaException {
        requirePolicy(computerId);
    }

    /**
     * A session exists only while the computer is attached, and initialized turns true only after
     * the bridge pushes a first policy. Until then, calls made right after attach fail with the
     * not-initialized error.
     */
    private BridgeComputerAccess.ComputerPolicy requirePolicy(int computerId)
            throws LuaException {
        ComputerSession session = sessions.get(computerId);
        if (session == null || !session.initialized) {
            throw new LuaException("computer access is not initialized on this AFN bridge");
        }
        BridgeComputerAccess.ComputerPolicy policy = session.policy;
        if (!policy.authorized()) {
            throw new LuaException("computer is not whitelisted on this AFN bridge");
        }
        return policy;
    }

    /**
     * Fixed reply shape shared by the action methods; a null error becomes an empty string, so
     * scripts always get a string.
     */
    private static Map<String, Object> actionMap(BridgeComputerAccess.ActionResult result) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", result.success());
        response.put("error", result.error() == null ? "" : result.error());
        response.put("active", result.active());
        response.put("strength", result.effectiveStrength());
        return response;
    }

    /**
     * If the bridge has no channel under this name, e.g. after a failed set on an unknown name,
     * the reply carries only the action fields.
     */
    private Map<String, Object> valueActionMap(BridgeComputerAccess.ActionResult result,
            String channelName) {
        Map<String, Object> response = actionMap(result);
        bridge.channelSnapshot(channelName).ifPresent(channel -> {
            response.put("value_present", channel.valuePresent());
            response.put("value_kind", channel.valueKind());
            response.put("value", channel.valuePresent() && channel.channelValue() != null
                    ? channel.channelValue() : "");
            response.put("revision", channel.valueRevision());
        });
        return response;
    }

    /**
     * Same shape as actionMap plus the handle, with a null handle sent as an empty string.
     */
    private static Map<String, Object> temporaryMap(BridgeComputerAccess.TemporaryResult result) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", result.success());
        response.put("error", result.error() == null ? "" : result.error());
        response.put("active", result.active());
        response.put("strength", result.effectiveStrength());
        response.put("handle", result.handle() == null ? "" : result.handle());
        return response;
    }

    /**
     * Every string argument read this way passes through CcUtf8.decodeLua before use.
     */
    private static String luaString(IArguments arguments, int index) throws LuaException {
        return CcUtf8.decodeLua(arguments.getString(index));
    }

    // Decodes a Lua argument into plain Java values, bounding its size and nesting depth.
    private static Object luaValue(Object value) throws LuaException {
        return luaValue(value, new java.util.IdentityHashMap<>(), new LuaValueBudget(), 0);
    }

    /**
     * Numbers, booleans and null pass through without using the budget. Each string and each
     * container costs one node of the shared 8192, and depth counts container levels, so a table
     * nested 64 deep fails. seen is keyed by identity and filled before recursing. A table
     * referenced twice, or one that contains itself, therefore maps to one decoded copy, and a
     * cycle ends instead of recursing forever.
     */
    private static Object luaValue(Object value, java.util.IdentityHashMap<Object, Object> seen,
            LuaValueBudget budget, int depth) throws LuaException {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof String text) {
            budget.consumeNode();
            if (text.length() > Math.max(MAX_LUA_VALUE_STRING_CHARS,
                    ChannelTextLimits.maximumUtf16Length())) {
                throw new LuaException("channel value is too large");
            }
            return CcUtf8.decodeLua(text);
        }
        if (depth >= MAX_LUA_VALUE_DEPTH) {
            throw new LuaException("channel value is too deeply nested");
        }
        Object existing = seen.get(value);
        if (existing != null) {
            return existing;
        }
        budget.consumeNode();
        if (value instanceof Map<?, ?> map) {
            if (map.size() > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                throw new LuaException("channel value table is too large");
            }
            Map<Object, Object> decoded = new LinkedHashMap<>(Math.max(4, map.size()));
            seen.put(value, decoded);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = luaValue(entry.getKey(), seen, budget, depth + 1);
                Object item = luaValue(entry.getValue(), seen, budget, depth + 1);
                // Entries whose key or value converts to null are left out of the copy.
                if (key != null && item != null) {
                    decoded.put(key, item);
                }
            }
            return decoded;
        }
        if (value instanceof List<?> list) {
            if (list.size() > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                throw new LuaException("channel value table is too large");
            }
            List<Object> decoded = new ArrayList<>(list.size());
            seen.put(value, decoded);
            // Unlike maps, lists keep null items, so positions stay as they were.
            for (Object item : list) {
                decoded.add(luaValue(item, seen, budget, depth + 1));
            }
            return decoded;
        }
        if (value instanceof Collection<?> collection) {
            if (collection.size() > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                throw new LuaException("channel value table is too large");
            }
            List<Object> decoded = new ArrayList<>(collection.size());
            seen.put(value, decoded);
            for (Object item : collection) {
                decoded.add(luaValue(item, seen, budget, depth + 1));
            }
            return decoded;
        }
        if (value instanceof Object[] array) {
            if (array.length > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                throw new LuaException("channel value table is too large");
            }
            Object[] decoded = new Object[array.length];
            seen.put(value, decoded);
            for (int index = 0; index < array.length; index++) {
                decoded[index] = luaValue(array[index], seen, budget, depth + 1);
            }
            return decoded;
        }
        // Any other type is returned unchanged, after being counted as one node.
        return value;
    }

    /**
     * Counts nodes for one top-level luaValue call. A fresh budget is made for each argument, so
     * the limits apply to each argument separately.
     */
    private static final class LuaValueBudget {
        private int nodes;

        private void consumeNode() throws LuaException {
            if (++nodes > MAX_LUA_VALUE_NODES) {
                throw new LuaException("channel value is too large");
            }
        }
    }

    /**
     * A missing argument gives the fallback; 0, 16 and negative values are refused, so set("a", 0)
     * fails.
     */
    private static int readStrength(IArguments arguments, int index, int fallback)
            throws LuaException {
        int strength = arguments.optInt(index, fallback);
        if (strength < 1 || strength > 15) {
            throw new LuaException("signal strength must be between 1 and 15");
        }
        return strength;
    }

    /**
     * Returns 0 as the marker for all. The string check comes first because getInt would reject a
     * string argument.
     */
    private static int readRedstoneBindingStrength(IArguments arguments, int index)
            throws LuaException {
        Object value = arguments.get(index);
        if (value instanceof String text) {
            if ("all".equalsIgnoreCase(CcUtf8.decodeLua(text).strip())) {
                return 0;
            }
            throw new LuaException("redstone binding strength must be 'all' or between 1 and 15");
        }
        int strength = arguments.getInt(index);
        if (strength >= 1 && strength <= 15) {
            return strength;
        }
        throw new LuaException("redstone binding strength must be 'all' or between 1 and 15");
    }

    /**
     * Shared by every single-name method: exactly one argument, stripped, and not empty.
     */
    private static String oneName(IArguments arguments, String method) throws LuaException {
        requireArgumentRange(arguments, method, 1, 1);
        String name = luaString(arguments, 0).strip();
        if (name.isEmpty()) {
            throw new LuaException("channel name cannot be empty");
        }
        return name;
    }

    /**
     * Example message: pulse with four arguments gives "pulse expects 1 to 3 arguments". The
     * singular form appears only when the maximum is 1.
     */
    private static void requireArgumentRange(IArguments arguments, String method, int minimum, int maximum)
            throws LuaException {
        int count = arguments.count();
        if (count < minimum || count > maximum) {
            String expected = minimum == maximum
                    ? Integer.toString(minimum)
                    : minimum + " to " + maximum;
            throw new LuaException(method + " expects " + expected + " argument" + (maximum == 1 ? "" : "s"));
        }
    }

    /**
     * Checks that no arguments were given before running the body, so the body can assume an empty
     * argument list.
     */
    private static MethodResult noArguments(IArguments arguments, String method, LuaCall call) throws LuaException {
        requireArgumentRange(arguments, method, 0, 0);
        return call.run();
    }

    /**
     * result builds a MethodResult for direct returns, and values builds the Object[] that
     * main-thread tasks return; both encode the value first.
     */
    private static MethodResult result(Object value) {
        return MethodResult.of(encodeLuaValue(value));
    }

    private static Object[] values(Object value) {
        return new Object[] { encodeLuaValue(value) };
    }

    // Strings with non-ASCII characters are handed to Lua as UTF-8 bytes; containers
    // that need no conversion are returned unchanged.
    private static Object encodeLuaValue(Object value) {
        return encodeLuaValue(value, new java.util.IdentityHashMap<>(), new LuaOutputBudget(), 0);
    }

    /**
     * Copies only what changes. Each container gets a new copy, registered in copies before
     * recursion; if no child came back as a different object, the copy is dropped and the original
     * returned. When the output budget runs out, depth passes 64, or a container holds more than
     * 4096 entries, the value is returned unconverted instead of failing.
     */
    private static Object encodeLuaValue(Object value, java.util.IdentityHashMap<Object, Object> copies,
            LuaOutputBudget budget, int depth) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (!budget.consume() || depth > MAX_LUA_VALUE_DEPTH) {
            return value;
        }
        if (value instanceof String text) {
            if (!CcUtf8.hasUnicode(text))
                return text;
            return text.getBytes(StandardCharsets.UTF_8);
        }
        Object cached = copies.get(value);
        if (cached != null) {
            return cached;
        }
        if (value instanceof Map<?, ?> map) {
            if (map.size() > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                return value;
            }
            Map<Object, Object> converted = new LinkedHashMap<>(Math.max(4, map.size()));
            copies.put(value, converted);
            boolean changed = false;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = encodeLuaValue(entry.getKey(), copies, budget, depth + 1);
                Object item = encodeLuaValue(entry.getValue(), copies, budget, depth + 1);
                // changed compares by identity, so only a child that came back as a new object,
                // such as a string turned into bytes, marks the container as changed.
                converted.put(key, item);
                changed |= key != entry.getKey() || item != entry.getValue();
            }
            if (!changed) {
                // Removing the entry lets later references to the same unchanged container fall
                // back to the original as well.
                copies.remove(value);
                return value;
            }
            return converted;
        }
        if (value instanceof List<?> list) {
            if (list.size() > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                return value;
            }
            List<Object> converted = new ArrayList<>(list.size());
            copies.put(value, converted);
            boolean changed = false;
            for (Object item : list) {
                Object next = encodeLuaValue(item, copies, budget, depth + 1);
                converted.add(next);
                changed |= next != item;
            }
            if (!changed) {
                copies.remove(value);
                return value;
            }
            return converted;
        }
        if (value instanceof Object[] array) {
            if (array.length > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                return value;
            }
            Object[] converted = new Object[array.length];
            copies.put(value, converted);
            boolean changed = false;
            for (int i = 0; i < array.length; i++) {
                converted[i] = encodeLuaValue(array[i], copies, budget, depth + 1);
                changed |= converted[i] != array[i];
            }
            if (!changed) {
                copies.remove(value);
                return value;
            }
            return converted;
        }
        if (value instanceof Collection<?> collection) {
            if (collection.size() > MAX_LUA_VALUE_CONTAINER_ENTRIES) {
                return value;
            }
            List<Object> converted = new ArrayList<>(collection.size());
            copies.put(value, converted);
            boolean changed = false;
            for (Object item : collection) {
                Object next = encodeLuaValue(item, copies, budget, depth + 1);
                converted.add(next);
                changed |= next != item;
            }
            if (!changed) {
                copies.remove(value);
                return value;
            }
            return converted;
        }
        return value;
    }

    /**
     * Unlike LuaValueBudget it never throws; consume just reports whether the 8192-node allowance
     * still holds.
     */
    private static final class LuaOutputBudget {
        private int nodes;

        private boolean consume() {
            return ++nodes <= MAX_LUA_VALUE_NODES;
        }
    }

    /**
     * Body passed to noArguments; unlike a plain supplier it may throw LuaException.
     */
    @FunctionalInterface
    private interface LuaCall {
        MethodResult run() throws LuaException;
    }

    /**
     * Source ID for this computer, e.g. cc:12 for computer 12. The same string keys its actions,
     * its event listener and its cleanup.
     */
    private static String sourceId(int computerId) {
        return "cc:" + computerId;
    }

    /**
     * Counts attachments per computer ID and per IComputerAccess. Only the first attachment for an
     * ID creates a session and starts policy registration, and that registration runs after the
     * lock is released. The provider registration happens on every attach.
     */
    @Override
    public void attach(IComputerAccess computer) {
        int computerId = computer.getID();
        ComputerSession session = null;
        boolean firstComputerReference;
        synchronized (attachments) {
            IdentityHashMap<IComputerAccess, Integer> references =
                    attachments.computeIfAbsent(computerId, ignored -> new IdentityHashMap<>());
            firstComputerReference = references.isEmpty();
            references.merge(computer, 1, Integer::sum);
            if (firstComputerReference) {
                session = new ComputerSession(computerId);
                sessions.put(computerId, session);
            }
        }
        AFNBridgePeripheralProvider.registerActive(this);
        if (firstComputerReference) {
            schedulePolicyInitialization(session);
        }
    }

    /**
     * Lowers the count for this IComputerAccess. When no attachment for the ID remains, it removes
     * the session, clears its limiter, unregisters this peripheral from the provider once no
     * session is left at all, and schedules cleanup. A detach for an ID or access that is not
     * counted changes nothing.
     */
    @Override
    public void detach(IComputerAccess computer) {
        int computerId = computer.getID();
        boolean lastAttachment = false;
        ComputerSession detachedSession = null;
        synchronized (attachments) {
            IdentityHashMap<IComputerAccess, Integer> references = attachments.get(computerId);
            if (references != null) {
                Integer count = references.get(computer);
                if (count != null && count > 1) {
                    references.put(computer, count - 1);
                } else {
                    references.remove(computer);
                }
                if (references.isEmpty()) {
                    attachments.remove(computerId);
                    detachedSession = sessions.remove(computerId);
                    lastAttachment = true;
                }
            }
        }
        if (lastAttachment) {
            if (sessions.isEmpty()) {
                AFNBridgePeripheralProvider.unregisterActive(this);
            }
            if (detachedSession != null) {
                detachedSession.eventLimiter.clear();
            }
            scheduleDetachedCleanup(computerId, detachedSession);
        }
    }

    /**
     * For a block-entity bridge the cleanup runs on the server thread, and only when its level is
     * a ServerLevel; any other bridge runs it at once. The task first removes the old session's
     * policy listener. It clears the source's event listener and signals only if the computer has
     * not reattached by the time it runs.
     */
    private void scheduleDetachedCleanup(int computerId, ComputerSession detachedSession) {
        Runnable cleanup = () -> {
            if (detachedSession != null) {
                bridge.removeComputerPolicyListener(computerId, detachedSession.policyListener);
            }
            synchronized (attachments) {
                if (attachments.containsKey(computerId)) {
                    return;
                }
            }
            String source = sourceId(computerId);
            bridge.removeComputerEventListener(source);
            bridge.clearExternalSource(source);
        };
        if (bridge instanceof BlockEntity blockEntity) {
            if (blockEntity.getLevel() instanceof ServerLevel level) {
                level.getServer().execute(cleanup);
            }
            return;
        }
        cleanup.run();
    }

    private void schedulePolicyInitialization(ComputerSession session) {
        if (session == null) {
            return;
        }
        // Block-entity bridges register the policy listener on the server thread.
        Runnable register = () -> {
            // A detach may happen before the server runs this task; the stale session then
            // registers nothing.
            if (!isCurrentSession(session)) {
                return;
            }
            bridge.addComputerPolicyListener(session.computerId, session.policyListener);
        };
        if (bridge instanceof BlockEntity blockEntity) {
            if (blockEntity.getLevel() instanceof ServerLevel level) {
                level.getServer().execute(register);
            }
            return;
        }
        register.run();
    }

    /**
     * Called through the session's policy listener; pushes for another ID or for a session that is
     * no longer current are ignored. A null policy counts as DENIED. The snapshot is stored before
     * the policy, and both before initialized, so a computer thread that sees initialized set also
     * sees the policy and snapshot written with it.
     */
    private void acceptComputerPolicy(ComputerSession session, int computerId,
            BridgeComputerAccess.ComputerPolicy pushedPolicy) {
        if (computerId != session.computerId || !isCurrentSession(session)) {
            return;
        }
        BridgeComputerAccess.ComputerPolicy next = pushedPolicy == null
                ? BridgeComputerAccess.ComputerPolicy.DENIED : pushedPolicy;
        BridgeComputerAccess.ComputerPolicy previous = session.policy;
        boolean previouslyInitialized = session.initialized;
        session.readSnapshot = next.read() ? captureReadSnapshot() : ReadSnapshot.EMPTY;
        session.policy = next;
        session.initialized = true;
        String source = sourceId(computerId);
        // The event listener is added only on the change from unreadable to readable, so repeated
        // readable pushes do not add it twice. Losing read removes it and drops queued events.
        boolean previouslyReadable = previouslyInitialized && previous.read();
        if (next.read()) {
            if (!previouslyReadable) {
                bridge.addComputerEventListener(source,
                        event -> queueComputerEvent(computerId, event));
            }
        } else {
            bridge.removeComputerEventListener(source);
            session.eventLimiter.clear();
        }
        // Losing authorization or activation clears every signal held under this computer's source
        // ID. The first push never triggers this, because previouslyInitialized is false then.
        boolean authorizationRevoked = previouslyInitialized
                && previous.authorized() && !next.authorized();
        boolean activationRevoked = previouslyInitialized
                && previous.activate() && !next.activate();
        if (authorizationRevoked || activationRevoked) {
            bridge.clearExternalSource(source);
        }
    }

    /**
     * A session is current only while it is still the one mapped to its ID and at least one
     * attachment for that ID remains.
     */
    private boolean isCurrentSession(ComputerSession session) {
        if (sessions.get(session.computerId) != session) {
            return false;
        }
        synchronized (attachments) {
            IdentityHashMap<IComputerAccess, Integer> references =
                    attachments.get(session.computerId);
            return references != null && !references.isEmpty();
        }
    }

    /**
     * Events go to just one attached IComputerAccess for this ID, the first the identity map
     * yields, so a computer attached more than once still gets each event once. Low-priority
     * events may be held back and sent on a later flush.
     */
    private void queueComputerEvent(int computerId, BridgeComputerAccess.ComputerEvent event) {
        ComputerSession session = sessions.get(computerId);
        if (session == null || !session.initialized || !session.policy.read()) {
            return;
        }
        IComputerAccess computer;
        synchronized (attachments) {
            IdentityHashMap<IComputerAccess, Integer> references = attachments.get(computerId);
            if (references == null || references.isEmpty()) {
                return;
            }
            computer = references.keySet().iterator().next();
        }
        long tick = currentEventTick();
        for (BridgeComputerAccess.ComputerEvent queued : session.eventLimiter.accept(event, tick)) {
            deliverComputerEvent(computer, queued);
        }
    }

    /**
     * Acts only for a block-entity bridge whose level belongs to the given server; game time
     * serves as the limiter clock, as in currentEventTick.
     */
    void flushPendingEvents(MinecraftServer server) {
        if (server == null || !(bridge instanceof BlockEntity blockEntity)
                || !(blockEntity.getLevel() instanceof ServerLevel level)
                || level.getServer() != server) {
            return;
        }
        // Refresh the read snapshots once per tick, then release rate-limited events.
        refreshReadSnapshots();
        long tick = level.getGameTime();
        for (ComputerSession session : sessions.values()) {
            if (!session.initialized || !session.policy.read()) {
                continue;
            }
            IComputerAccess computer;
            synchronized (attachments) {
                IdentityHashMap<IComputerAccess, Integer> references = attachments.get(session.computerId);
                if (references == null || references.isEmpty()) {
                    continue;
                }
                computer = references.keySet().iterator().next();
            }
            for (BridgeComputerAccess.ComputerEvent event : session.eventLimiter.flush(tick)) {
                deliverComputerEvent(computer, event);
            }
        }
    }

    /**
     * Drops every session's snapshot and pending events but keeps its policy, so the next refresh
     * restores snapshots for readable sessions.
     */
    void clearPendingEvents() {
        for (ComputerSession session : sessions.values()) {
            session.readSnapshot = ReadSnapshot.EMPTY;
            session.eventLimiter.clear();
        }
    }

    /**
     * Captures the bridge once and gives the same immutable snapshot to every readable session;
     * sessions without read get EMPTY. If no session can read, nothing is captured and the
     * existing snapshots stay as they are.
     */
    void refreshReadSnapshots() {
        boolean readable = false;
        for (ComputerSession session : sessions.values()) {
            if (session.initialized && session.policy.read()) {
                readable = true;
                break;
            }
        }
        if (!readable) {
            return;
        }
        ReadSnapshot snapshot = captureReadSnapshot();
        for (ComputerSession session : sessions.values()) {
            if (session.initialized && session.policy.read()) {
                session.readSnapshot = snapshot;
            } else {
                session.readSnapshot = ReadSnapshot.EMPTY;
            }
        }
    }

    /**
     * Names are lower-cased with Locale.ROOT, so lookups do not depend on the server locale. If
     * two channels differ only by case, the later one in the list wins the key. Active names keep
     * the bridge's channel order.
     */
    private ReadSnapshot captureReadSnapshot() {
        List<BridgeComputerAccess.ChannelSnapshot> channels = List.copyOf(bridge.channelSnapshots());
        Map<String, BridgeComputerAccess.ChannelSnapshot> byName = new LinkedHashMap<>();
        for (BridgeComputerAccess.ChannelSnapshot channel : channels) {
            byName.put(channel.name().toLowerCase(Locale.ROOT), channel);
        }
        List<String> active = channels.stream()
                .filter(BridgeComputerAccess.ChannelSnapshot::active)
                .map(BridgeComputerAccess.ChannelSnapshot::name)
                .toList();
        return new ReadSnapshot(channels, Map.copyOf(byName), active,
                List.copyOf(bridge.displayChannelNames()),
                bridge.selectedDisplayChannel().orElse(null),
                bridge.computerScreenSnapshot(), bridge.computerDisplaySnapshots());
    }

    /**
     * The event data becomes a single table argument after the event name. Because a runtime
     * failure is swallowed, it cannot abort the loops that deliver to the remaining sessions.
     */
    private static void deliverComputerEvent(IComputerAccess computer,
            BridgeComputerAccess.ComputerEvent event) {
        try {
            computer.queueEvent(event.name(), new Object[] { event.data() });
        } catch (RuntimeException ignored) {
            // Delivery failures are ignored.
        }
    }

    /**
     * Uses game time when the bridge is a block entity in a server level. Otherwise it derives a
     * tick count from System.nanoTime at 50 ms per tick, so 1_000_000_000 ns gives 20.
     */
    private long currentEventTick() {
        if (bridge instanceof BlockEntity blockEntity
                && blockEntity.getLevel() instanceof ServerLevel level) {
            return level.getGameTime();
        }
        return System.nanoTime() / FALLBACK_TICK_NANOS;
    }

    @Override
    public Object getTarget() {
        return bridge;
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Equality compares the identity of the wrapped bridge object, not of this wrapper.
        return other == this || other instanceof AFNBridgePeripheral peripheral && peripheral.bridge == bridge;
    }

    private enum SynaxisPort {
        RECEIVE,
        PUBLISH,
        ACTIVATION
    }

    /**
     * Per-computer state, declared as an inner class so its policy listener can call back into
     * this peripheral. policy, readSnapshot and initialized are volatile because policy pushes and
     * tick refreshes write them while computer threads read them.
     */
    private final class ComputerSession {
        private final int computerId;
        private final BridgeComputerAccess.ComputerPolicyListener policyListener;
        private final EventLimiter eventLimiter = new EventLimiter();
        private volatile ReadSnapshot readSnapshot = ReadSnapshot.EMPTY;
        private volatile BridgeComputerAccess.ComputerPolicy policy =
                BridgeComputerAccess.ComputerPolicy.DENIED;
        private volatile boolean initialized;

        private ComputerSession(int computerId) {
            this.computerId = computerId;
            this.policyListener = (changedId, changedPolicy) ->
                    acceptComputerPolicy(this, changedId, changedPolicy);
        }
    }

    /**
     * Immutable view of the bridge, built by captureReadSnapshot. The compact constructor copies
     * every collection, so later changes on the bridge never show through.
     */
    private record ReadSnapshot(
            List<BridgeComputerAccess.ChannelSnapshot> channels,
            Map<String, BridgeComputerAccess.ChannelSnapshot> channelsByName,
            List<String> activeChannelNames,
            List<String> displayChannelNames,
            String selectedDisplayChannel,
            Map<String, Object> screen,
            Map<String, Map<String, Object>> displays) {
        /**
         * Held before the first policy arrives and by sessions without read access.
         */
        private static final ReadSnapshot EMPTY =
                new ReadSnapshot(List.of(), Map.of(), List.of(), List.of(), null,
                        Map.of(), Map.of());

        private ReadSnapshot {
            channels = List.copyOf(channels);
            channelsByName = Map.copyOf(channelsByName);
            activeChannelNames = List.copyOf(activeChannelNames);
            displayChannelNames = List.copyOf(displayChannelNames);
            screen = Map.copyOf(screen);
            displays = Map.copyOf(displays);
        }

        private BridgeComputerAccess.ChannelSnapshot find(String name) {
            return name == null ? null : channelsByName.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Events that are not low-priority pass at once. The three change events are coalesced by name
     * and channel and sent at most two per four ticks. From an empty state, change events at ticks
     * 100 and 101 both go out, one at 102 waits, and the flush at tick 104 opens a new window and
     * sends it. accept, flush and clear are synchronized, so they never interleave.
     */
    private static final class EventLimiter {
        private final LinkedHashMap<PendingEventKey, BridgeComputerAccess.ComputerEvent> pending = new LinkedHashMap<>();
        private long windowStart = NO_EVENT_TICK;
        private int sentInWindow;

        private synchronized List<BridgeComputerAccess.ComputerEvent> accept(
                BridgeComputerAccess.ComputerEvent event, long tick) {
            if (event == null) {
                return List.of();
            }
            // An edge event first drops any pending change events for its channel, so none of them
            // can arrive after it.
            if (!isLowPriorityEvent(event.name())) {
                if (isChannelEdgeEvent(event.name())) {
                    discardChannel(event);
                }
                return List.of(event);
            }
            // Removing before putting moves a repeated key to the end of the insertion order. The
            // newest version of an event then waits behind other keys instead of keeping its old
            // place.
            PendingEventKey key = PendingEventKey.of(event);
            pending.remove(key);
            pending.put(key, event);
            // Beyond 32 pending keys, the oldest are dropped first.
            while (pending.size() > MAX_PENDING_LOW_EVENTS) {
                Iterator<PendingEventKey> iterator = pending.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
            return drainIfDue(tick);
        }

        private synchronized List<BridgeComputerAccess.ComputerEvent> flush(long tick) {
            return drainIfDue(tick);
        }

        private synchronized void clear() {
            pending.clear();
            windowStart = NO_EVENT_TICK;
            sentInWindow = 0;
        }

        /**
         * Opens a new window when none exists, when the tick went backwards, or when 4 or more
         * ticks have passed since the window began. It then sends pending events oldest first
         * until 2 have gone out in the current window.
         */
        private List<BridgeComputerAccess.ComputerEvent> drainIfDue(long tick) {
            if (windowStart == NO_EVENT_TICK || tick < windowStart
                    || tick - windowStart >= LOW_EVENT_WINDOW_TICKS) {
                windowStart = tick;
                sentInWindow = 0;
            }
            if (pending.isEmpty() || sentInWindow >= LOW_EVENTS_PER_WINDOW) {
                return List.of();
            }
            ArrayList<BridgeComputerAccess.ComputerEvent> result =
                    new ArrayList<>(Math.min(LOW_EVENTS_PER_WINDOW - sentInWindow, pending.size()));
            while (sentInWindow < LOW_EVENTS_PER_WINDOW && !pending.isEmpty()) {
                Map.Entry<PendingEventKey, BridgeComputerAccess.ComputerEvent> entry =
                        pending.entrySet().iterator().next();
                result.add(entry.getValue());
                pending.remove(entry.getKey());
                sentInWindow++;
            }
            return result;
        }

        /**
         * Channels are matched exactly; an event without a usable channel name discards nothing.
         */
        private void discardChannel(BridgeComputerAccess.ComputerEvent event) {
            Object value = event.data().get("channel");
            if (!(value instanceof String channel) || channel.isBlank()) {
                return;
            }
            pending.keySet().removeIf(key -> key.channel().equals(channel));
        }

        private static boolean isLowPriorityEvent(String name) {
            return "afn_channel_changed".equals(name)
                    || "afn_channel_value_changed".equals(name)
                    || "afn_information_changed".equals(name);
        }

        private static boolean isChannelEdgeEvent(String name) {
            return "afn_channel_started".equals(name)
                    || "afn_channel_stopped".equals(name)
                    || "afn_channel_timeout".equals(name);
        }
    }

    /**
     * A missing or non-string channel maps to the empty string, so such events coalesce by name
     * alone.
     */
    private record PendingEventKey(String name, String channel) {
        private static PendingEventKey of(BridgeComputerAccess.ComputerEvent event) {
            Object value = event.data().get("channel");
            return new PendingEventKey(event.name(), value instanceof String text ? text : "");
        }
    }
}
