/*
 * Pins FrequencyMatchMode's two encodings. Over the network a mode is sent as its ordinal, and an
 * unmatched id reads back as OR. The codec stores a lowercase serialized name and reports an error
 * for a name it does not know.
 */
package com.daltedex.data;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrequencyMatchModeTest {
    @Test
    void networkIdIsTheOrdinalAndUnknownIdsReadAsOr() {
        for (FrequencyMatchMode mode : FrequencyMatchMode.values()) {
            assertEquals(mode, FrequencyMatchMode.fromNetworkId(mode.ordinal()));
        }
        assertEquals(FrequencyMatchMode.OR, FrequencyMatchMode.fromNetworkId(2));
        // Ids 2 and -1 both read as OR, so a negative id is taken without throwing.
        assertEquals(FrequencyMatchMode.OR, FrequencyMatchMode.fromNetworkId(-1));
    }

    @Test
    void codecStoresTheSerializedNameAndRejectsUnknownNames() {
        var encoded = FrequencyMatchMode.CODEC.encodeStart(JsonOps.INSTANCE, FrequencyMatchMode.AND).getOrThrow();
        assertEquals(new JsonPrimitive("and"), encoded);
        assertEquals(FrequencyMatchMode.AND, FrequencyMatchMode.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow());
        // The result is checked with isError, because getOrThrow would throw on it.
        assertTrue(FrequencyMatchMode.CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive("xor")).isError());
    }
}
