// Stand-in for NetMusic: the big megaphone's URL check and range clamp.
package com.github.tartaricacid.netmusic.util;

public final class BigMegaphoneUtil {
    private BigMegaphoneUtil() {}

    public static boolean isValidStreamUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static int clampRange(int range, int max) {
        return Math.max(1, Math.min(range, Math.max(1, max)));
    }
}
