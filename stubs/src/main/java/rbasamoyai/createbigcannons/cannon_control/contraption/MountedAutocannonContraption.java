// Stand-in for Create Big Cannons: a mounted autocannon.
package rbasamoyai.createbigcannons.cannon_control.contraption;

public class MountedAutocannonContraption extends AbstractMountedCannonContraption {
}
