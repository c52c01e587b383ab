// Stand-in for Sable's ClientSubLevel: only what the mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** A sub-level as a client sees it; rendering uses the logical pose (no interpolation). */
public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(UUID id, Level level, LevelPlot plot, Pose3d pose) {
        super(id, level, plot, pose);
    }

    public Pose3dc renderPose(float partialTick) {
        return logicalPose();
    }
}
