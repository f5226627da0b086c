/*
 * Converts signals in both directions between Synaxis SignalValue records and the bridge's
 * SynaxisSignal records, component by component. The inbound path maps anything it does not
 * recognise to the bridge's invalid signal. The outbound paths never return null: non-finite
 * components are replaced by a neutral value, and finite ones pass through q, which delegates to
 * RealValue.truncate. The format-aware overload first swaps a signal that does not match the
 * channel's declared format for a neutral one of that format, then converts it.
 */
package com.daltedex.compat.synaxis;

import com.daltedex.bridge.model.InformationValue;
import com.daltedex.bridge.model.SynaxisFormat;
import com.daltedex.bridge.synaxis.SynaxisSignal;
import com.verr1.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;

final class AFNSynaxisSignals {

    private AFNSynaxisSignals() {}

    static SynaxisSignal fromSynaxis(SignalValue value) {
        return switch (value) {
            case SignalValue.Real real -> new SynaxisSignal.Real(real.value());
            case SignalValue.Bool bool -> new SynaxisSignal.Bool(bool.value());
            case SignalValue.Vec3 vector -> new SynaxisSignal.Vec3(
                    vector.x(), vector.y(), vector.z());
            case SignalValue.Quaternion quaternion -> new SynaxisSignal.Quaternion(
                    quaternion.x(), quaternion.y(), quaternion.z(), quaternion.w());
            // Pose and twist are flattened into their scalar components: position then
            // orientation, and linear then angular.
            case SignalValue.Pose pose -> new SynaxisSignal.Pose(
                    pose.position().x(), pose.position().y(), pose.position().z(),
                    pose.orientation().x(), pose.orientation().y(), pose.orientation().z(),
                    pose.orientation().w());
            case SignalValue.Twist twist -> new SynaxisSignal.Twist(
                    twist.velocity().x(), twist.velocity().y(), twist.velocity().z(),
                    twist.omega().x(), twist.omega().y(), twist.omega().z());
            // Null and any other SignalValue variant become the invalid signal rather than
            // throwing.
            case null, default -> SynaxisSignal.Invalid.INSTANCE;
        };
    }

    static SignalValue toSynaxis(SynaxisSignal value) {
        return switch (value) {
            // A non-finite real fails this guard and, matching no later case, falls to the
            // default, so Real(NaN) becomes Real(0.0).
            case SynaxisSignal.Real real when Double.isFinite(real.value())
                    -> new SignalValue.Real(q(real.value()));
            case SynaxisSignal.Bool bool -> new SignalValue.Bool(bool.value());
            case SynaxisSignal.Vec3 vector -> finite(vector.x(), vector.y(), vector.z())
                    ? new SignalValue.Vec3(q(vector.x()), q(vector.y()), q(vector.z()))
                    : new SignalValue.Vec3(0.0, 0.0, 0.0);
            // If any component is not finite, the whole value is replaced: an identity quaternion
            // (0, 0, 0, 1) here, a zero vector for Vec3, the origin with identity rotation for
            // Pose, and zero velocities for Twist.
            case SynaxisSignal.Quaternion quaternion -> finite(quaternion.x(), quaternion.y(),
                    quaternion.z(), quaternion.w())
                    ? new SignalValue.Quaternion(q(quaternion.x()), q(quaternion.y()),
                    q(quaternion.z()), q(quaternion.w()))
                    : new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0);
            case SynaxisSignal.Pose pose -> finite(pose.px(), pose.py(), pose.pz(),
                    pose.qx(), pose.qy(), pose.qz(), pose.qw())
                    ? new SignalValue.Pose(
                    new SignalValue.Vec3(q(pose.px()), q(pose.py()), q(pose.pz())),
                    new SignalValue.Quaternion(q(pose.qx()), q(pose.qy()), q(pose.qz()), q(pose.qw())))
                    : new SignalValue.Pose(new SignalValue.Vec3(0, 0, 0),
                    new SignalValue.Quaternion(0, 0, 0, 1));
            case SynaxisSignal.Twist twist -> finite(twist.vx(), twist.vy(), twist.vz(),
                    twist.wx(), twist.wy(), twist.wz())
                    ? new SignalValue.Twist(
                    new SignalValue.Vec3(q(twist.vx()), q(twist.vy()), q(twist.vz())),
                    new SignalValue.Vec3(q(twist.wx()), q(twist.wy()), q(twist.wz())))
                    : new SignalValue.Twist(new SignalValue.Vec3(0, 0, 0), new SignalValue.Vec3(0, 0, 0));
            case null, default -> new SignalValue.Real(0.0);
        };
    }

    static SignalValue toSynaxis(SynaxisFormat format, SynaxisSignal signal) {
        boolean matchesFormat;
        // Boolean channels accept only a Bool; numeric channels accept a signal whose numeric
        // format equals the declared one, so a Real on a VEC3 channel does not match.
        if (format == SynaxisFormat.BOOLEAN) matchesFormat = signal instanceof SynaxisSignal.Bool;
        else matchesFormat = SynaxisSignal.numericFormat(signal) == format;
        // A mismatch becomes false for boolean channels; otherwise it becomes the signal that
        // fromComponents builds from an empty component list for the declared format.
        var safe = matchesFormat ? signal : (format == SynaxisFormat.BOOLEAN
                ? new SynaxisSignal.Bool(false)
                : SynaxisSignal.fromComponents(format, List.of()));
        return toSynaxis(safe);
    }

    /**
     * The overloads take 3, 4, 6 and 7 components, matching Vec3, Quaternion, Twist and Pose.
     */
    private static boolean finite(double a, double b, double c) {
        return Double.isFinite(a) && Double.isFinite(b) && Double.isFinite(c);
    }

    private static boolean finite(double a, double b, double c, double d) {
        return finite(a, b, c) && Double.isFinite(d);
    }

    private static boolean finite(double a, double b, double c,
                                  double d, double e, double f) {
        return finite(a, b, c) && finite(d, e, f);
    }

    private static boolean finite(double a, double b, double c,
                                  double d, double e, double f, double g) {
        return finite(a, b, c) && finite(d, e, f) && Double.isFinite(g);
    }

    private static double q(double value) {
        return InformationValue.RealValue.truncate(value);
    }
}
