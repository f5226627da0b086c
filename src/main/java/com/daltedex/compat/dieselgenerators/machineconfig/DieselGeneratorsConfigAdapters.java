/*
 * Exposes configurable settings of another mod's diesel engines, engine shafts, chemical turrets,
 * burners and pumpjack cranks, reaching their classes only through reflection. Class
 * initialization runs resolve(), which looks up each Kind's class and members once and stores them
 * in ACCESS. Only kinds found there get an Adapter registered. Each Adapter checks a target block
 * entity, then dispatches by kind: engines and shafts collect a connected engine group and set
 * every scroll value together, cranks set one scroll value, and turrets and burners write public
 * fields directly and then push a sync. snapshot reads the same values back.
 */
package com.daltedex.compat.dieselgenerators.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigFieldHost;
import com.daltedex.machineconfig.MachineConfigRegistry;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Machine config adapters for DieselGenerators block entities, accessed through reflection. */
public final class DieselGeneratorsConfigAdapters {
   private static final String ROOT = "com.jesz.createdieselgenerators.content.";
   /**
    * Primary field for every engine and shaft kind: option 0 is clockwise and option 1
    * counter-clockwise, which are the only two ordinals applyDirection accepts. The second list
    * holds the alias spellings for each option, in the same order as the options.
    */
   private static final List<MachineConfigField> DIRECTION = List.of(MachineConfigField.primaryEnum("direction",
      List.of("clockwise", "counter_clockwise"),
      List.of(
         List.of("cw", "forward", "正转", "顺时针", "顺时针方向"),
         List.of("ccw", "reverse", "反转", "逆时针", "逆时针方向")
      )
   ));
   /**
    * Turret fields, checked again in turretPlan with the same bounds. Yaw has a wide input range
    * because turretPlan folds any accepted yaw into 0 to 360 degrees before storing it.
    */
   private static final List<MachineConfigField> TURRET = List.of(
      MachineConfigField.primaryDecimal("yaw", -360000.0, 360000.0),
      MachineConfigField.decimal("pitch", -50.0, 11.0),
      MachineConfigField.bool("spray"),
      MachineConfigField.bool("spray_once")
   );
   /**
    * Burn rate is a fraction from 0.0 to 1.0, stored as a float in the burner's valve field.
    */
   private static final List<MachineConfigField> BURNER = List.of(MachineConfigField.primaryDecimal("burn_rate", 0.0, 1.0));
   /**
    * Crank size maps to scroll value 0 for normal and 1 for large, with aliases per option in the
    * same order.
    */
   private static final List<MachineConfigField> CRANK = List.of(MachineConfigField.primaryEnum("size", List.of("normal", "large"), List.of(
      List.of("普通", "普通尺寸", "正常"),
      List.of("大型", "大型尺寸", "大")
   )));

   private DieselGeneratorsConfigAdapters() {
   }

   /**
    * Builds a description for every Kind, including kinds whose classes could not be resolved, so
    * help text lists all fields whether or not the mod is present.
    */
   public static List<MachineConfigFieldHost.Description> helpFields() {
      return Arrays.stream(Kind.values()).map(kind -> new MachineConfigFieldHost.Description(new Adapter(kind))).toList();
   }

   /**
    * Registers adapters only for kinds that resolve() found. Running it twice would register
    * duplicate adapters, since no check against earlier registration is made here.
    */
   public static void register() {
      for (Kind kind : Kind.values()) {
         if (ACCESS.containsKey(kind)) {
            MachineConfigRegistry.register(new Adapter(kind));
         }
      }
   }

   /**
    * Package-level check that a kind's class and members were resolved at class initialization.
    */
   static boolean available(Kind kind) {
      return ACCESS.containsKey(kind);
   }

   /**
    * One constant per supported block entity type; the second argument is the class path below the
    * mod's content package.
    */
   enum Kind {
      NORMAL("diesel_engine", "diesel_engine.normal.DieselEngineBlockEntity"),
      MODULAR("large_diesel_engine", "diesel_engine.modular.ModularDieselEngineBlockEntity"),
      HUGE("huge_diesel_engine", "diesel_engine.huge.HugeDieselEngineBlockEntity"),
      SHAFT("powered_engine_shaft", "diesel_engine.huge.PoweredEngineShaftBlockEntity"),
      TURRET("chemical_turret", "turret.ChemicalTurretBlockEntity"),
      BURNER("burner", "burner.BurnerBlockEntity"),
      CRANK("pumpjack_crank", "pumpjack.PumpjackCrankBlockEntity");

      final String id;
      final String className;

      /**
       * Builds the adapter id from a fixed namespace and the class name from the content package.
       * For example, BURNER gives id suffix burner and class path ending in
       * burner.BurnerBlockEntity.
       */
      Kind(String suffix, String className) {
         this.id = "createdieselgenerators." + suffix;
         this.className = "com.jesz.createdieselgenerators.content." + className;
      }
   }

   /**
    * Filled once by resolve() during class initialization and immutable afterwards. A kind missing
    * from it has no Adapter registered, and matches returns false for that kind.
    */
   private static final Map<Kind, Access> ACCESS = resolve();

   /**
    * Adapter for one Kind; holds no state besides the kind, so all lookups go through the shared
    * ACCESS map.
    */
   static final class Adapter implements MachineConfigAdapter {
      private final Kind kind;

      Adapter(Kind kind) {
         this.kind = kind;
      }

      public String id() {
         return this.kind.id;
      }

      public List<MachineConfigField> fields() {
         // Engines of every size and the powered shaft all share the single direction field.
         return this.kind == Kind.TURRET ? TURRET : this.kind == Kind.BURNER ? BURNER : this.kind == Kind.CRANK ? CRANK : DIRECTION;
      }

      public boolean matches(BlockEntity be) {
         Access access = ACCESS.get(this.kind);
         return access != null && access.type().isInstance(be);
      }

      public boolean allowsNamedShorthand() {
         return true;
      }

      public boolean acceptsConcurrentRedstoneInput() {
         // Returns true for the three engine kinds only; the shaft, turret, burner and crank
         // return false.
         return this.kind == Kind.NORMAL || this.kind == Kind.MODULAR || this.kind == Kind.HUGE;
      }

      public boolean allowsPositionalArrays() {
         return true;
      }

      public Map<String, List<String>> shorthandGroups() {
         // The values group lists the fields a positional shorthand fills in order: yaw then pitch
         // for the turret, otherwise the kind's single primary field.
         return Map.of("values", this.kind == Kind.TURRET ? List.of("yaw", "pitch") : List.of(this.kind == Kind.BURNER ? "burn_rate" : this.kind == Kind.CRANK ? "size" : "direction"));
      }

      public String canonicalFieldId(String fieldId) {
         // Aliases are matched after lowercasing with the root locale, so matching does not depend
         // on the server's language settings. An unknown id is returned exactly as given, not
         // lowercased.
         return switch (fieldId.toLowerCase(Locale.ROOT)) {
            case "rotation_direction", "转向", "方向", "旋转方向" -> "direction";
            case "horizontal_rotation", "horizontal", "方位角", "水平角", "水平转向" -> "yaw";
            case "vertical_rotation", "vertical", "俯仰角", "垂直角", "仰角" -> "pitch";
            case "shoot", "spraying", "喷射", "喷洒", "持续喷射" -> "spray";
            case "shoot_once", "fire", "单次喷射", "喷射一次" -> "spray_once";
            case "rate", "valve", "valve_state", "燃烧速率", "燃烧率", "阀门" -> "burn_rate";
            case "crank_size", "尺寸", "曲柄尺寸", "大小" -> "size";
            default -> fieldId;
         };
      }

      public MachineConfigResult apply(ServerLevel server, BlockEntity be, MachineConfigCommand command) {
         // A null level or entity, or a removed entity, is reported as missing_target. A wrong
         // level, a client-side level or an entity of the wrong type is reported as
         // unsupported_target.
         if (server != null && be != null && !be.isRemoved()) {
            if (!MachineConfigTarget.sameLevel(server, be.getLevel()) || be.getLevel().isClientSide || !this.matches(be)) {
               return this.reject("unsupported_target");
            } else {
               try {
                  return switch (this.kind) {
                     case TURRET -> this.applyTurret(be, command);
                     case BURNER -> this.applyBurner(be, command);
                     case CRANK -> this.applyOption(be, command, "size");
                     default -> this.applyDirection(be, command);
                  };
               } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                  // Reflection failures and linkage errors from a changed or missing mod API are
                  // turned into an internal error result instead of propagating to the caller.
                  return MachineConfigResult.rejected(this.id(), MachineConfigResult.Reason.INTERNAL_ERROR, "diesel_api_unavailable");
               }
            }
         } else {
            return this.reject("missing_target");
         }
      }

      private MachineConfigResult applyOption(BlockEntity be, MachineConfigCommand command, String key) {
         // Only ordinals 0 and 1 are accepted, matching the two crank options. A missing field or
         // a non-enum value is rejected as invalid_option.
         if (command.get(key) instanceof MachineConfigValue.EnumValue option && option.ordinal() >= 0 && option.ordinal() <= 1) {
            ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(be, ScrollValueBehaviour.TYPE);
            if (behaviour == null) {
               return this.reject("option_behaviour_missing");
            } else if (behaviour.getValue() == option.ordinal()) {
               return MachineConfigResult.unchanged(this.id());
            } else {
               behaviour.setValue(option.ordinal());
               return MachineConfigResult.accepted(this.id());
            }
         } else {
            return this.reject("invalid_option");
         }
      }

      private MachineConfigResult applyDirection(BlockEntity be, MachineConfigCommand command) throws ReflectiveOperationException {
         // Every member of the group is set to the same direction. A missing or non-enum value, or
         // an ordinal outside 0 and 1, is rejected before any lookup.
         if (command.get("direction") instanceof MachineConfigValue.EnumValue direction && direction.ordinal() >= 0 && direction.ordinal() <= 1) {
            List<BlockEntity> engines = DieselGeneratorsConfigAdapters.engineGroup(this.kind, be);
            if (engines.isEmpty()) {
               return this.reject("engine_group_unavailable");
            } else {
               List<ScrollValueBehaviour> behaviours = new ArrayList<>(engines.size());

               // First pass only validates: if any member lacks a scroll behaviour or holds a
               // value outside 0 and 1, the whole request is rejected before anything is written,
               // so a group is never left half changed.
               for (BlockEntity engine : engines) {
                  ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(engine, ScrollValueBehaviour.TYPE);
                  if (behaviour == null || behaviour.getValue() < 0 || behaviour.getValue() > 1) {
                     return this.reject("direction_behaviour_missing");
                  }

                  behaviours.add(behaviour);
               }

               boolean changed = false;

               // Second pass writes only members that differ. For a group of three where one
               // already matches, two are set and the result is accepted.
               for (ScrollValueBehaviour behaviour : behaviours) {
                  if (behaviour.getValue() != direction.ordinal()) {
                     behaviour.setValue(direction.ordinal());
                     changed = true;
                  }
               }

               return changed ? MachineConfigResult.accepted(this.id()) : MachineConfigResult.unchanged(this.id());
            }
         } else {
            return this.reject("invalid_direction");
         }
      }

      private MachineConfigResult applyTurret(BlockEntity be, MachineConfigCommand command) throws ReflectiveOperationException {
         Access access = ACCESS.get(this.kind);
         // Reads the turret's current public fields and lets turretPlan compute the new state
         // without touching the entity, so an invalid request leaves the turret as it was.
         DieselGeneratorsConfigAdapters.TurretPlan plan = DieselGeneratorsConfigAdapters.turretPlan(
            access.yaw().getFloat(be), access.pitch().getFloat(be), access.signal().getInt(be), access.once().getBoolean(be), command
         );
         if (!plan.valid()) {
            return this.reject("invalid_turret_value");
         } else if (!plan.changed()) {
            return MachineConfigResult.unchanged(this.id());
         } else {
            // All four fields are written together, then sync marks the entity changed, because
            // direct field writes do not go through any setter.
            access.yaw().setFloat(be, plan.yaw());
            access.pitch().setFloat(be, plan.pitch());
            access.signal().setInt(be, plan.signal());
            access.once().setBoolean(be, plan.once());
            DieselGeneratorsConfigAdapters.sync(be);
            return MachineConfigResult.accepted(this.id());
         }
      }

      private MachineConfigResult applyBurner(BlockEntity be, MachineConfigCommand command) throws ReflectiveOperationException {
         double requested = DieselGeneratorsConfigAdapters.decimal(command.get("burn_rate"));
         // NaN from a missing or non-numeric value fails the finite test. The negated comparisons
         // let exactly 0.0 and 1.0 through.
         if (Double.isFinite(requested) && !(requested < 0.0) && !(requested > 1.0)) {
            Field valve = ACCESS.get(this.kind).valve();
            // Compares after narrowing to float, the field's own type, so a request that rounds to
            // the stored value counts as unchanged.
            if (Float.compare(valve.getFloat(be), (float)requested) == 0) {
               return MachineConfigResult.unchanged(this.id());
            } else {
               valve.setFloat(be, (float)requested);
               DieselGeneratorsConfigAdapters.sync(be);
               return MachineConfigResult.accepted(this.id());
            }
         } else {
            return this.reject("invalid_burn_rate");
         }
      }

      @Override
      public Map<String, MachineConfigValue> snapshot(ServerLevel server, BlockEntity be) {
         // Any lookup or reflection failure yields an empty map rather than an exception.
         if (!this.matches(be) || be.isRemoved() || be.getLevel() == null) {
            return Map.of();
         }
         try {
            Access access = ACCESS.get(this.kind);
            if (this.kind == Kind.CRANK) {
               ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(be, ScrollValueBehaviour.TYPE);
               return behaviour == null ? Map.of() : Map.of("size", new MachineConfigValue.EnumValue(behaviour.getValue()));
            }
            if (this.kind == Kind.BURNER) {
               return Map.of("burn_rate", new MachineConfigValue.DecimalValue(access.valve().getFloat(be)));
            }
            if (this.kind == Kind.TURRET) {
               // Spray is reported as true for any non-zero redstone signal, although turretPlan
               // only ever writes 0 or 15.
               return Map.of(
                  "yaw", new MachineConfigValue.DecimalValue(access.yaw().getFloat(be)),
                  "pitch", new MachineConfigValue.DecimalValue(access.pitch().getFloat(be)),
                  "spray", new MachineConfigValue.BooleanValue(access.signal().getInt(be) != 0),
                  "spray_once", new MachineConfigValue.BooleanValue(access.once().getBoolean(be))
               );
            }
            List<BlockEntity> engines = DieselGeneratorsConfigAdapters.engineGroup(this.kind, be);
            if (engines.isEmpty()) {
               return Map.of();
            }
            // All members of a valid group hold the same direction after applyDirection, so the
            // first member stands for the group. For a huge engine source that first member is the
            // source itself.
            ScrollValueBehaviour behaviour = BlockEntityBehaviour.get(engines.getFirst(), ScrollValueBehaviour.TYPE);
            return behaviour == null ? Map.of() : Map.of("direction", new MachineConfigValue.EnumValue(behaviour.getValue()));
         } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return Map.of();
         }
      }

      /**
       * All rejections raised inside the adapter use the unsupported-target reason; only caught
       * exceptions use the internal-error reason.
       */
      private MachineConfigResult reject(String detail) {
         return MachineConfigResult.rejected(this.id(), MachineConfigResult.Reason.UNSUPPORTED_TARGET, detail);
      }
   }

   /**
    * Result of planning a turret update: the four new field values, whether the command was
    * acceptable, and whether anything needs writing.
    */
   record TurretPlan(float yaw, float pitch, int signal, boolean once, boolean valid, boolean changed) {
   }

   /**
    * Applies each command field in turn to copies of the current values. Any unknown key, wrong
    * value type or out-of-range number stops planning and returns the original values marked
    * invalid. Keys must already be canonical ids; aliases are not matched here.
    */
   static DieselGeneratorsConfigAdapters.TurretPlan turretPlan(
      float yaw, float pitch, int signal, boolean once, MachineConfigCommand command
   ) {
      float nextYaw = yaw;
      float nextPitch = pitch;
      int nextSignal = signal;
      boolean nextOnce = once;
      boolean requestedShot = false;

      for (Map.Entry<String, MachineConfigValue> field : command.fields().entrySet()) {
         switch (field.getKey()) {
            case "yaw": {
               double value = decimal(field.getValue());
               if (!Double.isFinite(value) || value < -360000.0 || value > 360000.0) {
                  // Returns the untouched original values so a rejected command changes nothing.
                  return invalidTurret(yaw, pitch, signal, once);
               }
               // Folds yaw into 0 to 360. For example, -30 gives -30 % 360 = -30, plus 360 = 330,
               // then % 360 = 330; 725 gives 5, plus 360 = 365, then % 360 = 5.
               nextYaw = (float)((value % 360.0 + 360.0) % 360.0);
               break;
            }
            case "pitch": {
               double value = decimal(field.getValue());
               if (!Double.isFinite(value) || value < -50.0 || value > 11.0) {
                  return invalidTurret(yaw, pitch, signal, once);
               }
               nextPitch = (float)value;
               break;
            }
            case "spray": {
               if (!(field.getValue() instanceof MachineConfigValue.BooleanValue value)) {
                  return invalidTurret(yaw, pitch, signal, once);
               }

               // Spray on sets the signal to 15. Spray off sets it to 0 and also clears a pending
               // single shot.
               nextSignal = value.value() ? 15 : 0;
               if (!value.value()) {
                  nextOnce = false;
               }
               break;
            }
            case "spray_once": {
               if (!(field.getValue() instanceof MachineConfigValue.BooleanValue value)) {
                  return invalidTurret(yaw, pitch, signal, once);
               }

               // Only records the request; it is applied after the loop so that the order of
               // fields in the command does not matter.
               requestedShot = value.value();
               break;
            }
            default:
               return invalidTurret(yaw, pitch, signal, once);
         }
      }

      // Applied after the loop, so spray false together with spray_once true still leaves one shot
      // pending.
      if (requestedShot) {
         nextOnce = true;
      }

      // An empty command is invalid. A requested shot always counts as a change, even if one was
      // already pending.
      return new DieselGeneratorsConfigAdapters.TurretPlan(
         nextYaw,
         nextPitch,
         nextSignal,
         nextOnce,
         !command.fields().isEmpty(),
         requestedShot
            || Float.compare(yaw, nextYaw) != 0
            || Float.compare(pitch, nextPitch) != 0
            || signal != nextSignal
            || once != nextOnce
      );
   }

   private static DieselGeneratorsConfigAdapters.TurretPlan invalidTurret(float yaw, float pitch, int signal, boolean once) {
      return new DieselGeneratorsConfigAdapters.TurretPlan(yaw, pitch, signal, once, false, false);
   }

   /**
    * Accepts decimal or whole-number values and returns NaN for anything else, including null, so
    * callers reject it through their finite checks.
    */
   private static double decimal(MachineConfigValue value) {
      return value instanceof MachineConfigValue.DecimalValue number
         ? number.value()
         : (value instanceof MachineConfigValue.NumberValue number ? number.value() : Double.NaN);
   }

   /**
    * Marks the entity as changed and, for Create smart block entities, calls sendData after a
    * direct field write.
    */
   private static void sync(BlockEntity be) {
      be.setChanged();
      if (be instanceof SmartBlockEntity smart) {
         smart.sendData();
      }
   }

   /**
    * Returns every engine that must change together with the source, or an empty list when the
    * structure cannot be fully checked. An empty list is also returned on a client-side or missing
    * level. Only engine and shaft kinds reach this method.
    */
   private static List<BlockEntity> engineGroup(Kind kind, BlockEntity source) throws ReflectiveOperationException {
      Level level = source.getLevel();
      if (level != null && !level.isClientSide) {
         if (kind == Kind.NORMAL) {
            return List.of(source);
         } else if (kind == Kind.MODULAR) {
            Access access = ACCESS.get(kind);
            // A modular engine must point to a loaded controller of the same type whose own
            // controller position is itself; otherwise the structure is treated as unavailable.
            BlockPos controllerPos = (BlockPos)access.controller().invoke(source);
            BlockEntity controller = loaded(level, controllerPos);
            if (!valid(controller, access, level) || !controllerPos.equals(access.controller().invoke(controller))) {
               return List.of();
            } else {
               // Heights outside 1 to 21, or a controller without a horizontal facing, give an
               // empty group.
               int length = (Integer)access.height().invoke(controller);
               if (length < 1 || length > 21 || !controller.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                  return List.of();
               } else {
                  Direction.Axis axis = controller.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
                  List<BlockEntity> group = new ArrayList<>(length);

                  // Walks from the controller along its facing axis in the positive direction.
                  // Index 0 is the controller itself, so a height of 3 at x = 10 on the X axis
                  // covers x = 10, 11 and 12; each member must be loaded and name the same
                  // controller.
                  for (int index = 0; index < length; index++) {
                     BlockEntity member = loaded(level, controllerPos.relative(axis, index));
                     if (!valid(member, access, level) || !controllerPos.equals(access.controller().invoke(member))) {
                        return List.of();
                     }

                     group.add(member);
                  }

                  // Rejects the group if the source was not among the members walked.
                  return group.contains(source) ? group : List.of();
               }
            }
         } else {
            // Shared path for huge engines and powered shafts; both kinds must be resolved, since
            // each side is checked against the other's class.
            Access huge = ACCESS.get(Kind.HUGE);
            Access shaftAccess = ACCESS.get(Kind.SHAFT);
            if (huge != null && shaftAccess != null) {
               BlockEntity shaft;
               if (kind == Kind.SHAFT) {
                  shaft = source;
               } else {
                  if (!source.getBlockState().hasProperty(BlockStateProperties.FACING)) {
                     return List.of();
                  }

                  // A huge engine's shaft sits two blocks ahead of it along its facing.
                  BlockPos shaftPos = source.getBlockPos().relative(source.getBlockState().getValue(BlockStateProperties.FACING), 2);
                  if (!level.hasChunkAt(shaftPos)) {
                     return List.of();
                  }

                  shaft = level.getBlockEntity(shaftPos);
                  if (shaft == null || !shaftAccess.type().isInstance(shaft)) {
                     // With no shaft there, a lone engine whose getShaft returns null forms a
                     // group of itself; an engine that still refers to a shaft gives an empty
                     // group.
                     return huge.shaft().invoke(source) == null ? List.of(source) : List.of();
                  }
               }

               if (!valid(shaft, shaftAccess, level)) {
                  return List.of();
               } else {
                  // The shaft's engines list must be a list of at most four pairs whose first
                  // element is a block position; any other shape gives an empty group.
                  Object raw = shaftAccess.engines().get(shaft);
                  if (!(raw instanceof List<?> engines) || engines.size() > 4) {
                     return List.of();
                  } else {
                     // Keyed by position so an engine found both in the shaft's list and by the
                     // neighbour scan is counted once, while keeping insertion order with the
                     // source first.
                     Map<BlockPos, BlockEntity> group = new LinkedHashMap<>();
                     if (kind == Kind.HUGE) {
                        group.put(source.getBlockPos(), source);
                     }

                     for (Object entry : engines) {
                        if (!(entry instanceof Pair<?, ?> pair) || !(pair.getFirst() instanceof BlockPos enginePos)) {
                           return List.of();
                        }

                        BlockEntity engine = loaded(level, enginePos);
                        if (!valid(engine, huge, level)) {
                           return List.of();
                        }

                        group.put(enginePos, engine);
                     }

                     // Also scans two blocks out in each direction off the shaft's axis, or in all
                     // six directions if the shaft has no axis property, adding huge engines that
                     // face back toward the shaft.
                     for (Direction direction : Direction.values()) {
                        if (!shaft.getBlockState().hasProperty(BlockStateProperties.AXIS)
                           || direction.getAxis() != shaft.getBlockState().getValue(BlockStateProperties.AXIS)) {
                           BlockPos enginePos = shaft.getBlockPos().relative(direction, 2);
                           if (level.hasChunkAt(enginePos)) {
                              BlockEntity engine = level.getBlockEntity(enginePos);
                              if (valid(engine, huge, level)
                                 && engine.getBlockState().hasProperty(BlockStateProperties.FACING)
                                 && engine.getBlockState().getValue(BlockStateProperties.FACING) == direction.getOpposite()) {
                                 group.put(enginePos, engine);
                              }
                           }
                        }
                     }

                     // A shaft takes at most four engines; more than that gives an empty group.
                     if (group.size() > 4) {
                        return List.of();
                     } else {
                        // Every engine must face a loaded block two blocks ahead that is this
                        // exact shaft instance, and its getShaft must return the same instance, so
                        // stale or foreign engines reject the whole group.
                        for (BlockEntity engine : group.values()) {
                           if (!engine.getBlockState().hasProperty(BlockStateProperties.FACING)) {
                              return List.of();
                           }

                           BlockPos shaftPos = engine.getBlockPos().relative(engine.getBlockState().getValue(BlockStateProperties.FACING), 2);
                           if (loaded(level, shaftPos) != shaft || huge.shaft().invoke(engine) != shaft) {
                              return List.of();
                           }
                        }

                        return List.copyOf(group.values());
                     }
                  }
               }
            } else {
               return List.of();
            }
         }
      } else {
         return List.of();
      }
   }

   /**
    * A candidate must exist, be of the resolved class, not be removed, and belong to the same
    * level object.
    */
   private static boolean valid(BlockEntity be, Access access, Level level) {
      return be != null && access.type().isInstance(be) && !be.isRemoved() && be.getLevel() == level;
   }

   /**
    * Returns null for a null position or a position whose chunk is not loaded, so group checks
    * never look up block entities in unloaded chunks.
    */
   private static BlockEntity loaded(Level level, BlockPos position) {
      return position != null && level.hasChunkAt(position) ? level.getBlockEntity(position) : null;
   }

   /**
    * Each kind is resolved on its own; if its class or any required public member is missing, that
    * kind alone is left out and the others still resolve.
    */
   private static Map<Kind, Access> resolve() {
      Map<Kind, Access> result = new EnumMap<>(Kind.class);

      for (Kind kind : Kind.values()) {
         try {
            // Loads the class without initializing it, through this class's own loader.
            Class<?> type = Class.forName(
               kind.className, false, DieselGeneratorsConfigAdapters.class.getClassLoader()
            );
            result.put(
               kind,
               new Access(
                  type,
                  kind == Kind.MODULAR ? type.getMethod("getController") : null,
                  kind == Kind.MODULAR ? type.getMethod("getHeight") : null,
                  kind == Kind.HUGE ? type.getMethod("getShaft") : null,
                  kind == Kind.SHAFT ? type.getField("engines") : null,
                  kind == Kind.TURRET ? type.getField("targetedHorizontalRotation") : null,
                  kind == Kind.TURRET ? type.getField("targetedVerticalRotation") : null,
                  kind == Kind.TURRET ? type.getField("redstoneSignal") : null,
                  kind == Kind.TURRET ? type.getField("shootNextTick") : null,
                  kind == Kind.BURNER ? type.getField("valveState") : null
               )
            );
         } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Kinds whose class or members cannot be resolved are left out and never registered.
         }
      }

      // Returns an immutable copy, so ACCESS cannot change after class initialization.
      return Map.copyOf(result);
   }

   /**
    * Resolved class and members for one kind; members that kind does not use are null, so each
    * caller reads only the members its own kind fills.
    */
   private static record Access(
      Class<?> type,
      Method controller,
      Method height,
      Method shaft,
      Field engines,
      Field yaw,
      Field pitch,
      Field signal,
      Field once,
      Field valve
   ) {
   }
}
