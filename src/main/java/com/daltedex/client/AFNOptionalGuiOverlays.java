/*
 * Two OptionalClearer instances each build a reflective clearer for one mod, once and only if that
 * mod is loaded, and run it on every suppress call. afterInit suppresses at once and marks the
 * screen; the first beforeRender for that screen suppresses again and unmarks it, so later frames
 * skip the work. Any reflective, runtime or linkage failure disables that clearer for the rest of
 * the session after one warning.
 */
package com.daltedex.client;

import com.daltedex.DalteDex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

/**
 * Optional client mods attach their own controls to screens. AFN clears that
 * state through reflection on its own screens when those mods are loaded.
 */
final class AFNOptionalGuiOverlays {
    /**
     * Weak keys let closed screens be collected even if they never rendered, so the pending set
     * does not keep growing.
     */
    private static final Set<Screen> PENDING_RENDER_CHECKS = Collections.newSetFromMap(new WeakHashMap<>());

    private static final OptionalClearer INVENTORY_PROFILES =
            new OptionalClearer("inventoryprofilesnext", AFNOptionalGuiOverlays::inventoryProfiles);
    private static final OptionalClearer TRASH_SLOT =
            new OptionalClearer("trashslot", AFNOptionalGuiOverlays::trashSlot);

    private AFNOptionalGuiOverlays() {
    }

    static void afterInit(Screen screen) {
        if (!AFNExternalGuiButtons.isAfnScreen(screen)) {
            return;
        }
        // Clear now and once more before the first render of this screen.
        suppress();
        PENDING_RENDER_CHECKS.add(screen);
    }

    static void beforeRender(Screen screen) {
        // remove returns false for unmarked screens, so only the first render after an init
        // triggers the second clear.
        if (!AFNExternalGuiButtons.isAfnScreen(screen) || !PENDING_RENDER_CHECKS.remove(screen)) {
            return;
        }
        suppress();
    }

    private static void suppress() {
        INVENTORY_PROFILES.clear();
        TRASH_SLOT.clear();
    }

    /**
     * All lookups run once when resolved; the returned lambda only reads and writes the fields and
     * calls the methods found here.
     */
    private static CheckedClearer inventoryProfiles() throws ReflectiveOperationException {
        Class<?> containers =
                optionalClass("org.anti_ad.mc.ipnext.gui.inject.ContainerScreenEventHandler");
        Object containerHandler = containers.getField("INSTANCE").get(null);

        Field containerWidgets = field(containers, "currentWidgets");
        Method setContainerWidgets = containers.getMethod("setCurrentWidgets", List.class);

        Class<?> inserts = optionalClass("org.anti_ad.mc.ipnext.gui.inject.InsertWidgetHandler");
        Object insertHandler = inserts.getField("INSTANCE").get(null);
        Field insertedWidgets = field(inserts, "currentWidgets");
        Field insertedScreen = field(inserts, "currentScreen");
        Method clearInsertedWidgets = inserts.getMethod("insertWidget", List.class);

        return () -> {
            // Each call is guarded by a state check, so nothing is invoked while the mod holds no
            // widgets.
            if (containerWidgets.get(null) != null) {
                setContainerWidgets.invoke(containerHandler, (Object) null);
            }
            Object widgets = insertedWidgets.get(null);
            // Clears when a screen is recorded or the widget list is non-empty; a value that is
            // not a List does not trigger it by itself.
            if (insertedScreen.get(null) != null
                    || widgets instanceof List<?> list && !list.isEmpty()) {
                clearInsertedWidgets.invoke(insertHandler, (Object) null);
            }
        };
    }

    private static CheckedClearer trashSlot()
            throws ReflectiveOperationException {
        Class<?> handler = optionalClass(
                "net.blay09.mods.trashslot.client.TrashSlotGuiHandler");
        Class<?> settings = optionalClass("net.blay09.mods.trashslot.client.ContainerSettings");
        // The NONE instance is captured once and compared by identity on every clear.
        Object none = settings.getField("NONE").get(null);

        Field currentSettings = field(handler, "currentContainerSettings");
        Field component = field(handler, "trashSlotComponent");
        Field hint = field(handler, "currentHint");

        return () -> {
            // Each field is written only when it differs from its reset value.
            if (currentSettings.get(null) != none) {
                currentSettings.set(null, none);
            }
            if (component.get(null) != null) {
                component.set(null, null);
            }
            if (hint.get(null) != null) {
                hint.set(null, null);
            }
        };
    }

    private static Class<?> optionalClass(String name) throws ClassNotFoundException {
        // Initialisation is requested so the class's static state exists before its fields are
        // read.
        return Class.forName(name, true, AFNOptionalGuiOverlays.class.getClassLoader());
    }

    private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @FunctionalInterface
    private interface ClearerFactory {
        CheckedClearer resolve() throws ReflectiveOperationException;
    }

    @FunctionalInterface
    private interface CheckedClearer {
        void clear() throws ReflectiveOperationException;
    }

    private static final class OptionalClearer {
        private final String modId;
        private final ClearerFactory factory;
        private boolean resolved;
        private CheckedClearer clearer;

        private OptionalClearer(String modId, ClearerFactory factory) {
            this.modId = modId;
            this.factory = factory;
        }

        private void clear() {
            try {
                // resolved is set before resolving, so an absent mod or a failed lookup is not
                // looked up again.
                if (!resolved) {
                    resolved = true;
                    if (ModList.get().isLoaded(modId)) {
                        clearer = factory.resolve();
                    }
                }
                if (clearer != null) {
                    clearer.clear();
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                clearer = null;
                DalteDex.LOGGER.warn(
                        "Unable to hide {} controls in AFN screens", modId, exception);
            }
        }
    }
}
