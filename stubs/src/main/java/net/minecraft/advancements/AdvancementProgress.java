// Stand-in for Minecraft's AdvancementProgress: only what the mod calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The criteria of one advancement granted so far; done when every criterion is granted. */
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(Collection<String> criteria) {
        this.criteria = new LinkedHashSet<>(criteria);
    }

    /** Grants a criterion the advancement has; true if it was not granted before. */
    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && granted.add(criterion);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && granted.containsAll(criteria);
    }
}
