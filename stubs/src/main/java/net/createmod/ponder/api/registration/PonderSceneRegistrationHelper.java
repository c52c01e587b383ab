// Stand-in for Ponder's PonderSceneRegistrationHelper: only what the mod calls.
package net.createmod.ponder.api.registration;

// How a plugin registers its scenes for its components (T: the component id type).
public interface PonderSceneRegistrationHelper<T> {
    @SuppressWarnings("unchecked")
    MultiSceneBuilder forComponents(T... components);
}
