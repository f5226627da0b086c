// Stand-in for Dashpanels: a module that takes several named analog signals in.
package moth.boxxed.panels.api.module.io;

public interface IMultiOutput {
    default void setAnalog(String port, int strength) {
    }
}
