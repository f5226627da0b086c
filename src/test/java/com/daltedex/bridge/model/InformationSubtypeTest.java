package com.daltedex.bridge.model;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InformationSubtypeTest {
    @Test
    void parseReadsSerializedNamesAndRejectsOthers() {
        for (InformationSubtype subtype : InformationSubtype.values()) {
            assertEquals(Optional.of(subtype), InformationSubtype.parse(subtype.serializedName()));
        }
        assertEquals(Optional.of(InformationSubtype.REAL), InformationSubtype.parse("REAL"));
        assertEquals(Optional.empty(), InformationSubtype.parse("number"));
    }

    @Test
    void coordinateAndPlayerAreReadOnly() {
        assertEquals(new InformationValue.BooleanValue(false),
                InformationValue.initialFromExternal(InformationSubtype.BOOLEAN, null));
        assertThrows(IllegalArgumentException.class,
                () -> InformationValue.initialFromExternal(InformationSubtype.COORDINATE, null));
        assertThrows(IllegalArgumentException.class,
                () -> InformationValue.initialFromExternal(InformationSubtype.PLAYER, null));
    }
}
