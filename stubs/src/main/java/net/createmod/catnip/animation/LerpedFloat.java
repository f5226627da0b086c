// Stand-in for Catnip: a float that chases a target value tick by tick.
package net.createmod.catnip.animation;

public class LerpedFloat {
    public interface Chaser {
        Chaser IDLE = (current, speed, target) -> current;
        Chaser EXP = (current, speed, target) -> current + (target - current) * speed;
        Chaser LINEAR = (current, speed, target) -> current + Math.signum(target - current) * Math.min(Math.abs(target - current), speed);

        double chase(double current, double speed, double target);
    }

    protected float previousValue;
    protected float value;
    protected Chaser chaseFunction = Chaser.IDLE;
    protected float chaseTarget;
    protected float chaseSpeed;

    public static LerpedFloat linear() { return new LerpedFloat(); }

    public LerpedFloat startWithValue(double value) {
        float f = (float) value;
        this.previousValue = f;
        this.chaseTarget = f;
        this.value = f;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser chaseFunction) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
        this.chaseFunction = chaseFunction;
        return this;
    }

    public void setValue(double value) {
        this.previousValue = this.value;
        this.value = (float) value;
    }

    public boolean tickChaser() {
        previousValue = value;
        if (chaseFunction == null) return false;
        float next = (float) chaseFunction.chase(value, chaseSpeed, chaseTarget);
        if (Math.abs(next - chaseTarget) < 1 / 512f) next = chaseTarget;
        value = next;
        return previousValue != value;
    }

    public float getValue() { return getValue(1); }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }

    public float getChaseTarget() { return chaseTarget; }
}
