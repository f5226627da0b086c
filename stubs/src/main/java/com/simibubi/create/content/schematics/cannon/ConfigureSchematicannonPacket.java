// Stand-in for Create: the packet carrying a schematicannon setting or play/pause/stop, enough for the mod's code to run.
package com.simibubi.create.content.schematics.cannon;

import net.minecraft.server.level.ServerPlayer;

public record ConfigureSchematicannonPacket(Option option, boolean set) {
    public enum Option {
        DONT_REPLACE, REPLACE_SOLID, REPLACE_ANY, REPLACE_EMPTY, SKIP_MISSING, SKIP_BLOCK_ENTITIES, PLAY, PAUSE, STOP
    }

    public void handle(ServerPlayer player) {
        if (!(player.containerMenu instanceof SchematicannonMenu menu))
            return;
        SchematicannonBlockEntity be = menu.contentHolder;
        if (be == null)
            return;
        switch (option) {
            case PLAY -> be.state = SchematicannonBlockEntity.State.RUNNING;
            case PAUSE -> be.state = SchematicannonBlockEntity.State.PAUSED;
            case STOP -> be.state = SchematicannonBlockEntity.State.STOPPED;
            // The replace and skip options are ignored here; Create stores them on the
            // schematicannon.
            default -> {}
        }
        be.sendUpdate = true;
    }
}
