// Stand-in for Create Crafts & Additions: the electric motor, a generator whose scroll value sets its speed (block and type registered as createaddition:electric_motor).
package com.mrh0.createaddition.blocks.electric_motor;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ElectricMotorBlockEntity extends GeneratingKineticBlockEntity {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("createaddition", "electric_motor");
    public static final Block BLOCK = Registry.register(BuiltInRegistries.BLOCK, ID, new BaseEntityBlock(BlockBehaviour.Properties.of()) {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new ElectricMotorBlockEntity(TYPE, pos, state);
        }
    });
    public static final BlockEntityType<ElectricMotorBlockEntity> TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ID,
            new BlockEntityType<>((pos, state) -> new ElectricMotorBlockEntity(ElectricMotorBlockEntity.TYPE, pos, state), Set.of(BLOCK), null));
    protected ScrollValueBehaviour generatedSpeed;

    public ElectricMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        generatedSpeed = new ScrollValueBehaviour(Component.literal("speed"), this, null).between(-256, 256);
        generatedSpeed.withCallback(i -> updateGeneratedRotation());
        behaviours.add(generatedSpeed);
    }

    @Override
    public float getGeneratedSpeed() {
        // The speed here is the scroll value alone, with no energy buffer or draw, whereas the
        // Crafts & Additions motor only turns while it has energy to spend.
        return generatedSpeed == null ? 0 : generatedSpeed.getValue();
    }
}
