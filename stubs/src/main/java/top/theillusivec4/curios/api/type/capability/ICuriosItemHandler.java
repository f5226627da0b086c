// Stand-in for Curios: an entity's curio inventory, looked up by slot type.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}
