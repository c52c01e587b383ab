// Stand-in for Create's SeatBlock: a coloured seat block (sitting is not rebuilt).
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;

public class SeatBlock extends Block {
    protected final DyeColor color;

    public SeatBlock(Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }
}
