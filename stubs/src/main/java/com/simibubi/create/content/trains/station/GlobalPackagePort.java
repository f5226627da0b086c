// Stand-in for Create: a postbox as a train station sees it (its address and buffered packages), enough for the mod's code to run.
package com.simibubi.create.content.trains.station;

import net.neoforged.neoforge.items.ItemStackHandler;

public class GlobalPackagePort {
    public String address = "";
    public ItemStackHandler offlineBuffer = new ItemStackHandler(18);
    public boolean primed = false;
}
