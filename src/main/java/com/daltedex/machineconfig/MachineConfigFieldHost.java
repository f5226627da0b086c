package com.daltedex.machineconfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MachineConfigFieldHost {
    String id();

    /** Lists the settings the protocol reports and may command for one machine. */
    List<MachineConfigField> fields();

    /** Returns the subject field used by unnamed commands, or null for a pure bundle command. */
    default MachineConfigField primaryField() {
        for (MachineConfigField field : fields()) {
            if (field.primary()) {
                return field;
            }
        }
        return null;
    }

    /** Resolves a field descriptor by id, or null if there is none. */
    default MachineConfigField field(String id) {
        for (MachineConfigField field : fields()) {
            if (field.id().equals(id)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Hooks the parser consults for this host. The defaults allow only a single unnamed value,
     * with no shorthand, positional arrays or bare text.
     */
    default boolean allowsBareTextFallback() {
        return false;
    }

    default boolean allowsNamedShorthand() {
        return false;
    }

    default Map<String, List<String>> shorthandGroups() {
        return Map.of();
    }

    default boolean allowsPositionalArrays() {
        return false;
    }

    /** Whether a command may consist of a single unnamed value. */
    default boolean allowsSinglePositionalValue() {
        return true;
    }

    default boolean allowsSparsePositionalValues() {
        return false;
    }

    /** Maps a stable external command field to the internal field that receives the value. */
    default String canonicalFieldId(String fieldId) {
        return fieldId;
    }

    /** JSON field ids the parser skips for this host. */
    default Set<String> ignoredJsonFields(Set<String> present) {
        // The set of present JSON ids is passed in so a host can skip fields depending on what
        // else appears. By default nothing is skipped.
        return Set.of();
    }

    default boolean acceptsConcurrentRedstoneInput() {
        return false;
    }

    default Set<String> structuredTextFields() {
        return Set.of();
    }

    /** Text field ids whose values are numeric. */
    default Set<String> numericTextFields() {
        return Set.of();
    }

    /**
     * Default parser limits are depth 4, 8 fields and 512 code points per command; the ticket die
     * raises depth and code points.
     */
    default int maxCommandDepth() {
        return 4;
    }

    default int maxCommandFields() {
        return 8;
    }

    default int maxCommandCodePoints() {
        return 512;
    }

    /** Immutable copy of a field host's id and fields. */
    record Description(String id, List<MachineConfigField> fields) implements MachineConfigFieldHost {
        public Description {
            // The field list is copied, so the description stays fixed even if the host later
            // changes its list.
            fields = List.copyOf(fields);
        }

        public Description(MachineConfigFieldHost host) {
            this(host.id(), host.fields());
        }
    }

    /** Parses one command against this host's fields without applying it. */
    default MachineConfigParser.Parsed parseCommand(String text) {
        return MachineConfigParser.parse(text, this);
    }
}
