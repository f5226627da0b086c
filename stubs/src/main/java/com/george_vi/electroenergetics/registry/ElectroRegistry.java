// Stand-in for Electro Energetics: its blocks and block entity types (resistor, motor, components, transmission devices, meters and gauges), registered under electroenergetics ids when first used; the high voltage switch block adds and removes its circuit device.
package com.george_vi.electroenergetics.registry;

import com.george_vi.electroenergetics.content.accumulator.AccumulatorBlockEntity;
import com.george_vi.electroenergetics.content.converter.ConverterBlockEntity;
import com.george_vi.electroenergetics.content.creative_battery.CreativeBatteryBlockEntity;
import com.george_vi.electroenergetics.content.electric_motor.ElectricMotorBlockEntity;
import com.george_vi.electroenergetics.content.electric_pump.ElectricPumpBlockEntity;
import com.george_vi.electroenergetics.content.electronic_components.capacitor.CapacitorBlockEntity;
import com.george_vi.electroenergetics.content.electronic_components.inductor.InductorBlockEntity;
import com.george_vi.electroenergetics.content.electronic_components.resistor.ResistorBlockEntity;
import com.george_vi.electroenergetics.content.energy_meter.EnergyMeterBlockEntity;
import com.george_vi.electroenergetics.content.frequency_meter.FrequencyMeterBlockEntity;
import com.george_vi.electroenergetics.content.fuse.FuseBlockEntity;
import com.george_vi.electroenergetics.content.gauge.ElectricGaugeBlockEntity;
import com.george_vi.electroenergetics.content.potentiometer.PotentiometerBlockEntity;
import com.george_vi.electroenergetics.content.potentiometer.RedstonePotentiometerBlockEntity;
import com.george_vi.electroenergetics.content.rotor.AlternatorBrushesBlockEntity;
import com.george_vi.electroenergetics.content.synchroscope.SynchroscopeBlockEntity;
import com.george_vi.electroenergetics.content.transmission_distribution.hv_capacitor.HVCapacitorBlockEntity;
import com.george_vi.electroenergetics.content.transmission_distribution.hv_switch.HVSwitchBlockEntity;
import com.george_vi.electroenergetics.content.transmission_distribution.hv_switch.HVSwitchDevice;
import com.george_vi.electroenergetics.content.transmission_distribution.transformer.TransformerBlockEntity;
import com.george_vi.electroenergetics.content.transmission_distribution.transformer.TransformerCoreBlockEntity;
import com.george_vi.electroenergetics.content.transmission_distribution.voltage_regulator.VoltageRegulatorBlockEntity;
import com.george_vi.electroenergetics.content.variac.RedstoneVariacBlockEntity;
import com.george_vi.electroenergetics.content.variac.VariacBlockEntity;
import com.george_vi.electroenergetics.devices.device.DevicesSavedData;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class ElectroRegistry {
    private static final ResourceLocation RESISTOR_ID = ResourceLocation.fromNamespaceAndPath("electroenergetics", "resistor");
    public static final Block RESISTOR_BLOCK = Registry.register(BuiltInRegistries.BLOCK, RESISTOR_ID,
            new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return RESISTOR.create(pos, state);
                }
            });
    public static final BlockEntityType<ResistorBlockEntity> RESISTOR = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            RESISTOR_ID, new BlockEntityType<>((pos, state) -> new ResistorBlockEntity(ElectroRegistry.RESISTOR, pos, state),
                    Set.of(RESISTOR_BLOCK), null));

    public static final BlockEntityType<ElectricMotorBlockEntity> ELECTRIC_MOTOR = type("electric_motor", ElectricMotorBlockEntity::new);
    public static final BlockEntityType<PotentiometerBlockEntity> POTENTIOMETER = type("potentiometer", PotentiometerBlockEntity::new);
    public static final BlockEntityType<RedstonePotentiometerBlockEntity> REDSTONE_POTENTIOMETER =
            type("redstone_potentiometer", RedstonePotentiometerBlockEntity::new);
    public static final BlockEntityType<CapacitorBlockEntity> CAPACITOR = type("capacitor", CapacitorBlockEntity::new);
    public static final BlockEntityType<HVCapacitorBlockEntity> HIGH_VOLTAGE_CAPACITOR = type("high_voltage_capacitor", HVCapacitorBlockEntity::new);
    public static final BlockEntityType<InductorBlockEntity> INDUCTOR = type("inductor", InductorBlockEntity::new);
    public static final BlockEntityType<CreativeBatteryBlockEntity> CREATIVE_BATTERY = type("creative_battery", CreativeBatteryBlockEntity::new);
    public static final BlockEntityType<VoltageRegulatorBlockEntity> VOLTAGE_REGULATOR = type("voltage_regulator", VoltageRegulatorBlockEntity::new);
    public static final BlockEntityType<ConverterBlockEntity> CONVERTER = type("converter", ConverterBlockEntity::new);
    public static final BlockEntityType<TransformerBlockEntity> TRANSFORMER = type("transformer", TransformerBlockEntity::new);
    public static final BlockEntityType<TransformerCoreBlockEntity> TRANSFORMER_CORE = type("transformer_core", TransformerCoreBlockEntity::new);
    public static final BlockEntityType<VariacBlockEntity> VARIAC = type("variac", VariacBlockEntity::new);
    public static final BlockEntityType<RedstoneVariacBlockEntity> REDSTONE_VARIAC = type("redstone_variac", RedstoneVariacBlockEntity::new);
    public static final BlockEntityType<EnergyMeterBlockEntity> ENERGY_METER = type("energy_meter", EnergyMeterBlockEntity::new);
    public static final BlockEntityType<ElectricGaugeBlockEntity> VOLTMETER = type("voltmeter", ElectricGaugeBlockEntity::new);
    public static final BlockEntityType<ElectricGaugeBlockEntity> AMMETER = type("ammeter", ElectricGaugeBlockEntity::new);
    public static final BlockEntityType<AccumulatorBlockEntity> ACCUMULATOR = type("accumulator", AccumulatorBlockEntity::new);
    public static final BlockEntityType<AlternatorBrushesBlockEntity> ALTERNATOR_BRUSHES = type("alternator_brushes", AlternatorBrushesBlockEntity::new);
    public static final BlockEntityType<ElectricPumpBlockEntity> ELECTRIC_PUMP = type("electric_pump", ElectricPumpBlockEntity::new);
    public static final BlockEntityType<FrequencyMeterBlockEntity> FREQUENCY_METER = type("frequency_meter", FrequencyMeterBlockEntity::new);
    public static final BlockEntityType<SynchroscopeBlockEntity> SYNCHROSCOPE = type("synchroscope", SynchroscopeBlockEntity::new);
    public static final BlockEntityType<HVSwitchBlockEntity> HIGH_VOLTAGE_SWITCH = type("high_voltage_switch", HVSwitchBlockEntity::new,
            type -> new BaseEntityBlock(BlockBehaviour.Properties.of()) {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return type[0].create(pos, state);
                }

                /** Placing the switch adds its device to the level's circuit. */
                @Override
                protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
                    if (level instanceof ServerLevel server) DevicesSavedData.load(server).addDevice(pos, new HVSwitchDevice());
                }

                @Override
                protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
                    if (level instanceof ServerLevel server && !newState.is(this)) DevicesSavedData.load(server).removeDevice(pos);
                    super.onRemove(state, level, pos, newState, movedByPiston);
                }
            });
    public static final BlockEntityType<FuseBlockEntity> FUSE = type("fuse", FuseBlockEntity::new);

    private ElectroRegistry() {}

    interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory) {
        return type(path, factory, type -> new BaseEntityBlock(BlockBehaviour.Properties.of()) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return type[0].create(pos, state);
            }
        });
    }

    /** Registers the block (made from a holder of its type) and the type under the same id. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> type(String path, Factory<T> factory,
                                                                 Function<BlockEntityType<?>[], Block> blockFactory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("electroenergetics", path);
        BlockEntityType<?>[] holder = new BlockEntityType<?>[1];
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, blockFactory.apply(holder));
        holder[0] = new BlockEntityType<T>((pos, state) -> factory.create(holder[0], pos, state), Set.of(block), null);
        return (BlockEntityType<T>) Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, holder[0]);
    }
}
