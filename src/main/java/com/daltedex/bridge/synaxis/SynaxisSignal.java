/*
 * A sealed family of signal samples: numeric records, Bool, and the Missing and Invalid
 * singletons, each reporting a fixed Kind. fromInformation decodes an InformationValue against an
 * expected format. Numeric formats are passed to fromComponents, which fills each record field by
 * index through component. numericFormat and numericComponents go the other way, reading a format
 * and a flat component list back from a record. They use the same field order that fromComponents
 * consumes, so components read from a record rebuild an equal record.
 */
package com.daltedex.bridge.synaxis;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SynaxisFormat;

import java.util.List;

/** A Synaxis signal sample. */
public sealed interface SynaxisSignal
        permits SynaxisSignal.Real, SynaxisSignal.Bool, SynaxisSignal.Vec3,
                SynaxisSignal.Quaternion, SynaxisSignal.Pose, SynaxisSignal.Twist,
                SynaxisSignal.Missing, SynaxisSignal.Invalid {
    /**
     * Each implementation returns a constant, so callers can branch on the category without
     * pattern matching.
     */
    Kind kind();

    /** Returns the numeric format of a signal, or null for non-numeric signals. */
    static SynaxisFormat numericFormat(final SynaxisSignal signal) {
        // Bool, Missing and Invalid fall to the default branch and yield null.
        return switch (signal) {
            case final Real real -> SynaxisFormat.REAL;
            case final Vec3 vec3 -> SynaxisFormat.VEC3;
            case final Quaternion quaternion -> SynaxisFormat.QUATERNION;
            case final Pose pose -> SynaxisFormat.POSE;
            case final Twist twist -> SynaxisFormat.TWIST;
            default -> null;
        };
    }

    /** Returns the numeric components in declaration order, or an empty list for non-numeric signals. */
    static List<Double> numericComponents(final SynaxisSignal signal) {
        // Order matches the argument order in fromComponents; for example, a Pose lists its
        // position px, py, pz before its quaternion qx to qw.
        return switch (signal) {
            case final Real real -> List.of(real.value());
            case final Vec3 vector -> List.of(vector.x(), vector.y(), vector.z());
            case final Quaternion quaternion ->
                    List.of(quaternion.x(), quaternion.y(), quaternion.z(), quaternion.w());
            case final Pose pose ->
                    List.of(pose.px(), pose.py(), pose.pz(), pose.qx(), pose.qy(), pose.qz(), pose.qw());
            case final Twist twist ->
                    List.of(twist.vx(), twist.vy(), twist.vz(), twist.wx(), twist.wy(), twist.wz());
            default -> List.of();
        };
    }

    /** Decode one sample in the given format; null or mismatched values become Invalid. */
    static SynaxisSignal fromInformation(
            final SynaxisFormat format,
            final InformationValue value
    ) {
        return switch (value) {
            // Any numeric format accepts a real sample here, and the case order means a BOOLEAN
            // format never reaches fromComponents.
            case final InformationValue.RealValue real when format != null && format.numeric() ->
                    fromComponents(format, real.values());
            // A boolean may arrive as a non-empty real sample whose first value is exactly 0 or
            // 1; any other value falls through to Invalid.
            case final InformationValue.RealValue real
                    when format == SynaxisFormat.BOOLEAN
                            && !real.values().isEmpty()
                            && (real.value() == 0.0D || real.value() == 1.0D) ->
                    new Bool(real.value() == 1.0D);
            case final InformationValue.BooleanValue bool when format == SynaxisFormat.BOOLEAN ->
                    new Bool(bool.value());
            // A null value, a boolean sample for a numeric format, or any other variant becomes
            // Invalid; this method never returns Missing.
            case null, default -> Invalid.INSTANCE;
        };
    }

    static SynaxisSignal fromComponents(
            final SynaxisFormat format,
            final List<Double> source
    ) {
        // A null or BOOLEAN format returns Invalid before the switch is reached.
        if (format == null || !format.numeric()) {
            return Invalid.INSTANCE;
        }
        // A null list is treated as empty, so every field takes the format's missing-component
        // value.
        final List<Double> values = source == null ? List.of() : source;
        return switch (format) {
            // Values past the format's count are ignored; for VEC3 with [1.0, null], x comes from
            // 1.0 and y and z come from missingComponent(1) and missingComponent(2).
            case REAL -> new Real(component(values, format, 0));
            case VEC3 -> new Vec3(
                    component(values, format, 0),
                    component(values, format, 1),
                    component(values, format, 2)
            );
            case QUATERNION -> new Quaternion(
                    component(values, format, 0),
                    component(values, format, 1),
                    component(values, format, 2),
                    component(values, format, 3)
            );
            case POSE -> new Pose(
                    component(values, format, 0),
                    component(values, format, 1),
                    component(values, format, 2),
                    component(values, format, 3),
                    component(values, format, 4),
                    component(values, format, 5),
                    component(values, format, 6)
            );
            case TWIST -> new Twist(
                    component(values, format, 0),
                    component(values, format, 1),
                    component(values, format, 2),
                    component(values, format, 3),
                    component(values, format, 4),
                    component(values, format, 5)
            );
            case BOOLEAN -> Invalid.INSTANCE;
        };
    }

    private static double component(
            final List<Double> values,
            final SynaxisFormat format,
            final int index
    ) {
        // An index past the end and a null element both fall back to
        // format.missingComponent(index); present values always pass through RealValue.truncate
        // first.
        return index < values.size() && values.get(index) != null
                ? InformationValue.RealValue.truncate(values.get(index))
                : format.missingComponent(index);
    }

    /**
     * One constant per implementation, matching the kind() each one returns.
     */
    enum Kind { REAL, BOOLEAN, VEC3, QUATERNION, POSE, TWIST, MISSING, INVALID }
    record Real(double value) implements SynaxisSignal { public Kind kind() { return Kind.REAL; } }
    record Bool(boolean value) implements SynaxisSignal { public Kind kind() { return Kind.BOOLEAN; } }
    record Vec3(double x, double y, double z) implements SynaxisSignal {
        public Kind kind() { return Kind.VEC3; }
    }
    record Quaternion(double x, double y, double z, double w) implements SynaxisSignal {
        public Kind kind() { return Kind.QUATERNION; }
    }
    record Pose(
            double px, double py, double pz,
            double qx, double qy, double qz, double qw
    ) implements SynaxisSignal {
        public Kind kind() { return Kind.POSE; }
    }
    record Twist(double vx, double vy, double vz, double wx, double wy, double wz)
            implements SynaxisSignal {
        public Kind kind() { return Kind.TWIST; }
    }
    /**
     * An absent sample, unlike Invalid; none of the factory methods here return it, and
     * numericComponents gives it an empty list.
     */
    enum Missing implements SynaxisSignal {
        INSTANCE;
        public Kind kind() { return Kind.MISSING; }
    }

    /** Present but malformed telemetry, distinct from an absent sample. */
    enum Invalid implements SynaxisSignal {
        INSTANCE;
        public Kind kind() { return Kind.INVALID; }
    }
}
