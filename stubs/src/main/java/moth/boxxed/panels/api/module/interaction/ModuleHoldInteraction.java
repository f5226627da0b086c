// Stand-in for Dashpanels: a client-side interaction that keeps a module held while the player uses it.
package moth.boxxed.panels.api.module.interaction;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.Module;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class ModuleHoldInteraction<T extends Module> {
    /** An update a hold sent to the server for its module (kept in a queue a run can read). */
    public record Update(BlockPos panel, String module, CompoundTag data) {
    }

    /** What the hold may change of the client's HUD. */
    public static final class GuiContext {
        private boolean crosshairVisible = true;

        public void setCrosshairVisibility(boolean visible) {
            crosshairVisible = visible;
        }

        public boolean isCrosshairVisible() {
            return crosshairVisible;
        }
    }

    private static final List<Update> SENT = new ArrayList<>();

    protected T module;
    protected Player player;
    protected Level level;
    private final GuiContext guiContext = new GuiContext();
    private boolean active;

    public static List<Update> sentUpdates() {
        return SENT;
    }

    public void startHold(Level level, Player player, T module) {
        this.level = level;
        this.player = player;
        this.module = module;
        ModuleHoldInteractionManager.start(this);
        active = true;
        guiContext.setCrosshairVisibility(true);
        start();
    }

    public boolean isActive() {
        return active;
    }

    public T getModule() {
        return module;
    }

    public GuiContext getGuiContext() {
        return guiContext;
    }

    /** Sends data to the server-side module of this hold. */
    protected void update(CompoundTag tag) {
        if (module == null) return;
        SENT.add(new Update(module.getParentPos(), module.getName(), tag.copy()));
    }

    /** The use key: a press (1) or repeat (2) keeps the hold, a release (0) ends it. */
    protected boolean use(int action) {
        if (action == 0) ModuleHoldInteractionManager.stop();
        return true;
    }

    public void start() {
    }

    public void tick() {
    }

    public void release() {
    }

    public void stop() {
        active = false;
        guiContext.setCrosshairVisibility(true);
    }

    public boolean activeMouseMove(double yaw, double pitch) {
        return false;
    }

    public boolean attack(int action) {
        return false;
    }

    public boolean keyPress(int key, int scanCode, int modifiers) {
        return false;
    }

    public boolean keyRelease(int key, int scanCode, int modifiers) {
        return false;
    }

    public void renderGui(GuiGraphics graphics, float partialTick) {
    }
}
