// Stand-in for Ponder's MultiSceneBuilder: only what the mod calls.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;

// Adds storyboards to every component it was made for.
public interface MultiSceneBuilder {
    MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard);
}
