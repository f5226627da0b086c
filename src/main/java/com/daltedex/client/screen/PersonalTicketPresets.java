/*
 * Saves, lists, renames and deletes the player's ticket presets, with one file per preset. load
 * reads and sorts every preset it can parse. save creates a file with a new name, while rename and
 * delete act on the file held by an Entry. Callers therefore pass back the Entry that load or save
 * returned.
 */
package com.daltedex.client.screen;

import com.daltedex.DalteDex;
import com.daltedex.ticket.TicketFace;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The player's own ticket presets, one JSON file each ({@code name} and the {@code face} in
 * {@link TicketFace#toJson()} form) under {@code create_afn/ticket_presets} in the game directory.
 */
public final class PersonalTicketPresets {
    private final Path directory;

    public PersonalTicketPresets(Path gameDirectory) {
        this.directory = gameDirectory.resolve("create_afn").resolve("ticket_presets");
    }

    public record Entry(String name, TicketFace face, Path file) {
    }

    /** Presets sorted by name; a file that cannot be understood is skipped, not fatal. */
    public List<Entry> load() throws IOException {
        // A missing folder means nothing has been saved yet, so the result is empty rather than an
        // error.
        if (!Files.isDirectory(directory)) return List.of();
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                // Bad JSON, a non-object root, or a missing name or face all throw runtime
                // exceptions, which are caught below. An IOException while reading a file still
                // ends the whole load.
                try {
                    JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    entries.add(new Entry(json.get("name").getAsString(),
                            TicketFace.fromJson(json.get("face").toString()), file));
                } catch (RuntimeException exception) {
                    DalteDex.LOGGER.warn("Skipping unreadable ticket preset {}", file.getFileName(), exception);
                }
            }
        }
        // Equal names, ignoring case, fall back to file name, so the order stays fixed between
        // loads.
        entries.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> entry.file().getFileName().toString()));
        return entries;
    }

    public Entry save(String name, TicketFace face) throws IOException {
        Files.createDirectories(directory);
        // A random UUID file name stops a new preset from overwriting one with the same name.
        return write(new Entry(name, face, directory.resolve(UUID.randomUUID() + ".json")));
    }

    public Entry rename(Entry entry, String name) throws IOException {
        return write(new Entry(name, entry.face(), entry.file()));
    }

    public void delete(Entry entry) throws IOException {
        Files.deleteIfExists(entry.file());
    }

    private static Entry write(Entry entry) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("name", entry.name());
        // The face is parsed back into a tree so it nests as a JSON object rather than a quoted
        // string.
        json.add("face", JsonParser.parseString(entry.face().toJson()));
        Files.writeString(entry.file(), json.toString(), StandardCharsets.UTF_8);
        return entry;
    }
}
