/*
 * Stores personal ticket presets in a temporary game directory and reads them back through a
 * second store, so the results come from disk rather than memory. One test saves, renames and
 * deletes presets; the other checks that a preset file without a face is skipped on load.
 */
package com.daltedex.client.screen;

import com.daltedex.ticket.TicketFace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PersonalTicketPresetsTest {
    @TempDir
    Path gameDirectory;

    @Test
    void savedRenamedAndDeletedPresetsReadBackFromDisk() throws Exception {
        byte[] pixels = new byte[TicketFace.PIXEL_BYTES];
        // One non-zero byte makes this face differ from a blank one, so the equality below proves
        // that the pixels were stored.
        pixels[7] = 0x3A;
        TicketFace inked = new TicketFace(TicketFace.BLANK.palette(), pixels, false, true);
        PersonalTicketPresets store = new PersonalTicketPresets(gameDirectory);
        PersonalTicketPresets.Entry kept = store.save("Zoo pass", inked);
        PersonalTicketPresets.Entry dropped = store.save("Old", TicketFace.LEGACY);
        // The new name holds quotes and a non-ASCII symbol, both of which must survive the file
        // round trip.
        store.rename(kept, "Arcade \"VIP\" ✓");
        store.delete(dropped);

        List<PersonalTicketPresets.Entry> loaded = new PersonalTicketPresets(gameDirectory).load();

        assertEquals(1, loaded.size());
        assertEquals("Arcade \"VIP\" ✓", loaded.getFirst().name());
        assertEquals(inked, loaded.getFirst().face());
    }

    @Test
    void aDamagedPresetFileIsSkipped() throws Exception {
        PersonalTicketPresets store = new PersonalTicketPresets(gameDirectory);
        PersonalTicketPresets.Entry good = store.save("Good", TicketFace.BLANK);
        // Written beside the saved preset, so load finds it in the same folder; it has a name but
        // no face.
        Files.writeString(good.file().resolveSibling("broken.json"), "{\"name\":\"Broken\"}");

        assertEquals(List.of("Good"), store.load().stream().map(PersonalTicketPresets.Entry::name).toList());
    }
}
