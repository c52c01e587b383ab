// Stand-in for Create's CasingBlock: only what the mod calls.
package com.simibubi.create.content.decoration.encasing;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.world.level.block.Block;

// A plain casing block.
public class CasingBlock extends Block implements IWrenchable {
    public CasingBlock(Properties properties) {
        super(properties);
    }
}
