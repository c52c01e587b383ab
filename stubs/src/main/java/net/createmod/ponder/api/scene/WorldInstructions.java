// Stand-in for Ponder's WorldInstructions: only what the mod calls.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

// Scene instructions on the scene's blocks.
public interface WorldInstructions {
    void showSection(Selection selection, Direction fadeInDirection);

    ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection);

    void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor);

    void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation, double zRotation,
            int duration);

    <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> modifier);
}
