// Stand-in for NeoForge FML's ModList: only what the mod calls.
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = Collections.synchronizedSet(new LinkedHashSet<>());

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    // Stand-in: a loader lists each mod it loads (a ModContainer adds its own id).
    public void addLoaded(String modId) {
        loaded.add(modId);
    }
}
