// Stand-in for Create's SimpleCTBehaviour: only what the mod calls.
package com.simibubi.create.foundation.block.connected;

// The same shift on every face.
public class SimpleCTBehaviour extends CTBehaviour {
    protected final CTSpriteShiftEntry shift;

    public SimpleCTBehaviour(CTSpriteShiftEntry shift) {
        this.shift = shift;
    }
}
