// Stand-in for Minecraft: time, executors, platform and small helpers.
package net.minecraft;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * This is a cached pool with no cap on threads, unlike Minecraft's background executor, a
     * fork-join pool sized to the processor count.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static long getMillis() { return getNanos() / 1000000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }
    public static ExecutorService ioPool() { return IO_POOL; }
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    /**
     * Always UNKNOWN in this stub; Minecraft reads the system's OS name and returns the matching
     * constant.
     */
    public static OS getPlatform() { return OS.UNKNOWN; }

    public static int offsetByCodepoints(String text, int cursor, int offset) {
        int len = text.length();
        if (offset >= 0) {
            for (int i = 0; cursor < len && i < offset; i++) if (Character.isHighSurrogate(text.charAt(cursor++)) && cursor < len && Character.isLowSurrogate(text.charAt(cursor))) cursor++;
        } else {
            for (int i = offset; cursor > 0 && i < 0; i++) {
                cursor--;
                if (Character.isLowSurrogate(text.charAt(cursor)) && cursor > 0 && Character.isHighSurrogate(text.charAt(cursor - 1))) cursor--;
            }
        }
        return cursor;
    }

    public static <T> T make(Supplier<T> factory) { return factory.get(); }
    public static <T> T make(T object, Consumer<? super T> initializer) { initializer.accept(object); return object; }

    public static String makeDescriptionId(String type, net.minecraft.resources.ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** Opening links is the desktop's business: nothing happens here. */
        public void openUri(URI uri) {}
        public void openUri(String uri) {}
        public void openFile(java.io.File file) {}
        public void openPath(java.nio.file.Path path) {}
    }
}
