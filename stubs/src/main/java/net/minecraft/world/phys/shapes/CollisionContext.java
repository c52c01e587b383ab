// Stand-in for Minecraft's CollisionContext: only what the mod calls.
package net.minecraft.world.phys.shapes;

/** Who a shape is asked for; the mod only asks for no one in particular. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }
}
