// Stand-in for Minecraft's ContainerData: only what the mod calls.
package net.minecraft.world.inventory;

/** A few ints a menu keeps in step with its source. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
