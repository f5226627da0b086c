// Stand-in for Dashpanels: a stripped cable that gives off the signal of the module it is wired to.
package moth.boxxed.panels.content.cable.stripped;

import net.minecraft.world.level.block.Block;

public class StrippedCableBlock extends Block {
    public StrippedCableBlock(Properties properties) {
        super(properties);
    }
}
