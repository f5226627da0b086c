// Stand-in for Create Big Cannons: something that turns a pitch-oriented cannon (a cannon mount).
package rbasamoyai.createbigcannons.cannon_control;

public interface ControlPitchContraption {
}
