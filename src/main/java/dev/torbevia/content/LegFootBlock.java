/*
 * Defines a foot block in three kinds that share one block entity holding only client-side visual
 * state. For jet and climbing feet, getTicker installs a client-only ticker that each tick eases
 * the entity's jetPower or spikeTime toward the block state's LIT or ARMED flag. Renderers then
 * read those values blended by partial tick through the entity's accessors. The jet foot entity is
 * also a JetSource, so JetSounds.tick receives it and reads its throttle and nozzle position.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.client.JetSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/** Leg foot block; the jet and climbing kinds animate client-side. */
public class LegFootBlock extends Block implements EntityBlock {
    public enum Kind { NORMAL, JET, CLIMB }
    public final Kind kind;

    public LegFootBlock(Properties properties) {
        // The one-argument constructor makes a NORMAL foot, which gets no ticker at all.
        this(properties, Kind.NORMAL);
    }

    public LegFootBlock(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    // the outline follows the model; collision stays a full block
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is the same for every state and position of the block.
        return BlockShapes.get("leg_foot", 0, 0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LegFootBlockEntity(pos, state);
    }

    /** Client-side ticker easing the spike or jet animation; normal feet don't tick. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // On the server, and for normal feet, no ticker is returned, so the animation fields stay
        // at their start values there.
        if (!level.isClientSide || kind == Kind.NORMAL)
            return null;
        if (kind == Kind.CLIMB)
            return (lvl, pos, st, be) -> {
                if (be instanceof LegFootBlockEntity foot) {
                    foot.spikeTimeOld = foot.spikeTime;
                    // getOptionalValue with a false default lets a state without the ARMED
                    // property count as not armed.
                    boolean dig = st.getOptionalValue(SpikedFootBlock.ARMED).orElse(false);
                    // Each tick moves spikeTime by 0.05, kept within 0..0.5; from 0 with ARMED set
                    // it reaches 0.5 after 10 ticks.
                    foot.spikeTime = Math.max(0f, Math.min(0.5f, foot.spikeTime + (dig ? 0.05f : -0.05f)));
                }
            };
        return (lvl, pos, st, be) -> {
            if (be instanceof LegFootBlockEntity foot) {
                foot.jetPowerOld = foot.jetPower;
                boolean lit = st.getOptionalValue(JetFootBlock.LIT).orElse(false);
                // One thirtieth per tick means a full swing from 0 to 1, or back, takes 30 ticks.
                float step = 1f / 30f;
                foot.jetPower = Math.max(0f, Math.min(1f, foot.jetPower + (lit ? step : -step)));
                // The sound is ticked on every client tick, even while jetPower sits at 0.
                JetSounds.tick(foot);
            }
        };
    }

    /** Client-side visual state of a foot. */
    public static class LegFootBlockEntity extends BlockEntity implements JetSource {
        /** Engine nozzle - center of the foot's sole. */
        @Override
        public Vec3 nozzlePlot() {
            // The nozzle is the center of the block's bottom face and does not follow the sole
            // rotation.
            return Vec3.atLowerCornerOf(getBlockPos()).add(0.5, 0, 0.5);
        }
        /** Orientation of the sole. */
        public final Quaternionf sole = new Quaternionf();
        @Nullable
        public Vec3 groundNormal;
        /**
         * These probe fields begin at extreme values; nothing in this class writes them after
         * construction.
         */
        public double groundDistance = Double.MAX_VALUE;
        public long probedAt = Long.MIN_VALUE;
        public long lastFrameNanos;
        /** Jet foot's rendered flame length in blocks. */
        public double flameLength = 12;
        public boolean flameHitsGround;
        public long flameProbedAt = Long.MIN_VALUE;
        public float jetPower, jetPowerOld;
        public float spikeTime, spikeTimeOld;

        public LegFootBlockEntity(BlockPos pos, BlockState state) {
            super(ModContent.LEG_FOOT_BE.get(), pos, state);
        }

        @Override
        public float jetPower(float partialTick) {
            // Linear blend between the last two ticks: old 0.2, new 0.5 and partialTick 0.5 give
            // 0.35.
            return jetPowerOld + (jetPower - jetPowerOld) * partialTick;
        }

        public float spikeTime(float partialTick) {
            return spikeTimeOld + (spikeTime - spikeTimeOld) * partialTick;
        }

    }
}
