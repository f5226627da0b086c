// Stand-in for Dashpanels: a module placed on a panel: position, name, config values and saved data.
package moth.boxxed.panels.api.module;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Vector2d;
import org.joml.Vector2i;

public abstract class Module {
    public final ModuleType<?> type;
    public AbstractPanelBlockEntity parentBlockEntity;
    protected UUID moduleId = UUID.randomUUID();
    private Vector2i pos;
    private String name = "";
    private ModuleConfig config;

    protected Module(ModuleType<?> type, int x, int y) {
        this.type = type;
        this.pos = new Vector2i(x, y);
    }

    public ModuleType<?> getType() {
        return type;
    }

    public UUID getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector2i getPos() {
        return pos;
    }

    public void setPos(Vector2i pos) {
        this.pos = new Vector2i(pos);
    }

    public void setParentBE(AbstractPanelBlockEntity parent) {
        this.parentBlockEntity = parent;
    }

    public BlockPos getParentPos() {
        return parentBlockEntity == null ? null : parentBlockEntity.getBlockPos();
    }

    public void createConfig(ModuleConfig.Builder builder) {
    }

    public ModuleConfig getConfig() {
        if (config == null) {
            ModuleConfig.Builder builder = new ModuleConfig.Builder();
            createConfig(builder);
            config = builder.build();
        }
        return config;
    }

    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putUUID("module_id", moduleId);
        tag.putString("name", name);
        tag.putInt("pos_x", pos.x);
        tag.putInt("pos_y", pos.y);
        CompoundTag configTag = new CompoundTag();
        getConfig().save(configTag, registries);
        tag.put("config", configTag);
        return true;
    }

    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.hasUUID("module_id")) moduleId = tag.getUUID("module_id");
        if (tag.contains("name")) name = tag.getString("name");
        if (tag.contains("pos_x")) pos = new Vector2i(tag.getInt("pos_x"), tag.getInt("pos_y"));
        getConfig().load(tag.getCompound("config"), registries);
        return true;
    }

    public InteractionResult onUse(Level level, Player player) {
        return InteractionResult.PASS;
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
    }

    public void onRemove(Player player) {
    }

    public PolyVoxel getShape() {
        return new PolyVoxel(0, 0, 1, 1);
    }

    public Vector2d getSize() {
        PolyVoxel shape = getShape();
        return new Vector2d(shape.maxX(), shape.maxY());
    }

    public VoxelShape getVoxelShape() {
        Vector2d size = getSize();
        return Block.box(0, 0, 0, size.x, 1, size.y);
    }

    public void render(AbstractPanelBlockEntity parent, PoseStack poseStack, float partialTick,
            MultiBufferSource buffers, int light, int overlay) {
    }

    public void renderOutline(ModuleHitResult hitResult, PoseStack poseStack, MultiBufferSource buffers,
            float partialTick, int color) {
        renderOutline(poseStack, buffers, partialTick, color);
    }

    @Deprecated
    public void renderOutline(PoseStack poseStack, MultiBufferSource buffers, float partialTick, int color) {
    }
}
