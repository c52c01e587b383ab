// Stand-in for NeoForge's ModelData: only what the mod calls.
package net.neoforged.neoforge.client.model.data;

// Extra data handed to a model when it is drawn; the mod only passes the empty one.
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
