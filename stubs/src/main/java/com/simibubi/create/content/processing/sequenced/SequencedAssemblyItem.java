// Stand-in for Create's SequencedAssemblyItem: only what the mod calls.
package com.simibubi.create.content.processing.sequenced;

import net.minecraft.world.item.Item;

// The incomplete item of a sequenced assembly.
public class SequencedAssemblyItem extends Item {
    public SequencedAssemblyItem(Properties properties) {
        super(properties);
    }
}
