// Stand-in for Dashpanels: the models Dashpanels' own modules render with.
package moth.boxxed.panels.index;

import moth.boxxed.panels.util.PreLoadedModel;
import net.minecraft.resources.ResourceLocation;

public final class PanelPreloadedModels {
    public static final PreLoadedModel JOYSTICK_BASE = model("module/joystick/base");
    public static final PreLoadedModel JOYSTICK_BETWEEN = model("module/joystick/between");
    public static final PreLoadedModel JOYSTICK_STICK = model("module/joystick/stick");
    public static final PreLoadedModel JOYSTICK_TRIGGER = model("module/joystick/trigger");
    public static final PreLoadedModel MOMENTARY_SWITCH_BASE = model("module/momentary_switch/base");
    public static final PreLoadedModel PUSH_BUTTON_BASE = model("module/push_button/base");
    public static final PreLoadedModel PUSH_BUTTON = model("module/push_button/button");
    public static final PreLoadedModel PUSH_BUTTON_LIT = model("module/push_button/button_lit");
    public static final PreLoadedModel SWITCH_ON = model("module/switch/on");
    public static final PreLoadedModel SWITCH_OFF = model("module/switch/off");
    public static final PreLoadedModel CONTROL_LEVER_BASE = model("module/control_lever/base");

    private PanelPreloadedModels() {
    }

    private static PreLoadedModel model(String path) {
        return PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath("dashpanels", path));
    }
}
