/*
 * A single volatile slot holds the snapshot receiver. It starts as a no-op, so snapshots delivered
 * before install are dropped, and install stores the callback unchecked.
 */
package com.daltedex;

import com.daltedex.network.device.DeviceSnapshotPayload;

import java.util.function.Consumer;

/**
 * Forwards device snapshots to the installed handler.
 */
public final class DeviceScreenHooks {
    private static volatile Consumer<DeviceSnapshotPayload> opener = ignored -> {};

    private DeviceScreenHooks() {
    }

    public static void install(Consumer<DeviceSnapshotPayload> callback) {
        opener = callback;
    }

    public static void accept(DeviceSnapshotPayload snapshot) {
        opener.accept(snapshot);
    }
}
