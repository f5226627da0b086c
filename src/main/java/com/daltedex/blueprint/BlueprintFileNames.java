/*
 * Builds filesystem-safe copy names for blueprint files and reserves one on disk. derivedName
 * turns an original name into a bounded stem plus an _afn_ tag with eight hex digits, removing an
 * earlier tag first so repeated copies do not stack suffixes. reserve calls derivedName with
 * random identifiers and shortens the stem until the resolved file name fits in 240 UTF-8 bytes.
 * It then claims the path by creating an empty file, retrying on collisions.
 */
package com.daltedex.blueprint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

/**
 * Byte-bounded filename policy for blueprint files.
 *
 * <p>Copies derive from the base name with any previous {@code _afn} copy suffix stripped, so
 * no copy chain forms.  Free-form Create names are made filesystem-safe.</p>
 */
public final class BlueprintFileNames {
    /**
     * Stem cap in UTF-16 chars, applied before the 200-byte UTF-8 cap.
     */
    private static final int MAX_STEM_LENGTH = 96;
    private static final int MAX_COPIES = 10_000;

    private BlueprintFileNames() {}

    /**
     * Example: 'Bridge_afn_0000abcd.nbt' loses '.nbt', then the tag, leaving 'Bridge', so
     * identifier 0x1f yields 'Bridge_afn_0000001f'.
     */
    public static String derivedName(String original, int identifier) {
        String stem = original == null ? "" : original.trim();
        if (stem.toLowerCase(Locale.ROOT).endsWith(".nbt")) stem = stem.substring(0, stem.length() - 4);
        int suffix = stem.toLowerCase(Locale.ROOT).lastIndexOf("_afn");
        if (suffix >= 0 && stem.substring(suffix + 4)
                .matches("(?:_(?:[0-9a-fA-F]{8}|[0-9]+))?"))
            stem = stem.substring(0, suffix);
        if (stem.matches("afn_[0-9a-fA-F]{32}")) stem = "blueprint";
        StringBuilder safe = new StringBuilder();
        // Replaces each control character and each of \ / : * ? " < > | with an underscore, one
        // per code point.
        stem.codePoints().forEach(c -> safe.appendCodePoint(Character.isISOControl(c)
                || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c));
        stem = safe.toString().replace("..", "_").strip();
        while (stem.endsWith(".")) stem = stem.substring(0, stem.length() - 1).stripTrailing();
        if (stem.isBlank()) stem = "blueprint";
        if (stem.length() > MAX_STEM_LENGTH) {
            int end = MAX_STEM_LENGTH;
            // Steps back one char when the cut would split a surrogate pair.
            if (Character.isHighSurrogate(stem.charAt(end - 1))) end--;
            stem = stem.substring(0, end);
        }
        // Drops whole code points from the end until the stem is at most 200 UTF-8 bytes, so
        // multi-byte text is not cut mid-character.
        while (stem.getBytes(StandardCharsets.UTF_8).length > 200)
            stem = stem.substring(0, stem.offsetByCodePoints(stem.length(), -1));
        // Negative identifiers already give eight hex digits and smaller ones are zero-padded, so
        // the tag is always eight characters.
        String shortId = Integer.toHexString(identifier);
        return stem + "_afn_" + "0".repeat(8 - shortId.length()) + shortId;
    }

    public static Reserved reserve(String original, PathResolver resolver) throws IOException {
        String source = original == null ? "" : original.trim();
        if (source.toLowerCase(Locale.ROOT).endsWith(".nbt")) source = source.substring(0, source.length() - 4);
        for (int attempt = 0; attempt < MAX_COPIES; attempt++) {
            // The low 32 bits of a random UUID serve as the identifier.
            String name = derivedName(original, (int) UUID.randomUUID().getLeastSignificantBits());
            // Skips any candidate that matches the source name case-insensitively, so the copy
            // does not take the original's name.
            if (name.equalsIgnoreCase(source)) continue;
            Path path = resolver.resolve(name).toAbsolutePath().normalize();
            int suffix = name.toLowerCase(Locale.ROOT).lastIndexOf("_afn");
            String stem = name.substring(0, suffix);
            String tail = name.substring(suffix);
            // The limit is checked on the resolved file name, not on name itself; the stem is
            // trimmed one code point at a time and the tag stays intact.
            while (path.getFileName().toString().getBytes(StandardCharsets.UTF_8).length > 240) {
                if (stem.codePointCount(0, stem.length()) <= 1)
                    throw new IOException("Blueprint filename exceeds filesystem limits");
                stem = stem.substring(0, stem.offsetByCodePoints(stem.length(), -1));
                name = stem + tail;
                path = resolver.resolve(name).toAbsolutePath().normalize();
            }
            if (name.equalsIgnoreCase(source)) continue;
            Files.createDirectories(path.getParent());
            try {
                // createFile fails when the file exists, so one call both checks and claims the
                // name; a collision moves on to the next attempt.
                Files.createFile(path);
                return new Reserved(name, path);
            } catch (FileAlreadyExistsException ignored) {
                // Name already taken; try again with another identifier.
            }
        }
        // Reached only after 10,000 attempts that were all skipped or collided.
        throw new IOException("Too many blueprint copies with the same name");
    }

    @FunctionalInterface
    public interface PathResolver { Path resolve(String filename) throws IOException; }
    public record Reserved(String name, Path path) {}
}
