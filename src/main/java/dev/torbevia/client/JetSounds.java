package dev.torbevia.client;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetSource;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Jet Foot audio: a far rumble loop and a close bass layer per burning stack.
 * Both are positioned at the nozzle and attenuated by hand from the camera
 * distance, with the close layer kept full when standing directly below.
 *
 * <p>{@link #tick} must be called every tick a stack burns: it starts the loops if
 * they aren't playing; a loop stops itself once its source can't be found.
 */
public final class JetSounds {
    /** Distance at which the far rumble is silent. */
    private static final double RANGE = 32.0;

    /**
     * A stopped loop takes its entry out, since the loops hold their block entity and would keep
     * the weak key alive.
     */
    private static final Map<BlockEntity, Loop[]> LOOPS = new WeakHashMap<>();

    private JetSounds() {}

    /** Start the far rumble and its close pressure layer for a burning stack. */
    public static <T extends BlockEntity & JetSource> void tick(T be) {
        if (be.jetPower(1f) <= 0f) return;
        Loop[] l = LOOPS.get(be);
        // Both loops are restarted only once the far loop has stopped; the close loop is assumed
        // to stop alongside it.
        if (l != null && !l[0].isStopped()) return;
        Loop far = new Loop(be, ModContent.JET_THRUSTER.get(), false);
        Loop close = new Loop(be, ModContent.JET_THRUSTER_CLOSE.get(), true);
        LOOPS.put(be, new Loop[] { far, close });
        Minecraft.getInstance().getSoundManager().play(far);
        Minecraft.getInstance().getSoundManager().play(close);
    }

    /** Nozzle in world space, or {@code null} once the jet's sub-level is gone. */
    @Nullable
    static Vec3 nozzle(BlockEntity be) {
        if (be.getLevel() == null || be.isRemoved() || !(be instanceof JetSource jet)) return null;
        Vec3 local = jet.nozzlePlot();
        SubLevel sub = Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos());
        if (sub instanceof ClientSubLevel c)
            return c.isRemoved() ? null : c.logicalPose().transformPosition(local);
        return local;
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final BlockEntity be;
        private final JetSource jet;
        private final boolean bass;

        Loop(BlockEntity be, SoundEvent sound, boolean bass) {
            super(sound, SoundSource.BLOCKS, RandomSource.create());
            this.be = be;
            this.jet = (JetSource) be;
            this.bass = bass;
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.NONE; // we attenuate ourselves
            this.relative = false;
            // A tiny non-zero volume plus canStartSilent keeps the sound manager from dropping a
            // loop that starts inaudible.
            this.volume = 0.001f;
            update();
        }

        @Override
        public void tick() {
            if (jet.jetPower(1f) <= 0f || be.isRemoved()) { stop(); LOOPS.remove(be); return; }
            update();
        }

        private void update() {
            Vec3 at = nozzle(be);
            if (at == null) { stop(); LOOPS.remove(be); return; }
            x = at.x; y = at.y; z = at.z;

            Vec3 ear = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double d = ear.distanceTo(at);

            // The near layer fades over the first few blocks; standing under the
            // nozzle keeps it at full strength.
            boolean under = Math.hypot(ear.x - at.x, ear.z - at.z) < 1.3
                    && ear.y < at.y && ear.y > at.y - 6;
            // Full strength within 1 block, then fading to nothing at 5; for example d = 3 gives
            // 0.5.
            double near = Math.max(under ? 1.0 : 0.0, clamp(1.0 - (d - 1.0) / 4.0, 0.0, 1.0));
            // A square falloff: at 16 blocks the far rumble plays at 0.25.
            double far = Math.pow(clamp(1.0 - d / RANGE, 0.0, 1.0), 2.0);
            float power = jet.jetPower(1f);
            float swell = power * power * (3f - 2f * power);
            if (bass) {
                volume = (float) (swell * near);
                pitch = 0.75f + 0.10f * swell;
            } else {
                volume = (float) (swell * (0.55 * far + 0.45 * near));
                // The pitch drops up close, so the rumble deepens as the listener nears the
                // nozzle.
                pitch = (float) (0.85 + 0.15 * swell - 0.12 * near);
            }
            // The same volume floor as at creation, so a loop isn't culled at zero volume.
            volume = Math.max(0.001f, volume);
        }

        @Override
        public boolean canStartSilent() { return true; } // start even while inaudible
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
