// Stand-in for Minecraft's Direction: only what the mod calls.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

/** The six block faces, in 3D data value order. */
public enum Direction implements StringRepresentable {
    DOWN(1, "down", Axis.Y, AxisDirection.NEGATIVE, new Vec3i(0, -1, 0)),
    UP(0, "up", Axis.Y, AxisDirection.POSITIVE, new Vec3i(0, 1, 0)),
    NORTH(3, "north", Axis.Z, AxisDirection.NEGATIVE, new Vec3i(0, 0, -1)),
    SOUTH(2, "south", Axis.Z, AxisDirection.POSITIVE, new Vec3i(0, 0, 1)),
    WEST(5, "west", Axis.X, AxisDirection.NEGATIVE, new Vec3i(-1, 0, 0)),
    EAST(4, "east", Axis.X, AxisDirection.POSITIVE, new Vec3i(1, 0, 0));

    private final int oppositeIndex;
    private final String name;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(int oppositeIndex, String name, Axis axis, AxisDirection axisDirection, Vec3i normal) {
        this.oppositeIndex = oppositeIndex;
        this.name = name;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = normal;
    }

    /** The direction along the axis, toward its positive or negative end. */
    public static Direction get(AxisDirection axisDirection, Axis axis) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == axisDirection) return d;
        throw new IllegalArgumentException("No such direction: " + axisDirection + " " + axis);
    }

    public int get3DDataValue() {
        return ordinal();
    }

    public static Direction from3DDataValue(int i) {
        // Negative values wrap with floorMod here, so -1 gives EAST; the game takes the absolute
        // remainder, so -1 gives UP.
        return values()[Math.floorMod(i, 6)];
    }

    public Direction getOpposite() {
        return values()[oppositeIndex];
    }

    /** Turned a quarter clockwise seen from above (north to east); only for horizontal directions. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public Axis getAxis() {
        return axis;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The direction whose normal points closest to (x, y, z). */
    public static Direction getNearest(double x, double y, double z) {
        return getNearest((float) x, (float) y, (float) z);
    }

    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis implements Predicate<Direction>, StringRepresentable {
        X, Y, Z;

        public boolean isVertical() {
            return this == Y;
        }

        public boolean isHorizontal() {
            return this != Y;
        }

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getSerializedName() {
            return getName();
        }

        @Override
        public boolean test(Direction d) {
            return d != null && d.getAxis() == this;
        }
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    /** The horizontal directions: south, west, north, east. */
    public enum Plane implements Iterable<Direction> {
        /**
         * The game's HORIZONTAL plane iterates north, east, south, west instead of this order.
         */
        HORIZONTAL(SOUTH, WEST, NORTH, EAST);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }
    }
}
