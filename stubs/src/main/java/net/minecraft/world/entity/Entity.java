// Stand-in for Minecraft's Entity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position, a facing and an id. */
public class Entity {
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;
    private boolean shiftKeyDown;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** The block the entity's feet are in. */
    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    /** Yaw in degrees: 0 faces south (+z), 90 west, 180 north, 270 east. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction nearest to the yaw. */
    public Direction getDirection() {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only sets the flag; the game's discard also takes the entity out of its level.
        this.removed = true;
    }

}
