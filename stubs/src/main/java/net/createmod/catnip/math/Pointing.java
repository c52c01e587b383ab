// Stand-in for Catnip's Pointing: only what the mod calls.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

// Where an on-screen pointer points, with the direction it points in.
public enum Pointing {
    UP(Direction.UP), LEFT(Direction.WEST), DOWN(Direction.DOWN), RIGHT(Direction.EAST);

    private final Direction direction;

    Pointing(Direction direction) {
        this.direction = direction;
    }
}
