// Stand-in for Minecraft's Abilities: only what the mod calls.
package net.minecraft.world.entity.player;

/** A player's game-mode abilities; instabuild is set in creative mode. */
public class Abilities {
    public boolean instabuild;
    public boolean mayBuild = true;
}
