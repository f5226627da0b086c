/*
 * Holds the Mailbox activation flags and rule sources, and its compact constructor trims and
 * size-checks each source. So every instance, whether built in code, from NBT or from a network
 * buffer, is within limits or throws. validSyntax() compiles the sources to check them, and
 * toTag()/fromTag() and write()/read() convert to the stored and network forms.
 */
package com.daltedex.mailbox;

import com.daltedex.structured.CompiledRule;
import com.daltedex.structured.StructuredLimits;
import com.daltedex.structured.StructuredRuleCompiler;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** Validated source of the Mailbox signal activation rules. */
public record SignalActivationSettings(boolean activateOnChange, String condition, String strength,
                                       boolean continuousActivation) {
    /**
     * Both limits apply: 1024 ASCII characters pass, 1025 fail on length, and 1024 four-byte
     * characters reach exactly 4096 bytes and still pass.
     */
    public static final int MAX_SOURCE_LENGTH = 1024;
    public static final int MAX_SOURCE_BYTES = 4096;
    public static final SignalActivationSettings DEFAULT = new SignalActivationSettings(false, "", "");

    /**
     * Null becomes an empty source; an oversized one throws IllegalArgumentException, so fromTag()
     * and read() can throw as well.
     */
    public SignalActivationSettings {
        condition = bounded(condition);
        strength = bounded(strength);
    }

    public SignalActivationSettings(boolean activateOnChange, String condition, String strength) {
        this(activateOnChange, condition, strength, false);
    }

    public SignalActivationSettings withContinuousActivation(boolean value) {
        return value == continuousActivation ? this
            : new SignalActivationSettings(activateOnChange, condition, strength, value);
    }

    private static String bounded(String value) {
        // Stripping comes before counting, so surrounding whitespace never uses up the limit.
        String safe = value == null ? "" : value.strip();
        if (safe.codePointCount(0, safe.length()) > MAX_SOURCE_LENGTH
            || safe.getBytes(StandardCharsets.UTF_8).length > MAX_SOURCE_BYTES) {
            throw new IllegalArgumentException("Mailbox activation expression exceeds its limit");
        }
        return safe;
    }

    public boolean hasRules() { return !condition.isEmpty() || !strength.isEmpty(); }

    public boolean validSyntax(StructuredLimits limits) {
        CompiledRule test = condition.isEmpty() ? null
            : StructuredRuleCompiler.compileSingleCondition(condition, limits);
        CompiledRule power = strength.isEmpty() ? null
            : StructuredRuleCompiler.compileSingleSignalStrength(strength, limits);
        // An empty source is always valid. A condition must also compile and must not read the
        // root strength, while a strength rule only needs to compile.
        return (test == null || test.valid() && !test.usesRootStrength()) && (power == null || power.valid());
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("on_change", activateOnChange);
        tag.putString("condition", condition);
        tag.putString("strength", strength);
        // Written only when true; fromTag() reads a missing key as false.
        if (continuousActivation) tag.putBoolean("continuous_activation", true);
        return tag;
    }

    public static SignalActivationSettings fromTag(CompoundTag tag) {
        return new SignalActivationSettings(tag.getBoolean("on_change"), tag.getString("condition"),
            tag.getString("strength"), tag.getBoolean("continuous_activation"));
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(activateOnChange);
        // Capped at MAX_SOURCE_BYTES to match the reading side and the byte limit in bounded().
        buffer.writeUtf(condition, MAX_SOURCE_BYTES);
        buffer.writeUtf(strength, MAX_SOURCE_BYTES);
    }

    public static SignalActivationSettings read(RegistryFriendlyByteBuf buffer) {
        return new SignalActivationSettings(buffer.readBoolean(), buffer.readUtf(MAX_SOURCE_BYTES),
            buffer.readUtf(MAX_SOURCE_BYTES));
    }
}
