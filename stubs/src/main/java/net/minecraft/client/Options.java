// Stand-in for Minecraft's client options: key bindings and option values are kept.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Nothing is loaded from or saved to options.txt here, unlike Minecraft's Options, so each value
 * keeps the default set below.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public boolean hideGui;
    public boolean advancedItemTooltips;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("options.invertMouse", false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Boolean> touchscreen = new OptionInstance<>("options.touchscreen", false);

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    public OptionInstance<Boolean> invertYMouse() {
        return invertYMouse;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Boolean> touchscreen() {
        return touchscreen;
    }
}
