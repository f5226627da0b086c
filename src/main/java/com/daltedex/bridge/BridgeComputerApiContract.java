/*
 * Holds the fixed, ordered list of method names exposed to computers and hands it out either as
 * the list itself or as a new array. Order matters because BASE_METHOD_COUNT counts the first 32
 * names, through "clearTemporaryAll".
 */
package com.daltedex.bridge;

import java.util.List;

/**
 * Ordered list of the method names exposed to computers.
 */
public final class BridgeComputerApiContract {
    // Number of leading entries in METHODS, up to and including "clearTemporaryAll".
    public static final int BASE_METHOD_COUNT = 32;

    /**
     * List.of is unmodifiable, so methods() can return it directly. Inserting a name before
     * "clearTemporaryAll" would break BASE_METHOD_COUNT.
     */
    private static final List<String> METHODS = List.of(
        "listChannels", "listActiveChannels", "listDisplayChannels", "getChannel", "getState",
        "getInformation", "getLastError", "getDisplayChannel", "setDisplayChannel",
        "nextDisplayChannel", "previousDisplayChannel", "set", "pulse", "toggle", "clear",
        "clearAll", "setInformation", "setChannelDisplayed", "setDisplayChannels",
        "createChannel", "updateChannel", "removeChannel", "setChannelType",
        "setInformationSubtype", "setSynaxisReceive", "setSynaxisPublish", "bindRedstone",
        "unbindRedstone", "transmit", "pulseTemporary", "clearTemporary", "clearTemporaryAll",
        "getChannelValue", "setChannelValue", "clearChannelValue",
        "getFrequency", "setPrimaryFrequency", "setSecondary", "setSynaxisActivation",
        "getScreen", "setScreen", "getChannelDisplay", "setChannelDisplay");

    private BridgeComputerApiContract() {}

    public static String[] methodNames() {
        // Builds a new array on each call, so callers can change it without affecting METHODS.
        return METHODS.toArray(String[]::new);
    }

    public static List<String> methods() {
        return METHODS;
    }
}
