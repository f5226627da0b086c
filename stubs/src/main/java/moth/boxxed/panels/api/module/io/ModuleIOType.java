// Stand-in for Dashpanels: the kind of port a module exposes to links.
package moth.boxxed.panels.api.module.io;

public enum ModuleIOType {
    INPUT,
    OUTPUT,
    MULTI_INPUT,
    MULTI_OUTPUT
}
