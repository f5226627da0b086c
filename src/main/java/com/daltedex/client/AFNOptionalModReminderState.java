/*
 * Remembers which version the reminder was dismissed for, both in memory and in a one-line text
 * file under the game directory's config folder. The file is read lazily on the first query and
 * rewritten on each dismissal.
 */
package com.daltedex.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class AFNOptionalModReminderState {
    /**
     * Stored value meaning the reminder is dismissed for every version.
     */
    private static final String ALL_VERSIONS = "*";
    private static String dismissedVersion;
    private static boolean loaded;

    private AFNOptionalModReminderState() {
    }

    public static boolean dismissedFor(String version) {
        load();
        return matches(dismissedVersion, version);
    }

    static boolean matches(String preference, String version) {
        // "*" matches any version; otherwise a non-blank version must equal the stored text
        // exactly.
        return ALL_VERSIONS.equals(preference)
                || version != null && !version.isBlank() && version.equals(preference);
    }

    public static void dismissForever() {
        dismissFor(ALL_VERSIONS);
    }

    public static void dismissFor(String version) {
        // Null, blank and "unknown" are ignored, so they are neither remembered nor written.
        if (version == null || version.isBlank() || "unknown".equals(version)) {
            return;
        }
        dismissedVersion = version;
        // Marking as loaded stops a later load from overwriting this choice with the file's older
        // content.
        loaded = true;
        Path file = file();
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, version, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // The in-memory dismissal still applies for this session.
        }
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path file = file();
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            // Stripped so a trailing newline from hand editing still matches; a read failure
            // leaves nothing dismissed.
            dismissedVersion = Files.readString(file, StandardCharsets.UTF_8).strip();
        } catch (Exception ignored) {
            dismissedVersion = null;
        }
    }

    private static Path file() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null
                : minecraft.gameDirectory.toPath().resolve("config/create_afn-optional-mod-reminder.txt");
    }
}
