// Stand-in for Minecraft's EntityModelSet: only what the mod calls.
package net.minecraft.client.model.geom;

// The baked entity model layers (not rebuilt).
public class EntityModelSet {
}
