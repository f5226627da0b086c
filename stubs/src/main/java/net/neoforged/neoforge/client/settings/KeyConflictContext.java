// Stand-in for NeoForge: when a key mapping is active (in game, in a screen, always).
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    /**
     * Always false in this stub, so IN_GAME is always active; NeoForge checks for an open screen.
     */
    GUI {
        @Override
        public boolean isActive() {
            return false;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return true;
        }
    };

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == other || this == UNIVERSAL || other == UNIVERSAL;
    }
}
