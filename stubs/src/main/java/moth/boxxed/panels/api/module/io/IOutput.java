// Stand-in for Dashpanels: a module that takes one analog signal in.
package moth.boxxed.panels.api.module.io;

public interface IOutput {
    default void setAnalog(int strength) {
    }
}
