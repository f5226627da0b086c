// Stand-in for NetMusic: its general config, holding the big megaphone's range ceiling.
package com.github.tartaricacid.netmusic.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class GeneralConfig {
    public static final ModConfigSpec.IntValue BIG_MEGAPHONE_MAX_RANGE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        BIG_MEGAPHONE_MAX_RANGE = builder.defineInRange("big_megaphone_max_range", 256, 1, 4096);
        builder.build();
    }

    private GeneralConfig() {}
}
