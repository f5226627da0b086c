// Stand-in for Dashpanels: a module that puts out several named analog signals.
package moth.boxxed.panels.api.module.io;

import java.util.function.BiConsumer;

public interface IMultiInput {
    interface AnalogResult {
        int getAnalog();
    }

    void getValues(BiConsumer<String, AnalogResult> consumer);
}
