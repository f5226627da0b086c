package com.daltedex.client.screen;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * The .bridge export and import files: UTF-8 properties, the {@code format} entry first and the
 * rest sorted by key, with no date comment so an unchanged bridge exports to the same bytes.
 */
final class BridgeConfigurationFiles {
    /** Far above what 64 channels can fill; larger files are refused before reading. */
    private static final long MAX_BYTES = 8L * 1024 * 1024;

    private BridgeConfigurationFiles() {
    }

    static void write(Path path, Properties properties) throws IOException {
        StringWriter text = new StringWriter();
        // Properties.store always writes a date comment line, even when the comment is null. The
        // '#' filter below drops it, and store escapes a leading '#' in keys, so no entry is lost.
        properties.store(text, null);
        // Each entry is stored on one line (line breaks in values are escaped), so moving lines
        // keeps entries whole.
        List<String> lines = text.toString().lines()
                .filter(line -> !line.startsWith("#"))
                .sorted(Comparator.comparing((String line) -> !line.startsWith("format="))
                        .thenComparing(Comparator.naturalOrder()))
                .toList();
        // A bare file name has no parent, and then no directories are made.
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    static Properties read(Path path) throws IOException {
        // Files.size throws for a missing file too, so the caller gets an IOException either way.
        if (Files.size(path) > MAX_BYTES) throw new IOException("bridge file too large");
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }
}
