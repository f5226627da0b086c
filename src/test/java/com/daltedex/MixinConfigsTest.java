/*
 * Checks mixin registration against the source tree. The first test takes each config path from
 * the mods.toml and reads that JSON config's package and its mixins, client and server arrays. It
 * adds the names found in a plugin's getMixins literals and counts every qualified name, then
 * finds @Mixin sources and compares the two. The second test builds both gates with no declared
 * mods and expects shouldApplyMixin to refuse.
 */
package com.daltedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.mixin.compat.dashpanels.DashpanelsMixinGate;
import com.daltedex.mixin.compat.synaxis.SynaxisMixinGate;
import com.daltedex.testing.AfnGame;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The mod metadata names existing mixin configs and plugins, and every @Mixin class is registered exactly once. */
class MixinConfigsTest {
    private static final Path SOURCES = Path.of("src/main/java");

    @Test
    void everyMixinIsListedOnceInAConfigOrItsGate() throws IOException {
        String toml = resource("META-INF/neoforge.mods.toml");
        Map<String, Integer> listed = new HashMap<>();
        // Captures the quoted value of every config = "..." entry; each match is one mixin config
        // resource on the classpath.
        Matcher config = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        int configs = 0;
        while (config.find()) {
            configs++;
            JsonObject json = JsonParser.parseString(resource(config.group(1))).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            List<String> names = new ArrayList<>();
            for (String side : new String[] {"mixins", "client", "server"})
                if (json.has(side)) for (JsonElement name : json.getAsJsonArray(side)) names.add(name.getAsString());
            if (json.has("plugin")) {
                String plugin = json.get("plugin").getAsString();
                Path gate = source(plugin);
                assertTrue(Files.isRegularFile(gate), "plugin " + plugin);
                names.addAll(gateMixins(Files.readString(gate)));
            }
            // merge sums repeats, so a name listed both in a side array and by the gate, or in two
            // configs, reaches 2 and fails the exactly-once check.
            for (String name : names) listed.merge(pkg + "." + name, 1, Integer::sum);
        }
        assertEquals(9, configs);
        TreeSet<String> mixins = new TreeSet<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            // A file counts only when @Mixin starts a line after optional whitespace; its path
            // under src/main/java becomes a dotted name, e.g. com/daltedex/mixin/X.java gives
            // com.daltedex.mixin.X.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
                if (Pattern.compile("^\\s*@Mixin\\b", Pattern.MULTILINE).matcher(Files.readString(file)).find())
                    mixins.add(SOURCES.relativize(file).toString().replace('\\', '/').replace(".java", "").replace('/', '.'));
        }
        // The endpoint mixin targets the old big-bridge part, which is left out of the build.
        String leftOut = "com.daltedex.mixin.compat.synaxis.BigBridgePartEndpointProviderMixin";
        // getOrDefault yields 0 for an unlisted class, so a missing registration fails as 1 versus
        // 0, and leftOut fails if any config lists it.
        for (String mixin : mixins) assertEquals(mixin.equals(leftOut) ? 0 : 1, listed.getOrDefault(mixin, 0), mixin);
        // Every listed name is a real class, apart from the one a gate names but the sources lack.
        for (String name : listed.keySet())
            if (!name.endsWith(".SableBlueprintFirstLoadMixin"))
                assertTrue(mixins.contains(name), name);
        assertFalse(mixins.isEmpty());
    }

    @Test
    void withoutDashpanelsOrSynaxisTheirMixinsStayOffCreateAndTheBridge() {
        AfnGame.server(); // the launcher fills the loading mod list; neither mod is declared
        DashpanelsMixinGate dashpanels = new DashpanelsMixinGate();
        dashpanels.onLoad("com.daltedex.mixin.compat.dashpanels");
        assertFalse(dashpanels.shouldApplyMixin("com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler",
                "com.daltedex.mixin.compat.dashpanels.PanelLinkNetworkDiagnosticsMixin"));
        SynaxisMixinGate synaxis = new SynaxisMixinGate();
        synaxis.onLoad("com.daltedex.mixin.compat.synaxis");
        assertFalse(synaxis.shouldApplyMixin("com.daltedex.bridge.BridgeBlockEntity",
                "com.daltedex.mixin.compat.synaxis.BridgeEndpointProviderMixin"));
    }

    /** The mixin names among the string literals in the gate's getMixins body. */
    private static List<String> gateMixins(String source) {
        int start = source.indexOf("getMixins()");
        assertTrue(start >= 0);
        // Starts at the first brace after getMixins() and tracks depth, so end lands just past the
        // matching closing brace and nested blocks stay inside the scanned body.
        int open = source.indexOf('{', start), depth = 0, end = open;
        do {
            char c = source.charAt(end++);
            if (c == '{') depth++;
            else if (c == '}') depth--;
        } while (depth > 0);
        List<String> names = new ArrayList<>();
        // Matches an optional lowercase dotted prefix plus a capitalized simple name ending in
        // Mixin, Accessor or Invoker, e.g. "sub.FooMixin"; other literals in the body are ignored.
        Matcher literal = Pattern.compile("\"((?:[a-z0-9_]+\\.)*[A-Z]\\w*(?:Mixin|Accessor|Invoker))\"").matcher(source.substring(open, end));
        while (literal.find()) names.add(literal.group(1));
        return names;
    }

    private static Path source(String className) {
        // Maps a dotted class name to its source file, e.g. a.b.C gives src/main/java/a/b/C.java.
        return SOURCES.resolve(className.replace('.', '/') + ".java");
    }

    private static String resource(String name) throws IOException {
        // Reads through the test class loader, so a resource missing from the classpath gives a
        // null stream and fails with its name as the message.
        try (InputStream in = MixinConfigsTest.class.getClassLoader().getResourceAsStream(name)) {
            assertNotNull(in, name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
