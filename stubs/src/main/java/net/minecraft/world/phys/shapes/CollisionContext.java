// Stand-in for Minecraft's CollisionContext: only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who a shape is asked for: no one in particular, or an entity. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityContext(entity);
    }

    default Entity getEntity() {
        return null;
    }

    record EntityContext(Entity entity) implements CollisionContext {
        @Override
        public Entity getEntity() {
            return entity;
        }
    }
}
