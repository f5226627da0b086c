/*
 * Runs the client side of portable typewriter sessions. `receive` takes a server view and sorts
 * the item's key bindings into pass-through keys and captured keys, releasing the vanilla mappings
 * of captured keys. `key`, fed raw key events, consumes captured keys and sends press/release
 * changes of assigned keys to the server. Each tick ends the session when its conditions break and
 * eases equip and key-cap values for rendering. `usedHand` blocks repeated use of the hand that
 * opened the typewriter until the use button is released.
 */
package com.daltedex.client;

import com.daltedex.AFNItems;
import com.daltedex.typewriter.TypewriterKeys;
import com.daltedex.typewriter.TypewriterPackets;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class TypewriterInput {
    private static TypewriterPackets.View session;
    private static InteractionHand poseHand = InteractionHand.MAIN_HAND;
    /**
     * Keys the item lets through to normal controls, keys currently held down, and keys whose
     * presses go to the server.
     */
    private static final Set<Integer> bypass = new HashSet<>();
    private static final Set<Integer> held = new HashSet<>();
    private static final Set<Integer> assigned = new HashSet<>();
    /**
     * Key-cap press depth for 14 caps, indexed by `cap`, with the previous tick's values kept for
     * interpolation.
     */
    private static final float[] before = new float[14];
    private static final float[] depression = new float[14];
    private static float equip;
    private static float previousEquip;
    private static int selected;
    private static InteractionHand usedHand;

    private TypewriterInput() {}

    public static void used(InteractionHand hand) {
        usedHand = hand;
    }

    @SubscribeEvent
    public static void repeatUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancels further use presses with the same hand while the use button stays held.
        if (usedHand != null && event.isUseItem() && event.getHand() == usedHand) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void releaseUse(InputEvent.MouseButton.Pre event) {
        // Action 0 is a release, which frees the hand again.
        if (event.getAction() == 0 && Minecraft.getInstance().options.keyUse.matchesMouse(event.getButton())) {
            usedHand = null;
        }
    }

    public static void receive(TypewriterPackets.View view) {
        var mc = Minecraft.getInstance();
        // An OFF view for an unknown or different session is ignored, so an old shutdown cannot
        // end a newer session.
        if (view.state() == TypewriterPackets.State.OFF
                && (session == null || session.session() != view.session())) {
            return;
        }
        held.clear();
        bypass.clear();
        assigned.clear();
        session = null;
        if (mc.player == null || view.state() == TypewriterPackets.State.OFF) {
            return;
        }
        var stack = mc.player.getItemInHand(view.hand());
        if (!stack.is(AFNItems.PORTABLE_TYPEWRITER.get())) {
            return;
        }
        session = view;
        poseHand = view.hand();
        // The hotbar slot is recorded so tick can end the session when the player scrolls away.
        selected = mc.player.getInventory().selected;
        for (var row : TypewriterKeys.ROWS) {
            for (var key : row) {
                var binding = TypewriterKeys.read(TypewriterKeys.data(stack), key, mc.player.registryAccess());
                if (binding.mode() == TypewriterKeys.Mode.BYPASS) {
                    bypass.add(key);
                } else {
                    // Releasing the vanilla mapping keeps a captured key from staying stuck in a
                    // held state.
                    KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), false);
                    if (binding.assigned()) {
                        assigned.add(key);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the event is consumed.
     */
    public static boolean key(int key, int action) {
        var mc = Minecraft.getInstance();
        if (session == null || session.state() != TypewriterPackets.State.ACTIVE || mc.screen != null
                || !TypewriterKeys.supported(key) || bypass.contains(key)) {
            return false;
        }
        // Action 2 is a repeat; it is consumed but not sent, since only press and release changes
        // matter.
        if (action == 2) {
            return true;
        }
        var down = action == 1;
        // Sends only on a real state change, so a second press or a release of a key not held
        // sends nothing.
        var changed = down ? held.add(key) : held.remove(key);
        if (changed && assigned.contains(key)) {
            PacketDistributor.sendToServer(new TypewriterPackets.Input(session.session(), key, down));
        }
        return true;
    }

    public static void end(long token) {
        if (session == null || session.session() != token) {
            return;
        }
        session = null;
        held.clear();
        if (Minecraft.getInstance().getConnection() != null) {
            // A key of -1 tells the server the session ended; it is sent only while a connection
            // exists.
            PacketDistributor.sendToServer(new TypewriterPackets.Input(token, -1, false));
        }
    }

    // Maps a key code to the index of the animated key cap it presses.
    private static int cap(int key) {
        // Digits 1–9 give caps 0–8, so digit 3 and E share cap 2.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            return key - GLFW.GLFW_KEY_1;
        }
        return switch (key) {
            case GLFW.GLFW_KEY_Q -> 0;
            case GLFW.GLFW_KEY_W -> 1;
            case GLFW.GLFW_KEY_E -> 2;
            case GLFW.GLFW_KEY_UP -> 4;
            case GLFW.GLFW_KEY_A -> 6;
            case GLFW.GLFW_KEY_S -> 7;
            case GLFW.GLFW_KEY_D -> 8;
            case GLFW.GLFW_KEY_LEFT -> 10;
            case GLFW.GLFW_KEY_DOWN -> 11;
            case GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_RIGHT -> 12;
            case GLFW.GLFW_KEY_SPACE -> 13;
            // Other codes fall into caps 0–12; for example Z (90) gives 90 % 13 = 12.
            default -> key % 13;
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (!mc.options.keyUse.isDown()) {
            usedHand = null;
        }
        if (session != null && (mc.player == null || !mc.player.isAlive()
                || !mc.player.getItemInHand(poseHand).is(AFNItems.PORTABLE_TYPEWRITER.get())
                || poseHand == InteractionHand.MAIN_HAND && selected != mc.player.getInventory().selected
                || mc.screen != null || !mc.isWindowActive())) {
            end(session.session());
        }
        // Stops work while paused and once the equip animation has settled at zero with no session
        // active.
        if (mc.isPaused() || !(active() || equip != 0 || previousEquip != 0)) {
            return;
        }
        previousEquip = equip;
        // Eases 20% of the remaining gap each tick: 0 → 0.2 → 0.36 toward 1.
        equip += .2F * ((active() ? 1 : 0) - equip);
        // Snaps to zero so the early return above can apply.
        if (!active() && equip < .0001F) {
            equip = 0;
        }
        var pressed = 0;
        for (var key : held) {
            // Builds a bitmask of pressed caps; several keys can map to the same cap bit.
            pressed |= 1 << cap(key);
        }
        for (var i = 0; i < depression.length; i++) {
            before[i] = depression[i];
            // Each cap moves 40% of the way toward pressed (1) or released (0) per tick.
            depression[i] += .4F * (((pressed & (1 << i)) != 0 ? 1 : 0) - depression[i]);
        }
    }

    public static boolean active() {
        return session != null && session.state() == TypewriterPackets.State.ACTIVE;
    }

    public static boolean operatingHand(ItemDisplayContext context) {
        var player = Minecraft.getInstance().player;
        if (player == null || !context.firstPerson()) {
            return false;
        }
        // A right-handed player holding it in the main hand gets true; switching either the arm or
        // the hand flips the result.
        var right = player.getMainArm() == HumanoidArm.RIGHT == (poseHand == InteractionHand.MAIN_HAND);
        return right == (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
    }

    public static float equip(float partial) {
        return Mth.lerp(partial, previousEquip, equip);
    }

    public static float depression(int i, float partial) {
        return Mth.lerp(partial, before[i], depression[i]);
    }

    /**
     * Clears the session and animation state when leaving a server, so nothing carries into the
     * next connection.
     */
    @SubscribeEvent
    public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        session = null;
        held.clear();
        usedHand = null;
        Arrays.fill(before, 0);
        Arrays.fill(depression, 0);
        previousEquip = 0;
        equip = 0;
    }
}
