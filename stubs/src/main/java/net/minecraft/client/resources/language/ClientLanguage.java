// Stand-in for Minecraft's client language: the lang files of every namespace, read from the resource manager.
package net.minecraft.client.resources.language;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;

public class ClientLanguage extends Language {
    private final Map<String, String> storage;
    private final boolean defaultRightToLeft;

    private ClientLanguage(Map<String, String> storage, boolean defaultRightToLeft) {
        this.storage = storage;
        this.defaultRightToLeft = defaultRightToLeft;
    }

    public static ClientLanguage loadFrom(ResourceManager resourceManager, List<String> filenames, boolean defaultRightToLeft) {
        Map<String, String> storage = new HashMap<>();
        for (String code : filenames) {
            String path = "lang/" + code + ".json";
            for (String namespace : resourceManager.getNamespaces()) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
                // Reads only the single resource the manager returns for each id, unlike
                // Minecraft, which reads every pack's copy of the file and lets later packs
                // override keys.
                resourceManager.getResource(id).ifPresent(resource -> read(resource, storage));
            }
        }
        return new ClientLanguage(Map.copyOf(storage), defaultRightToLeft);
    }

    private static void read(Resource resource, Map<String, String> storage) {
        try (InputStream in = resource.open()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Values are stored exactly as written, unlike Minecraft's loader, which rewrites
                // %d and %f format specifiers to %s.
                storage.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (Exception e) {
            // An unreadable lang file contributes nothing, as in the host.
        }
    }

    public String getOrDefault(String key, String defaultValue) {
        return storage.getOrDefault(key, defaultValue);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }

    public boolean isDefaultRightToLeft() {
        return defaultRightToLeft;
    }

    /**
     * Sends code points in logical order and ignores right-to-left text, unlike Minecraft, which
     * reorders bidirectional text for display.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String s = text.getString();
        return sink -> {
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                if (!sink.accept(i, net.minecraft.network.chat.Style.EMPTY, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
