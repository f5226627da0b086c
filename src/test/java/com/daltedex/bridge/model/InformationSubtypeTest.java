/*
 * Checks InformationValue.initialFromExternal with a null external value: BOOLEAN gives false,
 * while COORDINATE and PLAYER throw IllegalArgumentException.
 */
package com.daltedex.bridge.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InformationSubtypeTest {
    @Test
    void coordinateAndPlayerAreReadOnly() {
        assertEquals(new InformationValue.BooleanValue(false),
                InformationValue.initialFromExternal(InformationSubtype.BOOLEAN, null));
        // Null input gives these two subtypes no initial value, so the call throws.
        assertThrows(IllegalArgumentException.class,
                () -> InformationValue.initialFromExternal(InformationSubtype.COORDINATE, null));
        assertThrows(IllegalArgumentException.class,
                () -> InformationValue.initialFromExternal(InformationSubtype.PLAYER, null));
    }
}
