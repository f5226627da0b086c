package com.daltedex.bridge.model;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SecondaryModeTest {
    @Test
    void parseReadsStoredNamesAndRejectsOthers() {
        assertEquals(Optional.of(SecondaryMode.MANUAL), SecondaryMode.parse("manual"));
        assertEquals(Optional.of(SecondaryMode.AUTH), SecondaryMode.parse(SecondaryMode.AUTH.serializedName()));
        assertEquals(Optional.of(SecondaryMode.NONE), SecondaryMode.parse(" NONE"));
        assertEquals(Optional.empty(), SecondaryMode.parse("automatic"));
    }
}
