// Stand-in for Dashpanels: a module that puts out one analog signal.
package moth.boxxed.panels.api.module.io;

public interface IInput {
    int getAnalog();
}
