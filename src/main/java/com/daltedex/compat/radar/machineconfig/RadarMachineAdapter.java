/*
 * Adapts one kind of radar machine to the machine-config interface, so each instance serves a
 * single Kind that fixes its id, its matching test and its field table. Commands go through plan,
 * which checks keys, conflicting fields and control claims and returns a Plan; validate stops
 * there, while apply runs plan again and then performs the writes through reflective access calls.
 * snapshot reads current values back, and afterWrite marks the block entity changed and pushes it
 * to clients. Every entry point that touches the block entity first passes the available guard.
 */
package com.daltedex.compat.radar.machineconfig;

import com.daltedex.machineconfig.MachineConfigAdapter;
import com.daltedex.machineconfig.MachineConfigCommand;
import com.daltedex.machineconfig.MachineConfigField;
import com.daltedex.machineconfig.MachineConfigResult;
import com.daltedex.machineconfig.MachineConfigTarget;
import com.daltedex.machineconfig.MachineConfigValue;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

final class RadarMachineAdapter implements MachineConfigAdapter {
	/**
	 * Each constant selects the id suffix, the class test in matches, the field table and the
	 * branch taken in plan, apply and snapshot.
	 */
	enum Kind { PITCH, YAW, T_PITCH, NETWORK, MONITOR, SKY, JAMMER, FIRE }
	/**
	 * Persistent-data key that apply writes alongside access.enabled whenever a jammer command
	 * carries enabled.
	 */
	static final String JAMMER_ENABLED = "AFNRadarJammerEnabled";

	private final RadarWriteAccess access;
	private final Kind kind;
	/**
	 * Built once from the kind in the constructor as an unmodifiable list, and shared by every
	 * fields() call.
	 */
	private final List<MachineConfigField> fields;

	RadarMachineAdapter(RadarWriteAccess access, Kind kind) {
		this.access = access;
		this.kind = kind;
		this.fields = fieldTable(kind);
	}

	@Override public String id() {
		return "create_radar." + switch (kind) {
			case PITCH -> "auto_pitch_controller";
			case YAW -> "auto_yaw_controller";
			case T_PITCH -> "t_pitch";
			case NETWORK -> "network_filterer";
			case MONITOR -> "monitor";
			case SKY -> "sky_radar";
			case JAMMER -> "directional_jammer";
			case FIRE -> "fire_controller";
		};
	}
	@Override public boolean matches(BlockEntity provider) {
		if (provider == null) return false;
		return switch (kind) {
			// PITCH and T_PITCH test against the same access.pitch class and are told apart only
			// by the simple class name, so a T-pitch entity matches T_PITCH and never PITCH.
			case PITCH -> access.pitch.isInstance(provider)
					&& !provider.getClass().getSimpleName().equals("TPitchControllerBlockEntity");
			case YAW -> access.yaw.isInstance(provider);
			case T_PITCH -> access.pitch.isInstance(provider)
					&& provider.getClass().getSimpleName().equals("TPitchControllerBlockEntity");
			case NETWORK -> access.filterer.isInstance(provider);
			case MONITOR -> access.monitor.isInstance(provider);
			case SKY -> access.sky.isInstance(provider);
			case JAMMER -> access.jammer.isInstance(provider);
			case FIRE -> access.fire.isInstance(provider);
		};
	}
	@Override public List<MachineConfigField> fields() { return fields; }
	@Override public boolean allowsNamedShorthand() { return true; }
	@Override public boolean allowsPositionalArrays() { return true; }
	@Override public String canonicalFieldId(String fieldKey) { return RadarFields.canonical(fieldKey); }
	@Override public int maxCommandFields() { return 32; }
	@Override public int maxCommandCodePoints() { return 4_096; }
	@Override public int maxCommandDepth() { return 6; }
	/**
	 * Both names exist only in the NETWORK and MONITOR tables.
	 */
	@Override public Set<String> structuredTextFields() { return Set.of("ignore_names", "safe_zones"); }
	@Override public Map<String, List<String>> shorthandGroups() {
		// Only the jammer declares a shorthand group, named values, which covers yaw and then
		// pitch.
		return kind == Kind.JAMMER ? Map.of("values", List.of("yaw", "pitch")) : Map.of();
	}

	static List<MachineConfigField> fieldTable(Kind kind) {
		List<MachineConfigField> table = new ArrayList<>();
		switch (kind) {
			case PITCH, YAW, T_PITCH -> {
				// Yaw limits span ±180 and pitch limits ±90, while the yaw angle itself accepts
				// ±360.
				int limit = kind == Kind.YAW ? 180 : 90;
				table.add(MachineConfigField.primaryDecimal(
						"angle", kind == Kind.YAW ? -360.0d : -90.0d, kind == Kind.YAW ? 360.0d : 90.0d));
				table.add(MachineConfigField.decimal("min_angle", -limit, limit));
				table.add(MachineConfigField.decimal("max_angle", -limit, limit));
				table.add(RadarFields.action());
				// Yaw controllers get no target, target_id or mode fields, so plan rejects those
				// keys as unknown before reaching its targeting checks.
				if (kind != Kind.YAW) {
					table.add(MachineConfigField.position("target"));
					table.add(MachineConfigField.text("target_id", 256));
					table.add(RadarFields.mode());
				}
			}
			case NETWORK, MONITOR -> {
				table.add(MachineConfigField.primaryText("target_id", 256));
				table.add(MachineConfigField.bool("clear_target"));
				// One boolean per detection category, named with the detect_ prefix; the targeting
				// loop below does the same with target_.
				for (String category : RadarNetworkWrites.DETECTION)
					table.add(MachineConfigField.bool("detect_" + category));
				table.add(MachineConfigField.text("ignore_names", 2048));
				table.add(MachineConfigField.text("identification_code", 10));
				for (String category : RadarNetworkWrites.TARGETING)
					table.add(MachineConfigField.bool("target_" + category));
				table.add(MachineConfigField.bool("auto_target"));
				table.add(MachineConfigField.bool("line_of_sight"));
				table.add(MachineConfigField.bool("prefer_high_arc"));
				table.add(MachineConfigField.text("safe_zones", 3_584));
				table.add(MachineConfigField.bool("clear_safe_zones"));
			}
			case SKY -> {
				table.add(MachineConfigField.primaryDecimal("yaw", -360.0d, 360.0d));
				table.add(MachineConfigField.bool("resume_rotation"));
			}
			case JAMMER -> {
				table.add(MachineConfigField.primaryDecimal("yaw", -360.0d, 360.0d));
				table.add(MachineConfigField.decimal("pitch", -90.0d, 90.0d));
				table.add(MachineConfigField.bool("enabled"));
			}
			// The fire controller's single field is built with the full constructor rather than a
			// factory.
			case FIRE -> table.add(new MachineConfigField(
					"powered", MachineConfigField.Type.BOOLEAN, true, 0, 1, List.of(), List.of()));
		}
		return List.copyOf(table);
	}

	/**
	 * Runs the same plan as apply but writes nothing itself, and turns plan's exception message
	 * into the rejection detail.
	 */
	@Override public MachineConfigResult validate(ServerLevel level, BlockEntity provider, MachineConfigCommand command) {
		if (!available(level, provider)) return reject("radar_target_unavailable");
		try {
			plan(level, provider, command);
			return MachineConfigResult.accepted(id());
		} catch (IllegalArgumentException | IllegalStateException failure) {
			return reject(failure.getMessage());
		}
	}

	/**
	 * network holds a prepared network write, coordinate holds a position target, and mode is the
	 * mode ordinal, which only the coordinate write reads.
	 */
	private record Plan(RadarNetworkWrites.Prepared network, BlockPos coordinate, int mode) { }

	private Plan plan(ServerLevel level, BlockEntity provider, MachineConfigCommand command) {
		if (command.fields().isEmpty()) throw new IllegalArgumentException("radar_no_fields");
		// Any key that field does not resolve rejects the whole command, with the key appended to
		// the detail.
		for (String key : command.fields().keySet()) if (field(key) == null)
			throw new IllegalArgumentException("radar_unknown_field:" + key);
		// Network filterers and monitors leave every check to RadarNetworkWrites.prepare.
		if (kind == Kind.NETWORK || kind == Kind.MONITOR)
			return new Plan(RadarNetworkWrites.prepare(access, level, provider, command), null, 0);
		if (kind == Kind.PITCH || kind == Kind.T_PITCH || kind == Kind.YAW) {
			if (!RadarControlService.canControl(level, provider))
				throw new IllegalStateException("radar_control_busy");
			access.preflightController(level, provider);
			// A missing limit falls back to the controller's current value, so validateAngles
			// always checks a full min/max pair; the angle is passed only when present and null
			// otherwise.
			double min = RadarFields.number(command, "min_angle", ((Number) access.get(provider, "getMinAngleDeg")).doubleValue());
			double max = RadarFields.number(command, "max_angle", ((Number) access.get(provider, "getMaxAngleDeg")).doubleValue());
			access.validateAngles(provider, min, max,
					command.has("angle") ? RadarFields.number(command, "angle", 0.0d) : null);
			if (command.has("target") && command.has("target_id"))
				throw new IllegalArgumentException("radar_conflicting_target");
			// An angle may be paired with action ordinal 0 only, which applyController treats as
			// "set the angle".
			if (command.has("angle") && command.get("action") instanceof MachineConfigValue.EnumValue action && action.ordinal() != 0)
				throw new IllegalArgumentException("radar_conflicting_control");
			// Targeting fields (target, target_id, mode) and manual fields (angle, action) cannot
			// be mixed in one command.
			if ((command.has("target") || command.has("target_id") || command.has("mode"))
					&& (command.has("angle") || command.has("action")))
				throw new IllegalArgumentException("radar_conflicting_control");
			// With no mode given the ordinal defaults to 2, so a bare target passes both checks
			// below.
			int mode = command.get("mode") instanceof MachineConfigValue.EnumValue value ? value.ordinal() : 2;
			// Ordinals 0 and 3 release control, so they cannot carry a target.
			if ((mode == 0 || mode == 3) && (command.has("target") || command.has("target_id")))
				throw new IllegalArgumentException("radar_release_with_target");
			// Any other explicit mode needs a position; for example, mode 1 with only target_id is
			// rejected here.
			if (command.has("mode") && mode != 0 && mode != 3 && !command.has("target"))
				throw new IllegalArgumentException("radar_coordinate_required");
			if ((command.has("target") || command.has("mode") || command.has("target_id"))) {
				// A target_id is prepared as a network write but keeps the computed mode.
				if (command.has("target_id"))
					return new Plan(RadarNetworkWrites.prepare(access, level, provider, command), null, mode);
				if (command.has("target")) {
					// Coordinate targeting also needs canAcquire, on top of the canControl check
					// above.
					if (!RadarControlService.canAcquire(level, provider))
						throw new IllegalStateException("radar_control_busy");
					MachineConfigValue.PositionValue value = (MachineConfigValue.PositionValue) command.get("target");
					BlockPos coordinate = new BlockPos(value.x(), value.y(), value.z());
					if (!level.isInWorldBounds(coordinate)) throw new IllegalArgumentException("radar_target_out_of_world");
					// Only a real Boolean.TRUE passes, so a null or non-boolean result is rejected
					// as well.
					Object mounted = access.get(provider, "hasAssembledControlledMount");
					if (!Boolean.TRUE.equals(mounted))
						throw new IllegalArgumentException("radar_mount_not_assembled");
					return new Plan(null, coordinate, mode);
				}
			}
		}
		// A sky radar cannot take a new yaw in the same command that resumes shaft rotation.
		if (kind == Kind.SKY && command.has("yaw") && RadarFields.bool(command, "resume_rotation", false))
			throw new IllegalArgumentException("radar_conflicting_rotation");
		// A fire controller must pass canControl; powering it on must also pass canAcquire.
		if (kind == Kind.FIRE && (!RadarControlService.canControl(level, provider)
				|| (RadarFields.bool(command, "powered", false) && !RadarControlService.canAcquire(level, provider))))
			throw new IllegalStateException("radar_control_busy");
		// Reached by sky radars, jammers and fire controllers, and by controller commands carrying
		// only limits, angle, action or a releasing mode; apply then reads the command directly.
		return new Plan(null, null, 0);
	}

	/**
	 * The plan is recomputed here instead of reused from validate, so its checks run against the
	 * block entity's state at write time.
	 */
	@Override public MachineConfigResult apply(ServerLevel level, BlockEntity provider, MachineConfigCommand command) {
		if (!available(level, provider)) return reject("radar_target_unavailable");
		try {
			Plan plan = plan(level, provider, command);
			if (plan.network() != null) {
				RadarNetworkWrites.apply(access, level, plan.network());
				// A pitch controller targeted by target_id also gets its limits or mode handled by
				// applyController, and then has any control claim released.
				if (kind == Kind.PITCH || kind == Kind.T_PITCH) {
					applyController(level, provider, command, plan);
					RadarControlService.releaseTarget(level, provider);
				}
			} else if (kind == Kind.PITCH || kind == Kind.T_PITCH || kind == Kind.YAW) {
				applyController(level, provider, command, plan);
			} else if (kind == Kind.SKY) {
				// resumeShaftRotation is called through get and its result is ignored.
				if (RadarFields.bool(command, "resume_rotation", false)) access.get(provider, "resumeShaftRotation");
				if (command.has("yaw"))
					access.invoke(provider, "setYaw", float.class, (float) RadarFields.number(command, "yaw", 0.0d));
			} else if (kind == Kind.JAMMER) {
				if (command.has("yaw"))
					access.invoke(provider, "setYaw", float.class, (float) RadarFields.number(command, "yaw", 0.0d));
				if (command.has("pitch"))
					access.invoke(provider, "setPitch", float.class, (float) RadarFields.number(command, "pitch", 0.0d));
				if (command.has("enabled")) {
					boolean enabled = RadarFields.bool(command, "enabled", true);
					access.enabled(provider, enabled);
					provider.getPersistentData().putBoolean(JAMMER_ENABLED, enabled);
				}
			} else if (kind == Kind.FIRE) {
				boolean powered = RadarFields.bool(command, "powered", false);
				// When powering on, acquire receives two callbacks, which set powered false and
				// true respectively.
				if (powered)
					RadarControlService.acquire(level, provider,
							() -> access.invoke(provider, "setPowered", boolean.class, false),
							() -> access.invoke(provider, "setPowered", boolean.class, true));
				else
					RadarControlService.releaseTarget(level, provider);
				// The requested state is written in both branches, after the claim has been taken
				// or released.
				access.invoke(provider, "setPowered", boolean.class, powered);
			}
			// Every accepted write ends by touching the target with the control service.
			RadarControlService.touchTarget(level, provider);
			return MachineConfigResult.accepted(id());
		} catch (IllegalArgumentException | IllegalStateException failure) {
			return reject(failure.getMessage());
		}
	}

	/**
	 * Limits are written first, then exactly one of: a coordinate target, a mode release, or a
	 * manual action or angle.
	 */
	private void applyController(ServerLevel level, BlockEntity provider, MachineConfigCommand command, Plan plan) {
		if (command.has("min_angle") || command.has("max_angle")) {
			double min = RadarFields.number(command, "min_angle", ((Number) access.get(provider, "getMinAngleDeg")).doubleValue());
			double max = RadarFields.number(command, "max_angle", ((Number) access.get(provider, "getMaxAngleDeg")).doubleValue());
			boolean accepted = (boolean) access.call(access.owner(provider), provider, "setMovementLimits",
					new Class<?>[] { double.class, double.class }, min, max);
			// setMovementLimits returns whether it took the limits; false becomes a rejection.
			if (!accepted) throw new IllegalArgumentException("radar_limits_unsupported");
		}
		if (plan.coordinate() != null) {
			// The claim is registered with a callback that clears the coordinate; if setting the
			// coordinate throws, the claim is released before the exception is rethrown. Mode 1
			// passes true as the third argument.
			RadarControlService.acquire(level, provider,
					() -> access.coordinate(provider, null, false, true), null);
			try {
				access.coordinate(provider, plan.coordinate(), plan.mode() == 1, false);
			} catch (RuntimeException failure) {
				RadarControlService.releaseTarget(level, provider);
				throw failure;
			}
		} else if (command.has("mode")) {
			// Here mode must be 0 or 3, since plan demands a target for other modes, so the claim
			// is dropped and the coordinate cleared.
			RadarControlService.releaseTarget(level, provider);
			access.coordinate(provider, null, false, true);
		} else if (command.has("angle") || command.has("action")) {
			RadarControlService.releaseTarget(level, provider);
			// Action 1 stops, action 2 returns home (the initial orientation for yaw, zero
			// otherwise), and any other value sets the angle; for example, angle 45 with no action
			// calls setTargetAngle(45f).
			int action = command.get("action") instanceof MachineConfigValue.EnumValue value ? value.ordinal() : 0;
			if (action == 1) access.get(provider, "stopController");
			else if (action == 2) access.get(provider, kind == Kind.YAW ? "returnToInitialOrientation" : "returnToZero");
			else if (command.has("angle"))
				access.invoke(provider, "setTargetAngle", float.class, (float) RadarFields.number(command, "angle", 0.0d));
		}
	}

	@Override public void afterWrite(ServerLevel level, BlockEntity provider) {
		provider.setChanged();
		if (provider instanceof SmartBlockEntity smart) smart.sendData();
		else level.sendBlockUpdated(provider.getBlockPos(), provider.getBlockState(), provider.getBlockState(), Block.UPDATE_ALL);
	}
	/**
	 * Only controllers, jammers and fire controllers report values; other kinds, and any runtime
	 * or linkage failure while reading, give an empty map.
	 */
	@Override public Map<String, MachineConfigValue> snapshot(ServerLevel level, BlockEntity provider) {
		if (!available(level, provider)) return Map.of();
		try {
			Map<String, MachineConfigValue> observed = new LinkedHashMap<>();
			if (kind == Kind.PITCH || kind == Kind.T_PITCH || kind == Kind.YAW) {
				access.preflightController(level, provider);
				for (String key : List.of("angle", "min_angle", "max_angle")) {
					String getter = switch (key) {
						case "angle" -> "getTargetAngle";
						case "min_angle" -> "getMinAngleDeg";
						default -> "getMaxAngleDeg";
					};
					observed.put(key, new MachineConfigValue.DecimalValue(((Number) access.get(provider, getter)).doubleValue()));
				}
			} else if (kind == Kind.JAMMER) {
				observed.put("yaw", new MachineConfigValue.DecimalValue(((Number) access.get(provider, "getTargetYaw")).doubleValue()));
				observed.put("pitch", new MachineConfigValue.DecimalValue(((Number) access.get(provider, "getTargetPitch")).doubleValue()));
				observed.put("enabled", new MachineConfigValue.BooleanValue(access.enabled(provider)));
			} else if (kind == Kind.FIRE) {
				observed.put("powered", new MachineConfigValue.BooleanValue((Boolean) access.get(provider, "isPowered")));
			}
			return Map.copyOf(observed);
		} catch (RuntimeException | LinkageError unavailable) {
			return Map.of();
		}
	}

	private MachineConfigResult reject(String detail) {
		// Every rejection uses the UNSUPPORTED_TARGET reason, and the detail string tells the
		// cases apart.
		return MachineConfigResult.rejected(id(), MachineConfigResult.Reason.UNSUPPORTED_TARGET, detail);
	}
	private boolean available(ServerLevel level, BlockEntity provider) {
		// Checks short-circuit in order, so level is non-null before getServer and matches rules
		// out a null provider before isRemoved; the last check requires the level to still hold
		// this exact instance at its position.
		return level != null && level.getServer().isSameThread() && matches(provider) && !provider.isRemoved()
				&& MachineConfigTarget.sameLevel(provider.getLevel(), level)
				&& level.hasChunkAt(provider.getBlockPos()) && level.getBlockEntity(provider.getBlockPos()) == provider;
	}
}
