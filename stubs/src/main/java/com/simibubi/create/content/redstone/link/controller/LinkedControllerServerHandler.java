// Stand-in for Create's LinkedControllerServerHandler: only what the mod calls.
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Keys held on a controller transmit full power on their frequency pairs. A press lasts TIMEOUT game
 * ticks unless pressed again; a release ends it at once.
 */
public class LinkedControllerServerHandler {
    public static final int TIMEOUT = 30;

    private static final Map<Level, Map<UUID, List<ManualFrequencyEntry>>> RECEIVED_INPUTS = new WeakHashMap<>();

    public static synchronized void receivePressed(Level level, BlockPos pos, UUID uniqueID,
                                                   List<Couple<Frequency>> collect, boolean pressed) {
        List<ManualFrequencyEntry> list = RECEIVED_INPUTS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(uniqueID, u -> new ArrayList<>());
        // A lapsed press is only noticed when read against the game time, whereas Create's handler
        // counts each entry down every server tick and takes it off its network once it runs out;
        // here a press that times out stays counted in no power but is not removed, and listeners
        // are not told, until a later call touches it.
        list.removeIf(e -> !e.isAlive());
        for (Couple<Frequency> key : collect) {
            ManualFrequencyEntry entry = null;
            for (ManualFrequencyEntry e : list)
                if (e.getNetworkKey().equals(key))
                    entry = e;
            if (entry != null) {
                if (pressed) {
                    entry.pos = pos;
                    entry.expiresAt = level.getGameTime() + TIMEOUT;
                    Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(level, entry);
                } else {
                    entry.expiresAt = level.getGameTime();
                    list.remove(entry);
                    Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, entry);
                }
                continue;
            }
            if (!pressed)
                continue;
            entry = new ManualFrequencyEntry(level, pos, key, level.getGameTime() + TIMEOUT);
            list.add(entry);
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, entry);
        }
    }

    // The frequency pairs a player currently holds in a level.
    public static synchronized List<Couple<Frequency>> heldBy(Level level, UUID uniqueID) {
        List<Couple<Frequency>> out = new ArrayList<>();
        Map<UUID, List<ManualFrequencyEntry>> byPlayer = RECEIVED_INPUTS.get(level);
        if (byPlayer != null && byPlayer.containsKey(uniqueID))
            for (ManualFrequencyEntry e : byPlayer.get(uniqueID))
                if (e.isAlive())
                    out.add(e.getNetworkKey());
        return out;
    }

    static class ManualFrequencyEntry implements IRedstoneLinkable {
        private final Level level;
        private final Couple<Frequency> key;
        BlockPos pos;
        long expiresAt;

        ManualFrequencyEntry(Level level, BlockPos pos, Couple<Frequency> key, long expiresAt) {
            this.level = level;
            this.pos = pos;
            this.key = key;
            this.expiresAt = expiresAt;
        }

        @Override
        public int getTransmittedStrength() {
            return isAlive() ? 15 : 0;
        }

        @Override
        public void setReceivedStrength(int power) {
        }

        @Override
        public boolean isListening() {
            return false;
        }

        @Override
        public boolean isAlive() {
            return level.getGameTime() < expiresAt;
        }

        @Override
        public Couple<Frequency> getNetworkKey() {
            return key;
        }
    }
}
