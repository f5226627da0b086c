// Stand-in for Create Big Cannons: a mounted big cannon, which fires once per load.
package rbasamoyai.createbigcannons.cannon_control.contraption;

public class MountedBigCannonContraption extends AbstractMountedCannonContraption {
    public boolean hasFired;
    protected boolean dropMortar;

    public boolean isDropMortar() { return dropMortar; }
}
