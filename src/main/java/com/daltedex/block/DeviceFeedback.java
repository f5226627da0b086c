/*
 * Three device feedback states, each exposing a fixed lowercase serialized name through
 * StringRepresentable, the form Minecraft uses for enum block-state properties and codecs.
 */
package com.daltedex.block;

import net.minecraft.util.StringRepresentable;

public enum DeviceFeedback implements StringRepresentable {
    IDLE("idle"),
    SUCCESS("success"),
    FAILURE("failure");

    private final String serializedName;

    DeviceFeedback(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
