package dev.torbevia.walker;

import dev.torbevia.Game;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

/** A demo walker assembled facing north on a fresh area, piloted from its controls (tests-E helper). */
final class PilotedWalker {
    final BlockPos ground;
    final WalkerCoreBlockEntity core;
    final ServerSubLevel sub;
    final BlockPos controls;

    private PilotedWalker(BlockPos ground, WalkerCoreBlockEntity core, ServerSubLevel sub, BlockPos controls) {
        this.ground = ground;
        this.core = core;
        this.sub = sub;
        this.controls = controls;
    }

    /** Builds and assembles a demo, then lets Sable tick it once. */
    static PilotedWalker build(DemoWalkers.Type type) {
        BlockPos at = Game.area();
        BlockPos placed = DemoWalkers.place(Game.LEVEL, at, Direction.NORTH, type, at.getY());
        // The sub-levels before assembly, so coreSince can pick out the walker's core among those
        // added after.
        Set<SubLevel> had = AssemblyKit.subLevels();
        WalkerAssembler.assemble(Game.LEVEL, placed);
        // One tick lets Sable set the assembled hull up before the core is looked for.
        Game.tick(1);
        WalkerCoreBlockEntity be = AssemblyKit.coreSince(had);
        if (be == null) throw new AssertionError("no walker assembled at " + at);
        // Takes what assembly told the player, so a test's own said() sees only later messages.
        Game.said();
        BlockPos c = be.getBlockPos();
        // Three blocks north is the fallback; the loop overrides it with the farthest controls
        // found one to four blocks north.
        BlockPos controls = c.relative(Direction.NORTH, 3);
        for (int d = 1; d <= 4; d++)
            if (Game.LEVEL.getBlockEntity(c.relative(Direction.NORTH, d)) instanceof dev.torbevia.content.PilotControlsBlockEntity)
                controls = c.relative(Direction.NORTH, d);
        // The pilot stands at the controls, as a seated pilot would.
        ServerSubLevel s = AssemblyKit.hullOf(be);
        // controls is a position in the hull's plot, so the pose carries it to the world.
        Vec3 seat = s.logicalPose().transformPosition(Vec3.atCenterOf(controls));
        Game.PLAYER.setPos(seat.x, seat.y, seat.z);
        return new PilotedWalker(at, be, s, controls);
    }

    /** Ticks with these keys sent from the controls each tick, as the client's pilot input does. */
    void drive(int keys, int ticks) {
        for (int i = 0; i < ticks; i++) {
            WalkerControlPayload.apply(new WalkerControlPayload(controls, keys, (byte) 0, (byte) 0), Game.PLAYER);
            Game.tick(1);
        }
    }

    /** Right-clicks the core with an empty hand (parks an assembled walker, or unparks it). */
    void rightClickCore() {
        BlockPos c = core.getBlockPos();
        core.getBlockState().useWithoutItem(Game.LEVEL, Game.PLAYER, new BlockHitResult(Vec3.atCenterOf(c), Direction.UP, c, false));
    }

    /** The lowest stand height of the legs, as the brain takes it. */
    double standHeight() {
        // orElseThrow fails on a walker with no legs.
        return core.legs.stream().mapToDouble(l -> l.gait().standHeight()).min().orElseThrow();
    }

    /** Moves the hull by this much, as the physics engine would carry it. */
    void moveHull(double dx, double dy, double dz) {
        var pose = sub.logicalPose();
        // The pose's position is copied before the offset is added, and the orientation is kept.
        RigidBodyHandle.of(sub).teleport(new Vector3d(pose.position()).add(dx, dy, dz), pose.orientation());
    }

    Vector3d velocity() {
        return RigidBodyHandle.of(sub).getLinearVelocity(new Vector3d());
    }
}
