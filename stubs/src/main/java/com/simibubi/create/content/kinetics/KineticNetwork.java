// Stand-in for Create's KineticNetwork: the block entities turned by one generator and the stress each applies.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.LevelAccessor;

public class KineticNetwork {
    private static final Map<LevelAccessor, Map<Long, KineticNetwork>> NETWORKS = new WeakHashMap<>();

    public final long id;
    private final Map<KineticBlockEntity, Float> members = new LinkedHashMap<>();

    public KineticNetwork(long id) {
        this.id = id;
    }

    public static synchronized KineticNetwork getOrCreate(LevelAccessor level, long id) {
        return NETWORKS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, KineticNetwork::new);
    }

    public void updateStressFor(KineticBlockEntity be, float stress) {
        members.put(be, stress);
    }

    public void remove(KineticBlockEntity be) {
        members.remove(be);
    }

    // Total stress: each member's stress per RPM times its speed.
    public float calculateStress() {
        float total = 0;
        for (Map.Entry<KineticBlockEntity, Float> e : members.entrySet())
            total += e.getValue() * Math.abs(e.getKey().getSpeed());
        return total;
    }
}
