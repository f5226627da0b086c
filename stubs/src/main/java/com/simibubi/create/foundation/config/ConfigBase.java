// Stand-in for Create: a group of config values with their defaults.
package com.simibubi.create.foundation.config;

/**
 * ConfigInt and ConfigFloat here only keep values in memory, unlike Create's, which read the
 * loaded config.
 */
public abstract class ConfigBase {
    public static class ConfigInt {
        private int value;

        public ConfigInt(int defaultValue) { this.value = defaultValue; }

        public Integer get() { return value; }

        public void set(int value) { this.value = value; }
    }

    public static class ConfigFloat {
        private double value;

        public ConfigFloat(double defaultValue) { this.value = defaultValue; }

        public Double get() { return value; }

        public void set(double value) { this.value = value; }
    }
}
