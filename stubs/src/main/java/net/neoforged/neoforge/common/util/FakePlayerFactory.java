// Stand-in for NeoForge's FakePlayerFactory: only what the mod calls.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    // One fake player per (level, profile).
    private static final Map<FakePlayerKey, FakePlayer> FAKE_PLAYERS = new HashMap<>();

    private record FakePlayerKey(ServerLevel level, GameProfile username) {
    }

    private FakePlayerFactory() {
    }

    /**
     * Never cleared, unlike NeoForge's, which drops a level's fake players when it unloads.
     */
    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new FakePlayerKey(level, username), key -> new FakePlayer(key.level(), key.username()));
    }
}
