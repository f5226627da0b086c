/*
 * Holds one parsed command: its raw text, an optional target adapter id, and field values keyed by
 * field id. The constructor turns null text into an empty string and a null or empty map into
 * Map.of(). Any other map is copied into an unmodifiable insertion-ordered map, so later edits to
 * the caller's map do not reach the command.
 */
package com.daltedex.machineconfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record MachineConfigCommand(String rawText, String targetAdapterId, Map<String, MachineConfigValue> fields) {
    public MachineConfigCommand {
        rawText = rawText == null ? "" : rawText;
        fields = fields == null || fields.isEmpty()
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public static MachineConfigCommand of(String rawText) {
        return new MachineConfigCommand(rawText, null, Map.of());
    }

    public MachineConfigValue get(String fieldId) {
        return fields.get(fieldId);
    }

    public boolean has(String fieldId) {
        return fields.containsKey(fieldId);
    }

    public int size() {
        return fields.size();
    }
}
