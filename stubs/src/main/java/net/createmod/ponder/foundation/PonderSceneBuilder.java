// Stand-in for Ponder's PonderSceneBuilder: only what the mod calls (scenes are not drawn or animated).
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.EffectInstructions;
import net.createmod.ponder.api.scene.OverlayInstructions;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.api.scene.WorldInstructions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Records what a storyboard writes: title, length in ticks, key frames, texts, sections shown. There is no
 * scene world here, so block entity modifications are not applied.
 */
public class PonderSceneBuilder implements SceneBuilder {
    public String sceneId;
    public String title;
    public int basePlateSize;
    public int ticks;
    public int keyFrames;
    public boolean finished;
    public final List<String> texts = new ArrayList<>();
    public final List<Selection> shownSections = new ArrayList<>();
    public final List<WorldSectionElement> sections = new ArrayList<>();

    private final WorldInstructions world = new World();
    private final OverlayInstructions overlay = new Overlay();
    private final EffectInstructions effects = pos -> {
    };

    @Override
    public void title(String sceneId, String title) {
        this.sceneId = sceneId;
        this.title = title;
    }

    @Override
    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        // The x and z offsets are dropped and only the plate size is kept, while Ponder keeps the
        // offsets to place the plate.
        this.basePlateSize = basePlateSize;
    }

    @Override
    public void idle(int ticks) {
        // This only sums idle calls into ticks, whereas Ponder queues a delay on the scene's
        // timeline.
        this.ticks += ticks;
    }

    @Override
    public void markAsFinished() {
        finished = true;
    }

    @Override
    public WorldInstructions world() {
        return world;
    }

    @Override
    public OverlayInstructions overlay() {
        return overlay;
    }

    @Override
    public EffectInstructions effects() {
        return effects;
    }

    private class World implements WorldInstructions {
        @Override
        public void showSection(Selection selection, Direction fadeInDirection) {
            shownSections.add(selection);
        }

        @Override
        public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection) {
            shownSections.add(selection);
            WorldSectionElement e = new WorldSectionElement(selection);
            sections.add(e);
            return new ElementLink<>(e);
        }

        @Override
        public void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor) {
            link.get().setCenterOfRotation(anchor);
        }

        @Override
        public void rotateSection(ElementLink<WorldSectionElement> link, double x, double y, double z, int duration) {
            // The angles are added at once and duration is ignored, whereas Ponder turns the
            // section over that many ticks.
            link.get().rotate(x, y, z);
        }

        @Override
        public <T extends BlockEntity> void modifyBlockEntity(BlockPos position, Class<T> beType, Consumer<T> modifier) {
        }
    }

    private class Overlay implements OverlayInstructions {
        @Override
        public TextElementBuilder showText(int duration) {
            // The duration is ignored, and only the text and key frames are recorded; the
            // placement and colour calls do nothing here.
            return new Text();
        }

        @Override
        public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
            return new Input();
        }

        @Override
        public void showScrollInput(Vec3 location, Direction side, int duration) {
        }
    }

    private class Text implements TextElementBuilder {
        @Override
        public TextElementBuilder attachKeyFrame() {
            keyFrames++;
            return this;
        }

        @Override
        public TextElementBuilder placeNearTarget() {
            return this;
        }

        @Override
        public TextElementBuilder pointAt(Vec3 target) {
            return this;
        }

        @Override
        public TextElementBuilder colored(PonderPalette color) {
            return this;
        }

        @Override
        public TextElementBuilder text(String defaultText) {
            texts.add(defaultText);
            return this;
        }
    }

    private static class Input implements InputElementBuilder {
        @Override
        public InputElementBuilder rightClick() {
            return this;
        }

        @Override
        public InputElementBuilder scroll() {
            return this;
        }

        @Override
        public InputElementBuilder whileSneaking() {
            return this;
        }

        @Override
        public InputElementBuilder withItem(ItemStack stack) {
            return this;
        }
    }
}
