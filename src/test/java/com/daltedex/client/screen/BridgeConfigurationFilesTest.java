/*
 * Covers two parts of bridge export and import. One test writes a Properties file and reads it
 * back unchanged, with the format key on the first line. The other merges an imported screen
 * layout with local placements.
 */
package com.daltedex.client.screen;

import com.daltedex.bridge.model.BridgeConfigurationScreen;
import com.daltedex.bridge.model.BridgeScreenPlacement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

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
        // The name and value carry non-ASCII letters, '=', quotes, a newline and '#', which the
        // file form must escape and restore for the equality below.
        written.setProperty("channel.0.name", "Ofen: 炉 = \"heiß\"");
        written.setProperty("channel.0.value", "line one\nline two # not a comment");
        // The exports folder does not exist in the fresh temporary directory, so write is expected
        // to create it.
        Path file = directory.resolve("exports").resolve("furnace.bridge");

        BridgeConfigurationFiles.write(file, written);

        assertEquals(written, BridgeConfigurationFiles.read(file));
        // Properties keeps no key order, so the format line coming first is decided by write
        // itself.
        assertEquals("format=afn-bridge-1", Files.readAllLines(file).getFirst());
    }

    @Test
    void importedLayoutKeepsTheLocalPlacementOfAChannelTheExportLeftOut() {
        UUID listed = UUID.randomUUID();
        UUID unlisted = UUID.randomUUID();
        Properties exported = new Properties();
        BridgeConfigurationScreen.exportLayout(exported, 2, 1, List.of(new BridgeScreenPlacement(listed, 0, 0, 1, 1)));

        // The export lists only the first channel. The second channel is known locally with its
        // own placement at (1, 0), and the expected result keeps that placement after the exported
        // one.
        List<BridgeScreenPlacement> imported = BridgeConfigurationScreen.importLayout(exported,
                Map.of(listed.toString(), listed.toString()), Set.of(listed, unlisted),
                List.of(new BridgeScreenPlacement(unlisted, 1, 0, 1, 1)), 2, 1);

        assertEquals(List.of(new BridgeScreenPlacement(listed, 0, 0, 1, 1), new BridgeScreenPlacement(unlisted, 1, 0, 1, 1)),
                imported);
    }
}
