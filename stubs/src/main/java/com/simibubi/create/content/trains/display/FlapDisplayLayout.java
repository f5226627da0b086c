// Stand-in for Create: the layout of one flap display line (a named list of sections), enough for the mod's code to run.
package com.simibubi.create.content.trains.display;

import java.util.ArrayList;
import java.util.List;

public class FlapDisplayLayout {
    List<FlapDisplaySection> sections;
    String layoutKey;

    public FlapDisplayLayout(int maxCharCount) {
        loadDefault(maxCharCount);
    }

    public void loadDefault(int maxCharCount) {
        configure("Default", List.of(new FlapDisplaySection(maxCharCount * 7f, "alphabet", false, false)));
    }

    public boolean isLayout(String key) {
        return layoutKey.equals(key);
    }

    public void configure(String layoutKey, List<FlapDisplaySection> sections) {
        this.sections = new ArrayList<>(sections);
        this.layoutKey = layoutKey;
    }

    public List<FlapDisplaySection> getSections() {
        return sections;
    }
}
