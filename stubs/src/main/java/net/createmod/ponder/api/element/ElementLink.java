// Stand-in for Ponder's ElementLink: only what the mod calls.
package net.createmod.ponder.api.element;

// A handle to an element shown in a scene, for later instructions on it.
public final class ElementLink<T> {
    private final T element;

    public ElementLink(T element) {
        this.element = element;
    }

    public T get() {
        return element;
    }
}
