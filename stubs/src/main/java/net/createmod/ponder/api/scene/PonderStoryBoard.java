// Stand-in for Ponder's PonderStoryBoard: only what the mod calls.
package net.createmod.ponder.api.scene;

// Writes one scene's instructions.
@FunctionalInterface
public interface PonderStoryBoard {
    void program(SceneBuilder scene, SceneBuildingUtil util);
}
