// Stand-in for Curios: the stacks of one slot type and which of its slots are active.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public interface ICurioStacksHandler {
    IItemHandlerModifiable getStacks();

    List<Boolean> getActiveStates();
}
