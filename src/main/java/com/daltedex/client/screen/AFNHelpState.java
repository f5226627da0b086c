/*
 * Keeps two sets of help-entry keys, favorites and collapsed, loaded lazily from
 * config/create_afn-help.json under the game directory and rewritten in full after each change.
 * Every public method calls load() first, so a toggle never saves over the file before its
 * contents were read. Keys are "TAB#anchor" strings, and keys under the old dashpanels root in
 * DEVICES are rewritten to DASHPANELS both when built and when read from disk.
 */
package com.daltedex.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Client-local help preferences: favorite and collapsed help entries. */
public final class AFNHelpState
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Insertion-ordered sets, so favorites() and the saved arrays list entries in the order they
     * were first added.
     */
    private static final LinkedHashSet<String> FAVORITES = new LinkedHashSet<>();
    private static final LinkedHashSet<String> COLLAPSED = new LinkedHashSet<>();
    /**
     * Set before the read starts, so a missing, unreadable or malformed file is not retried during
     * the session.
     */
    private static boolean loaded;

    private AFNHelpState()
    {
    }

    static String key(AFNHelpScreen.Tab tab, String anchor)
    {
        return canonicalKey(tab.name() + "#" + anchor);
    }

    /**
     * Only the exact old root, or keys below it after a "/", move: "DEVICES#device:dashpanels/x"
     * becomes "DASHPANELS#device:dashpanels/x", while "DEVICES#device:dashpanelsX" stays as it is.
     */
    static String canonicalKey(String key)
    {
        String oldRoot = "DEVICES#device:dashpanels";
        return (key.equals(oldRoot) || key.startsWith(oldRoot + "/"))
                ? "DASHPANELS#" + key.substring("DEVICES#".length())
                : key;
    }

    public static boolean favorite(AFNHelpScreen.Tab tab, String anchor)
    {
        load();
        return FAVORITES.contains(key(tab, anchor));
    }

    public static boolean collapsed(AFNHelpScreen.Tab tab, String anchor)
    {
        load();
        return COLLAPSED.contains(key(tab, anchor));
    }

    public static void toggleFavorite(AFNHelpScreen.Tab tab, String anchor)
    {
        load();
        String key = key(tab, anchor);
        // remove returns false when the key was absent, so one call flips membership either way.
        if (!FAVORITES.remove(key))
        {
            FAVORITES.add(key);
        }
        save();
    }

    public static void toggleCollapsed(AFNHelpScreen.Tab tab, String anchor)
    {
        load();
        String key = key(tab, anchor);
        if (!COLLAPSED.remove(key))
        {
            COLLAPSED.add(key);
        }
        save();
    }

    public static void expand(AFNHelpScreen.Tab tab, String anchor)
    {
        load();
        // Saves only when the entry was actually collapsed, so expanding an open entry writes
        // nothing.
        if (COLLAPSED.remove(key(tab, anchor)))
        {
            save();
        }
    }

    public static List<String> favorites()
    {
        load();
        return new ArrayList<>(FAVORITES);
    }

    private static Path file()
    {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client instance there is no path; load and save then do nothing and the sets
        // live only in memory.
        return minecraft == null
                ? null
                : minecraft.gameDirectory.toPath().resolve("config").resolve("create_afn-help.json");
    }

    private static void load()
    {
        if (loaded)
        {
            return;
        }
        loaded = true;
        Path file = file();
        if (file == null || !Files.isRegularFile(file))
        {
            return;
        }
        // Any failure, including a "favorites" or "collapsed" member that is not an array, is
        // swallowed; the sets keep whatever was read before it, so favorites may load while
        // collapsed does not.
        try (Reader reader = Files.newBufferedReader(file))
        {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            if (json == null)
            {
                return;
            }
            readInto(json.getAsJsonArray("favorites"), FAVORITES);
            readInto(json.getAsJsonArray("collapsed"), COLLAPSED);
        }
        catch (Exception ignored)
        {
        }
    }

    private static void readInto(JsonArray array, LinkedHashSet<String> target)
    {
        if (array == null)
        {
            return;
        }
        for (JsonElement element : array)
        {
            // Only primitives are kept, read as strings, so a number is stored as its text while
            // nulls, arrays and objects are skipped.
            if (element != null && element.isJsonPrimitive())
            {
                target.add(canonicalKey(element.getAsString()));
            }
        }
    }

    private static void save()
    {
        Path file = file();
        if (file == null)
        {
            return;
        }
        try
        {
            // Creates the config folder if needed; the file is then rebuilt from both whole sets,
            // so each successful save mirrors the in-memory state.
            Files.createDirectories(file.getParent());
            JsonObject json = new JsonObject();
            JsonArray favorites = new JsonArray();
            FAVORITES.forEach(favorites::add);
            json.add("favorites", favorites);
            JsonArray collapsed = new JsonArray();
            COLLAPSED.forEach(collapsed::add);
            json.add("collapsed", collapsed);
            try (Writer writer = Files.newBufferedWriter(file))
            {
                GSON.toJson(json, writer);
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
