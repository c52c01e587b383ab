// Stand-in for NeoForge FML's FMLEnvironment: only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    // The dist the game runs as; a launcher sets it before constructing mods (a server run keeps the default).
    public static Dist dist = Dist.DEDICATED_SERVER;
}
