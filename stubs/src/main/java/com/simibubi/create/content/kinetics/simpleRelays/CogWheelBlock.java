// Stand-in for Create's CogWheelBlock: a shaft with a cog that meshes with cogs beside it.
package com.simibubi.create.content.kinetics.simpleRelays;

// Meshing (speed reversed between two cogs of the same axis side by side) is done by KineticBlockEntity.
public class CogWheelBlock extends ShaftBlock implements ICogWheel {
    public CogWheelBlock(Properties properties) {
        super(properties);
    }
}
