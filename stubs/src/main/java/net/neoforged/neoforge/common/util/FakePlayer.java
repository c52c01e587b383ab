// Stand-in for NeoForge's FakePlayer: only what the mod calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

// A server player with no client: packets sent to it are dropped, and it is not added to the level.
public class FakePlayer extends ServerPlayer {
    /**
     * Overrides nothing: NeoForge's fake player skips ticks and ignores all damage.
     */
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name);
    }
}
