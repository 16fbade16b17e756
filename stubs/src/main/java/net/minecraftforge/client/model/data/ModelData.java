// Stand-in for Forge 47: extra per-block data a model can read. Plain here: only the empty value.
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
