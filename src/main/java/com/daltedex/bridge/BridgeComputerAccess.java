/*
 * Describes the surface a bridge offers to computer-facing code: reading channel snapshots and
 * permissions, driving channels from named external sources, reconfiguring channels, and
 * subscribing to per-channel events. Answers come back as immutable records, several of which
 * flatten themselves into string-keyed maps with snake_case keys. ChannelSnapshot and
 * ComputerEvent normalize nulls in their compact constructors, and ComputerPolicy clears every
 * permission when authorization is off. The four screen methods have defaults that return an empty
 * map or an unsupported-error map, so only implementations that support screens need to override
 * them.
 */
package com.daltedex.bridge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;

public interface BridgeComputerAccess {

    /**
     * Read-only view of one channel; the compact constructor below replaces null strings and ports
     * with defaults, so asMap emits no null for those fields.
     */
    public record ChannelSnapshot(
        String id,
        String name,
        String type,
        String subtype,
        boolean receiveEnabled,
        boolean active,
        int strength,
        Object value,
        boolean displayed,
        boolean attachAuth,
        long informationRevision,
        String lastError,
        PortSnapshot synaxisReceive,
        PortSnapshot synaxisPublish,
        List<RedstoneBindingSnapshot> redstoneBindings,
        int schemaVersion,
        String primaryFrequency,
        String secondaryMode,
        String secondaryFrequency,
        boolean valuePresent,
        String valueKind,
        Object channelValue,
        long valueRevision,
        PortSnapshot synaxisActivation
    ) {
        /**
         * Derives the later components from the first fifteen: schemaVersion 1, secondaryMode
         * "auth" or "none" from attachAuth, and valueRevision copied from informationRevision. For
         * example, type "frequency" with value "abc" gives primaryFrequency "abc". Type
         * "information" with subtype "text" gives valuePresent true, valueKind "text" and
         * channelValue equal to value. Any other type leaves the value fields empty. A null type
         * yields primaryFrequency "", because this derivation runs before the compact constructor
         * turns the type into "frequency".
         */
        public ChannelSnapshot(String id, String name, String type, String subtype,
            boolean receiveEnabled, boolean active, int strength, Object value, boolean displayed,
            boolean attachAuth, long informationRevision, String lastError, PortSnapshot synaxisReceive,
            PortSnapshot synaxisPublish, List<RedstoneBindingSnapshot> redstoneBindings) {
            this(id, name, type, subtype, receiveEnabled, active, strength, value, displayed, attachAuth,
                informationRevision, lastError, synaxisReceive, synaxisPublish, redstoneBindings, 1,
                "frequency".equals(type) && value instanceof String text ? text : "",
                attachAuth ? "auth" : "none", "", "information".equals(type),
                "information".equals(type) ? subtype : "",
                "information".equals(type) ? value : null, informationRevision,
                new PortSnapshot(false, "real", 50, 50));
        }

        /**
         * Every path into the record passes through here, including the fifteen-argument
         * constructor.
         */
        public ChannelSnapshot {
            id = id == null ? "" : id;
            name = name == null ? "" : name;
            type = type == null ? "frequency" : type;
            subtype = subtype == null ? "" : subtype;
            value = value == null ? "" : value;
            lastError = lastError == null ? "" : lastError;
            synaxisReceive = synaxisReceive == null ? new PortSnapshot(false, "real", 50, 50) : synaxisReceive;
            synaxisPublish = synaxisPublish == null ? new PortSnapshot(false, "real", 50, 50) : synaxisPublish;
            // List.copyOf yields an unmodifiable list and throws if any binding in it is null.
            redstoneBindings = List.copyOf(redstoneBindings == null ? List.of() : redstoneBindings);
            // Clamps the schema version, so 0 or a negative number becomes 1.
            schemaVersion = Math.max(1, schemaVersion);
            primaryFrequency = primaryFrequency == null ? "" : primaryFrequency;
            secondaryMode = secondaryMode == null ? "none" : secondaryMode;
            secondaryFrequency = secondaryFrequency == null ? "" : secondaryFrequency;
            // The kind is blanked unless a value is present, so an absent value never reports a
            // stale kind.
            valueKind = valuePresent && valueKind != null ? valueKind : "";
            // Drops any value passed in with valuePresent false, so that value cannot appear
            // through channelValue.
            if (!valuePresent) {
                channelValue = null;
            }
            // A negative revision is stored as 0.
            valueRevision = Math.max(0L, valueRevision);
            synaxisActivation = synaxisActivation == null
                ? new PortSnapshot(false, "real", 50, 50)
                : synaxisActivation;
        }

        /**
         * Uses a LinkedHashMap so keys come out in the order they are inserted;
         * informationRevision is published under the key "revision", not "information_revision".
         */
        public Map<String, Object> asMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", id);
            result.put("name", name);
            result.put("type", type);
            result.put("subtype", subtype);
            result.put("receive_enabled", receiveEnabled);
            result.put("active", active);
            result.put("strength", strength);
            result.put("value", value);
            result.put("displayed", displayed);
            result.put("attach_auth", attachAuth);
            result.put("revision", informationRevision);
            result.put("last_error", lastError);
            result.put("synaxis_receive", synaxisReceive.asMap());
            result.put("synaxis_publish", synaxisPublish.asMap());
            result.put("redstone_bindings", redstoneBindings.stream().map(RedstoneBindingSnapshot::asMap).toList());
            result.put("schema_version", schemaVersion);
            result.put("primary_frequency", primaryFrequency);
            result.put("secondary_mode", secondaryMode);
            result.put("secondary_frequency", secondaryFrequency);
            result.put("value_present", valuePresent);
            result.put("value_kind", valueKind);
            // An absent or null channel value is written as "", matching valueMap.
            result.put("channel_value", valuePresent && channelValue != null ? channelValue : "");
            result.put("value_revision", valueRevision);
            result.put("synaxis_activation", synaxisActivation.asMap());
            return result;
        }

        /**
         * Returns only the value fields, with the same "" substitution as asMap, for callers that
         * need just the channel value.
         */
        public Map<String, Object> valueMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("present", valuePresent);
            result.put("kind", valueKind);
            result.put("value", valuePresent && channelValue != null ? channelValue : "");
            result.put("revision", valueRevision);
            return result;
        }

        /**
         * Groups the frequency settings together with attachAuth, which the fifteen-argument
         * constructor uses to pick secondaryMode.
         */
        public Map<String, Object> frequencyMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("primary", primaryFrequency);
            result.put("secondary_mode", secondaryMode);
            result.put("secondary_frequency", secondaryFrequency);
            result.put("attach_auth", attachAuth);
            return result;
        }
    }

    public record ActionResult(boolean success, String error, boolean active, int effectiveStrength) {}

    public record ComputerEvent(String name, Map<String, Object> data) {
        public ComputerEvent {
            // A null or blank name falls back to "afn_channel_changed"; Map.copyOf makes data
            // unmodifiable and throws on null keys or values.
            name = name == null || name.isBlank() ? "afn_channel_changed" : name;
            data = data == null ? Map.of() : Map.copyOf(data);
        }
    }

    public record ChannelDefinition(String name, String type, String frequency, String subtype, Object value,
        boolean receiveEnabled, boolean displayed, boolean attachAuth, String secondaryMode,
        String secondaryFrequency, boolean valuePresent, boolean unifiedDefinition) {
        /**
         * The shorter form sets valuePresent when the type equals "information" in any letter case
         * or a value is supplied. For example, type "INFORMATION" with a null value is still
         * marked present. It also sets unifiedDefinition to false.
         */
        public ChannelDefinition(String name, String type, String frequency, String subtype, Object value,
            boolean receiveEnabled, boolean displayed, boolean attachAuth) {
            this(name, type, frequency, subtype, value, receiveEnabled, displayed, attachAuth,
                attachAuth ? "auth" : "none", "", "information".equalsIgnoreCase(type) || value != null, false);
        }
    }

    public record ChannelPatch(String name, String type, String frequency, String subtype, Object value,
        boolean valueSpecified, Boolean receiveEnabled, Boolean displayed, Boolean attachAuth,
        String secondaryMode, String secondaryFrequency, Boolean valuePresent, boolean unifiedPatch) {
        /**
         * The shorter form leaves the secondary fields null and sets unifiedPatch false.
         * valuePresent is TRUE only when valueSpecified is set, and null otherwise.
         */
        public ChannelPatch(String name, String type, String frequency, String subtype, Object value,
            boolean valueSpecified, Boolean receiveEnabled, Boolean displayed, Boolean attachAuth) {
            this(name, type, frequency, subtype, value, valueSpecified, receiveEnabled, displayed, attachAuth,
                null, null, valueSpecified ? Boolean.TRUE : null, false);
        }
    }

    public record PortUpdate(boolean enabled, String format, Integer x, Integer y) {}

    public record PortSnapshot(boolean enabled, String format, int x, int y) {
        public Map<String, Object> asMap() {
            // Map.of gives an unmodifiable map with no fixed key order and throws if format is
            // null.
            return Map.of("enabled", enabled, "format", format, "x", x, "y", y);
        }
    }

    public record RedstoneBindingSnapshot(String side, int strength) {
        public Map<String, Object> asMap() {
            // A strength of 0 is reported as the string "all" and any other value as the number; a
            // null side makes Map.of throw.
            return Map.of("side", side, "strength", strength == 0 ? "all" : strength);
        }
    }

    public record ConfigurationResult(boolean success, String error, ChannelSnapshot channel) {
        public Map<String, Object> asMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", success);
            // A null error becomes "". A null channel stays null, which the LinkedHashMap accepts,
            // unlike the Map.of maps above.
            result.put("error", error == null ? "" : error);
            result.put("channel", channel == null ? null : channel.asMap());
            return result;
        }
    }

    /**
     * Like ActionResult but also carries a handle string.
     */
    public record TemporaryResult(boolean success, String error, boolean active, int effectiveStrength, String handle) {}

    public record ComputerPolicy(boolean authorized, boolean read, boolean activate, boolean configure) {
        public static final ComputerPolicy DENIED = new ComputerPolicy(false, false, false, false);

        public ComputerPolicy {
            // Without authorization all three flags are forced false, so new ComputerPolicy(false,
            // true, true, true) equals DENIED.
            if (!authorized) {
                read = false;
                activate = false;
                configure = false;
            }
        }
    }

    @FunctionalInterface
    public interface ComputerPolicyListener {
        /**
         * Called with the computer id the listener was registered under, together with the new
         * policy.
         */
        void onPolicyChanged(int computerId, ComputerPolicy policy);
    }

    List<ChannelSnapshot> channelSnapshots();
    Optional<ChannelSnapshot> channelSnapshot(String channel);
    List<String> activeChannelNames();
    List<String> displayChannelNames();
    Optional<String> selectedDisplayChannel();
    boolean allowsComputerRead();
    boolean allowsComputerActivate();
    boolean allowsComputerConfigure();
    void setComputerPermissions(boolean read, boolean activate, boolean configure);
    void addComputerPolicyListener(int computerId, ComputerPolicyListener listener);
    void removeComputerPolicyListener(int computerId, ComputerPolicyListener listener);
    boolean selectDisplayChannel(String channel);
    Optional<String> selectNextDisplayChannel();
    Optional<String> selectPreviousDisplayChannel();
    /**
     * Operations named FromExternal take a source string that identifies the caller.
     */
    ActionResult setFromExternal(String source, String channel, int strength);
    ActionResult pulseFromExternal(String source, String channel, int strength, int ticks);
    ActionResult toggleFromExternal(String source, String channel, int strength);
    ActionResult clearExternalSource(String source, String channel);
    /**
     * This overload takes only a source and returns an int instead of an ActionResult.
     */
    int clearExternalSource(String source);
    ActionResult clearChannelFromComputer(String channel);
    /**
     * Each value write takes an OptionalLong expected revision alongside the channel and value.
     */
    ActionResult setInformationFromComputer(String channel, Object value, OptionalLong expectedRevision);
    ActionResult setChannelValueFromComputer(String channel, Object value, OptionalLong expectedRevision);
    ActionResult clearChannelValueFromComputer(String channel, OptionalLong expectedRevision);
    boolean setChannelDisplayedFromComputer(String channel, boolean displayed);
    boolean setDisplayChannelsFromComputer(List<String> channels);
    /**
     * Defaults to an empty map for implementations that do not support screens.
     */
    default Map<String, Object> computerScreenSnapshot() {
        return Map.of();
    }

    default Map<String, Map<String, Object>> computerDisplaySnapshots() {
        return Map.of();
    }

    /**
     * The default reports failure with error "screen_configuration_unsupported" and does not read
     * changes.
     */
    default Map<String, Object> setScreenFromComputer(Map<?, ?> changes) {
        return Map.of("success", false, "error", "screen_configuration_unsupported");
    }

    default Map<String, Object> setChannelDisplayFromComputer(String channel, Map<?, ?> changes) {
        return Map.of("success", false, "error", "screen_configuration_unsupported");
    }

    /**
     * Configuration calls return a ConfigurationResult whose asMap turns the embedded snapshot
     * into a nested map.
     */
    ConfigurationResult createChannelFromComputer(ChannelDefinition definition);
    ConfigurationResult updateChannelFromComputer(String channel, ChannelPatch patch);
    ConfigurationResult removeChannelFromComputer(String channel);
    ConfigurationResult setChannelTypeFromComputer(String channel, String type, Object value, boolean clearValue);
    ConfigurationResult setInformationSubtypeFromComputer(String channel, String subtype, Object value,
        boolean autoBind);
    ConfigurationResult setPrimaryFrequencyFromComputer(String channel, String frequency);
    ConfigurationResult setSecondaryFromComputer(String channel, String mode, String frequency);
    ConfigurationResult setSynaxisReceiveFromComputer(String channel, PortUpdate update);
    ConfigurationResult setSynaxisPublishFromComputer(String channel, PortUpdate update);
    ConfigurationResult setSynaxisActivationFromComputer(String channel, PortUpdate update);

    ConfigurationResult bindRedstoneFromComputer(String channel, String side, int strength);
    ConfigurationResult unbindRedstoneFromComputer(String channel, String side);
    /**
     * Temporary transmissions return a TemporaryResult, which adds a handle to the fields of
     * ActionResult.
     */
    TemporaryResult transmitTemporaryFromExternal(String source, String channel, int strength, boolean keepAttached);
    TemporaryResult pulseTemporaryFromExternal(String source, String channel, int strength, int ticks,
        boolean keepAttached);
    ActionResult clearTemporaryFromExternal(String source, String channel);
    int clearTemporaryFromExternal(String source);

    /**
     * Event listeners are keyed by channel name, and removal takes only the channel.
     */
    void addComputerEventListener(String channel, Consumer<ComputerEvent> listener);
    void removeComputerEventListener(String channel);
    void reportComputerRejection(String method, String channel, String reason, String detail);
}
