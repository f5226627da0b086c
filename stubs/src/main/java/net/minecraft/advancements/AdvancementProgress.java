// Stand-in for Minecraft: which criteria of an advancement a player has completed.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria = new LinkedHashSet<>();
    private final Set<String> done = new HashSet<>();

    public void update(Advancement advancement) { criteria.clear(); criteria.addAll(advancement.criteria()); }
    /**
     * Every criterion must be done here; Minecraft groups criteria into requirements, where one
     * done criterion of a group is enough.
     */
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
    public boolean hasProgress() { return !done.isEmpty(); }
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }
    public boolean revokeProgress(String criterion) { return done.remove(criterion); }
    public Iterable<String> getRemainingCriteria() { Set<String> r = new LinkedHashSet<>(criteria); r.removeAll(done); return r; }
    public Iterable<String> getCompletedCriteria() { return Set.copyOf(done); }
}
