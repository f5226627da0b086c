// Stand-in for Minecraft: all resources of the loaded packs; here empty, or read from the class path.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();
    List<Resource> getResourceStack(ResourceLocation id);
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    /**
     * Each stack holds just the one resource listResources finds, where Minecraft stacks that id's
     * resource from every pack.
     */
    default Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new LinkedHashMap<>();
        listResources(path, filter).forEach((k, v) -> out.put(k, List.of(v)));
        return out;
    }

    default Stream<Object> listPacks() { return Stream.empty(); }

    enum Empty implements ResourceManager {
        INSTANCE;
        public Set<String> getNamespaces() { return Set.of(); }
        public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }
        public List<Resource> getResourceStack(ResourceLocation id) { return List.of(); }
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return Map.of(); }
    }

    /** Resources read from TYPE/NAMESPACE/PATH on the class path (TYPE is "assets" or "data"). */
    record ClassPath(String type) implements ResourceManager {
        private ClassLoader loader() {
            ClassLoader l = Thread.currentThread().getContextClassLoader();
            return l != null ? l : ResourceManager.class.getClassLoader();
        }

        public Optional<Resource> getResource(ResourceLocation id) {
            String name = type + "/" + id.getNamespace() + "/" + id.getPath();
            URL url = loader().getResource(name);
            return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
        }

        public List<Resource> getResourceStack(ResourceLocation id) { return getResource(id).map(List::of).orElse(List.of()); }

        public Set<String> getNamespaces() {
            Set<String> out = new TreeSet<>();
            try {
                var roots = loader().getResources(type);
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        File[] dirs = new File(url.toURI()).listFiles(File::isDirectory);
                        if (dirs != null) for (File d : dirs) out.add(d.getName());
                    } else if ("jar".equals(url.getProtocol())) {
                        var conn = (java.net.JarURLConnection) url.openConnection();
                        conn.setUseCaches(false);
                        try (var jar = conn.getJarFile()) {
                            jar.stream().map(e -> e.getName().split("/")).filter(p -> p.length > 2 && p[0].equals(type)).forEach(p -> out.add(p[1]));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return out;
        }

        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
            for (String ns : getNamespaces()) {
                URL url = loader().getResource(type + "/" + ns + "/" + path);
                if (url == null || !"file".equals(url.getProtocol())) continue;
                try {
                    File root = new File(url.toURI());
                    collect(ns, path, root, filter, out);
                } catch (Exception ignored) {
                }
            }
            return out;
        }

        private void collect(String ns, String prefix, File dir, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                String p = prefix + "/" + f.getName();
                if (f.isDirectory()) collect(ns, p, f, filter, out);
                else {
                    ResourceLocation id = ResourceLocation.tryBuild(ns, p);
                    if (id != null && filter.test(id)) out.put(id, new Resource("classpath", () -> new java.io.FileInputStream(f)));
                }
            }
        }
    }
}
