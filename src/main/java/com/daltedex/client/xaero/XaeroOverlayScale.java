/*
 * Turns the Xaero World Map and Minimap waypoint scale settings into Size pairs of marker and text
 * scale for the overlay renderers. Each mod's handles are looked up once, when its holder class
 * World or Mini is first touched, and read follows mod instance, configs, client config manager
 * and option value on every call. An absent mod, a changed member or any null step falls back to
 * Size.DEFAULT. Every Size passes through positive, and BASE_SCALE is applied before that clamp.
 */
package com.daltedex.client.xaero;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reads Xaero's marker scale options reflectively, when the mods are installed. */
public final class XaeroOverlayScale {
    /* Multiplier applied on top of the configured scales. */
    private static final double BASE_SCALE = 2.0D;

    private XaeroOverlayScale() {}

    public record Size(double marker, double text) {
        public static final Size DEFAULT = new Size(1.0D, 1.0D);

        /**
         * NaN, infinite, zero or negative values become 1, and all other values are clamped into
         * 0.125 to 64.
         */
        public Size {
            marker = positive(marker);
            text = positive(text);
        }

        public static Size world(double clientScale, double waypointScale) {
            // The client scale is clamped to 0.5 to 4 first; client 1.5 and waypoint 0.8 give 2 *
            // 1.5 * 0.8 = 2.4 for both marker and text.
            double scale = BASE_SCALE * Math.clamp(positive(clientScale), 0.5D, 4.0D) * positive(waypointScale);
            return new Size(scale, scale);
        }

        public Size scaled(double factor) {
            return new Size(marker * factor, text * factor);
        }

        private static double positive(double value) {
            return Double.isFinite(value) && value > 0.0D ? Math.clamp(value, 0.125D, 64.0D) : 1.0D;
        }
    }

    public static Size world(double clientScale) {
        // The World Map's read puts its single waypoint scale into both marker and text.
        return Size.world(clientScale, World.ACCESS == null ? 1.0D : World.ACCESS.read().marker());
    }

    public static Size minimap() {
        Size size = Mini.ACCESS == null ? Size.DEFAULT : Mini.ACCESS.read();
        // The minimap scales are doubled, so the fallback gives 2 and 2.
        return size.scaled(BASE_SCALE);
    }

    /** Resolved lazily on first use. */
    private static final class World {
        /**
         * The nested holder delays discover until world first needs it.
         */
        static final Access ACCESS = discover("xaero.map.WorldMap",
                "getConfigs", "xaero.map.common.config.option.WorldMapProfiledConfigOptions", false);
    }

    private static final class Mini {
        static final Access ACCESS = discover("xaero.common.HudMod",
                "getHudConfigs", "xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions", true);
    }

    private record Access(Field instance, Method configs, Method manager, Method effective,
                          Object markerOption, Object textOption, Method uiScale) {
        Size read() {
            try {
                Object mod = instance.get(null);
                if (mod == null) return Size.DEFAULT;
                Object channel = configs.invoke(mod);
                if (channel == null) return Size.DEFAULT;
                Object config = manager.invoke(channel);
                if (config == null) return Size.DEFAULT;
                // Only the minimap resolves uiScale. The world map reads the marker option through
                // getEffective and treats a non-number as 1.
                if (uiScale == null) {
                    Object value = effective.invoke(config, markerOption);
                    double scale = value instanceof Number number ? number.doubleValue() : 1.0D;
                    return new Size(scale, scale);
                }
                // getUIScale is a static helper, so it is invoked with a null receiver.
                double marker = ((Number) uiScale.invoke(null, config, markerOption)).doubleValue();
                double text = ((Number) uiScale.invoke(null, config, textOption)).doubleValue();
                return new Size(marker, text);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return Size.DEFAULT;
            }
        }
    }

    private static Access discover(String modClass, String configsName, String optionsClass, boolean minimap) {
        try {
            var loader = XaeroOverlayScale.class.getClassLoader();
            Class<?> modType = Class.forName(modClass, false, loader);
            Class<?> optionsType = Class.forName(optionsClass, false, loader);
            Method configs = modType.getMethod(configsName);
            // Each method is looked up on the return type of the previous one, following the chain
            // that read calls.
            Method manager = configs.getReturnType().getMethod("getClientConfigManager");
            Class<?> optionType = Class.forName("xaero.lib.common.config.option.ConfigOption", false, loader);
            Method effective = manager.getReturnType().getMethod("getEffective", optionType);
            String markerName = minimap ? "WAYPOINT_ICON_SCALE_ON_MINIMAP" : "WAYPOINT_SCALE";
            Object marker = optionsType.getField(markerName).get(null);
            // The world map reuses the marker option for text; the minimap reads UI_SCALE instead.
            Object text = minimap
                    ? optionsType.getField("UI_SCALE").get(null)
                    : marker;
            Method uiScale = null;
            if (minimap) {
                Class<?> helper = Class.forName("xaero.hud.minimap.config.util.MinimapConfigClientUtils",
                        false, loader);
                Class<?> indexedType = Class.forName("xaero.lib.common.config.option.IndexedConfigOption",
                        false, loader);
                uiScale = helper.getMethod("getUIScale", manager.getReturnType(), indexedType);
            }
            return new Access(modType.getField("INSTANCE"), configs, manager, effective,
                    marker, text, uiScale);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Null makes world and minimap fall back to default scales.
            return null;
        }
    }
}
