// Stand-in for SynaXis (Cimulink): the saved set of links of a world.
package com.verr1.synaxis.foundation.cimulink.game.graph;

import java.util.ArrayList;
import java.util.List;

public final class LinkGraph {
    private final List<LinkRecord> links = new ArrayList<>();

    public synchronized void add(LinkRecord link) {
        links.add(link);
    }

    public synchronized boolean remove(LinkRecord link) {
        return links.remove(link);
    }

    public synchronized List<LinkRecord> links() {
        return List.copyOf(links);
    }

    public synchronized List<LinkRecord> resolvedLinks() {
        return links.stream().filter(l -> l.state() == LinkState.RESOLVED).toList();
    }
}
