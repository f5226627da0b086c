// Stand-in for Catnip: a group of config values, each holding its current value (starting at its default).
package net.createmod.catnip.config;

public abstract class ConfigBase {
    public static class ConfigInt {
        private int value;

        public ConfigInt(int defaultValue) { this.value = defaultValue; }

        public Integer get() { return value; }

        public void set(int value) { this.value = value; }
    }
}
