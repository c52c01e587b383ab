package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.client.JetSounds;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class JetMountBlockEntity extends BlockEntity implements JetSource {
    /** Degrees per aim step. */
    public static final int STEP = 15;
    /** Engine seat inside the box - the nozzle rotation point. */
    private static final Vector3f ANCHOR = new Vector3f(0.5f, 0.5f, 0.1875f);

    /** What the port carries - exactly one at a time. */
    public enum Attachment { NONE, JET, SPIKE }

    private Attachment attachment = Attachment.NONE;
    @Nullable
    public PhysicsConstraintHandle grab;
    private boolean gripping;
    public float spikeTime, spikeTimeOld;

    private int yaw, pitch;
    private long firingUntil = Long.MIN_VALUE;

    /** Client-side output animation (0..1). */
    public float jetPower, jetPowerOld;
    /** Client-side eased display of the aim. */
    private float shownYaw, shownPitch, shownYawOld, shownPitchOld;
    private boolean shownSet;

    public JetMountBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.JET_MOUNT_BE.get(), pos, state);
    }

    public boolean hasEngine() {
        return attachment == Attachment.JET;
    }

    public boolean hasSpike() {
        return attachment == Attachment.SPIKE;
    }

    public Attachment attachment() {
        return attachment;
    }

    /** Put the given part in the port. */
    public void setAttachment(Attachment attachment) {
        if (attachment != Attachment.SPIKE)
            letGo(); // only a spike can keep a hold
        this.attachment = attachment;
        changed();
    }

    public boolean gripping() {
        return gripping;
    }

    /** Hold onto the block with the created constraint. */
    public void holdWith(PhysicsConstraintHandle handle) {
        // An earlier hold is released first so at most one constraint is ever held.
        letGo();
        grab = handle;
        gripping = true;
        changed();
    }

    /** Break the hold: removes a valid constraint and clears the gripping state. */
    public void letGo() {
        if (grab != null && grab.isValid())
            grab.remove();
        grab = null;
        if (gripping) {
            gripping = false;
            changed();
        }
    }

    @Override
    public void setRemoved() {
        // Only the server removes the physics constraint; the client copy has no handle of its own
        // to drop.
        if (level != null && !level.isClientSide && grab != null && grab.isValid())
            grab.remove();
        super.setRemoved();
    }

    public int yaw() {
        return yaw;
    }

    public int pitch() {
        return pitch;
    }

    /** Nudge the aim by steps, wrapping the heading and clamping the nodding. */
    public void aim(int yawSteps, int pitchSteps) {
        // Heading always lands in (-180, 180]: from 165 one step right gives 180, and a second
        // gives 195, wrapped to -165.
        int y = yaw + yawSteps * STEP;
        while (y > 180)
            y -= 360;
        while (y <= -180)
            y += 360;
        yaw = y;
        // Pitch is clamped, not wrapped, so it stays within -90..90; at 90, further upward steps
        // are lost.
        pitch = Math.max(-90, Math.min(90, pitch + pitchSteps * STEP));
        changed();
    }

    /** Fire the engine until the given game tick. */
    public void fire(long until) {
        firingUntil = until;
        changed();
    }

    public boolean firing() {
        // Long.MIN_VALUE as the default deadline means a fresh or unsaved mount never reads as
        // firing; without a level it is never firing.
        return level != null && level.getGameTime() < firingUntil;
    }

    /** The engine transform for the current aim: local space (block corner = origin): rest point,
     *  aim, then world facing. */
    public Matrix4f engineTransform(BlockState state) {
        return engineTransform(state, yaw, pitch);
    }

    /** The engine transform for the display aim, eased by partial tick. */
    public Matrix4f shownTransform(BlockState state, float partialTick) {
        // Interpolates along the short arc so a wrap from 179 to -179 eases by 2 degrees, not 358.
        float dy = shownYaw - shownYawOld;
        if (dy > 180) dy -= 360;
        if (dy < -180) dy += 360;
        return engineTransform(state, shownYawOld + dy * partialTick,
                shownPitchOld + (shownPitch - shownPitchOld) * partialTick);
    }

    public static Matrix4f engineTransform(BlockState state, float yaw, float pitch) {
        // JOML post-multiplies, so the steps run on a point in reverse order: rest point first,
        // then aim about the seat, then block facing about the centre.
        return new Matrix4f()
                // world facing of the block
                .translate(0.5f, 0.5f, 0.5f)
                .rotateY((float) Math.toRadians(-JetMountBlock.rotY(state)))
                .rotateX((float) Math.toRadians(-JetMountBlock.rotX(state)))
                .translate(-0.5f, -0.5f, -0.5f)
                // model space: pivot at the engine seat, turned by yaw and pitch
                .translate(ANCHOR)
                .rotateY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(pitch))
                // model space: rest point - nozzle along the face's normal, base at the seat
                .rotateX((float) Math.toRadians(-90))
                .translate(-0.5f, -1f, -0.5f);
    }

    /** Direction the engine shoots right now, in world space. */
    public Vec3 nozzleAxis() {
        // The engine model's nozzle points along local -Y, so that axis through the full transform
        // is the shooting direction.
        Vector3f d = engineTransform(getBlockState()).transformDirection(new Vector3f(0, -1, 0)).normalize();
        return new Vec3(d.x, d.y, d.z);
    }

    /** World position of the nozzle center, following the current aim. */
    @Override
    public Vec3 nozzlePlot() {
        // (0.5, 0, 0.5) is the model's nozzle centre; the result is offset by the block corner to
        // give world space.
        Vector3f p = engineTransform(getBlockState()).transformPosition(new Vector3f(0.5f, 0, 0.5f));
        return Vec3.atLowerCornerOf(worldPosition).add(p.x, p.y, p.z);
    }

    @Override
    public float jetPower(float partialTick) {
        return jetPowerOld + (jetPower - jetPowerOld) * partialTick;
    }

    void clientTick() {
        // The first tick snaps the eased aim to the real aim so a freshly loaded mount doesn't
        // swing in from 0.
        if (!shownSet) {
            shownYaw = shownYawOld = yaw;
            shownPitch = shownPitchOld = pitch;
            shownSet = true;
        }
        shownYawOld = shownYaw;
        shownPitchOld = shownPitch;
        float dy = yaw - shownYaw; // ease the heading the shorter way around
        while (dy > 180)
            dy -= 360;
        while (dy < -180)
            dy += 360;
        shownYaw += dy * 0.3f;
        // When the eased heading wraps, the previous value shifts by 360 too, so interpolation
        // between them stays continuous.
        if (shownYaw > 180) { shownYaw -= 360; shownYawOld -= 360; }
        else if (shownYaw <= -180) { shownYaw += 360; shownYawOld += 360; }
        shownPitch += (pitch - shownPitch) * 0.3f;
        jetPowerOld = jetPower;
        // Spool-up takes about 3 ticks (0.34 per tick), spool-down about 13 (0.08 per tick).
        jetPower = firing() ? Math.min(1f, jetPower + 0.34f) : Math.max(0f, jetPower - 0.08f);
        spikeTimeOld = spikeTime;
        // The spike animation tops out at 0.5, reached in 10 ticks at 0.05 per tick.
        spikeTime = gripping ? Math.min(0.5f, spikeTime + 0.05f) : Math.max(0f, spikeTime - 0.05f);
        if (jetPower > 0)
            JetSounds.tick(this);
    }

    /**
     * Only the server pushes the update; flag 3 notifies neighbours and sends the change to
     * clients, where getUpdateTag carries the full state.
     */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("attachment", attachment.name());
        tag.putBoolean("gripping", gripping);
        tag.putInt("yaw", yaw);
        tag.putInt("pitch", pitch);
        tag.putLong("firing", firingUntil);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        Attachment loaded = Attachment.NONE;
        // An unknown attachment name falls back to NONE instead of failing the load.
        if (tag.contains("attachment")) {
            try {
                loaded = Attachment.valueOf(tag.getString("attachment"));
            } catch (IllegalArgumentException ignored) {
            }
        } else if (tag.getBoolean("engine")) {
            loaded = Attachment.JET; // older saves only stored an engine flag
        }
        attachment = loaded;
        gripping = tag.getBoolean("gripping");
        yaw = tag.getInt("yaw");
        pitch = tag.getInt("pitch");
        // A missing firing key restores the "never firing" deadline, not 0.
        firingUntil = tag.contains("firing") ? tag.getLong("firing") : Long.MIN_VALUE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
