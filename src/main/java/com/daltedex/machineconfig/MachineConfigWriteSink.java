/*
 * Deduplicates machine-config writes by hashing the delivery material, delivery version and
 * command text into a SHA-256 hex fingerprint, and skips the write when that fingerprint matches
 * the last one applied. Every public observe overload leads into one private observe, which checks
 * the length, remembers the source, compares fingerprints and then calls MachineConfigService.
 * release() uses the remembered level, position and direction to free the radar, cannon-mount and
 * propulsion controls held there. It also forgets the fingerprint, so the next command is written
 * again. save() and load() keep only the fingerprint, and a loaded fingerprint arms a one-time
 * restore of continuous control instead of a rewrite.
 */
package com.daltedex.machineconfig;

import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.compat.bigcannons.BigCannonsCompat;
import com.daltedex.compat.bigcannons.CannonMountControlService;
import com.daltedex.compat.propulsion.PropulsionConfigAdapters;
import com.daltedex.compat.propulsion.PropulsionThrottle;
import com.daltedex.compat.radar.RadarCompat;
import com.daltedex.compat.radar.machineconfig.RadarControlService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Applies machine-config write commands once per fingerprint of delivery material and command text.
 *
 * <p>Repeating the same fingerprint writes nothing, except for a one-time restore of continuous
 * control after loading. Controls held by the remembered source are released when the command
 * disappears or the source moves.</p>
 */
public final class MachineConfigWriteSink {

    /**
     * SHA-256 gives 32 bytes, two hex digits each, so load() discards a stored value of any other
     * length, such as the shorter hashCode fallback.
     */
    private static final int FINGERPRINT_HEX_LENGTH = 64;

    /**
     * Hex digest of the last applied command, or null when the next non-blank command must be
     * written.
     */
    private String fingerprint;
    private @Nullable MachineConfigResult lastResult;
    /**
     * Position whose held controls release() frees; null when no source is remembered.
     */
    private ServerLevel sourceLevel;
    private BlockPos sourcePos;
    private Direction sourceDirection;
    /**
     * Set by load() and used up by the first matching observe, which restores continuous control
     * instead of writing.
     */
    private boolean restoreControl;

    /**
     * One-shot write with no deduplication and no remembered source.
     */
    public static MachineConfigResult execute(ServerLevel level, BlockPos devicePos, Direction direction, String rawText) {
        return MachineConfigService.write(level, devicePos, direction, rawText).result();
    }

    public @Nullable MachineConfigResult observe(long deliveryVersion, @Nullable String dedupeMaterial,
                                                 String commandText, ServerLevel level, BlockPos devicePos,
                                                 Direction direction, boolean signalActive) {
        return observe(deliveryVersion, dedupeMaterial, commandText, level, devicePos, direction, signalActive, ChannelFrequencyPair.empty());
    }

    public @Nullable MachineConfigResult observe(long deliveryVersion, @Nullable String dedupeMaterial,
                                                 String commandText, ServerLevel level, BlockPos devicePos,
                                                 Direction direction, boolean signalActive, ChannelFrequencyPair source) {
        // Blank text releases held controls even though signalActive is passed in; any other text
        // counts as strength 1.
        if (commandText == null || commandText.isBlank()) {
            release();
            return null;
        }
        return observe(1, deliveryVersion, dedupeMaterial, commandText, level, devicePos, direction, signalActive, source);
    }

    public @Nullable MachineConfigResult observe(int strength, long deliveryVersion, @Nullable String dedupeMaterial,
                                                 String commandText, ServerLevel level, BlockPos devicePos, Direction direction) {
        return observe(strength, deliveryVersion, dedupeMaterial, commandText, level, devicePos, direction, ChannelFrequencyPair.empty());
    }

    public @Nullable MachineConfigResult observe(int strength, long deliveryVersion, @Nullable String dedupeMaterial,
                                                 String commandText, ServerLevel level, BlockPos devicePos,
                                                 Direction direction, ChannelFrequencyPair source) {
        // signalActive is strength > 0, so it is true wherever the private overload gets past its
        // first check.
        return observe(strength, deliveryVersion, dedupeMaterial, commandText, level, devicePos, direction, strength > 0, source);
    }

    private @Nullable MachineConfigResult observe(int strength, long deliveryVersion, @Nullable String dedupeMaterial,
                                                 String commandText, ServerLevel level, BlockPos devicePos,
                                                 Direction direction, boolean signalActive, ChannelFrequencyPair source) {
        if (strength <= 0 || commandText == null || commandText.isBlank()) {
            release();
            return null;
        }
        // The first test rejects more than 8192 chars before any code points are counted. For
        // example, 4097 surrogate-pair characters are 8194 chars and fail it, while 4096 of them
        // pass both tests.
        int maximum = 4096;
        if (commandText.length() > maximum * 2
            || commandText.codePointCount(0, commandText.length()) > maximum) {
            release();
            // The rejection is kept in lastResult, but release() has cleared the fingerprint, so a
            // shortened text gets a fresh write.
            lastResult = MachineConfigResult.rejected(MachineConfigResult.Reason.OUT_OF_RANGE, "command_too_long");
            return lastResult;
        }
        // Runs before the comparison because a moved source calls release(), which clears the
        // fingerprint and forces this command to be written again.
        rememberSource(level, devicePos, direction);
        // Adding the version to the material gives the same text with a new delivery version a
        // different fingerprint, so it is written again.
        String versionedMaterial = (dedupeMaterial == null ? "" : dedupeMaterial) + '\0' + deliveryVersion;
        String next = fingerprint(versionedMaterial, commandText);
        if (next.equals(fingerprint)) {
            // After load(), the first matching command restores control once; later repeats fall
            // through and return null.
            if (restoreControl) {
                restoreControl = false;
                MachineConfigResult result = MachineConfigService.restoreContinuousControl(level, devicePos, direction, commandText, signalActive, source).result();
                lastResult = result;
                return result;
            }
            return null;
        }
        // A real write replaces any restore that is still pending.
        restoreControl = false;
        MachineConfigResult result = MachineConfigService.write(level, devicePos, direction, commandText, signalActive, source).result();
        // Stored whatever the result, so a rejected command is not retried until its material,
        // version or text changes.
        fingerprint = next;
        lastResult = result;
        return result;
    }

    public void release() {
        if (sourceLevel != null) {
            RadarControlService.releaseSource(sourceLevel, sourcePos, sourceDirection);
            CannonMountControlService.releaseSource(sourceLevel, sourcePos, sourceDirection);
            PropulsionThrottle.release(sourceLevel, sourcePos, sourceDirection);
            sourceLevel = null;
            sourcePos = null;
            sourceDirection = null;
        }
        // Cleared even when no source was remembered, so the next command is always written.
        fingerprint = null;
        restoreControl = false;
    }

    private void rememberSource(ServerLevel level, BlockPos pos, Direction direction) {
        // No source is remembered when none of the radar, cannon or propulsion integrations is
        // available, which leaves release() nothing to free.
        if (level == null || pos == null || direction == null
            || (!RadarCompat.isAvailable() && !BigCannonsCompat.isAvailable() && !PropulsionThrottle.isAvailable())) {
            return;
        }
        if (sourceLevel != null && (sourceLevel != level || !sourcePos.equals(pos) || sourceDirection != direction)) {
            release();
        }
        // This matches the state right after load(): a fingerprint with no result and no source.
        // The host the device faces then decides between a rewrite and a restore.
        if (sourceLevel == null && lastResult == null && fingerprint != null) {
            MachineConfigFieldHost host = MachineConfigService.fieldHostFor(level, pos.relative(direction));
            // Radar hosts get their command written again instead of skipped.
            if (host != null && host.id().startsWith("create_radar.")) fingerprint = null;
            // The restore stays armed only for a cannon mount or a thruster; &= never turns it
            // back on.
            restoreControl &= host != null && (host.id().equals("createbigcannons.cannon_mount")
                || PropulsionConfigAdapters.isThruster(host.id()));
        }
        sourceLevel = level;
        sourcePos = pos.immutable();
        sourceDirection = direction;
    }

    /**
     * Like release(), but it also forgets the last result.
     */
    public void clear() {
        release();
        lastResult = null;
    }

    public @Nullable MachineConfigResult lastResult() { return lastResult; }
    public @Nullable String fingerprint() { return fingerprint; }
    public boolean hasFingerprint() { return fingerprint != null; }

    public void save(CompoundTag tag, String key) {
        // A missing key means no fingerprint, which matches load(): it leaves the fingerprint null
        // for anything that is not 64 characters long.
        if (fingerprint == null) tag.remove(key);
        else tag.putString(key, fingerprint);
    }

    public void load(CompoundTag tag, String key) {
        // Frees controls held by any earlier source before the state is replaced.
        release();
        String stored = tag.getString(key);
        fingerprint = stored.length() == FINGERPRINT_HEX_LENGTH ? stored : null;
        // The restore is armed only when a cannon or propulsion integration is present, and
        // rememberSource() narrows it further by host.
        restoreControl = fingerprint != null && (BigCannonsCompat.isAvailable() || PropulsionThrottle.isAvailable());
        lastResult = null;
    }

    /**
     * Joins the material and the text with a NUL separator, hashes the UTF-8 bytes with SHA-256
     * and writes each byte as two lowercase hex digits, high nibble first.
     */
    public static String fingerprint(@Nullable String dedupeMaterial, String commandText) {
        String material = (dedupeMaterial == null ? "" : dedupeMaterial)
            + '\0' + (commandText == null ? "" : commandText);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // Masking after the shift undoes sign extension. Byte 0xA3 is -93, -93 >> 4 is -6,
                // and -6 & 0xF is 10, which gives 'a'; the low nibble 3 then gives '3'.
                hex.append(Character.forDigit((value >> 4) & 0xF, 16));
                hex.append(Character.forDigit(value & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            // A short fallback that load() later drops, because it is not 64 characters long.
            return Integer.toHexString(material.hashCode());
        }
    }
}
