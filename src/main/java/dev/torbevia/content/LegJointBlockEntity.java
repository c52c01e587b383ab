package dev.torbevia.content;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

import dev.torbevia.ModContent;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerCopy;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class LegJointBlockEntity extends SmartBlockEntity {
  public static final int OFFSET_STEP = 5;
  public static final int MAX_POSE = 90;

  /**
   * The child's body sub-level, or {@code null} if the joint is empty.
   */
  @Nullable
  private UUID child;
  /**
   * Hinge axis in this block's sub-level frame; {@code null} when empty.
   */
  @Nullable
  private Vector3f axis;
  /**
   * Direction towards the offset joint; {@code null} when empty.
   */
  @Nullable
  private Direction mount;

  /**
   * Direction this joint is locked to, or {@code null} if idle.
   */
  @Nullable
  private Direction locked;

  /**
   * Resting pose in degrees, clamped to ±{@link #MAX_POSE}.
   */
  private int restOffset;

  /**
   * Whether this joint was recorded as an arm.
   */
  private boolean inArm;

  /**
   * Welded parts: kept in their edited rotation.
   */
  private boolean still;

  /**
   * Leg/Arm mode, set with Create's scroll wrench.
   */
  @Nullable
  private ScrollOptionBehaviour<LimbMode> limbMode;

  public LegJointBlockEntity(BlockPos pos, BlockState state) {
    super(ModContent.LEG_JOINT_BE.get(), pos, state);
  }

  @Override
  public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    // The value box shows only on the four sides whose axis differs from FACING, so the two faces
    // along the facing axis get no scroll box.
    limbMode =
        new ScrollOptionBehaviour<>(LimbMode.class, Component.translatable("let_it_walk.limb_mode"),
            this,
            new CenteredSideValueBoxTransform((state, side) -> side.getAxis() != state.getValue(
                LegJointBlock.FACING).getAxis()));
    // Any mode change marks assembled limbs as edited, so the new leg/arm orientation is picked
    // up.
    limbMode.withCallback(i -> BuiltLegAssembler.markEdited());
    behaviours.add(limbMode);
  }

  /**
   * Leg or arm orientation.
   */
  public LimbMode limbMode() {
    // Before behaviours are added, limbMode is still null, so LEG is the fallback.
    return limbMode == null ? LimbMode.LEG : limbMode.get();
  }

  /**
   * The child's body sub-level, or null if empty.
   */
  @Nullable
  public UUID child() {
    return child;
  }

  /**
   * Hinge axis in this block's sub-level frame; null when empty.
   */
  @Nullable
  public Vector3f axis() {
    return axis;
  }

  /**
   * Mount direction, or the lock direction while the joint is locked.
   */
  @Nullable
  public Direction mount() {
    // A lock overrides the stored mount without overwriting it; clearing the lock brings the mount
    // back unchanged.
    return locked != null ? locked : mount;
  }

  /**
   * Direction this joint is locked to, or null if idle.
   */
  @Nullable
  public Direction locked() {
    return locked;
  }

  /**
   * Sets the lock direction (or null to release).
   */
  public void setLocked(@Nullable Direction lock) {
    locked = lock;
    changed();
  }

  /**
   * Resting pose in degrees.
   */
  public int restOffset() {
    return restOffset;
  }

  /**
   * Whether this joint is an arm, either recorded as one or set to arm mode.
   */
  public boolean inArm() {
    // True if either source says arm, so recording false does not turn an arm-mode joint back into
    // a leg.
    return inArm || limbMode() == LimbMode.ARM;
  }

  /**
   * Records whether this joint is an arm.
   */
  public void setInArm(boolean arm) {
    // Skips the save and client sync when nothing changes.
    if (arm == inArm) {
      return;
    }
    inArm = arm;
    changed();
  }

  /**
   * Whether this part is welded in place.
   */
  public boolean still() {
    return still;
  }

  /**
   * Welds this part (or frees it), so it keeps its edited rotation.
   */
  public void setStill(boolean on) {
    still = on;
    changed();
  }

  /**
   * Sets the resting pose in degrees, clamped to ±{@link #MAX_POSE}; returns the stored value.
   */
  public int setRestOffset(int v) {
    // Clamps both ways, e.g. 120 is stored as 90 and -200 as -90; callers get the clamped value
    // back.
    restOffset = Math.max(-MAX_POSE, Math.min(MAX_POSE, v));
    changed();
    return restOffset;
  }

  /**
   * Links a child, its hinge axis, and the offset direction.
   */
  public void setChild(@Nullable UUID uuid, @Nullable Vec3 localAxis, @Nullable Direction offset) {
    // Axes match within a squared distance of 1e-6 (about 0.001 per unit), so float rounding after
    // the double-to-float cast does not count as a change.
    boolean sameAxis = localAxis == null
        ? this.axis == null
        : this.axis != null
            && this.axis.distanceSquared((float) localAxis.x, (float) localAxis.y, (float) localAxis.z) < 1.0e-6f;
    // Relinking with identical values returns early, avoiding a redundant save and packet.
    if (Objects.equals(uuid, this.child) && sameAxis && offset == this.mount) {
      return;
    }
    this.child = uuid;
    this.axis = localAxis == null ? null : new Vector3f((float) localAxis.x, (float) localAxis.y,
        (float) localAxis.z);
    this.mount = offset;
    changed();
  }

  /**
   * Marks the chunk dirty on both sides, but only the server pushes data to clients.
   */
  private void changed() {
    setChanged();
    if (level != null && !level.isClientSide) {
      sendData();
    }
  }

  @Override
  protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    super.write(tag, registries, clientPacket);
    if (child != null) {
      tag.putUUID("child", child);
    }
    // The schematic hook runs only for saves, not client packets.
    if (!clientPacket) {
      // Server save: capture the joint state for schematic copy/paste.
      WalkerCopy.schematicJoint(tag, SubLevelSchematicSerializationContext.Type.SAVE);
    }
    if (axis != null) {
      tag.putFloat("ax", axis.x);
      tag.putFloat("ay", axis.y);
      tag.putFloat("az", axis.z);
    }
    if (mount != null) {
      tag.putByte("mount", (byte) mount.get3DDataValue());
    }
    // Zero and false values are left out of the tag; read() treats a missing key as 0 or false, so
    // the round trip holds.
    if (restOffset != 0) {
      tag.putInt("offset", restOffset);
    }
    if (locked != null) {
      tag.putByte("lock", (byte) locked.get3DDataValue());
    }
    if (inArm) {
      tag.putBoolean("arm", true);
    }
    if (still) {
      tag.putBoolean("still", true);
    }
  }

  @Override
  protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    super.read(tag, registries, clientPacket);
    if (!clientPacket) {
      // Server load: restore joint state from a schematic paste.
      WalkerCopy.schematicJoint(tag, SubLevelSchematicSerializationContext.Type.PLACE);
    }
    // Every field is reassigned, so a missing key clears any earlier value instead of keeping it.
    child = tag.hasUUID("child") ? tag.getUUID("child") : null;
    axis = tag.contains("ax")
        ? new Vector3f(tag.getFloat("ax"), tag.getFloat("ay"), tag.getFloat("az"))
        : null;
    mount = tag.contains("mount") ? Direction.from3DDataValue(tag.getByte("mount")) : null;
    // Clamped again on load, so a tag edited or saved outside the setter cannot hold a pose beyond
    // ±90.
    restOffset = Math.max(-MAX_POSE, Math.min(MAX_POSE, tag.getInt("offset")));
    locked = tag.contains("lock") ? Direction.from3DDataValue(tag.getByte("lock")) : null;
    inArm = tag.getBoolean("arm");
    still = tag.getBoolean("still");
  }
}
