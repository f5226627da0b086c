// Stand-in for Dashpanels: a module port as listed for links: location, kind and port-name extensions.
package moth.boxxed.panels.api.module.io;

import java.util.List;

public record ModuleIOInfo(String location, ModuleIOType type, List<String> extensions) {
}
