/*
 * Projects the bridge map layers onto FTB Chunks' large map and minimap by turning each map's
 * on-screen state into an XaeroReceiverRenderer.View and passing it to XaeroReceiverRenderer.ftb
 * inside a scissor clip. FTB Chunks types are reached only through reflection. WorldAccess and
 * MiniAccess resolve their handles once, on first use, and hold null if any lookup fails, which
 * switches the overlay off. isLargeMap recognises the large map by unwrapping a ScreenWrapper
 * through getGui. world then derives the view from that screen's panel scroll, region origin and
 * tile size, while minimap takes position, zoom and rotation from its caller.
 */
package com.daltedex.client.xaero;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.neoforged.fml.ModList;

/**
 * Draws the bridge map layers on FTB Chunks' large map and minimap, reached
 * through reflection so nothing breaks when FTB Chunks is absent or changed.
 */
public final class FtbMapOverlay {
    private static final String FTB_CLIENT = "dev.ftb.mods.ftbchunks.client.";
    private static final String LARGE_MAP = FTB_CLIENT + "gui.LargeMapScreen";
    private static final String WRAPPER = "dev.ftb.mods.ftblibrary.ui.ScreenWrapper";
    /* Markers on the large map are drawn slightly larger than their labels. */
    private static final XaeroOverlayScale.Size WORLD_SIZE = new XaeroOverlayScale.Size(1.2D, 1.0D);

    private FtbMapOverlay() {}

    /**
     * isLargeMap checks this before any reflective lookup; world and minimap do not call it
     * themselves.
     */
    public static boolean available() {
        return ModList.get().isLoaded("ftbchunks");
    }

    public static boolean isLargeMap(Screen screen) {
        // Classes are compared by name as strings, so the FTB classes need not be loadable for
        // this test to run.
        if (!available() || screen == null || !screen.getClass().getName().equals(WRAPPER)) return false;
        try {
            // WRAPPED_GUI is null when the wrapper class or its public getGui method could not be
            // found.
            Object gui = WorldAccess.WRAPPED_GUI == null ? null : WorldAccess.WRAPPED_GUI.invoke(screen);
            return gui != null && gui.getClass().getName().equals(LARGE_MAP);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * largeMap must be the LargeMapScreen instance; x, y, width and height are the screen
     * rectangle the markers are clipped to.
     */
    public static void world(Object largeMap, GuiGraphics graphics, int x, int y, int width, int height) {
        if (!XaeroReceiverRenderer.hasVisibleLayers(false) || width <= 0 || height <= 0) return;
        WorldAccess access = WorldAccess.INSTANCE;
        if (access == null) return;
        try {
            Object panel = access.panel.get(largeMap);
            Object dimension = access.dimension.get(largeMap);
            ResourceKey<?> dimensionId = (ResourceKey<?>) access.dimensionId.get(dimension);
            // Dividing the region tile size by the 512 blocks of a region gives screen pixels per
            // block; a 1024-pixel tile gives zoom 2.
            double zoom = ((Number) access.tileSize.invoke(largeMap)).doubleValue() / 512.0D;
            if (dimensionId == null || !Double.isFinite(zoom) || zoom <= 0.0D) return;

            double center = width * 0.5D;
            double middle = height * 0.5D;
            // Scroll plus half the view is the pixel position of the view centre in the region
            // grid. Dividing by zoom gives blocks, and adding the first region index times 512
            // makes it absolute: scrollX 300, width 400, zoom 2 and regionMinX -1 give (300 + 200)
            // / 2 - 512 = -262.
            double worldX = ((Number) access.scrollX.invoke(panel)).doubleValue() + center;
            double worldZ = ((Number) access.scrollY.invoke(panel)).doubleValue() + middle;
            worldX = worldX / zoom + access.minX.getInt(panel) * 512.0D;
            worldZ = worldZ / zoom + access.minZ.getInt(panel) * 512.0D;
            // The third and fourth arguments take the cosine and sine of the rotation, as in
            // minimap; here the map is unrotated.
            XaeroReceiverRenderer.View view = new XaeroReceiverRenderer.View(worldX, worldZ, 1.0D, 0.0D, zoom,
                    1.0D, center, middle, WORLD_SIZE, false);
            // The finally block removes the scissor even if drawing throws, so later GUI rendering
            // is not clipped to the map.
            graphics.enableScissor(x, y, x + width, y + height);
            try {
                XaeroReceiverRenderer.ftb(graphics, dimensionId.location(), x + center, y + middle, view);
            } finally {
                graphics.disableScissor();
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Reflection failures leave the map without the overlay.
        }
    }

    /**
     * worldX and worldZ are the world position at the minimap centre; x, y and size give the
     * square it is drawn in.
     */
    public static void minimap(GuiGraphics graphics, double worldX, double worldZ, float zoom,
                               float mapRotation, int x, int y, int size) {
        if (!XaeroReceiverRenderer.hasVisibleLayers(true) || size <= 0 || !Float.isFinite(zoom) || zoom <= 0.0F) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // 180 degrees is added before taking cosine and sine, so a mapRotation of 90 gives 270
        // degrees.
        double radians = Math.toRadians(mapRotation + 180.0F);
        double center = size * 0.5D;
        /* Glyphs follow the minimap size relative to the default 64-pixel map,
           within fixed limits. */
        double fixedScale = Math.clamp(size / 64.0D, 0.65D, 2.5D);
        // The zoom is relative to a 64-pixel map, so size 128 with zoom 1 gives 2 pixels per
        // block. The last flag is the negated square setting, so the clip shape follows FTB
        // Chunks' minimap option.
        XaeroReceiverRenderer.View view = new XaeroReceiverRenderer.View(worldX, worldZ, Math.cos(radians),
                                                    Math.sin(radians), size * zoom / 64.0D, 1.0D, center, center,
                                                    new XaeroOverlayScale.Size(fixedScale, fixedScale), true,
                                                    !MiniAccess.square());
        graphics.enableScissor(x, y, x + size, y + size);
        try {
            XaeroReceiverRenderer.ftb(graphics, level.dimension().location(), x + center, y + center, view);
        } finally {
            graphics.disableScissor();
        }
    }

    /* Reflective handles into FTB Chunks' large map screen and its region panel. */
    private record WorldAccess(Field panel, Field dimension, Field dimensionId, Field minX, Field minZ,
                               Method tileSize, Method scrollX, Method scrollY) {
        /**
         * Both handles are built when the record class is first initialised and are never retried;
         * a failure persists for the session.
         */
        static final WorldAccess INSTANCE = discover();
        static final Method WRAPPED_GUI = wrapperMethod();

        private static WorldAccess discover() {
            try {
                Class<?> type = Class.forName(LARGE_MAP, false, FtbMapOverlay.class.getClassLoader());
                Field panel = field(type, "regionPanel");
                Field dimension = field(type, "dimension");
                Class<?> panelType = panel.getType();
                // The public dimension field is taken from the declared type of the screen's
                // dimension field. getMethod also requires getRegionTileSize and the scroll
                // getters to be public.
                return new WorldAccess(panel, dimension, dimension.getType().getField("dimension"),
                        field(panelType, "regionMinX"), field(panelType, "regionMinZ"),
                        type.getMethod("getRegionTileSize"), panelType.getMethod("getScrollX"),
                        panelType.getMethod("getScrollY"));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }

        private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
            Field value = owner.getDeclaredField(name);
            // setAccessible lets private FTB fields be read; its runtime failures are caught by
            // discover.
            value.setAccessible(true);
            return value;
        }

        private static Method wrapperMethod() {
            try {
                return Class.forName(WRAPPER, false, FtbMapOverlay.class.getClassLoader()).getMethod("getGui");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }
    }

    /* Reads FTB Chunks' square-minimap setting so the overlay uses the same
       clip shape as the minimap. */
    private record MiniAccess(Object config, Method get) {
        private static final MiniAccess INSTANCE = discover();

        private static MiniAccess discover() {
            try {
                Class<?> type = Class.forName("dev.ftb.mods.ftbchunks.client.FTBChunksClientConfig",
                        false, FtbMapOverlay.class.getClassLoader());
                Field square = type.getField("SQUARE_MINIMAP");
                return new MiniAccess(square.get(null), square.getType().getMethod("get"));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                return null;
            }
        }

        static boolean square() {
            // A missing setting counts as a round minimap.
            if (INSTANCE == null) return false;
            try {
                // Only an exact Boolean.TRUE counts as square; any other value or a failed call
                // gives false.
                return Boolean.TRUE.equals(INSTANCE.get.invoke(INSTANCE.config));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
    }
}
