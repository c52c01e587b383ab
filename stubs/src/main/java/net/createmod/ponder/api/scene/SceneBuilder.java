// Stand-in for Ponder's SceneBuilder: only what the mod calls.
package net.createmod.ponder.api.scene;

// What a storyboard writes a scene through.
public interface SceneBuilder {
    void title(String sceneId, String title);

    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

    void idle(int ticks);

    void markAsFinished();

    WorldInstructions world();

    OverlayInstructions overlay();

    EffectInstructions effects();
}
