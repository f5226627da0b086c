/*
 * Three terminal modes, each with a fixed serialized name and send and receive flags, where
 * TRANSCEIVE has both. Lookups by name or by network id fall back to TRANSCEIVE.
 */
package com.daltedex.item;

import net.minecraft.util.StringRepresentable;

public enum PortableMapTerminalMode implements StringRepresentable {
    SEND("send", true, false),
    TRANSCEIVE("transceive", true, true),
    RECEIVE("receive", false, true);

    private final String serializedName;
    private final boolean sends;
    private final boolean receives;

    PortableMapTerminalMode(String serializedName, boolean sends, boolean receives) {
        this.serializedName = serializedName;
        this.sends = sends;
        this.receives = receives;
    }

    @Override public String getSerializedName() { return serializedName; }
    public boolean canSend() { return sends; }
    public boolean canReceive() { return receives; }

    public static PortableMapTerminalMode fromSerializedName(String value) {
        if (value != null)
            for (PortableMapTerminalMode mode : values())
                if (mode.serializedName.equalsIgnoreCase(value)) return mode;
        return TRANSCEIVE;
    }

    public static PortableMapTerminalMode fromNetworkId(int value) {
        // The network id is the ordinal, so reordering the constants changes the mapping; 2 gives
        // RECEIVE, while 3 or -1 gives TRANSCEIVE.
        return value >= 0 && value < values().length ? values()[value] : TRANSCEIVE;
    }
}
