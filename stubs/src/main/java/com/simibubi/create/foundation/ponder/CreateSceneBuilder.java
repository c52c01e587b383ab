// Stand-in for Create's CreateSceneBuilder: only what the mod calls.
package com.simibubi.create.foundation.ponder;

import java.util.function.Consumer;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.EffectInstructions;
import net.createmod.ponder.api.scene.OverlayInstructions;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Ponder's scene builder with Create's world instructions (kinetic speeds); everything else goes to the base. */
public class CreateSceneBuilder implements SceneBuilder {
    private final SceneBuilder base;
    private final WorldInstructions world;

    public CreateSceneBuilder(SceneBuilder base) {
        this.base = base;
        this.world = new WorldInstructions(base.world());
    }

    @Override
    public void title(String sceneId, String title) {
        base.title(sceneId, title);
    }

    @Override
    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        base.configureBasePlate(xOffset, zOffset, basePlateSize);
    }

    @Override
    public void idle(int ticks) {
        base.idle(ticks);
    }

    @Override
    public void markAsFinished() {
        base.markAsFinished();
    }

    @Override
    public WorldInstructions world() {
        return world;
    }

    @Override
    public OverlayInstructions overlay() {
        return base.overlay();
    }

    @Override
    public EffectInstructions effects() {
        return base.effects();
    }

    /**
     * Here setKineticSpeed has an empty body, so the selected blocks never change speed. In
     * Create, the same call sets the rotation speed of the kinetic block entities in the
     * selection, which makes them visibly turn in the scene.
     */
    public static class WorldInstructions implements net.createmod.ponder.api.scene.WorldInstructions {
        private final net.createmod.ponder.api.scene.WorldInstructions base;

        WorldInstructions(net.createmod.ponder.api.scene.WorldInstructions base) {
            this.base = base;
        }

        // The shown kinetic blocks turn at that speed (the scene is not animated here).
        public void setKineticSpeed(Selection selection, float speed) {
        }

        @Override
        public void showSection(Selection selection, Direction fadeInDirection) {
            base.showSection(selection, fadeInDirection);
        }

        @Override
        public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection) {
            return base.showIndependentSection(selection, fadeInDirection);
        }

        @Override
        public void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor) {
            base.configureCenterOfRotation(link, anchor);
        }

        @Override
        public void rotateSection(ElementLink<WorldSectionElement> link, double x, double y, double z, int duration) {
            base.rotateSection(link, x, y, z, duration);
        }

        @Override
        public <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> modifier) {
            base.modifyBlockEntity(position, beType, modifier);
        }
    }
}
