package com.daltedex.client.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BridgeConfigurationFilesTest {
    @TempDir
    Path directory;

    @Test
    void exportedBridgeReadsBackWithFormatFirst() throws Exception {
        Properties written = new Properties();
        written.setProperty("count", "1");
        written.setProperty("format", "afn-bridge-1");
        written.setProperty("channel.0.name", "Ofen: 炉 = \"heiß\"");
        written.setProperty("channel.0.value", "line one\nline two # not a comment");
        Path file = directory.resolve("exports").resolve("furnace.bridge");

        BridgeConfigurationFiles.write(file, written);

        assertEquals(written, BridgeConfigurationFiles.read(file));
        assertEquals("format=afn-bridge-1", Files.readAllLines(file).getFirst());
    }
}
