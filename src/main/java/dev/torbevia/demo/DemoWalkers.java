/*
 * Builds ready-made demo walkers from blocks on the ground and hands them over for assembly. The
 * two-argument-less build loads the chunk and reads the ground height, then place lays out one
 * layout chosen by Type through a Builder, and WalkerAssembler.assemble receives the core position
 * that place returns. Builder turns walker-relative right, up and forward offsets into world
 * positions from a shared base, so lift must run before any placement in a case. The core call
 * also records corePos and places the motor, and place reads both back after the switch to set the
 * motor's speed.
 */
package dev.torbevia.demo;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.walker.WalkerAssembler;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Fully-built demo walkers. Each builds the hull and casing legs procedurally on top of the local
 * ground, places a walker core with a creative motor, a seat and pilot controls, and then hands
 * the core to {@link WalkerAssembler}.
 */
public final class DemoWalkers {
    /** RPM the creative motor spins a demo. */
    public static final int DEMO_RPM = 128;

    /**
     * Picks which layout place builds; each constant has its own case in the switch.
     */
    public enum Type {
        /** A six-legged spider with standard feet. */
        BUILT_SPIDER,
        /** The spider with a jet foot on each leg, plus a lava tank. */
        BUILT_JET_SPIDER,
        /** The spider with a climbing foot on each leg. */
        BUILT_CLIMB_SPIDER,
        /** A four-legged heavy walker with a glass cockpit and two-hinge legs. */
        BUILT_ATAT,
        /** A four-legged walker whose legs are chains of four hinges. */
        BUILT_TENTACLE,
        /** A two-legged walker with a hip and a knee hinge per leg. */
        BUILT_BIPED,
        /** A tall biped with a raised upper body and two side arms. */
        BUILT_GIANT,
        /** The giant with its feet set wider than its hips. */
        BUILT_GIANT_WIDE,
        /** The giant with a swivel above each hip hinge and straight legs. */
        BUILT_GIANT_SWIVEL,
        /** Four long legs, each a chain of five hinges. */
        BUILT_LONG_LEGS;

        /** Lower-case name of the type. */
        public String id() {
            // Locale.ROOT keeps the result the same on every system locale, so BUILT_ATAT always
            // gives "built_atat".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private DemoWalkers() {}

    public static Component build(ServerLevel level, BlockPos at, Direction facing, Type type) {
        // An unloaded footprint would make every get/setBlock a silent no-op; loading the chunk
        // also lets getHeight report real ground.
        level.getChunkAt(at);
        // MOTION_BLOCKING_NO_LEAVES gives the first Y above the top blocking non-leaf block in the
        // column, so trees do not raise the walker's ground.
        return build(level, at, facing, type,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ()));
    }

    public static Component build(ServerLevel level, BlockPos at, Direction facing, Type type, int groundY) {
        // The Component returned to the caller is whatever the assembler reports for the placed
        // core.
        return WalkerAssembler.assemble(level, place(level, at, facing, type, groundY));
    }

    /** Places the blocks of the chosen walker and returns the position of its core. */
    public static BlockPos place(ServerLevel level, BlockPos at, Direction facing, Type type, int groundY) {
        // Only the X and Z of at are kept; the origin's Y is the given ground height, so every
        // layout is measured from the surface.
        Builder b = new Builder(level, new BlockPos(at.getX(), groundY, at.getZ()), facing);
        BlockState casing = ModContent.KLAXIUM_CASING.get().defaultBlockState();
        BlockState glass = Blocks.GLASS.defaultBlockState();
        switch (type) {
            case BUILT_SPIDER:
            case BUILT_JET_SPIDER:
            case BUILT_CLIMB_SPIDER:
                // Base sits 6 above ground so the feet at u = -6 land exactly on groundY; the
                // other layouts pair lift with their foot depth the same way or one block higher.
                b.lift(6);
                // Clearing runs before any placement so old blocks inside the footprint do not
                // remain between the new parts.
                b.clear(-7, 7, -6, 3, -5, 5);
                b.box(-2, 2, 0, 0, -4, 4, casing);
                // Three forward rows times two sides give six legs, each mirrored by side so the
                // same offsets work left and right.
                for (int f : new int[]{-3, 0, 3}) {
                    for (int side : new int[]{1, -1}) {
                        Direction out = side > 0 ? b.right : b.right.getOpposite();
                        // Each joint's facing points at the next segment: the hip swivel points
                        // down to the hinge below, which points outward along the three beams, and
                        // the outer hinge points down to the lower beams and foot.
                        b.joint(2 * side, -1, f, true, Direction.DOWN);
                        b.joint(2 * side, -2, f, false, out);
                        for (int k = 3; k <= 5; k++) {
                            b.beam(k * side, -2, f, out.getAxis());
                        }
                        b.joint(6 * side, -2, f, false, Direction.DOWN);
                        for (int u = -3; u >= -5; u--) {
                            b.beam(6 * side, u, f, Direction.Axis.Y);
                        }
                        // The foot block is the only thing that differs between the three spider
                        // types, apart from the jet spider's tank.
                        b.set(6 * side, -6, f,
                                (type == Type.BUILT_JET_SPIDER ? ModContent.JET_FOOT.get()
                                : type == Type.BUILT_CLIMB_SPIDER ? ModContent.CLIMBING_FOOT.get()
                                : ModContent.LEG_FOOT.get()).defaultBlockState());
                    }
                }
                // Core at f = -2 puts its motor at f = -1, leaving f = 0 free for the seat and f =
                // 1 for the controls.
                b.core(0, 1, -2);
                b.seat(0, 1, 0);
                b.controls(0, 1, 1);
                if (type == Type.BUILT_JET_SPIDER) {
                    // The tank goes directly behind the core, at f = -3.
                    b.lavaTank(0, 1, -3);
                }
                break;
            case BUILT_ATAT:
                b.lift(12);
                b.clear(-3, 3, -12, 4, -4, 6);
                b.box(-2, 2, 0, 2, -3, 3, casing);
                b.box(-1, 1, 1, 2, 4, 5, casing);
                // Written after the head box, so the glass replaces the head's top front row (u =
                // 2, f = 5) to form the cockpit window.
                b.box(-1, 1, 2, 2, 5, 5, glass);
                for (int f : new int[]{-2, 2}) {
                    for (int r : new int[]{-2, 2}) {
                        b.joint(r, -1, f, false, Direction.DOWN);
                        for (int u = -2; u >= -5; u--) {
                            b.set(r, u, f, casing);
                        }
                        b.joint(r, -6, f, false, Direction.DOWN);
                        for (int u = -7; u >= -10; u--) {
                            b.set(r, u, f, casing);
                        }
                        b.set(r, -11, f, ModContent.LEG_FOOT.get().defaultBlockState());
                    }
                }
                // These two single-column boxes put casing rails along the left and right top
                // edges at u = 3, beside the core row.
                b.box(-2, -2, 3, 3, -3, 3, casing);
                b.box(2, 2, 3, 3, -3, 3, casing);
                // u = 3 is just above the hull box (u 0 to 2), so the core, motor, seat and
                // controls sit on its roof.
                b.core(0, 3, -2);
                b.seat(0, 3, 1);
                b.controls(0, 3, 2);
                break;
            case BUILT_TENTACLE:
                b.lift(9);
                b.clear(-3, 3, -9, 3, -3, 3);
                b.box(-2, 2, 0, 0, -2, 2, casing);
                for (int f : new int[]{-2, 2}) {
                    for (int r : new int[]{-2, 2}) {
                        // Four hinge-and-beam pairs: hinges at u = -1, -3, -5, -7 and beams at -2
                        // to -8, which leaves the foot at -9.
                        for (int k = 0; k < 4; k++) {
                            b.joint(r, -1 - 2 * k, f, false, Direction.DOWN);
                            b.beam(r, -2 - 2 * k, f, Direction.Axis.Y);
                        }
                        b.set(r, -9, f, ModContent.LEG_FOOT.get().defaultBlockState());
                    }
                }
                b.core(0, 1, -2);
                b.seat(0, 1, 0);
                b.controls(0, 1, 1);
                break;
            case BUILT_BIPED:
                b.lift(12);
                b.clear(-3, 3, -12, 4, -3, 3);
                b.box(-2, 2, 0, 2, -1, 1, casing);
                for (int r : new int[]{-2, 2}) {
                    b.joint(r, -1, 0, false, Direction.DOWN);
                    for (int u = -2; u >= -5; u--) {
                        b.set(r, u, 0, casing);
                    }
                    b.joint(r, -6, 0, false, Direction.DOWN);
                    for (int u = -7; u >= -10; u--) {
                        b.set(r, u, 0, casing);
                    }
                    b.set(r, -11, 0, ModContent.LEG_FOOT.get().defaultBlockState());
                }
                b.core(0, 3, -1);
                // The seat moves to r = -1 because the motor placed by core occupies (0, 3, 0).
                b.seat(-1, 3, 0);
                b.controls(0, 3, 1);
                break;
            case BUILT_GIANT:
                b.lift(22);
                b.clear(-6, 6, -23, 12, -3, 3);
                // Lower body spans u 0 to 4 and the narrower upper body u 5 to 10, so the core at
                // u = 11 rests on top of it.
                b.box(-3, 3, 0, 4, -2, 2, casing);
                b.box(-2, 2, 5, 10, -1, 1, casing);
                for (int r : new int[]{-2, 2}) {
                    b.joint(r, -1, 0, false, Direction.DOWN);
                    for (int u = -2; u >= -11; u--) {
                        b.set(r, u, 0, casing);
                    }
                    b.joint(r, -12, 0, false, Direction.DOWN);
                    for (int u = -13; u >= -21; u--) {
                        b.set(r, u, 0, casing);
                    }
                    b.set(r, -22, 0, ModContent.LEG_FOOT.get().defaultBlockState());
                }
                // Side arms hanging from the upper body.
                for (int side : new int[]{1, -1}) {
                    Direction out = side > 0 ? b.right : b.right.getOpposite();
                    // The arm hinge at r = ±3 sits just outside the upper body, which spans r -2
                    // to 2 at u = 9.
                    b.joint(3 * side, 9, 0, false, out);
                    b.set(4 * side, 9, 0, casing);
                    // The arm runs down at r = ±5 from u = 9 to 1, with an elbow hinge at u = 0
                    // and a forearm from -1 to -5.
                    for (int u = 9; u >= 1; u--) {
                        b.set(5 * side, u, 0, casing);
                    }
                    b.joint(5 * side, 0, 0, false, Direction.DOWN);
                    for (int u = -1; u >= -5; u--) {
                        b.set(5 * side, u, 0, casing);
                    }
                }
                b.core(0, 11, -1);
                b.seat(-1, 11, 0);
                b.controls(0, 11, 1);
                break;
            case BUILT_GIANT_WIDE:
            case BUILT_GIANT_SWIVEL:
                {
                    boolean swivelHips = type == Type.BUILT_GIANT_SWIVEL;
                    // One block higher than the plain giant because the feet go one block deeper,
                    // at u = -23.
                    b.lift(23);
                    b.clear(-7, 7, -24, 12, -3, 3);
                    b.box(-3, 3, 0, 4, -2, 2, casing);
                    b.box(-2, 2, 5, 10, -1, 1, casing);
                    for (int side : new int[]{1, -1}) {
                        int hip = 2 * side;
                        int top = -1;
                        if (swivelHips) {
                            // top-- is a post-decrement: the swivel goes at u = -1, then top
                            // becomes -2 so the hip hinge sits below it.
                            b.joint(hip, top--, 0, true, Direction.DOWN);
                        }
                        b.joint(hip, top, 0, false, Direction.DOWN);
                        int foot;
                        if (swivelHips) {
                            for (int u = top - 1; u >= -12; u--) {
                                b.set(hip, u, 0, casing);
                            }
                            // With a swivel the thigh is casing from u = -3 to -12 straight down,
                            // so the knee and foot stay under the hip.
                            foot = hip;
                        } else {
                            // Thigh steps outwards so the knee and foot sit wider than the hip.
                            for (int u = top - 1; u >= -6; u--) {
                                b.set(hip, u, 0, casing);
                            }
                            // The step block at r = ±3, u = -6 links the hip column to the outer
                            // column at r = ±4, which then becomes the knee and shin column.
                            b.set(3 * side, -6, 0, casing);
                            for (int u = -6; u >= -12; u--) {
                                b.set(4 * side, u, 0, casing);
                            }
                            foot = 4 * side;
                        }
                        // Both variants put the knee at u = -13 and the foot at -23, only the
                        // column (r = ±2 or ±4) differs.
                        b.joint(foot, -13, 0, false, Direction.DOWN);
                        for (int u = -14; u >= -22; u--) {
                            b.set(foot, u, 0, casing);
                        }
                        b.set(foot, -23, 0, ModContent.LEG_FOOT.get().defaultBlockState());
                    }
                    b.core(0, 11, -1);
                    b.seat(-1, 11, 0);
                    b.controls(0, 11, 1);
                    break;
                }
            case BUILT_LONG_LEGS:
                b.lift(16);
                b.clear(-4, 4, -16, 4, -4, 4);
                b.box(-3, 3, 0, 2, -3, 3, casing);
                for (int f : new int[]{-3, 3}) {
                    for (int r : new int[]{-3, 3}) {
                        // u counts down as blocks are placed: each of the five rounds uses three
                        // positions, hinges at -1, -4, -7, -10, -13, so u ends at -16 for the
                        // foot.
                        int u = -1;
                        for (int k = 0; k < 5; k++) {
                            b.joint(r, u--, f, false, Direction.DOWN);
                            for (int c = 0; c < 2; c++) {
                                b.set(r, u--, f, casing);
                            }
                        }
                        b.set(r, u, f, ModContent.LEG_FOOT.get().defaultBlockState());
                    }
                }
                b.core(0, 3, -1);
                b.seat(-1, 3, 0);
                b.controls(0, 3, 1);
                break;
            default:
                break;
        }
        // The motor is one step along facing from the core because core placed it at f + 1; the
        // instanceof pattern skips the speed when no motor block entity is found there.
        if (level.getBlockEntity(b.corePos.relative(facing)) instanceof CreativeMotorBlockEntity motor) {
            motor.generatedSpeed.setValue(DEMO_RPM);
        }
        return b.corePos;
    }

    /** Places blocks in coordinates relative to the walker: right, up and forward. */
    private static final class Builder {
        /**
         * Blocks are written into this level and read back only through the tank lookup in
         * lavaTank.
         */
        final ServerLevel level;
        /**
         * Fixed origin at ground height; clear uses its Y as the lowest row it may empty.
         */
        final BlockPos ground;
        final Direction facing;
        /**
         * Clockwise of facing, so positive r is to the walker's right when looking along facing.
         */
        final Direction right;
        /**
         * Starts at ground and is moved up by lift; every at() call is relative to it.
         */
        BlockPos base;
        /**
         * Set only by core, and read by place after the switch.
         */
        BlockPos corePos;

        Builder(ServerLevel level, BlockPos ground, Direction facing) {
            this.level = level;
            this.ground = ground;
            this.facing = facing;
            right = facing.getClockWise();
            base = ground;
        }

        void lift(int up) {
            base = ground.above(up);
        }

        BlockPos at(int r, int u, int f) {
            // Offsets apply as right, up, forward; for facing NORTH, right is EAST, so at(2, -1,
            // 3) is base plus 2 east, 1 down and 3 north.
            return base.relative(right, r).above(u).relative(facing, f);
        }

        void set(int r, int u, int f, BlockState state) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(at(r, u, f), state, 3);
        }

        /**
         * Bounds are inclusive and must be given low to high; with r0 > r1 (or the same for u or
         * f) nothing is placed.
         */
        void box(int r0, int r1, int u0, int u1, int f0, int f1, BlockState state) {
            for (int r = r0; r <= r1; r++) {
                for (int u = u0; u <= u1; u++) {
                    for (int f = f0; f <= f1; f++) {
                        set(r, u, f, state);
                    }
                }
            }
        }

        /** Clears the given box plus a one-block margin, never below ground level. */
        void clear(int r0, int r1, int u0, int u1, int f0, int f1) {
            for (int r = r0 - 1; r <= r1 + 1; r++) {
                for (int u = u0 - 1; u <= u1 + 1; u++) {
                    for (int f = f0 - 1; f <= f1 + 1; f++) {
                        BlockPos p = at(r, u, f);
                        // The check uses ground's Y, not base's, so margin rows that reach below
                        // the surface leave terrain untouched.
                        if (p.getY() >= ground.getY()) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }

        void joint(int r, int u, int f, boolean swivel, Direction towardsChild) {
            // The towardsChild direction becomes the joint's FACING, pointing at the next segment
            // of the leg.
            LegJointBlock block = swivel ? ModContent.LEG_SWIVEL.get()
                    : ModContent.LEG_HINGE.get();
            set(r, u, f, block.defaultBlockState().setValue(LegJointBlock.FACING, towardsChild));
        }

        /**
         * Places plain casing at the position.
         */
        void beam(int r, int u, int f, Direction.Axis axis) {
            set(r, u, f, ModContent.KLAXIUM_CASING.get().defaultBlockState());
        }

        /** Places the walker core with a creative motor directly in front of it. */
        void core(int r, int u, int f) {
            set(r, u, f,
                    ModContent.WALKER_CORE.get().defaultBlockState()
                    .setValue(SimpleFacingBlock.FACING, facing));
            // corePos is recorded before the motor goes at f + 1, one step along facing, with its
            // facing reversed so it points back at the core.
            corePos = at(r, u, f);
            set(r, u, f + 1,
                    AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                    .setValue(DirectionalKineticBlock.FACING, facing.getOpposite()));
        }

        void lavaTank(int r, int u, int f) {
            set(r, u, f, AllBlocks.FLUID_TANK.get().defaultBlockState());
            // The lookup runs after set, so it finds the tank just placed; when no handler is
            // found, the tank stays empty.
            IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, at(r, u, f), null);
            if (tank != null) {
                // EXECUTE fills for real rather than simulating.
                tank.fill(new FluidStack(Fluids.LAVA, 8000), IFluidHandler.FluidAction.EXECUTE);
            }
        }

        /**
         * A red seat is placed at the given offset.
         */
        void seat(int r, int u, int f) {
            set(r, u, f, AllBlocks.SEATS.get(DyeColor.RED).getDefaultState());
        }

        /**
         * The controls get the walker's facing, the same value core gives the core block.
         */
        void controls(int r, int u, int f) {
            set(r, u, f,
                    ModContent.PILOT_CONTROLS.get().defaultBlockState()
                    .setValue(SimpleFacingBlock.FACING, facing));
        }
    }
}
