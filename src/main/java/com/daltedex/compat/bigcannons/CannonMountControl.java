/*
 * Hook the mount block entity must implement for external yaw and pitch control; callers treat
 * afn$setControl's result as a change flag.
 */
package com.daltedex.compat.bigcannons;

public interface CannonMountControl {
    boolean afn$setControl(float yaw, float pitch);

    void afn$clearControl();

    boolean afn$isControlled();
}
