// Stand-in for Minecraft: translation look-up; by default reads every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) { instance = language; }

    /**
     * This merges the en_us file of every namespace on the class path, and a later file overrides
     * a key set by an earlier one. Minecraft's own default reads only the minecraft namespace's
     * en_us.json, and it loads eagerly rather than on the first getInstance call.
     */
    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        loadFromClassPath(DEFAULT, map::put);
        return fromMap(map);
    }

    /** Reads assets/NAMESPACE/lang/CODE.json from every folder and jar of the class path. */
    public static void loadFromClassPath(String code, BiConsumer<String, String> output) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        File[] namespaces = new File(url.toURI()).listFiles(File::isDirectory);
                        if (namespaces == null) continue;
                        for (File ns : namespaces) {
                            File lang = new File(ns, "lang/" + code + ".json");
                            if (lang.isFile()) {
                                try (InputStream in = new java.io.FileInputStream(lang)) { loadFromJson(in, output); }
                            }
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        JarURLConnection conn = (JarURLConnection) url.openConnection();
                        conn.setUseCaches(false);
                        try (JarFile jar = conn.getJarFile()) {
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry e = entries.nextElement();
                                String n = e.getName();
                                if (n.startsWith("assets/") && n.endsWith("/lang/" + code + ".json") && n.split("/").length == 4) {
                                    try (InputStream in = jar.getInputStream(e)) { loadFromJson(in, output); }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // an unreadable root just contributes no translations
                }
            }
        } catch (IOException ignored) {
        }
    }

    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (!root.isJsonObject()) return;
        JsonObject obj = root.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            // Values are passed on exactly as written, and non-primitive values are skipped.
            // Minecraft instead rewrites unsupported format specifiers to %s and fails on a value
            // that is not a primitive.
            if (e.getValue().isJsonPrimitive()) output.accept(e.getKey(), e.getValue().getAsString());
        }
    }

    public static Language fromMap(Map<String, String> map) {
        Map<String, String> copy = Map.copyOf(map);
        return new Language() {
            public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            public boolean has(String key) { return copy.containsKey(key); }
            public boolean isDefaultRightToLeft() { return false; }
            public FormattedCharSequence getVisualOrder(FormattedText text) {
                List<FormattedCharSequence> parts = new ArrayList<>();
                text.visit((style, s) -> { parts.add(FormattedCharSequence.forward(s, style)); return Optional.empty(); }, Style.EMPTY);
                return FormattedCharSequence.composite(parts);
            }
        };
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    /** A translation given as a component (NeoForge); null when the key has only a plain string. */
    public net.minecraft.network.chat.Component getComponent(String key) { return null; }
    public abstract String getOrDefault(String key, String fallback);
    public abstract boolean has(String key);
    public abstract boolean isDefaultRightToLeft();
    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText t : texts) out.add(getVisualOrder(t));
        return out;
    }
}
