/*
 * Once per launch, on the first client tick that shows the title screen with no overlay, collects
 * the loaded mod ids and asks AFNOptionalModRecommendations which recommendations are missing. It
 * then pushes a reminder screen listing them, unless the reminder was dismissed for this mod's
 * version.
 */
package com.daltedex.client;

import com.daltedex.client.screen.AFNOptionalModReminderScreen;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforgespi.language.IModInfo;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNOptionalModReminderEvents {
    private static boolean checkedThisLaunch;

    private AFNOptionalModReminderEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (checkedThisLaunch || !(minecraft.screen instanceof TitleScreen)
                || minecraft.getOverlay() != null) {
            return;
        }
        // Set before any early return, so a null mod list, nothing missing or a dismissal all end
        // checking until the next launch.
        checkedThisLaunch = true;
        ModList mods = ModList.get();
        if (mods == null) {
            return;
        }
        var missing = AFNOptionalModRecommendations.missing(new HashSet<>(
                mods.getMods().stream().map(IModInfo::getModId).toList()));
        if (missing.isEmpty()) {
            return;
        }
        // Falls back to "unknown" when the container is absent; dismissFor ignores that value, so
        // only a dismissal for all versions silences such a reminder.
        String version = mods.getModContainerById("create_afn")
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("unknown");
        if (AFNOptionalModReminderState.dismissedFor(version)) {
            return;
        }
        minecraft.pushGuiLayer(new AFNOptionalModReminderScreen(missing, version));
    }
}
