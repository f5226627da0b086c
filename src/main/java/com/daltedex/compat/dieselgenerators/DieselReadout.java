/*
 * Reads values from Diesel Generators block entities by reflection and formats them as plain
 * strings, with an empty string standing for any unavailable or failed reading. ACCESS maps each
 * runtime class to an Access that holds the fields and methods its Kind needs, looked up once per
 * class. read then picks the path: a modular engine is redirected to its controller, fluid
 * readings go through the tank, turret and burner readings read one field, and engine readings go
 * through the kinetic block entity. For a huge engine, that kinetic block entity is the shaft two
 * blocks in front of it. Removed or client-side block entities are rejected, and chunks are
 * checked for being loaded before any other block entity is fetched.
 */
package com.daltedex.compat.dieselgenerators;

import com.daltedex.mailbox.display.MailboxRawDisplaySource;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class DieselReadout {
  private static final String ROOT =
      "com.jesz.createdieselgenerators.content.";
  /**
   * ClassValue caches one result per class, including Optional.empty for unsupported classes or
   * failed lookups, so reflection runs at most once per class.
   */
  private static final ClassValue<Optional<Access>> ACCESS =
      new ClassValue<>() {
        @Override
        protected Optional<Access> computeValue(Class<?> type) {
          // Walk up the class hierarchy to the nearest supported Diesel
          // Generators class; a failed lookup caches as empty.
          for (Class<?> current = type;
              current != null;
              current = current.getSuperclass()) {
            // Matching uses the fully qualified name, so the mod's classes are never referenced
            // directly, and a subclass takes the Kind of its nearest matching ancestor.
            Kind kind = Kind.forClass(current.getName());
            if (kind != null) {
              try {
                return Optional.of(new Access(current, kind));
              } catch (ReflectiveOperationException | RuntimeException
                  | LinkageError failure) {
                // If any member needed for that ancestor is missing, the whole class reads as
                // unsupported rather than continuing further up.
                return Optional.empty();
              }
            }
          }
          return Optional.empty();
        }
      };

  private DieselReadout() {}

  public static String read(BlockEntity source, DieselReading reading) {
    if (!valid(source)) {
      return "";
    }
    try {
      Access access = ACCESS.get(source.getClass()).orElse(null);
      if (access == null || !access.kind.supports(reading)) {
        return "";
      }
      // The controller must be in a loaded chunk, in the same level, and an instance of the class
      // this Access was built for, so the same reflected members apply to it.
      if (access.kind == Kind.MODULAR) {
        Object position = access.controller.invoke(source);
        if (!(position instanceof BlockPos controllerPos)) {
          return "";
        }
        Level level = source.getLevel();
        if (!level.hasChunk(controllerPos.getX() >> 4, controllerPos.getZ() >> 4)) {
          return "";
        }
        BlockEntity controller = level.getBlockEntity(controllerPos);
        if (!valid(controller) || controller.getLevel() != level || !access.type.isInstance(controller)) {
          return "";
        }
        source = controller;
      }
      if (isFluidReading(reading)) {
        return readFluid(access.tank(source), reading);
      }
      // The direction is the integer value of the engine's scroll behaviour, written as a decimal
      // string.
      if (reading == DieselReading.ENGINE_DIRECTION) {
        Object direction = access.direction.get(source);
        return direction instanceof ScrollValueBehaviour behaviour
            ? Integer.toString(behaviour.getValue())
            : "";
      }
      if (access.kind == Kind.TURRET || access.kind == Kind.BURNER) {
        // Turret and burner readings are a single field each, formatted by readField.
        return readField(source, access.field(reading));
      }
      // For a huge engine, speed and capacity come from its shaft; a missing shaft gives null,
      // which fails the check below and reads as empty.
      BlockEntity kinetic = access.kind == Kind.HUGE ? shaft(source) : source;
      if (!(kinetic instanceof KineticBlockEntity motor)) {
        return "";
      }
      return switch (reading) {
        case ENGINE_SPEED -> number(motor.getSpeed());
        // Capacity is the absolute speed times lastCapacityProvided, for example speed -64 with
        // 8.0 gives "512"; the field comes from the motor's own Access, which is the shaft's
        // Access for a huge engine.
        case ENGINE_CAPACITY ->
            number(
                Math.abs(motor.getSpeed())
                    * capacityField(motor).getFloat(motor));
        // An engine counts as running only when its network is not overstressed and it is
        // currently generating.
        case ENGINE_RUNNING ->
            Boolean.toString(!motor.isOverStressed() && generated(source, motor, access));
        default -> "";
      };
    } catch (ReflectiveOperationException | RuntimeException
        | LinkageError failure) {
      // Reflection or linkage failures read as empty.
      return "";
    }
  }

  // Whether the engine is producing stress. Normal and modular engines use
  // their cached `lastSpeed`; other generators need a non-zero generated
  // speed, and a huge engine must additionally be listed among its shaft's
  // engines.
  private static boolean generated(
      BlockEntity source, KineticBlockEntity motor, Access access)
      throws ReflectiveOperationException {
    if (access.kind == Kind.NORMAL || access.kind == Kind.MODULAR) {
      return access.generatedSpeed.getFloat(source) != 0f;
    }
    // For kinds other than normal and modular, motor is either the source or, for a huge engine,
    // its shaft; a zero generated speed means not generating.
    if (!(motor instanceof GeneratingKineticBlockEntity generator)
        || generator.getGeneratedSpeed() == 0f) {
      return false;
    }
    // A shaft read directly needs only a non-zero generated speed.
    if (access.kind != Kind.HUGE) {
      return true;
    }
    Access shaftAccess = ACCESS.get(motor.getClass()).orElse(null);
    if (shaftAccess == null) {
      return false;
    }
    Object engines = shaftAccess.engines.get(motor);
    // An engines list with more than four entries reads as not running.
    if (!(engines instanceof List<?> list) || list.size() > 4) {
      return false;
    }
    BlockPos pos = source.getBlockPos();
    for (Object engine : list) {
      // Each entry is a pair whose first element is compared with the huge engine's own position.
      if (engine instanceof Pair<?, ?> pair && pos.equals(pair.getFirst())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the shaft two blocks along the engine's FACING direction, for example an engine at (10,
   * 64, 10) facing north gives (10, 64, 8). It returns null when the state has no FACING, the
   * chunk is not loaded, or the block entity there is invalid, in another level, or not of the
   * SHAFT kind.
   */
  private static BlockEntity shaft(BlockEntity source) {
    if (!source.getBlockState().hasProperty(BlockStateProperties.FACING)) {
      return null;
    }
    BlockPos pos =
        source
            .getBlockPos()
            .relative(
                source.getBlockState().getValue(BlockStateProperties.FACING),
                2);
    Level level = source.getLevel();
    if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
      return null;
    }
    BlockEntity shaft = level.getBlockEntity(pos);
    Access access = shaft == null ? null : ACCESS.get(shaft.getClass()).orElse(null);
    return valid(shaft) && shaft.getLevel() == level
            && access != null
            && access.kind == Kind.SHAFT
        ? shaft
        : null;
  }

  private static Field capacityField(KineticBlockEntity motor) {
    return ACCESS.get(motor.getClass()).orElseThrow().capacity;
  }

  /**
   * Only live, server-side block entities that are attached to a level are read.
   */
  private static boolean valid(BlockEntity source) {
    return source != null
        && !source.isRemoved()
        && source.getLevel() != null
        && !source.getLevel().isClientSide();
  }

  static boolean isFluidReading(DieselReading reading) {
    return reading == DieselReading.FLUID_AMOUNT
        || reading == DieselReading.FLUID_CAPACITY
        || reading == DieselReading.FLUID_NAME
        || reading == DieselReading.FLUID_ID;
  }

  static String readFluid(
      FluidTank tank,
      DieselReading reading) {
    if (tank == null) {
      return "";
    }
    // Amounts and capacities are clamped at zero, and an empty tank gives an empty name and id.
    return switch (reading) {
      case FLUID_AMOUNT -> Integer.toString(Math.max(0, tank.getFluidAmount()));
      case FLUID_CAPACITY -> Integer.toString(Math.max(0, tank.getCapacity()));
      // Fluid names are bounded before display.
      case FLUID_NAME ->
          tank.isEmpty()
              ? ""
              : MailboxRawDisplaySource.bounded(
                  tank.getFluid().getHoverName().getString());
      // The fluid's registry key is written as "namespace:path".
      case FLUID_ID ->
          tank.isEmpty()
              ? ""
              : BuiltInRegistries.FLUID
                  .getKey(tank.getFluid().getFluid())
                  .toString();
      default -> "";
    };
  }

  // Plain decimal form without trailing zeros or exponent; non-finite values
  // read as empty.
  static String number(double value) {
    // For example, 2.50 gives "2.5" and 1.0E7 gives "10000000".
    if (!Double.isFinite(value)) {
      return "";
    }
    return BigDecimal.valueOf(value)
        .stripTrailingZeros()
        .toPlainString();
  }

  // Floats go through their shortest decimal string so that widening to
  // double does not show binary artefacts.
  static String number(float value) {
    if (!Float.isFinite(value)) {
      return "";
    }
    // For example, 0.1f widens to 0.10000000149011612 as a double, but Float.toString gives "0.1".
    return new BigDecimal(Float.toString(value))
        .stripTrailingZeros()
        .toPlainString();
  }

  /**
   * Booleans read as "true" or "false", Floats use the float formatting, other Numbers use the
   * double formatting, and any other value reads as empty, as does a null field.
   */
  static String readField(Object source, Field field)
      throws IllegalAccessException {
    if (field == null) {
      return "";
    }
    Object value = field.get(source);
    if (value instanceof Boolean bool) {
      return Boolean.toString(bool);
    } else if (value instanceof Float numeric) {
      return number(numeric.floatValue());
    } else if (value instanceof Number numeric) {
      return number(numeric.doubleValue());
    }
    return "";
  }

  /**
   * The nearest declaration wins when searching from the subclass upward, and the field is made
   * accessible before it is returned.
   */
  static Field field(Class<?> type, String name)
      throws NoSuchFieldException {
    // getDeclaredField only sees one class, so search the superclasses too.
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      try {
        Field field = current.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException ignored) {
      }
    }
    // Reached only when no class in the chain declares the name.
    throw new NoSuchFieldException(name);
  }

  /**
   * Each Kind pairs a Diesel Generators class name, prefixed with ROOT, with the block-entity type
   * path that attach resolves in the createdieselgenerators namespace.
   */
  enum Kind {
    NORMAL(
        "diesel_engine.normal.DieselEngineBlockEntity", "diesel_engine_tile_entity"),
    MODULAR(
        "diesel_engine.modular.ModularDieselEngineBlockEntity", "large_diesel_engine_tile_entity"),
    HUGE(
        "diesel_engine.huge.HugeDieselEngineBlockEntity", "huge_diesel_engine_block_entity"),
    SHAFT(
        "diesel_engine.huge.PoweredEngineShaftBlockEntity", "powered_engine_shaft_block_entity"),
    TURRET(
        "turret.ChemicalTurretBlockEntity", "chemical_turret"),
    BURNER(
        "burner.BurnerBlockEntity", "burner");

    final String className;
    final String typeId;

    Kind(String className, String typeId) {
      this.className = ROOT + className;
      this.typeId = typeId;
    }

    /**
     * The switch has no default, so every reading must be covered, and a new constant fails to
     * compile until it is added here. For example, SHAFT supports the engine statistics but no
     * fluid or direction readings.
     */
    boolean supports(DieselReading reading) {
      return switch (reading) {
        case ENGINE_SPEED, ENGINE_CAPACITY, ENGINE_RUNNING ->
            this == NORMAL || this == MODULAR || this == HUGE || this == SHAFT;
        case FLUID_AMOUNT, FLUID_CAPACITY, FLUID_NAME, FLUID_ID ->
            this != SHAFT;
        case ENGINE_DIRECTION ->
            this == NORMAL || this == MODULAR || this == HUGE;
        case TURRET_YAW, TURRET_PITCH, TURRET_TARGET_YAW, TURRET_TARGET_PITCH,
            TURRET_SPRAYING ->
            this == TURRET;
        case BURNER_VALVE, BURNER_HEAT, BURNER_REDSTONE -> this == BURNER;
      };
    }

    /**
     * Returns null when no Kind has that exact class name.
     */
    static Kind forClass(String name) {
      for (Kind kind : values()) {
        if (kind.className.equals(name)) {
          return kind;
        }
      }
      return null;
    }
  }

  /**
   * Members that do not apply to the Kind stay null, and the constructor throws if any member the
   * Kind needs cannot be found, which ACCESS then caches as unsupported.
   */
  private static final class Access {
    final Class<?> type;
    final Kind kind;
    final Method controller;
    final Method getTank;
    final Field tank;
    final Field direction;
    final Field generatedSpeed;
    final Field capacity;
    final Field engines;
    final Field yaw;
    final Field pitch;
    final Field targetYaw;
    final Field targetPitch;
    final Field spraying;
    final Field valve;
    final Field heat;
    final Field redstone;

    Access(Class<?> type, Kind kind) throws ReflectiveOperationException {
      this.type = type;
      this.kind = kind;
      controller = kind == Kind.MODULAR ? type.getMethod("getController") : null;
      boolean engine = kind == Kind.NORMAL || kind == Kind.MODULAR || kind == Kind.HUGE;
      getTank = engine ? type.getMethod("getTank") : null;
      tank = kind == Kind.TURRET || kind == Kind.BURNER ? DieselReadout.field(type, "tank") : null;
      direction = engine ? DieselReadout.field(type, "movementDirection") : null;
      generatedSpeed =
          kind == Kind.NORMAL || kind == Kind.MODULAR ? DieselReadout.field(type, "lastSpeed") : null;
      // lastCapacityProvided is looked up for any kinetic type, whatever its Kind.
      capacity =
          KineticBlockEntity.class.isAssignableFrom(type)
              ? DieselReadout.field(type, "lastCapacityProvided")
              : null;
      engines = kind == Kind.SHAFT ? DieselReadout.field(type, "engines") : null;
      yaw = kind == Kind.TURRET ? DieselReadout.field(type, "horizontalRotation") : null;
      pitch = kind == Kind.TURRET ? DieselReadout.field(type, "verticalRotation") : null;
      targetYaw = kind == Kind.TURRET ? DieselReadout.field(type, "targetedHorizontalRotation") : null;
      targetPitch = kind == Kind.TURRET ? DieselReadout.field(type, "targetedVerticalRotation") : null;
      spraying = kind == Kind.TURRET ? DieselReadout.field(type, "wasShootingLastTick") : null;
      valve = kind == Kind.BURNER ? DieselReadout.field(type, "valveState") : null;
      heat = kind == Kind.BURNER ? DieselReadout.field(type, "heat") : null;
      redstone = kind == Kind.BURNER ? DieselReadout.field(type, "redstoneOutput") : null;
    }

    FluidTank tank(
        BlockEntity source) throws ReflectiveOperationException {
      // The public getTank method is preferred for engines, and the tank field is used for turrets
      // and burners. A FluidTank is used directly, a SmartFluidTankBehaviour gives its primary
      // handler, and anything else gives null, which readFluid turns into an empty string.
      Object value = getTank != null ? getTank.invoke(source) : tank == null ? null : tank.get(source);
      return value instanceof FluidTank fluid
          ? fluid
          : value instanceof SmartFluidTankBehaviour behaviour
              ? behaviour.getPrimaryHandler()
              : null;
    }

    /**
     * Only turret and burner readings map to a field; every other reading gives null, which
     * readField reads as empty.
     */
    Field field(DieselReading reading) {
      return switch (reading) {
        case TURRET_YAW -> yaw;
        case TURRET_PITCH -> pitch;
        case TURRET_TARGET_YAW -> targetYaw;
        case TURRET_TARGET_PITCH -> targetPitch;
        case TURRET_SPRAYING -> spraying;
        case BURNER_VALVE -> valve;
        case BURNER_HEAT -> heat;
        case BURNER_REDSTONE -> redstone;
        default -> null;
      };
    }
  }
}
