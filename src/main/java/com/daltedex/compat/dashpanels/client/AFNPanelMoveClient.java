/*
 * Client-side static front for one shared PanelModuleMoveState. Callers begin a move with a
 * module, use preserve and belongsTo while the parent panel's modules are reloaded, and then
 * finish the move against the current level's registries. init registers a logout listener once,
 * so a player leaving a server clears any pending move.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.PanelModuleMoveState;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AFNPanelMoveClient {
    private static final PanelModuleMoveState STATE = new PanelModuleMoveState();
    /**
     * Guards init so that repeated calls do not register the logout listener a second time.
     */
    private static boolean initialized;

    private AFNPanelMoveClient() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AFNPanelMoveClient::logout);
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATE.clear();
    }

    public static void begin(Module module) {
        STATE.begin(module);
    }

    public static Module preserve(AbstractPanelBlockEntity parent, Module incoming, CompoundTag tag) {
        return STATE.preserve(parent, incoming, tag);
    }

    public static boolean belongsTo(Module module, AbstractPanelBlockEntity parent) {
        return STATE.belongsTo(module, parent);
    }

    public static void finish() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level there are no registries to finish with, so the pending move is
        // discarded.
        if (level == null) {
            STATE.clear();
            return;
        }
        STATE.finish(level.registryAccess());
    }
}
