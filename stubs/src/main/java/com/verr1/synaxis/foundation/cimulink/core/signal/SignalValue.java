// Stand-in for SynaXis (Cimulink): a value carried on a wire.
package com.verr1.synaxis.foundation.cimulink.core.signal;

public sealed interface SignalValue {
    SignalType type();

    record Real(double value) implements SignalValue {
        public SignalType type() { return SignalType.REAL; }
    }

    record Bool(boolean value) implements SignalValue {
        public SignalType type() { return SignalType.BOOLEAN; }
    }

    record Vec3(double x, double y, double z) implements SignalValue {
        public SignalType type() { return SignalType.VEC3; }
    }

    record Quaternion(double x, double y, double z, double w) implements SignalValue {
        public SignalType type() { return SignalType.QUATERNION; }
    }

    record Pose(Vec3 position, Quaternion orientation) implements SignalValue {
        public SignalType type() { return SignalType.POSE; }
    }

    record Twist(Vec3 velocity, Vec3 omega) implements SignalValue {
        public SignalType type() { return SignalType.TWIST; }
    }
}
