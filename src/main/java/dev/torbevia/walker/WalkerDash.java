package dev.torbevia.walker;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The dash: a burst of every engine at once, pushing the walker against the
 * engines' nozzle axes.
 */
public final class WalkerDash {
    /** Push per engine at full strength. */
    public static final double PER_ENGINE = 6.0;
    /**
     * Caps the summed push, scaled by strength. Three engines at full strength give up to 18,
     * which is cut to 14.
     */
    public static final double MOST = 14.0;
    public static final int BURN = 40;
    public static final int COOLDOWN = 30;
    public static final int FLAME = 12;
    public static final int GLIDE = 14;
    /** Ticks of charging to reach full strength. */
    public static final int CHARGE_TICKS = 20;
    /** Below this charge nothing fires at all. */
    public static final double MIN_STRENGTH = 0.30;

    private WalkerDash() {
    }

    /** Mounts that actually carry an engine. */
    public static List<JetMountBlockEntity> engines(WalkerCoreBlockEntity be, ServerSubLevel hull) {
        List<JetMountBlockEntity> out = mounts(be, hull);
        out.removeIf(m -> !m.hasEngine());
        return out;
    }

    /** Every jet mount on the hull and its leg segments. */
    public static List<JetMountBlockEntity> mounts(WalkerCoreBlockEntity be, ServerSubLevel hull) {
        List<JetMountBlockEntity> out = new ArrayList<>();
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return out;
        }
        List<SubLevel> bodies = new ArrayList<>();
        bodies.add(hull);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (LegRuntime leg : be.legs) {
                for (UUID id : leg.built.segments) {
                    SubLevel s = container.getSubLevel(id);
                    if (s != null) {
                        bodies.add(s);
                    }
                }
            }
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (SubLevel body : bodies) {
            BoundingBox3ic box = body.getPlot().getBoundingBox();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        // Every block in each body's plot box is scanned, so the cost grows with
                        // the box volume, not the number of mounts.
                        if (level.getBlockState(m.set(x, y, z)).is(ModContent.JET_MOUNT.get())
                            && level.getBlockEntity(m) instanceof JetMountBlockEntity mount) {
                            out.add(mount);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Fire every engine with the given strength. Needs engines and lava;
     *  otherwise nearby players are told why and nothing happens. */
    public static boolean fire(WalkerCoreBlockEntity be, ServerSubLevel hull, long time, double strength) {
        // Nothing happens during cooldown or off the server. No message is sent and no fuel is
        // used.
        if (time < be.dashReadyAt || !(be.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        List<JetMountBlockEntity> engines = engines(be, hull);
        if (engines.isEmpty()) {
            tell(be, hull, "let_it_walk.dash.no_engines");
            return false;
        }
        if (!WalkerFuel.hasLava(be)) {
            tell(be, hull, "let_it_walk.dash.no_lava");
            return false;
        }
        // Fuel scales with the engine count and strength. Two engines at half strength burn 40.
        WalkerFuel.burn(be, BURN * engines.size() * strength);
        SubLevelContainer.getContainer(level);
        Vector3d push = new Vector3d();
        for (JetMountBlockEntity mount : engines) {
            // Nozzle axis in world space when the mount sits in a sub-level.
            SubLevel body = Sable.HELPER.getContaining(level, mount.getBlockPos());
            Vec3 axis = body != null
                ? body.logicalPose().transformNormal(mount.nozzleAxis())
                : mount.nozzleAxis();
            // Push is subtracted along each nozzle axis, so the walker moves opposite to where the
            // nozzles point.
            push.sub(axis.x * PER_ENGINE * strength, axis.y * PER_ENGINE * strength, axis.z * PER_ENGINE * strength);
            mount.fire(time + FLAME);
        }
        if (push.length() > MOST * strength) {
            push.normalize(MOST * strength);
        }
        be.dashVelocity = push;
        be.dashCarry = GLIDE;
        be.dashReadyAt = time + COOLDOWN;
        // A dash pushing upward lifts every walking leg off the ground.
        if (push.y > 2.5) {
            for (LegRuntime leg : be.walking()) {
                leg.state = LegRuntime.State.STANCE;
                leg.grounded = false;
            }
            be.airTicks = 5;
        }
        return true;
    }

    /** Show a status message to players within 24 blocks of the core. */
    private static void tell(WalkerCoreBlockEntity be, ServerSubLevel hull, String key) {
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Vec3 at = hull.logicalPose().transformPosition(Vec3.atCenterOf(be.getBlockPos()));
        for (ServerPlayer p : level.players()) {
            // Uses squared distance, so 576 stands for 24 blocks. The message goes to the action
            // bar.
            if (p.position().distanceToSqr(at) < 24 * 24) {
                p.displayClientMessage(Component.translatable(key), true);
            }
        }
    }
}
