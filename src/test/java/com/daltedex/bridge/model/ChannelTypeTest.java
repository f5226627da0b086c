package com.daltedex.bridge.model;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChannelTypeTest {
    @Test
    void parseReadsSerializedNamesInAnyCaseAndRejectsOthers() {
        for (ChannelType type : ChannelType.values()) {
            assertEquals(Optional.of(type), ChannelType.parse(type.serializedName()));
        }
        assertEquals(Optional.of(ChannelType.INFORMATION), ChannelType.parse(" Information "));
        assertEquals(Optional.empty(), ChannelType.parse("signal"));
        assertEquals(Optional.empty(), ChannelType.parse(null));
    }
}
