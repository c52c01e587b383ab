// Stand-in for Create's RedstoneLinkNetworkHandler: only what the mod calls.
package com.simibubi.create.content.redstone.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * Per level, the linkables on each frequency pair. A network's power is the strongest transmission
 * of its live members; listeners receive it when the network is updated.
 */
public class RedstoneLinkNetworkHandler {
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> networks = new WeakHashMap<>();

    private synchronized Set<IRedstoneLinkable> networkOf(LevelAccessor level, Couple<Frequency> key) {
        return networks.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    public synchronized void addToNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        networkOf(level, actor.getNetworkKey()).add(actor);
        updateNetworkOf(level, actor);
    }

    public synchronized void removeFromNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        networkOf(level, actor.getNetworkKey()).remove(actor);
        updateNetworkOf(level, actor);
    }

    // Recomputes the power of the actor's network and hands it to the listeners.
    public synchronized void updateNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        Couple<Frequency> key = actor.getNetworkKey();
        int power = getPower(level, key);
        for (IRedstoneLinkable other : new ArrayList<>(networkOf(level, key)))
            if (other.isListening())
                other.setReceivedStrength(power);
    }

    // Strongest transmission of the live members on a frequency pair; dead members are dropped.
    public synchronized int getPower(LevelAccessor level, Couple<Frequency> key) {
        // Members count regardless of distance. Create's handler only links members within the
        // configured link range.
        Set<IRedstoneLinkable> network = networkOf(level, key);
        network.removeIf(a -> !a.isAlive());
        int power = 0;
        for (IRedstoneLinkable a : network)
            if (!a.isListening())
                power = Math.max(power, a.getTransmittedStrength());
        return power;
    }

    // One half of a frequency pair: the item (with its components) that names it.
    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;

        private Frequency(ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(ItemStack stack) {
            if (stack.isEmpty())
                return EMPTY;
            ItemStack copy = stack.copy();
            copy.setCount(1);
            return new Frequency(copy);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            return o instanceof Frequency f && ItemStack.isSameItemSameComponents(stack, f.stack);
        }

        @Override
        public int hashCode() {
            return stack.isEmpty() ? 0 : stack.getItem().hashCode();
        }

        @Override
        public String toString() {
            return "Frequency(" + stack + ")";
        }
    }
}
