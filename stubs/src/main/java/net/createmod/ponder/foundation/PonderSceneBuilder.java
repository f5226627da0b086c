// Stand-in for Ponder: a scene builder that records each instruction into its PonderScene (no drawing).
package net.createmod.ponder.foundation;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.createmod.catnip.gui.element.ScreenElement;
import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.ParrotElement;
import net.createmod.ponder.api.element.ParrotPose;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PonderSceneBuilder implements SceneBuilder {
    protected final PonderScene scene;
    protected HolderLookup.Provider registries;

    public PonderSceneBuilder(PonderScene scene) { this.scene = scene; }

    public void setHolderLookupProvider(HolderLookup.Provider registries) { this.registries = registries; }

    @Override public PonderScene getScene() { return scene; }
    @Override public OverlayInstructions overlay() { return new Overlay(); }
    @Override public WorldInstructions world() { return new World(); }
    @Override public EffectInstructions effects() { return new Effects(); }
    @Override public SpecialInstructions special() { return new Special(); }

    @Override public void title(String sceneId, String title) { scene.setTitle(sceneId, title); }
    /**
     * The x and z offsets are ignored in this stub; Ponder's builder also stores them on the scene
     * as the base plate's offset.
     */
    @Override public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) { scene.setBasePlateSize(basePlateSize); }
    @Override public void scaleSceneView(float factor) { scene.setScale(factor); }
    @Override public void setSceneOffsetY(float yOffset) { scene.setOffsetY(yOffset); }
    @Override public void removeShadow() { scene.record("removeShadow"); }
    @Override public void showBasePlate() { scene.showBasePlate(); }
    /**
     * Here the ticks only add to the scene's running total; Ponder's builder queues a delay, so
     * the instructions after it start that many ticks later.
     */
    @Override public void idle(int ticks) { scene.idle(ticks); }
    @Override public void addKeyframe() { scene.addKeyframe(); }
    @Override public void rotateCameraY(float degrees) { scene.record("rotateCameraY " + degrees); }

    protected class Overlay implements OverlayInstructions {
        @Override public TextElementBuilder showText(int duration) { scene.record("showText " + duration); return new Text(); }
        @Override public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            scene.record("showControls " + direction + " " + duration);
            return new Input();
        }
        @Override public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) { scene.record("showLine " + color); }
        @Override public void showOutline(PonderPalette color, Object slot, Selection selection, int duration) { scene.record("showOutline " + slot); }
        @Override public void chaseBoundingBoxOutline(PonderPalette color, Object slot, AABB boundingBox, int duration) { scene.record("chaseBoundingBoxOutline " + slot); }
        @Override public void showFilterSlotInput(Vec3 location, Direction side, int duration) { scene.record("showFilterSlotInput " + side); }
    }

    protected class Text implements TextElementBuilder {
        @Override public TextElementBuilder text(String defaultText, Object... params) { scene.addText(defaultText); return this; }
        @Override public TextElementBuilder sharedText(String key, Object... params) { scene.addText(key); return this; }
        @Override public TextElementBuilder pointAt(Vec3 vec) { return this; }
        @Override public TextElementBuilder placeNearTarget() { return this; }
        @Override public TextElementBuilder attachKeyFrame() { scene.addKeyframe(); return this; }
        @Override public TextElementBuilder colored(PonderPalette color) { return this; }
    }

    protected class Input implements InputElementBuilder {
        @Override public InputElementBuilder rightClick() { return this; }
        @Override public InputElementBuilder leftClick() { return this; }
        @Override public InputElementBuilder whileSneaking() { return this; }
        @Override public InputElementBuilder withItem(ItemStack stack) { return this; }
        @Override public InputElementBuilder showing(ScreenElement icon) { return this; }
    }

    protected class World implements WorldInstructions {
        @Override public void showSection(Selection selection, Direction fadeInDirection) { scene.record("showSection"); }
        @Override public void hideSection(Selection selection, Direction fadeOutDirection) { scene.record("hideSection"); }
        @Override public ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection) {
            scene.record("showIndependentSection");
            return new ElementLink<>(WorldSectionElement.class);
        }
        @Override public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) { scene.record("moveSection"); }
        @Override public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) { scene.record("setBlock " + pos); }
        @Override public void destroyBlock(BlockPos pos) { scene.record("destroyBlock " + pos); }
        @Override public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) { scene.record("modifyBlock " + pos); }
        @Override public void modifyBlocks(Selection selection, UnaryOperator<BlockState> stateFunc, boolean spawnParticles) { scene.record("modifyBlocks"); }
        @Override public void toggleRedstonePower(Selection selection) { scene.record("toggleRedstonePower"); }
        @Override public <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> entityCallBack) {
            scene.record("modifyBlockEntity " + beType.getSimpleName());
        }
        @Override public void modifyBlockEntityNBT(Selection selection, Class<? extends BlockEntity> beType, Consumer<CompoundTag> consumer) {
            scene.record("modifyBlockEntityNBT " + beType.getSimpleName());
        }
        @Override public ElementLink<EntityElement> createEntity(Function<Level, Entity> factory) {
            scene.record("createEntity");
            return new ElementLink<>(EntityElement.class);
        }
        @Override public ElementLink<EntityElement> createItemEntity(Vec3 location, Vec3 motion, ItemStack stack) {
            scene.record("createItemEntity");
            return new ElementLink<>(EntityElement.class);
        }
        @Override public void modifyEntity(ElementLink<EntityElement> link, Consumer<Entity> entityCallBack) { scene.record("modifyEntity"); }
        @Override public <T extends Entity> void modifyEntities(Class<T> entityClass, Consumer<T> entityCallBack) { scene.record("modifyEntities"); }
        @Override public HolderLookup.Provider getHolderLookupProvider() { return registries; }
    }

    protected class Effects implements EffectInstructions {
        @Override public void indicateSuccess(BlockPos pos) { scene.record("indicateSuccess " + pos); }
        @Override public void indicateRedstone(BlockPos pos) { scene.record("indicateRedstone " + pos); }
    }

    protected class Special implements SpecialInstructions {
        @Override public ElementLink<ParrotElement> createBirb(Vec3 location, Supplier<? extends ParrotPose> pose) {
            scene.record("createBirb");
            return new ElementLink<>(ParrotElement.class);
        }
        @Override public void changeBirbPose(ElementLink<ParrotElement> birb, Supplier<? extends ParrotPose> pose) { scene.record("changeBirbPose"); }
        @Override public void movePointOfInterest(Vec3 location) { scene.record("movePointOfInterest"); }
        @Override public void movePointOfInterest(BlockPos location) { scene.record("movePointOfInterest"); }
        @Override public void moveParrot(ElementLink<ParrotElement> link, Vec3 offset, int duration) { scene.record("moveParrot"); }
    }
}
