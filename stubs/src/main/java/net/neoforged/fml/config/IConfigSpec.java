// Stand-in for NeoForge: a config layout that can be read from and written to a config file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    boolean isEmpty();

    /** Reads the values from the given config (fixing what is missing or out of range) and keeps it. */
    void acceptConfig(CommentedConfig config);

    /** Fixes the given config in place; true if something was changed. */
    boolean correct(CommentedConfig config);
}
