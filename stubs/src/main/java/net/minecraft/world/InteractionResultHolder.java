// Stand-in for Minecraft's InteractionResultHolder: only what the mod calls.
package net.minecraft.world;

/** An interaction result together with the object it produced (the held stack). */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    /**
     * There is no getObject() here, unlike the game's holder, so the stack cannot be read back.
     */
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> consume(T object) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, object);
    }

    public static <T> InteractionResultHolder<T> pass(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    public static <T> InteractionResultHolder<T> fail(T object) {
        return new InteractionResultHolder<>(InteractionResult.FAIL, object);
    }

    public InteractionResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return result + "(" + object + ")";
    }
}
