// Stand-in for Dashpanels' IMultiInput: only what the mod calls.
package moth.boxxed.panels.api.module.io;

import java.util.function.BiConsumer;

/** A module with named analog outputs that the panel reads. */
public interface IMultiInput {
    @FunctionalInterface
    interface AnalogResult {
        int get();
    }

    void getValues(BiConsumer<String, AnalogResult> consumer);
}
