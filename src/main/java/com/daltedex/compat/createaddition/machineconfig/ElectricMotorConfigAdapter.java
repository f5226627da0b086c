/*
 * Lets machine config set a Create Addition electric motor's generated speed, either as a "speed"
 * number or as a "direction" enum (forward or reverse) that only sets the sign. resolve() runs
 * once when the class initializes. If it fails, HANDLE stays null, nothing is registered and
 * matches always returns false. apply checks the target and reads the speed behaviour and its
 * bounds reflectively. It lets plan() compute the new value and refuses a write that would reverse
 * a motor being back-driven by its network. snapshot reports the current value in the same field
 * form.
 */
package com.daltedex.compat.createaddition.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/// Adapter for CA's Electric Motor speed scroll output.
///
/// resolve() binds the motor's speed behaviour field and the scroll bounds once. Every configuration write
/// checks the target's level and concrete class, and refuses direction flips against a driving network.
public final class ElectricMotorConfigAdapter implements MachineConfigAdapter {
    public static final String ADAPTER_ID = "createaddition.electric_motor";
    private static final String MOTOR_CLASS =
        "com.mrh0.createaddition.blocks.electric_motor.ElectricMotorBlockEntity";

    /**
     * The speed bounds are symmetric, so a magnitude taken with Math.abs fits either sign.
     * Direction ordinal 0 (forward) means a positive speed and 1 (reverse) means a negative one.
     */
    private static final List<MachineConfigField> FIELDS = List.of(
        MachineConfigField.primaryNumber("speed", -Integer.MAX_VALUE, Integer.MAX_VALUE),
        MachineConfigField.enumField("direction",
            List.of("forward", "reverse"),
            List.of(
                List.of("clockwise", "cw", "正转", "顺时针", "顺时针方向"),
                List.of("counter_clockwise", "ccw", "反转", "逆时针", "逆时针方向")
            ))
    );

    /**
     * Resolved once at class initialization; a failure leaves HANDLE null for the life of the
     * class.
     */
    private static final Handle HANDLE = resolve();

    public static void register() {
        if (HANDLE != null) {
            MachineConfigRegistry.register(new ElectricMotorConfigAdapter());
        }
    }

    public static boolean isAvailable() {
        return HANDLE != null;
    }

    @Override
    public String id() {
        return ADAPTER_ID;
    }

    @Override
    public List<MachineConfigField> fields() {
        return FIELDS;
    }

    @Override
    public boolean matches(BlockEntity blockEntity) {
        return HANDLE != null && HANDLE.motorClass().isInstance(blockEntity);
    }

    @Override
    public boolean allowsNamedShorthand() {
        return true;
    }

    @Override
    public Map<String, List<String>> shorthandGroups() {
        // Groups speed and direction under the name values, in that order.
        return Map.of("values", List.of("speed", "direction"));
    }

    @Override
    public String canonicalFieldId(String fieldId) {
        // Matching is case-insensitive, so RPM maps to speed. Unrecognised ids are returned
        // unchanged, with their original case.
        return switch (fieldId.toLowerCase(Locale.ROOT)) {
            case "rpm", "转速", "速度" -> "speed";
            case "rotation_direction", "方向", "旋转方向" -> "direction";
            default -> fieldId;
        };
    }

    @Override
    public MachineConfigResult apply(ServerLevel level, BlockEntity blockEntity, MachineConfigCommand command) {
        if (level == null || blockEntity == null || blockEntity.isRemoved()) {
            return rejected(MachineConfigResult.Reason.TARGET_NOT_FOUND, "missing_target");
        }
        if (level.isClientSide || !MachineConfigTarget.sameLevel(level, blockEntity.getLevel())) {
            return rejected(MachineConfigResult.Reason.UNSUPPORTED_TARGET, "wrong_level");
        }
        if (!matches(blockEntity)) {
            return rejected(MachineConfigResult.Reason.UNSUPPORTED_TARGET, "not_an_electric_motor");
        }
        try {
            // The field's type was checked in resolve(), so this cast holds. The behaviour's
            // private min and max are read next and passed as the write bounds.
            final ScrollValueBehaviour speed = (ScrollValueBehaviour) HANDLE.speed().get(blockEntity);
            if (speed == null) {
                return rejected(MachineConfigResult.Reason.CORRUPT_STATE, "speed_behaviour_missing");
            }
            final Plan plan = plan(speed.getValue(), HANDLE.min().getInt(speed), HANDLE.max().getInt(speed), command);
            // Rejections and other non-write results are returned as they are, and the behaviour
            // is left untouched.
            if (!plan.result().isWrite()) {
                return plan.result();
            }
            // The direction guard only applies when the motor has a source, is generating a
            // nonzero speed and its state has FACING. convertToDirection puts the planned speed
            // into the same sense as the network speed so that the two can be compared.
            if (blockEntity instanceof KineticBlockEntity kinetic && kinetic.hasSource()
                && kinetic.getGeneratedSpeed() != 0 && kinetic.getBlockState().hasProperty(BlockStateProperties.FACING)) {
                final Direction facing = kinetic.getBlockState().getValue(BlockStateProperties.FACING);
                final float convertedSpeed = KineticBlockEntity.convertToDirection(plan.speed(), facing);
                // For example, a network speed of 64 with a converted speed of -32 is refused,
                // while -128 passes because its magnitude exceeds the current one.
                if (unsafeDirection(kinetic.getSpeed(), convertedSpeed)) {
                    return rejected(MachineConfigResult.Reason.UNSAFE_DIRECTION, "back_driven_direction_flip");
                }
            }
            speed.setValue(plan.speed());
            return plan.result();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return rejected(MachineConfigResult.Reason.INTERNAL_ERROR, "motor_api_unavailable");
        }
    }

    @Override
    public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity blockEntity) {
        if (!matches(blockEntity)) {
            return Map.of();
        }
        try {
            final ScrollValueBehaviour speed = (ScrollValueBehaviour) HANDLE.speed().get(blockEntity);
            if (speed == null) {
                return Map.of();
            }
            final int value = speed.getValue();
            // Direction is derived from the sign: 1 for negative speeds, and 0 for zero or
            // positive speeds.
            return Map.of(
                "speed", new MachineConfigValue.NumberValue(value),
                "direction", new MachineConfigValue.EnumValue(value < 0 ? 1 : 0)
            );
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return Map.of();
        }
    }

    record Plan(int speed, MachineConfigResult result) {
    }

    /**
     * plan is pure, working from the current value and the behaviour bounds. A missing speed keeps
     * the current magnitude, and a direction only sets the sign. For example, current 32 with
     * reverse alone gives -32, and speed -50 with forward gives 50. The int-range check runs
     * before the sign is applied, and the behaviour bounds are checked after it.
     */
    static Plan plan(int current, int min, int max, MachineConfigCommand command) {
        final MachineConfigValue speedValue = command.get("speed");
        final MachineConfigValue directionValue = command.get("direction");
        if (speedValue == null && directionValue == null) {
            return new Plan(current, rejected(MachineConfigResult.Reason.MISSING_VALUE, "speed_or_direction_required"));
        }
        if ((speedValue != null && !(speedValue instanceof MachineConfigValue.NumberValue))
            || (directionValue != null && !(directionValue instanceof MachineConfigValue.EnumValue))) {
            return new Plan(current, rejected(MachineConfigResult.Reason.BAD_TYPE, "invalid_motor_value"));
        }
        long requested = speedValue instanceof MachineConfigValue.NumberValue number ? number.value() : current;
        if (requested < -Integer.MAX_VALUE || requested > Integer.MAX_VALUE) {
            return new Plan(current, rejected(MachineConfigResult.Reason.OUT_OF_RANGE, "speed_out_of_range"));
        }
        if (directionValue instanceof MachineConfigValue.EnumValue direction) {
            if (direction.ordinal() < 0 || direction.ordinal() > 1) {
                return new Plan(current, rejected(MachineConfigResult.Reason.UNKNOWN_ENUM, "invalid_direction"));
            }
            requested = Math.abs(requested) * (direction.ordinal() == 0 ? 1 : -1);
        }
        if (requested < min || requested > max) {
            return new Plan(current, rejected(MachineConfigResult.Reason.OUT_OF_RANGE,
                "speed=" + requested + " outside " + min + ".." + max));
        }
        final int value = (int) requested;
        // Unchanged compares the final signed value with current, so forward on an already
        // positive speed is unchanged.
        final MachineConfigResult result = requested == current
            ? MachineConfigResult.unchanged(ADAPTER_ID)
            : MachineConfigResult.accepted(ADAPTER_ID, "speed=" + value);
        return new Plan(value, result);
    }

    /**
     * A change counts as unsafe only when both speeds are nonzero, their signs differ and the new
     * magnitude is no larger than the current one.
     */
    static boolean unsafeDirection(float currentSpeed, float nextSpeed) {
        return currentSpeed != 0
            && nextSpeed != 0
            && Math.signum(currentSpeed) != Math.signum(nextSpeed)
            && Math.abs(currentSpeed) >= Math.abs(nextSpeed);
    }

    private static MachineConfigResult rejected(MachineConfigResult.Reason reason, String detail) {
        return MachineConfigResult.rejected(ADAPTER_ID, reason, detail);
    }

    private record Handle(Class<?> motorClass, Field speed, Field min, Field max) {
    }

    private static Handle resolve() {
        try {
            // The class is looked up without being initialized, using this adapter's class loader.
            final Class<?> motor = Class.forName(MOTOR_CLASS, false, ElectricMotorConfigAdapter.class.getClassLoader());
            final Field speed = motor.getDeclaredField("generatedSpeed");
            final Field min = ScrollValueBehaviour.class.getDeclaredField("min");
            final Field max = ScrollValueBehaviour.class.getDeclaredField("max");
            speed.setAccessible(true);
            min.setAccessible(true);
            max.setAccessible(true);
            // If the speed field is not a ScrollValueBehaviour or a subtype of it, HANDLE stays
            // null, so the casts in apply and snapshot hold.
            if (!ScrollValueBehaviour.class.isAssignableFrom(speed.getType())) {
                return null;
            }
            return new Handle(motor, speed, min, max);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
            return null;
        }
    }
}
