package com.daltedex.bridge;

/** Limits on the number of real components a screen can render. */
public final class BridgeScreenValuePolicy {
    /** Largest indicator or numeric screen width accepted for a real value. */
    public static final int MAX_RENDERED_REAL_COMPONENTS = 8;

    private BridgeScreenValuePolicy() {}

    /**
     * Zero or negative widths are never renderable.
     */
    public static boolean isRenderableRealWidth(int componentCount) {
        return componentCount >= 1 && componentCount <= MAX_RENDERED_REAL_COMPONENTS;
    }

    /**
     * Map screens accept up to 128 components; all other appearances keep the
     * eight-component limit.
     */
    public static int realComponentLimit(String appearance) {
        // Only the exact string "map" gets the larger limit; null and any other value fall back to
        // eight.
        return "map".equals(appearance) ? 128 : MAX_RENDERED_REAL_COMPONENTS;
    }

    public static boolean isRenderableRealWidth(int componentCount, String appearance) {
        return componentCount >= 1 && componentCount <= realComponentLimit(appearance);
    }
}
